/*
 * Holds the shared state behind the weather widgets and the broadcasts that redraw or refresh
 * them. The address each widget shows is persisted in SharedPreference per widget id and mirrored
 * in an in-memory map, which hasWidgetForAddress reads. Refresh progress is tracked twice: by
 * address, so duplicate refresh requests are skipped, and by widget, so the provider can show the
 * spinning icon. Redraws are explicit ACTION_APPWIDGET_UPDATE broadcasts to WeatherWidgetProvider.
 * The provider and the list factories read everything here through static calls.
 */
package solvoza.radarapp.weather.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.evernote.android.job.JobManager;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import solvoza.radarapp.weather.database.ApplicationModules;
import solvoza.radarapp.weather.jobs.FrequencyUpdateJob;
import solvoza.radarapp.weather.jobs.WeatherJobCreator;
import solvoza.radarapp.weather.models.Location.Address;
import solvoza.radarapp.weather.receiver.ClockReceiver;
import solvoza.radarapp.weather.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the widgets' state: the address each widget shows, which widgets are refreshing, the
 * expanded flag, and the lists whose "next" row was tapped.
 */
public class WidgetHelper {
    /**
     * The widget id is appended to this prefix, e.g. widget 42 uses "KEY_WIDGET_ADDRESS_42".
     */
    private static final String KEY_WIDGET_ADDRESS = "KEY_WIDGET_ADDRESS_";
    /**
     * A single key with no widget id, so every widget shares one expanded state.
     */
    private static final String KEY_WIDGET_EXPANDED = "KEY_WIDGET_EXPANDED";

    // Widget ids (as text) whose hourly or daily list moves on at its next redraw.
    public static final List<String> hourlyNextWidgetIds = Collections.synchronizedList(new ArrayList<>());
    /**
     * ForecastFactory removes one entry per tap and advances a page for each. Duplicates therefore
     * count as separate taps.
     */
    public static final List<String> dailyNextWidgetIds = Collections.synchronizedList(new ArrayList<>());

    // Widget id to the id of the address it shows.
    private static final Map<Integer, String> widgetAddresses = new ConcurrentHashMap<>();
    // Widget id to the id of the address being refreshed for it.
    private static final Map<Integer, String> refreshingWidgets = new ConcurrentHashMap<>();
    /**
     * Address ids with a fetch in progress. refreshWidgetData skips widgets whose address is in
     * here, and onRefreshSuccess, onRefreshFailed and updateWidget(String) remove it.
     */
    private static final Set<String> refreshingAddresses = Collections.synchronizedSet(new HashSet<>());

    public static int[] getWidgetIds(Context ctx) {
        return AppWidgetManager.getInstance(ctx).getAppWidgetIds(new ComponentName(ctx, WeatherWidgetProvider.class));
    }

    /**
     * Remembers the placed widgets and the address each one shows.
     */
    public static void initWidgets(Context ctx) {
        for (int appWidgetId : getWidgetIds(ctx)) {
            // The result is discarded. The call is made for its side effect of filling
            // widgetAddresses, so hasWidgetForAddress answers before any widget has been redrawn.
            getWidgetAddressName(ctx, appWidgetId);
        }
    }

