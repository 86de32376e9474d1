/*
 * A started service that builds one overlay from the first saved address and its stored weather,
 * titles it with the current time and adds it to the window manager. lockView records that the
 * overlay is showing, so later start commands do nothing, and onDestroy removes it. With no
 * address or a refused overlay, the service stops at once. createWeatherView and showOverlay are
 * shared with GetDataNewsService.
 */
package solvoza.radarapp.weather.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.utility.DebugLog;
import com.utility.UtilsLib;

import solvoza.radarapp.weather.R;
import solvoza.radarapp.weather.database.ApplicationModules;
import solvoza.radarapp.weather.models.Location.Address;
import solvoza.radarapp.weather.models.weather.WeatherEntity;
import solvoza.radarapp.weather.utils.AppUtils;

import java.util.List;

/**
 * Shows the time and the first saved address's stored weather over the lock screen. Unlocking
 * sends "solvoza.radarapp.weather.weather.unlock" and stops the service, which removes the overlay.
 */
public class LockScreenService extends Service {
    /**
     * Non-null only between a successful showOverlay and onDestroy.
     */
    private View lockView;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated starts while the overlay is up skip building a second view.
        if (lockView == null) {
            List<Address> addresses = ApplicationModules.getAddressList(this);
            if (addresses.isEmpty()) {
                stopSelf();
                return START_NOT_STICKY;
            }
            Address address = addresses.get(0);
            // Reads stored data only, with no request, so the temperature may show "--".
            View view = createWeatherView(this, address,
                    ApplicationModules.getInstance().getWeatherData(this, ApplicationModules.getAddressId(address)));
            // For example, 14:05 renders as "02:05" with the AM/PM marker, or as "14:05"; the
            // title is set once and is not updated afterwards.
            String timeFormat = AppUtils.is12HourFormat(this) ? "hh:mm a" : "HH:mm";
            ((TextView) view.findViewById(R.id.tv_overlay_title)).setText(UtilsLib.getDateTime(System.currentTimeMillis(), timeFormat));
            TextView btnUnlock = view.findViewById(R.id.btn_overlay_close);
            btnUnlock.setText(R.string.txt_unlock);
            btnUnlock.setOnClickListener(v -> unlock());
            // lockView stays null on failure, so onDestroy has nothing to remove.
            if (!showOverlay(this, view)) {
                stopSelf();
                return START_NOT_STICKY;
            }
            lockView = view;
        }
        // Sticky, so the system restarts the service after a kill; lockView is then null and the
        // overlay is rebuilt.
        return START_STICKY;
    }

    private void unlock() {
        sendBroadcast(new Intent("solvoza.radarapp.weather.weather.unlock"));
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Without this, the window would keep the view after the service ends.
        if (lockView != null) {
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(lockView);
            lockView = null;
        }
        super.onDestroy();
    }

    /**
     * The overlay view with the address, the temperature in the chosen unit and the summary ("--"
     * while no weather is stored). Also used by the weather news.
     */
    public static View createWeatherView(Context context, Address address, WeatherEntity weatherEntity) {
        // No parent is given, so the layout root's layout params are not applied; showOverlay
        // supplies its own.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_weather_overlay, null);
        ((TextView) view.findViewById(R.id.tv_overlay_address)).setText(address.getFormatted_address());
        TextView tvTemperature = view.findViewById(R.id.tv_overlay_temperature);
        // The summary view keeps the layout's own text in this case.
        if (weatherEntity == null || weatherEntity.getCurrently() == null) {
            tvTemperature.setText("--");
        } else {
            tvTemperature.setText(DailyNotificationService.formatTemperature(context, weatherEntity.getCurrently().getTemperature()));
            ((TextView) view.findViewById(R.id.tv_overlay_summary))
                    .setText(AppUtils.getSummaryText(weatherEntity.getCurrently().getSummary(), context));
        }
        return view;
    }

    /**
     * Adds the view over other apps and the lock screen; false when the system refuses it (no
     * overlay permission).
     */
    public static boolean showOverlay(Context context, View view) {
        // Apps may not use TYPE_PHONE from Android O on and need TYPE_APPLICATION_OVERLAY instead.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, type,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        // Any exception is logged and turned into false, and callers decide whether to stop.
        try {
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(view, params);
            return true;
        } catch (Exception e) {
            DebugLog.loge(e);
            return false;
        }
    }
}
