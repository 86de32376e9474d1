/*
 * Runs as queued background work. It takes the first saved address and gets its weather through
 * DailyNotificationService.loadWeather, which blocks, so this must stay off the main thread. It
 * then records today as shown and posts to the main thread to build and add the overlay. The
 * overlay reuses LockScreenService's view, with a news title and a close button that removes it
 * from the window manager.
 */
package solvoza.radarapp.weather.news;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import solvoza.radarapp.weather.R;
import solvoza.radarapp.weather.database.ApplicationModules;
import solvoza.radarapp.weather.models.Location.Address;
import solvoza.radarapp.weather.models.weather.WeatherEntity;
import solvoza.radarapp.weather.service.DailyNotificationService;
import solvoza.radarapp.weather.service.LockScreenService;

import java.util.List;

/**
 * Gets today's weather for the first saved address and shows it as an overlay, once a day.
 */
public class GetDataNewsService extends JobIntentService {

    public static void startService(Context context, Intent intent) {
        // Job id 124 must stay distinct from DailyNotificationService's 123.
        enqueueWork(context, GetDataNewsService.class, 124, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        showWeatherNews();
    }

    public void showWeatherNews() {
        List<Address> addresses = ApplicationModules.getAddressList(this);
        if (addresses.isEmpty()) return;
        Address address = addresses.get(0);
        WeatherEntity weatherEntity = DailyNotificationService.loadWeather(this, address);
        if (weatherEntity == null) return;
        // Marked before the overlay is added, so a refused overlay still counts for the day.
        WeatherNewsHelper.setShownToday(this);
        Context context = getApplicationContext();
        // Views and the window manager need the main thread, while this work runs on a background
        // thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            View view = LockScreenService.createWeatherView(context, address, weatherEntity);
            ((TextView) view.findViewById(R.id.tv_overlay_title)).setText(R.string.txt_weather_news_title);
            TextView btnClose = view.findViewById(R.id.btn_overlay_close);
            btnClose.setText(R.string.txt_close_weather_news);
            btnClose.setOnClickListener(v -> ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).removeView(view));
            LockScreenService.showOverlay(context, view);
        });
    }
}