    /**
     * Redraws the widgets on every clock tick. Ticks reach only receivers registered at runtime.
     */
    public static void scheduleWidgetUpdate(Context ctx) {
        try {
            ctx.getApplicationContext().registerReceiver(new ClockReceiver(), new IntentFilter(Intent.ACTION_TIME_TICK));
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * One periodic refresh: the one scheduled before (at this start or an earlier one) is replaced.
     */
    public static void scheduleWidgetRefresh(Context ctx) {
        // Cancelling by tag before scheduling means repeated calls leave one job under that tag,
        // not one per call.
        JobManager.instance().cancelAllForTag(WeatherJobCreator.JOB_FREQUENCY_UPDATE);
        FrequencyUpdateJob.scheduleFrequencyUpdate();
    }

    public static void updateWidgets(Context ctx) {
        int[] ids = getWidgetIds(ctx);
        // With no placed widgets, no broadcast is sent.
        if (ids.length > 0) {
            sendUpdate(ctx, WeatherWidgetProvider.class, ids);
        }
    }

    public static void updateAllWidgets(Context ctx) {
        updateWidgets(ctx);
    }

    public static void updateWidget(Context ctx, int appWidgetId) {
        sendUpdate(ctx, WeatherWidgetProvider.class, new int[]{appWidgetId});
    }

    /**
     * This is an explicit broadcast to the provider class with the standard update action and id
     * array, so it goes through the provider's normal update path. WidgetNavigator also uses it to
     * redraw a single widget.
     */
    static void sendUpdate(Context ctx, Class<?> providerClass, int[] appWidgetIds) {
        Intent intent = new Intent(ctx, providerClass);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        ctx.sendBroadcast(intent);
    }

    /**
     * Asks every widget whose address is not already refreshing to refresh it, as its refresh
     * button does. WidgetService fetches only when the stored weather is stale.
     */
    public static void refreshWidgetData(Context ctx) {
        for (int appWidgetId : getWidgetIds(ctx)) {
            // If several widgets share an address that is already refreshing, none of them sends
            // another request.
            if (refreshingAddresses.contains(getWidgetAddressName(ctx, appWidgetId))) {
                continue;
            }
            Intent intent = new Intent(ctx, WeatherWidgetProvider.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.putExtra("solvoza.radarapp.weather.WIDGET_ACTION", "solvoza.radarapp.weather.WIDGET_REFRESH");
            ctx.sendBroadcast(intent);
        }
    }

    /**
     * The id of the address the widget shows: the one stored for it while it is still saved, else
     * the default address ("" when there is none).
     */
    public static String getWidgetAddressName(Context ctx, int appWidgetId) {
        // An empty stored id, or one whose address was deleted, fails the lookup. The widget then
        // shows the first saved address. This fallback is not written back to SharedPreference, so
        // it changes whenever the first saved address does.
        String addressId = SharedPreference.getString(ctx, KEY_WIDGET_ADDRESS + appWidgetId, "");
        if (ApplicationModules.getAddressByName(ctx, addressId) == null) {
            Address address = WidgetSettings.getAddress(ctx);
            addressId = address == null ? "" : ApplicationModules.getAddressId(address);
        }
        // The fallback, including "", is cached too, so hasWidgetForAddress sees what the widget
        // actually shows.
        widgetAddresses.put(appWidgetId, addressId);
        return addressId;
    }

    public static void setWidgetAddress(Context ctx, int appWidgetId, String addressId) {
        SharedPreference.setString(ctx, KEY_WIDGET_ADDRESS + appWidgetId, addressId);
        widgetAddresses.put(appWidgetId, addressId);
    }

    /**
     * A temperature given in °F, in the chosen unit, e.g. "23°C".
     */
    public static String formatTemperature(Context ctx, double fahrenheit) {
        // The input is always °F. For example, 23.4 gives "23°F", and with Celsius, 73.4 gives
        // "23°C". Math.round rounds halves upward, so -5.5 becomes -5.
        if (AppUtils.isFahrenheit(ctx)) {
            return Math.round(fahrenheit) + "°F";
        }
        return Math.round(AppUtils.fahrenheitToCelsius(fahrenheit)) + "°C";
    }

    public static boolean hasWidgetForAddress(String addressId) {
        // This only knows ids recorded by getWidgetAddressName or setWidgetAddress since the
        // process started.
        return widgetAddresses.containsValue(addressId);
    }

    public static void setExpanded(Context ctx, boolean expanded) {
        SharedPreference.setBoolean(ctx, KEY_WIDGET_EXPANDED, expanded);
    }

    public static boolean isExpanded(Context ctx) {
        return SharedPreference.getBoolean(ctx, KEY_WIDGET_EXPANDED, false);
    }

    public static void addRefreshingAddress(String addressId) {
        refreshingAddresses.add(addressId);
    }

    public static void putRefreshingWidget(int appWidgetId, String addressId) {
        // A later put for the same widget replaces its address, so a widget is tracked under one
        // refresh at a time.
        refreshingWidgets.put(appWidgetId, addressId);
    }

    public static boolean isRefreshing(int appWidgetId) {
        return refreshingWidgets.containsKey(appWidgetId);
    }

    public static void onRefreshSuccess(String addressId) {
        DebugLog.logd("refreshed: " + addressId);
        // Only the address entry is cleared here. The widget's refreshing icon stays until
        // updateWidget(String) removes it from refreshingWidgets.
        refreshingAddresses.remove(addressId);
    }

    public static void onRefreshFailed(String addressId) {
        DebugLog.loge("refresh failed: " + addressId);
        refreshingAddresses.remove(addressId);
    }

    /**
     * The refresh of this address has ended: its widgets leave the refreshing state. The caller
     * redraws them.
     */
    public static void updateWidget(String addressId) {
        refreshingAddresses.remove(addressId);
        // Removing through the values view drops every widget mapped to this address, so all
        // widgets showing it leave the refreshing state together.
        refreshingWidgets.values().removeAll(Collections.singleton(addressId));
    }
}
