package solvoza.radarapp.weather;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/** Test-side device helpers: the stand-in servers and waiting on the main looper. */
public final class TestSupport {
    private TestSupport() {
    }

    public static void startStandIns() {
        StandInServer.start();
    }

    /** Idles the main looper until the condition holds or the timeout passes; returns the condition. */
    public static boolean await(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }
}
