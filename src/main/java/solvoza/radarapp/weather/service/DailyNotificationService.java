/*
 * Queued work that posts one notification with the day's low, high and summary for the first saved
 * address. loadWeather supplies the forecast: fresh stored data, else a blocking network request
 * started on the main thread, else stale data; GetDataNewsService uses it too. The notification's
 * time is set to the requested hour today, and tapping it opens SettingActivity. formatTemperature
 * converts the stored Fahrenheit values here and in the overlays.
 */
package solvoza.radarapp.weather.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.JobIntentService;

import com.utility.DebugLog;

import solvoza.radarapp.weather.activities.SettingActivity;
import solvoza.radarapp.weather.database.ApplicationModules;
import solvoza.radarapp.weather.models.Location.Address;
import solvoza.radarapp.weather.models.weather.DataDay;
import solvoza.radarapp.weather.models.weather.WeatherEntity;
import solvoza.radarapp.weather.network.RequestType;
import solvoza.radarapp.weather.network.WeatherFetcher;
import solvoza.radarapp.weather.network.WeatherListener;
import solvoza.radarapp.weather.utils.AppUtils;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Posts the day's forecast for the first saved address (notification 1123), timed at the
 * HOUR_OF_DAY the daily job passes.
 */
public class DailyNotificationService extends JobIntentService {

    public static void startService(Context context, Intent intent) {
        // Job id 123 must differ from other JobIntentService ids, such as GetDataNewsService's
        // 124.
        enqueueWork(context, DailyNotificationService.class, 123, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // The hour only sets the displayed time; 6 is used when the extra is missing.
        postForecast(intent.getIntExtra("HOUR_OF_DAY", 6));
    }

    public void postForecast(int hourOfDay) {
        List<Address> addresses = ApplicationModules.getAddressList(this);
        if (addresses == null || addresses.isEmpty()) return;
        Address address = addresses.get(0);
        WeatherEntity weatherEntity = loadWeather(this, address);
        // An empty daily list would fail at get(0) below, so the method ends here with a log line.
        if (weatherEntity == null || weatherEntity.getDaily() == null || weatherEntity.getDaily().getData().isEmpty()) {
            DebugLog.loge("No forecast for " + address.getFormatted_address());
            return;
        }
        // Today is the last day that has begun; the first day when none has.
        DataDay today = weatherEntity.getDaily().getData().get(0);
        for (DataDay day : weatherEntity.getDaily().getData()) {
            // Seconds times 1000 as a long; for example, days starting at 1000 and 87400 seconds,
            // with the clock at 50000000 ms, keep the first, since 87400000 is later.
            if (day.getTime() * 1000 <= System.currentTimeMillis()) today = day;
        }
        // For example, a min of 50.4 and a max of 71.6 with Fahrenheit chosen give "50°F / 72°F "
        // followed by the summary text.
        String text = formatTemperature(this, today.getTemperatureMin()) + " / "
                + formatTemperature(this, today.getTemperatureMax()) + " "
                + AppUtils.getSummaryText(today.getSummary(), this);

        Calendar calendar = Calendar.getInstance();
        // Only the time of day is replaced and the date stays today, so the notification shows the
        // chosen hour of the day the job runs.
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        Intent intentSetting = new Intent(this, SettingActivity.class);
        // NEW_TASK is needed because a service, not an activity, starts it; CLEAR_TOP clears
        // activities above an existing SettingActivity.
        intentSetting.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(AppUtils.getWeatherIconResource(today.getSummary(), today.getIcon(), false))
                .setContentTitle(address.getFormatted_address())
                .setContentText(text)
                .setWhen(calendar.getTimeInMillis())
                .setShowWhen(true)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, intentSetting, PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist from Android O on; creating the same channel id again on each run
            // does not duplicate it.
            String channelId = "weather_forecast_daily_notification";
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, "Daily Notification", NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId(channelId);
        }
        // The fixed id 1123 replaces the previous notification instead of stacking another.
        notificationManager.notify(1123, builder.build());
    }

    /**
     * The address's weather: stored data younger than 15 minutes, else a new request (saved), else
     * whatever is stored. Blocks until the request ends; call it off the main thread.
     */
    public static WeatherEntity loadWeather(Context context, Address address) {
        String addressId = ApplicationModules.getAddressId(address);
        WeatherEntity stored = ApplicationModules.getInstance().getWeatherData(context, addressId);
        // 15 minutes is 900000 ms; for example, data stored 600000 ms ago is returned without a
        // request.
        if (stored != null && System.currentTimeMillis() - stored.getUpdatedTime() < 15 * 60 * 1000) {
            return stored;
        }
        // Without a point no request can be built, so the stale or null stored data is returned.
        if (address.getGeometry() == null || address.getGeometry().getLocation() == null) {
            return stored;
        }
        // A one-element array lets the anonymous listener write the result; it starts as the
        // stored data, which is returned if the request fails or times out.
        final WeatherEntity[] result = {stored};
        CountDownLatch done = new CountDownLatch(1);
        WeatherListener listener = new WeatherListener() {
            @Override
            public void onSuccess(RequestType type, String response, String tag) {
                WeatherEntity weatherEntity = AppUtils.parseWeatherEntity(response);
                if (weatherEntity != null) {
                    weatherEntity.setAddressFormatted(address.getFormatted_address());
                    // Saved and assigned before countDown, so the waiting thread sees the new
                    // entity; a null parse keeps the stored one.
                    ApplicationModules.getInstance().saveWeatherData(context, addressId, weatherEntity);
                    result[0] = weatherEntity;
                }
                done.countDown();
            }

            @Override
            public void onError(RequestType type, int errorCode, String msg) {
                done.countDown();
            }
        };
        double latitude = address.getGeometry().getLocation().getLat();
        double longitude = address.getGeometry().getLocation().getLng();
        // WeatherFetcher's handlers and Volley's answers live on the main thread.
        new Handler(Looper.getMainLooper()).post(() ->
                new WeatherFetcher(RequestType.NOTIFI_WEATHER, listener).getWeatherData(latitude, longitude, -1));
        try {
            // Waits at most 30 seconds; on a timeout or an interrupt the stored data is returned,
            // and a late answer is still saved.
            done.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            DebugLog.loge(e);
        }
        return result[0];
    }

    /**
     * A stored (°F) temperature in the chosen unit, rounded, e.g. "23°C".
     */
    public static String formatTemperature(Context context, double fahrenheit) {
        if (AppUtils.isFahrenheit(context)) {
            // Math.round returns a long, so 72.5 shows as "73°F" and -0.5 as "0°F".
            return Math.round(fahrenheit) + "°F";
        }
        return Math.round(AppUtils.fahrenheitToCelsius(fahrenheit)) + "°C";
    }
}
