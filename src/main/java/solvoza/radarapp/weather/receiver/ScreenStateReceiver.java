/*
 * Acts only on screen on and user present broadcasts. On screen on it first tries to start the
 * weather news service, if news can be shown and overlay permission is granted. Both actions then
 * go through handleScreenOn. That method limits the clock, ongoing notification and location work
 * to screen events more than a minute after the previous one.
 */
package solvoza.radarapp.weather.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;

import solvoza.radarapp.weather.news.GetDataNewsService;
import solvoza.radarapp.weather.news.WeatherNewsHelper;
import solvoza.radarapp.weather.service.LocationService;
import solvoza.radarapp.weather.service.OngoingNotificationService;
import solvoza.radarapp.weather.utils.AppUtils;
import solvoza.radarapp.weather.utils.ConnectionHelper;

public class ScreenStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        DebugLog.loge("action: " + action);
        // A broadcast without an action is ignored, so the equals calls below never see null.
        if (action == null) return;
        if (action.equals(Intent.ACTION_SCREEN_ON)
                || action.equals(Intent.ACTION_USER_PRESENT)) {
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                this.showWeatherNews(context);
            }
            this.handleScreenOn(context);
        }
    }

    public void showWeatherNews(final Context context) {
        DebugLog.loge("can Show Weather News: " + WeatherNewsHelper.canShowWeatherNews(context));

        if (WeatherNewsHelper.canShowWeatherNews(context)) {
            if (RuntimePermissions.checkOverlayPermission(context)) {
                try {
                    GetDataNewsService.startService(context, new Intent());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void handleScreenOn(Context context) {
        // The timestamp is stored before the comparison on every event, so each event resets the
        // window. For example, with events at 0 s, 40 s and 80 s, the 40 s and 80 s events are
        // each under 60 s after the previous one, and neither does the work. On the first run the
        // stored default is 0, so the difference is always large and the work runs.
        long lastTime = SharedPreference.getLong(context, "last_time_screen_on", 0L);
        SharedPreference.setLong(context, "last_time_screen_on", System.currentTimeMillis());

        if (System.currentTimeMillis() - lastTime > 60 * 1000) {
            DebugLog.loge("LAST_TIME_SCREEN_ON greater than 1 minute");

            AppUtils.refreshClock(context);

            if (AppUtils.isOngoingEnabled(context)) {
                OngoingNotificationService.startService(context, new Intent());
            }
            //start the location service on devices before Android O
            if (ConnectionHelper.getInstance().isConnected(context)
                    && AppUtils.isLocationEnabled(context) && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Intent backGrService = new Intent(context, LocationService.class);
                android.support.v4.content.ContextCompat.startForegroundService(context, backGrService);
            }

        }
    }
}
