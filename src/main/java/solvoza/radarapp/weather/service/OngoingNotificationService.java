/*
 * Keeps an ongoing status-bar notification showing the first saved address, the current time and
 * its weather, refreshed as background work. refreshWeather runs on the JobIntentService worker
 * thread. It draws the notification from the cached WeatherEntity. If that entry is missing or
 * older than fifteen minutes, it posts a network request to the main-thread handler and spins
 * until isRefreshing is cleared. The success, error and timeout callbacks clear that flag and
 * redraw the notification, and onSuccess also stores the fresh data. updateNotification reads the
 * shared address, weatherEntity and isRefreshing fields, and shows the animated refresh icon
 * exactly while the flag is set.
 */
package solvoza.radarapp.weather.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationManagerCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import solvoza.radarapp.weather.R;
import solvoza.radarapp.weather.activities.SettingActivity;
import solvoza.radarapp.weather.database.ApplicationModules;
import solvoza.radarapp.weather.database.PreferenceHelper;
import solvoza.radarapp.weather.utils.AppContextProvider;
import solvoza.radarapp.weather.utils.AppUtils;
import solvoza.radarapp.weather.models.Location.Address;
import solvoza.radarapp.weather.models.weather.Currently;
import solvoza.radarapp.weather.models.weather.WeatherEntity;
import solvoza.radarapp.weather.network.RequestType;
import solvoza.radarapp.weather.network.WeatherFetcher;
import solvoza.radarapp.weather.network.WeatherListener;
import solvoza.radarapp.weather.receiver.ClockReceiver;

import java.util.List;

public class OngoingNotificationService extends JobIntentService implements Response.ErrorListener, WeatherListener {
    private Address address = new Address();
    private WeatherEntity weatherEntity;
    private String formattedAddress;
    /**
     * Written by callbacks on the main thread and polled by the worker thread in refreshWeather;
     * volatile so the polling loop sees the change.
     */
    private volatile boolean isRefreshing = false;
    /**
     * Created with the service object, which Android constructs on the main thread, so runnables
     * posted here run on the main looper rather than on the worker thread.
     */
    private Handler handler = new Handler();

    /**
     * Queues work under job id 121; any exception thrown while enqueuing is printed and swallowed,
     * so callers never see a failure.
     */
    public static void startService(Context context, Intent intent) {
       try {
           enqueueWork(context, OngoingNotificationService.class, 121, intent);
       } catch (Exception e) {
           e.printStackTrace();
       }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.loge("");
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Every intent triggers the same refresh; the intent's contents are not read.
        refreshWeather();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(AppContextProvider.wrap(newBase));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.loge("OngoingNotificationService onDestroy");
    }

    public void refreshWeather() {
        try {
            // Reset first so an address from an earlier run is not reused when the saved list is
            // now empty.
            address = null;
            List<Address> savedAddresses = ApplicationModules.getAddressList(this);
            if(savedAddresses != null && !savedAddresses.isEmpty() ){
                address = savedAddresses.get(0);
            }
            // With no saved address, the notification (id 1122, the same id notify uses) is
            // removed rather than left showing old data.
            if (address == null) {
                NotificationManagerCompat.from(this).cancel(1122);
                return;
            }
            // Without coordinates no request can be built, so the run ends and leaves the current
            // notification as it is.
            if (address == null || address.getGeometry() == null || address.getGeometry().getLocation() == null) {
                return;
            }

            formattedAddress = address.getFormatted_address();
            final double lat = address.getGeometry().getLocation().getLat();
            final double lng = address.getGeometry().getLocation().getLng();
            // Cached entry keyed by the address id; it may be null if nothing has been saved for
            // this address.
            weatherEntity = ApplicationModules.getInstance().getWeatherData(this, ApplicationModules.getAddressId(address));

            // Set before drawing so updateNotification shows the animated refresh icon instead of
            // the refresh button.
            isRefreshing = true;
            if (weatherEntity != null) {
                updateNotification();
                // Age of the cache in ms. 15 * 60 * 1000 = 900000, so data saved ten minutes ago
                // (600000 ms) is reused and no request is made.
                long diff = System.currentTimeMillis() - weatherEntity.getUpdatedTime();
                if (diff < 15 * 60 * 1000) { //If data updated in 15 mins
                    DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weatherEntity.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                    // The flag is cleared after a 1.5 s delay on the main thread, so the spinner
                    // stays visible briefly; the worker returns at once without waiting.
                    handler.postDelayed(this::finishRefresh, 1500);
                    return;
                }
            } else {
                updateNotification();
            }

            // The request is started on the main thread. The loop below then holds the worker
            // thread until onSuccess or one of the delayed finishers sets isRefreshing to false,
            // which keeps the job alive while the response is pending.
            handler.post(() -> requestWeather(lat, lng));
            // wait until the weather request callback clears the flag
            while (isRefreshing) {

            }
        } catch (Exception e) {
            // Any failure clears the flag and redraws so the refresh button reappears, then stops
            // the service.
            e.printStackTrace();
            isRefreshing = false;
            updateNotification();
            stopSelf();
        }
    }

