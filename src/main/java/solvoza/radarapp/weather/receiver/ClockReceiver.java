/*
 * Handles two broadcasts. On each system minute tick it refreshes the clock, if time ticks are
 * enabled. On the custom "REFRESH_ONGOING_NOTIFICATION" action it starts the ongoing notification
 * service.
 */
package solvoza.radarapp.weather.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.utility.DebugLog;

import solvoza.radarapp.weather.service.OngoingNotificationService;
import solvoza.radarapp.weather.utils.AppUtils;

public class ClockReceiver extends BroadcastReceiver {

    private static void runInBackground(Context context) {
        AppUtils.refreshClock(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        DebugLog.logd("ON_TICK");

        if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
            if (AppUtils.isTimeTickEnabled(context)) {
                // refreshClock runs on a new thread for each tick, so the work happens outside
                // onReceive, which runs on the main thread.
                new Thread(() -> runInBackground(context)).start();
            }
        } else if (intent.getAction().equals("REFRESH_ONGOING_NOTIFICATION")) {
            OngoingNotificationService.startService(context, new Intent());
        }

    }
}
