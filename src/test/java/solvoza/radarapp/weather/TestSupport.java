/*
 * Static helpers shared by the Robolectric tests. startStandIns starts the servers the app talks
 * to. resetDevice clears static state that survives from one test's application to the next. await
 * repeatedly idles the main looper until a condition holds, which lets tests wait on work that
 * posts back to the main thread.
 */
package solvoza.radarapp.weather;

import android.os.Looper;
import android.support.v4.app.JobIntentService;

import butterknife.internal.DebouncingOnClickListener;

import com.evernote.android.job.JobManager;

import java.lang.reflect.Field;
import java.util.Map;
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

    /**
     * Static state that outlives a test's app: android-job keeps the jobs of an earlier app,
     * JobIntentService its JobScheduler, and ButterKnife stays disabled when its re-enable post died
     * with an earlier looper.
     */
    public static void resetDevice() throws Exception {
        // Cancelling every android-job request keeps tag counts in later assertions from including
        // jobs left by earlier tests.
        JobManager.instance().cancelAll();
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        Field clicks = DebouncingOnClickListener.class.getDeclaredField("enabled");
        clicks.setAccessible(true);
        // Setting the flag to true by hand makes clicks work again, since the looper that would
        // have re-enabled them is gone.
        clicks.setBoolean(null, true);
    }

    /** Idles the main looper until the condition holds or the timeout passes; returns the condition. */
    public static boolean await(BooleanSupplier condition, long timeoutMillis) {
        // This is wall-clock time, so the wait is bounded by real time and not by the looper's
        // clock.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early with false, whatever the condition's state.
                return false;
            }
        }
        // After the deadline, one last idle and check means work finishing in the final sleep
        // still counts.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }
}