    private void finishRefresh() {
        isRefreshing = false;
        updateNotification();
    }

    private void requestWeather(double mLat, double mLong) {
        // onSuccess compares the response's tag against this RequestType before accepting the
        // data.
        WeatherFetcher weatherFetcher = new WeatherFetcher(RequestType.NOTIFI_TEMP_WEATHER, this);
        weatherFetcher.getWeatherData(mLat, mLong, -1);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void updateNotification() {
        // When the user has turned the notification off, any posted one is removed and nothing is
        // built.
        if (!AppUtils.isOngoingNotificationEnabled(this)) {
            NotificationManagerCompat.from(this).cancel(1122);
            return;
        }
        Notification.Builder builder = new Notification.Builder(this);
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.layout_custom_notification);

        // Defaults to 24-hour time and switches to 12-hour with a marker when the preference says
        // so, e.g. 14:05 becomes 02:05 PM.
        String timeFormat = "HH:mm";
        String time24h = UtilsLib.getDateTime(System.currentTimeMillis(), timeFormat);
        if (is12HourFormat()) {
            timeFormat = "hh:mm a";
            time24h = UtilsLib.getDateTime(System.currentTimeMillis(), timeFormat);
        }
        contentView.setTextViewText(R.id.tv_time_system, time24h);
        contentView.setTextViewText(R.id.tv_address_name, formattedAddress);

        if (weatherEntity != null) {
            Currently currently = weatherEntity.getCurrently();
            String temperatureInfo = "";
            int temperature = 0;
            // The stored temperature is treated as Fahrenheit: it is shown as-is in Fahrenheit
            // mode and converted otherwise. Both paths round, so 71.6 displays as 72.
            if (AppUtils.isFahrenheit(this)) {
                temperature = (int) Math.round(currently.getTemperature());
                temperatureInfo = temperature + "°F (" + AppUtils.getSummaryText(currently.getSummary(), this) + ")";
            } else {
                temperature = (int) Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature()));
                temperatureInfo = temperature + "°C (" + AppUtils.getSummaryText(currently.getSummary(), this) + ")";
            }
            String nameIcon = "";

