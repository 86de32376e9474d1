/*
 * Receives an alarm broadcast and starts the ongoing notification service, but only when the
 * ongoing notification is enabled. Any exception is logged and swallowed, so the receiver never
 * fails.
 */
package solvoza.radarapp.weather.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.utility.DebugLog;

import solvoza.radarapp.weather.service.OngoingNotificationService;
import solvoza.radarapp.weather.utils.AppUtils;

public class AlarmOngoingNotification extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DebugLog.loge("");

            if (AppUtils.isOngoingEnabled(context)) {
                OngoingNotificationService.startService(context, new Intent());
            }

        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}
