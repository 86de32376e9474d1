/*
 * Runs after boot and brings back, one by one, the background features the preferences turn on.
 * These are the news overlay (which also needs overlay permission), the ongoing notification and
 * its scheduled job, the daily notification, the screen receiver for the lock screen, and, before
 * Android O, the location service.
 */
package solvoza.radarapp.weather.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.utility.RuntimePermissions;

import solvoza.radarapp.weather.BaseApplication;
import solvoza.radarapp.weather.database.PreferenceHelper;
import solvoza.radarapp.weather.jobs.OngoingNotificationJob;
import solvoza.radarapp.weather.news.WeatherNewsHelper;
import solvoza.radarapp.weather.service.LocationService;
import solvoza.radarapp.weather.utils.AppUtils;
import solvoza.radarapp.weather.utils.NotificationHelper;

public class BootUpReceiver extends BroadcastReceiver {
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(final Context context, Intent intent) {
        // A single try wraps every step, so an exception in an earlier step skips all the later
        // ones and is only printed.
        try {
            if (WeatherNewsHelper.isNewsEnabled(context)) {
                if (RuntimePermissions.checkOverlayPermission(context)) {
                    WeatherNewsHelper.enableNewsOverlay(context);
                }
            }

            if (AppUtils.isOngoingEnabled(context)) {
                NotificationHelper.refreshOngoing(context);
                // The notification is refreshed right away, and the job is scheduled to keep it
                // updated afterwards.
                OngoingNotificationJob.scheduleOngoing();

            }

            if (PreferenceHelper.getBooleanSPR("KEY_DAILY_NOTIFICATION", context)) {
                NotificationHelper.scheduleDailyNotification(context);
            }

            if (PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
                BaseApplication.registerScreenReceiver(context);
            }

            // The location service is started here only on releases before O. On those releases
            // ContextCompat.startForegroundService behaves as a plain startService.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Intent backGrService = new Intent(context, LocationService.class);
                android.support.v4.content.ContextCompat.startForegroundService(context, backGrService);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