            // Picks the small status-bar icon by name. Negatives use prefix ft plus the magnitude
            // and others use f plus the value, clamped to -130..99. For example, -5 gives ft5, 23
            // gives f23 and 120 gives f99.
            if (temperature <= -1) {
                nameIcon = "ft";
                if (temperature <= -130) temperature = -130;
            } else {
                nameIcon = "f";
                if (temperature > 99) temperature = 99;
            }
            nameIcon += Math.abs(temperature);
            int drawableSmallID = getResources().getIdentifier(nameIcon, "drawable", "solvoza.radarapp.weather");
            int iconLarge = AppUtils.getWeatherIconResource(currently.getSummary(), currently.getIcon(), false);
            // getIdentifier gives 0 when no drawable has that name; the method then returns here
            // and no notification is posted or updated.
            if (drawableSmallID == 0) return;
            builder.setSmallIcon(drawableSmallID);
            contentView.setTextViewText(R.id.tv_temperature, temperatureInfo);
            contentView.setImageViewResource(R.id.iv_large_weather, iconLarge);
        } else {
            contentView.setTextViewText(R.id.tv_temperature, "--");
            contentView.setImageViewResource(R.id.iv_large_weather, R.drawable.ic_cloudy_min);
            builder.setSmallIcon(R.drawable.ic_cloudy_min);
        }

        Intent intentSetting = new Intent(this, SettingActivity.class);
        intentSetting.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping the notification body opens the settings screen; FLAG_UPDATE_CURRENT replaces
        // the extras of an existing matching PendingIntent.
        PendingIntent settingPendingIntent = PendingIntent.getActivity(this, PendingIntent.FLAG_UPDATE_CURRENT, intentSetting, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(settingPendingIntent);

        //refresh
        Intent intentRefresh = new Intent(this, ClockReceiver.class);
        // Tapping the refresh icon broadcasts this action to ClockReceiver.
        intentRefresh.setAction("REFRESH_ONGOING_NOTIFICATION");
        PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(this, PendingIntent.FLAG_UPDATE_CURRENT, intentRefresh, PendingIntent.FLAG_UPDATE_CURRENT);
        contentView.setOnClickPendingIntent(R.id.iv_refresh_notification, refreshPendingIntent);


        builder.setAutoCancel(true);
        builder.setContent(contentView);
        builder.setOngoing(true);
        // Only one of the two refresh views is visible: the animated one while a refresh is in
        // progress, the button otherwise.
        if (isRefreshing) {
            contentView.setViewVisibility(R.id.iv_refresh_notification, View.INVISIBLE);
            contentView.setViewVisibility(R.id.iv_refresh_notification_animation, View.VISIBLE);
        } else {
            contentView.setViewVisibility(R.id.iv_refresh_notification, View.VISIBLE);
            contentView.setViewVisibility(R.id.iv_refresh_notification_animation, View.INVISIBLE);
        }
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        assert mNotifyMgr != null;
        // From Android O a channel is required. Creating it again with the same id on each redraw
        // is allowed and keeps the existing channel, which is silent with no vibration or lights.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Ongoing Notification";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            String CHANNEL_ID = "weather_forecast_ongoing_notification";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.enableVibration(false);
            channel.enableLights(false);
            channel.setSound(null, null);
            builder.setChannelId(CHANNEL_ID);
            mNotifyMgr.createNotificationChannel(channel);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setGroup("solvoza.radarapp.weather.OngoingNotification");
        }
        Notification notification = builder.build();
        notification.flags = Notification.FLAG_NO_CLEAR;
        // Posting under the same id 1122 replaces the previous notification instead of adding
        // another.
        mNotifyMgr.notify(1122, notification);
    }

    public boolean is12HourFormat() {
        // The preference is stored as a string, so only a value equal to true, ignoring case,
        // enables 12-hour time; null or anything else gives false.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", this));
    }

    @Override
    public void onSuccess(RequestType TAG, String weatherInfo, String response) {
        // Cleared before redrawing so the new notification shows the refresh button and the
        // waiting loop in refreshWeather exits.
        isRefreshing = false;
        if (TAG.equals(RequestType.NOTIFI_TEMP_WEATHER)) {
            weatherEntity = AppUtils.parseWeatherEntity(weatherInfo);
            updateNotification();
            // A parse failure leaves weatherEntity null; the redraw above then shows the --
            // placeholder and nothing is saved.
            if (weatherEntity != null) {
                // Stamped with the save time so the next refreshWeather can apply the 15-minute
                // reuse rule.
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                if(address != null){
                    weatherEntity.setAddressFormatted(address.getFormatted_address());
                    ApplicationModules.getInstance().saveWeatherData(this, ApplicationModules.getAddressId(address), weatherEntity);
                }
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The flag is cleared after a 1 s delay on the main thread, which lets the spinner be seen
        // and ends the wait loop in refreshWeather.
        handler.postDelayed(this::finishRefreshAfterError, 1000);
    }

    private void finishRefreshAfterError() {
        isRefreshing = false;
        updateNotification();
    }

    @Override
    public void onError(RequestType TAG, int timeout, String tag) {
        // Same delayed finish as for a Volley error, triggered by the fetcher's own error
        // callback.
        handler.postDelayed(this::finishRefreshAfterTimeout, 1000);
    }

    private void finishRefreshAfterTimeout() {
        isRefreshing = false;
        updateNotification();
    }
}
