/*
 * Keeps the news switch and the last-shown day in shared preferences and decides when the overlay
 * may appear. init registers ScreenStateReceiver once per application context. canShowWeatherNews
 * needs the switch, the remote flag from RemoteConfigManager, an hour from 5 to 8 inclusive, and a
 * day other than the stored one, which setShownToday writes. setEnabled posts
 * WEATHER_NEWS_STATUS_CHANGED so listeners can refresh.
 */
package solvoza.radarapp.weather.news;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.utility.SharedPreference;
import com.utility.UtilsLib;

import org.greenrobot.eventbus.EventBus;

import solvoza.radarapp.weather.consent.remoteconfig.RemoteConfigManager;
import solvoza.radarapp.weather.models.Event;
import solvoza.radarapp.weather.receiver.ScreenStateReceiver;

import java.util.Calendar;

/**
 * The daily weather news: today's weather shown once a day as an overlay on the first screen-on
 * between 5 and 9 h, while the switch and the remote flag are on.
 */
public class WeatherNewsHelper {
    private static final String KEY_NEWS_ENABLED = "KEY_WEATHER_NEWS_ENABLED";
    private static final String KEY_NEWS_SHOWN_DAY = "KEY_WEATHER_NEWS_SHOWN_DAY";
    /**
     * The application context the screen receiver is registered on; screen broadcasts reach no
     * manifest receiver.
     */
    private static Context registeredContext;

    public static void init(Context context) {
        Context appContext = context.getApplicationContext();
        // Every caller resolves to the same application context, so repeated calls return here and
        // the receiver is registered once.
        if (registeredContext == appContext) return;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        appContext.registerReceiver(new ScreenStateReceiver(), filter);
        registeredContext = appContext;
    }

    public static void prepare(Context context) {
        RemoteConfigManager.getInstance().fetchRemoteConfig(context);
    }

    /**
     * Switches the news on at the first install.
     */
    public static void initialize(Context context) {
        setEnabled(context, true);
    }

    public static void enableNewsOverlay(Context context) {
        init(context);
    }

    public static void setEnabled(Context context, boolean enabled) {
        SharedPreference.setBoolean(context, KEY_NEWS_ENABLED, enabled);
        EventBus.getDefault().post(Event.WEATHER_NEWS_STATUS_CHANGED);
    }

    public static boolean isNewsEnabled(Context context) {
        // Off until initialize or setEnabled writes the key.
        return SharedPreference.getBoolean(context, KEY_NEWS_ENABLED, false);
    }

    public static boolean isEnabled(Context context) {
        return isNewsEnabled(context);
    }

    public static boolean canShowWeatherNews(Context context) {
        // Uses the device's local time; for example, 8:59 passes and 9:00 already fails.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return isNewsEnabled(context)
                && RemoteConfigManager.getInstance().readWtNewsFlag(context)
                && hour >= 5 && hour < 9
                && !today().equals(SharedPreference.getString(context, KEY_NEWS_SHOWN_DAY, ""));
    }

    public static void setShownToday(Context context) {
        SharedPreference.setString(context, KEY_NEWS_SHOWN_DAY, today());
    }

    private static String today() {
        // A yyyyMMdd string changes at local midnight, so the stored day stops matching the next
        // morning.
        return UtilsLib.getDateTime(System.currentTimeMillis(), "yyyyMMdd");
    }
}
