/*
 * Builds and pushes the two-row home-screen weather widget for one widget id. It resolves the
 * widget's address through WidgetHelper, loads the stored weather for that address, fills a
 * RemoteViews and hands it to AppWidgetManager. Visibility is set per part: arrows, refresh state,
 * details row and the two lists. The hourly and daily lists are then told their data changed, so
 * their ForecastFactory instances reload rows for the same address. Inherited state from
 * BaseWidgetProvider (addressCount, timeFormat) decides the navigation arrows and the hour
 * pattern.
 */
package solvoza.radarapp.weather.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.utility.UtilsLib;

import solvoza.radarapp.weather.R;
import solvoza.radarapp.weather.database.ApplicationModules;
import solvoza.radarapp.weather.models.Location.Address;
import solvoza.radarapp.weather.models.weather.Currently;
import solvoza.radarapp.weather.models.weather.WeatherEntity;
import solvoza.radarapp.weather.widgets.base.BaseWidgetProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The home-screen widget (two rows high): the address, its current weather, the local date and
 * time, and, as it is made taller, the details row and the hourly and daily lists.
 */
public class WeatherWidgetProvider extends BaseWidgetProvider {

    @Override
    public int getLayoutId(Context context) {
        return R.layout.widget_weather;
    }

    @Override
    public Class<?> getServiceClass() {
        return WeatherWidgetProvider.class;
    }

    @Override
    public int getRowCount() {
        return 2;
    }

    @Override
    public void updateWidget(Context ctx, AppWidgetManager appWidgetManager, int appWidgetId) {
        // WidgetHelper falls back to the first saved address when the widget's stored one is gone.
        // When no address is saved at all, it returns "", this lookup yields null, and the widget
        // gets the empty view with nothing else drawn.
        Address address = ApplicationModules.getAddressByName(ctx, WidgetHelper.getWidgetAddressName(ctx, appWidgetId));
        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, createEmptyView(ctx, appWidgetId));
            return;
        }
        // This may be null when nothing is stored yet for the address; the currently == null
        // branch below covers that case.
        WeatherEntity weatherEntity = ApplicationModules.getInstance().getWeatherData(ctx, ApplicationModules.getAddressId(address));
        RemoteViews views = new RemoteViews(ctx.getPackageName(), getLayoutId(ctx));
        views.setTextViewText(R.id.tv_widget_address, address.getFormatted_address());
        setupClickHandlers(ctx, views, appWidgetId, address);
        bindListAdapters(ctx, views, appWidgetId);

        // The next and previous arrows only make sense with at least two addresses to cycle
        // through, since WidgetNavigator wraps around the list.
        int navigation = addressCount > 1 ? View.VISIBLE : View.GONE;
        views.setViewVisibility(R.id.iv_next_widget, navigation);
        views.setViewVisibility(R.id.iv_previous_widget, navigation);
        // The static refresh icon and its animated twin are always in opposite states, so exactly
        // one of them shows.
        boolean refreshing = WidgetHelper.isRefreshing(appWidgetId);
        views.setViewVisibility(R.id.iv_refresh_widget, refreshing ? View.GONE : View.VISIBLE);
        views.setViewVisibility(R.id.iv_refresh_widget_animation, refreshing ? View.VISIBLE : View.GONE);
        // Each block appears only when its size check or the shared expanded flag allows it. Those
        // checks are re-evaluated on every redraw.
        views.setViewVisibility(R.id.ll_widget_details, canShowSmallLayout(ctx) ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.widget_hourly_list, WidgetHelper.isExpanded(ctx) ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.widget_daily_list, canShowLargeLayout(ctx) ? View.VISIBLE : View.GONE);

        // timeFormat is inherited. "12h" gives e.g. "02:30 PM"; any other value gives the 24-hour
        // "14:30".
        String hourPattern = timeFormat.equals("12h") ? "hh:mm a" : "HH:mm";
        Currently currently = weatherEntity == null ? null : weatherEntity.getCurrently();
        // Without current weather there is no address timezone, so the hour falls back to the
        // device clock and the other fields get placeholders.
        if (currently == null) {
            views.setTextViewText(R.id.tv_widget_date, formatTimeZone(ctx, null));
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), hourPattern));
            views.setImageViewResource(R.id.iv_background_widget, getBackgroundResource(ctx, ""));
            views.setTextViewText(R.id.tv_widget_temperature, "--");
            views.setTextViewText(R.id.tv_widget_summary, "");
            views.setTextViewText(R.id.tv_widget_wind, "");
            views.setImageViewResource(R.id.iv_widget_icon, 0);
        } else {
            views.setTextViewText(R.id.tv_widget_date, formatTimeZone(ctx, weatherEntity.getTimezone()));
            // The hour at the address: now shifted by its offset, printed as UTC.
            SimpleDateFormat hourFormat = new SimpleDateFormat(hourPattern, Locale.getDefault());
            // Printing in UTC after adding the offset yields the address's wall clock. For
            // example, 10:00 UTC plus an offset of 7,200,000 ms prints as 12:00.
            hourFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            views.setTextViewText(R.id.tv_widget_hour, hourFormat.format(new Date(System.currentTimeMillis() + getTimeZoneOffset(address, weatherEntity))));
            views.setTextViewText(R.id.tv_widget_temperature, WidgetHelper.formatTemperature(ctx, currently.getTemperature()));
            views.setTextViewText(R.id.tv_widget_summary, currently.getSummary());
            views.setTextViewText(R.id.tv_widget_wind, formatWindSpeed(ctx, currently.getWindSpeed()));
            views.setImageViewResource(R.id.iv_widget_icon, getWeatherIcon(String.valueOf(currently.getSummary()), currently.getIcon()));
            views.setImageViewResource(R.id.iv_background_widget, getBackgroundResource(ctx, currently.getIcon()));
        }
        // The main views are pushed first so the widget shows what is stored even if the refresh
        // below starts a fetch.
        appWidgetManager.updateAppWidget(appWidgetId, views);
        refreshIfOutdated(ctx, address, weatherEntity);
        // This makes each list's ForecastFactory.onDataSetChanged run again. That reloads rows for
        // the current address and applies any pending "next" taps.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_hourly_list);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_daily_list);
    }
}
