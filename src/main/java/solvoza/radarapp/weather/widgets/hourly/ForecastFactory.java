/*
 * Backs one scrolling list of a widget with rows built from the stored forecast of that widget's
 * address. On each onDataSetChanged it rebuilds every row through the subclass's createRows, then
 * advances a page offset once for each pending "next" tap recorded for this widget in a shared id
 * list, resetting to the first page when the offset runs past the end. getCount and getViewAt
 * expose only the current page of at most four rows. Subclasses choose the forecast block, the
 * time pattern and the temperature text.
 */
package solvoza.radarapp.weather.widgets.hourly;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import solvoza.radarapp.weather.R;
import solvoza.radarapp.weather.database.ApplicationModules;
import solvoza.radarapp.weather.utils.AppUtils;
import solvoza.radarapp.weather.models.weather.WeatherEntity;
import solvoza.radarapp.weather.widgets.WidgetHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Lists one page of the stored forecast of the widget's address. Each tap on a row's "next" moves
 * the list on by a page, back to the first page after the last.
 */
abstract class ForecastFactory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * The number of rows shown per page, and the amount start moves per tap.
     */
    private static final int PAGE_SIZE = 4;
    protected final Context ctx;
    private final int appWidgetId;
    /**
     * This is WidgetHelper's hourly or daily list, shared with whoever records taps. Entries are
     * this widget's id as text.
     */
    private final List<String> nextWidgetIds;
    private List<RemoteViews> rows = new ArrayList<>();
    /**
     * The offset into rows of the current page. It persists across onDataSetChanged calls on this
     * factory instance.
     */
    private int start = 0;

    ForecastFactory(Context ctx, Intent intent, List<String> nextWidgetIds) {
        this.ctx = ctx;
        // When the intent lacks the extra, the id is INVALID_APPWIDGET_ID and the address lookup
        // falls back to WidgetHelper's default address.
        this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        this.nextWidgetIds = nextWidgetIds;
    }

    protected abstract List<RemoteViews> createRows(WeatherEntity weatherEntity);

    protected RemoteViews createRow(WeatherEntity weatherEntity, long timeSeconds, String pattern, String icon, String temperature) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        // Without a forecast timezone, times print in the device's default zone.
        if (weatherEntity.getTimezone() != null) {
            format.setTimeZone(TimeZone.getTimeZone(weatherEntity.getTimezone()));
        }
        RemoteViews row = new RemoteViews(ctx.getPackageName(), R.layout.item_widget_forecast);
        // Forecast times are in seconds since the epoch, hence the ×1000 for Date.
        row.setTextViewText(R.id.tv_item_time, format.format(new Date(timeSeconds * 1000)));
        row.setImageViewResource(R.id.iv_item_icon, AppUtils.getWeatherIconResource(icon));
        row.setTextViewText(R.id.tv_item_temperature, temperature);
        // The widget's template carries the action and the widget id.
        row.setOnClickFillInIntent(R.id.tv_item_next, new Intent());
        return row;
    }

    @Override
    public void onDataSetChanged() {
        String addressId = WidgetHelper.getWidgetAddressName(ctx, appWidgetId);
        WeatherEntity weatherEntity = ApplicationModules.getInstance().getWeatherData(ctx, addressId);
        rows = weatherEntity == null ? new ArrayList<>() : createRows(weatherEntity);
        // Each entry for this widget is one tap. For example, with 10 rows, taps move start 0 → 4
        // → 8, the page at 8 shows 2 rows, and the next tap gives 12, which resets to 0 below.
        while (nextWidgetIds.remove(String.valueOf(appWidgetId))) {
            start += PAGE_SIZE;
        }
        // The reset goes to 0, not a modulo. Two taps from start 4 with 10 rows give 12, which
        // returns to the first page. Empty rows also leave start at 0.
        if (start >= rows.size()) {
            start = 0;
        }
    }

    @Override
    public int getCount() {
        // This is the smaller of a full page and what remains after start. With 10 rows and start
        // 8, it returns 2.
        return Math.max(0, Math.min(PAGE_SIZE, rows.size() - start));
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // Positions are page-relative, so start is added to reach the row in the full list.
        return rows.get(start + position);
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
    }
}
