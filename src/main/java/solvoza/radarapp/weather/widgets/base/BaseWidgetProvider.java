/*
 * Supplies the shared behaviour of the app's home-screen weather widgets. Subclasses provide the
 * layout, row count, paging service class and per-widget drawing, while this base class handles
 * update broadcasts, click wiring, size checks and value formatting. onUpdate loads the address
 * count and the time and temperature formats into fields, then calls the subclass's updateWidget
 * for each widget id. Button clicks are sent as broadcasts back to the concrete provider class,
 * where onReceive reads a custom action extra and then pages, refreshes, opens the calendar, alarm
 * or settings, or shows a message. Host resize events store the maximum height per row count in
 * preferences, which the canShow…Layout checks read later.
 */
package solvoza.radarapp.weather.widgets.base;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import solvoza.radarapp.weather.MainActivity;
import solvoza.radarapp.weather.R;
import solvoza.radarapp.weather.activities.SettingActivity;
import solvoza.radarapp.weather.custom.EffectDrawable;
import solvoza.radarapp.weather.database.ApplicationModules;
import solvoza.radarapp.weather.utils.AppHelper;
import solvoza.radarapp.weather.utils.AppContextProvider;
import solvoza.radarapp.weather.utils.AppUtils;
import solvoza.radarapp.weather.utils.DateTimeUtils;
import solvoza.radarapp.weather.utils.WeatherIconMapper;
import solvoza.radarapp.weather.models.Event;
import solvoza.radarapp.weather.models.Location.Address;
import solvoza.radarapp.weather.models.WindSpeed;
import solvoza.radarapp.weather.models.weather.WeatherEntity;
import solvoza.radarapp.weather.service.WidgetService;
import solvoza.radarapp.weather.widgets.WidgetHelper;
import solvoza.radarapp.weather.widgets.WidgetNavigator;
import solvoza.radarapp.weather.widgets.WidgetSettings;
import solvoza.radarapp.weather.widgets.hourly.WidgetDailyService;
import solvoza.radarapp.weather.widgets.hourly.WidgetHourlyService;

import java.util.Calendar;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseWidgetProvider extends AppWidgetProvider {
    /**
     * Holds "C" or "F". It is rewritten by updateFormatSettings on every onUpdate, so subclasses
     * should read it only after that call.
     */
    protected String temperatureUnit = "C";
	/**
	 * Holds "12h" or "24h". It is set by updateFormatSettings and read by the empty views to pick
	 * "hh:mm a" or "HH:mm"; until onUpdate runs on this instance it keeps the "12h" default.
	 */
	protected String timeFormat = "12h";

    /**
     * Used by updateRefreshState to build a partial update, so the returned layout must contain
     * both refresh icon views.
     */
    public abstract int getLayoutId(Context context);

    /**
     * Passed to WidgetNavigator when the user pages to the next or previous location.
     */
    public abstract Class<?> getServiceClass();

    /**
     * Called once per widget id from onUpdate, after addressCount, timeFormat and temperatureUnit
     * have been refreshed. Exceptions it throws are caught there.
     */
    public abstract void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId);

    /**
     * Selects which preference key and height thresholds apply in onAppWidgetOptionsChanged and in
     * the three canShow…Layout checks; only the values 1 to 4 are handled.
     */
    public abstract int getRowCount();

    /**
     * Number of saved addresses, recounted at the start of every onUpdate before any widget is
     * drawn.
     */
    protected int addressCount = 0;

    /**
     * Created lazily by onReceive on the first custom action this instance handles.
     */
    protected WidgetNavigator pager;

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Posts the auto-start check event only when AppHelper says it is needed; the same check
        // runs when the last widget is removed in onDisabled.
        if (AppHelper.shouldCheckAutoStart(context)) {
            EventBus.getDefault().post(Event.CHECK_AUTO_START_MANAGER);
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        if (AppHelper.shouldCheckAutoStart(context)) {
            EventBus.getDefault().post(Event.CHECK_AUTO_START_MANAGER);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // Reads the host-reported maximum height (in dp) and stores it under a key that depends
        // only on the row count, so every widget with that row count shares the last value
        // written. That height also decides the expanded flag. For example, a 3-row widget
        // reporting 350 is at or above 345, so it is expanded; at 300 it is not. A row count
        // outside 1 to 4 stores nothing and leaves the flag as it was, but all widgets are still
        // refreshed.
        Context ctx = AppContextProvider.getContext(context);
        int maxHeight = (int) newOptions.get(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        if (getRowCount() == 1) {
            SharedPreference.setInt(ctx, "APPWIDGET_MAX_HEIGHT_ONE_ROW", maxHeight);
            if (maxHeight >= 100) {
                WidgetHelper.setExpanded(ctx, true);
            } else {
                WidgetHelper.setExpanded(ctx, false);
            }
        } else if (getRowCount() == 2) {
            SharedPreference.setInt(ctx, "APPWIDGET_MAX_HEIGHT_TWO_ROW", maxHeight);
            if (maxHeight >= 224) {
                WidgetHelper.setExpanded(ctx, true);
            } else {
                WidgetHelper.setExpanded(ctx, false);
            }
        } else if (getRowCount() == 3) {
            SharedPreference.setInt(ctx, "APPWIDGET_MAX_HEIGHT_THREE_ROW", maxHeight);
            if (maxHeight >= 345) {
                WidgetHelper.setExpanded(ctx, true);
            } else {
                WidgetHelper.setExpanded(ctx, false);
            }
        } else if (getRowCount() == 4) {
            SharedPreference.setInt(ctx, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", maxHeight);
            if (maxHeight >= 468) {
                WidgetHelper.setExpanded(ctx, true);
            } else {
                WidgetHelper.setExpanded(ctx, false);
            }
        }
        // Redraws every widget so layouts chosen from the new height take effect right away.
        AppUtils.refreshWidgets(ctx);
        DebugLog.logd("\n---------------\nRow: " + getRowCount() + "\nmaxHeight: " + maxHeight + "\n---------------");
    }

    /**
     * Decides from the stored height alone, defaulting to 1 when no resize was ever reported, so
     * every check is false until then. The exception is the model-name prefix test for one and two
     * rows, which returns true regardless of height. Example for 2 rows with 250 stored: small is
     * true (250 ≥ 198).
     */
    protected boolean canShowSmallLayout(Context ctx) {
        boolean uiSupported = false;
        String deviceName = Build.MODEL;
        if (getRowCount() == 1) {
            int maxHeight = SharedPreference.getInt(ctx, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1);
            if (maxHeight >= 89 || deviceName.startsWith("SM-G950F")) {
                return true;
            }
        } else if (getRowCount() == 2) {
            int maxHeight = SharedPreference.getInt(ctx, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1);
            if (maxHeight >= 198 || deviceName.startsWith("SM-G950F")) {
                return true;
            }
        } else if (getRowCount() == 3) {
            int maxHeight = SharedPreference.getInt(ctx, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1);
            if (maxHeight >= 308) {
                return true;
            }
        } else if (getRowCount() == 4) {
            int maxHeight = SharedPreference.getInt(ctx, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1);
            if (maxHeight >= 417) {
                return true;
            }
        }
        return uiSupported;
    }

    /**
     * Uses the same thresholds as the expanded flag set in onAppWidgetOptionsChanged (100, 224,
     * 345, 468), so medium support and the expanded state agree for a given stored height. With
     * 250 stored for 2 rows this returns true.
     */
    protected boolean canShowMediumLayout(Context ctx) {
        boolean uiSupported = false;
        if (getRowCount() == 1) {
            int maxHeight = SharedPreference.getInt(ctx, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1);
            if (maxHeight >= 100) {
                return true;
            }
        } else if (getRowCount() == 2) {
            int maxHeight = SharedPreference.getInt(ctx, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1);
            if (maxHeight >= 224) {
                return true;
            }
        } else if (getRowCount() == 3) {
            int maxHeight = SharedPreference.getInt(ctx, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1);
            if (maxHeight >= 345) {
                return true;
            }
        } else if (getRowCount() == 4) {
            int maxHeight = SharedPreference.getInt(ctx, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1);
            if (maxHeight >= 468) {
                return true;
            }
        }
        return uiSupported;
    }

    /**
     * Uses the highest thresholds of the three checks. With 250 stored for 2 rows this returns
     * false, because 250 is below 270.
     */
    protected boolean canShowLargeLayout(Context ctx) {
        boolean uiSupported = false;
        if (getRowCount() == 1) {
            int maxHeight = SharedPreference.getInt(ctx, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1);
            if (maxHeight >= 125) {
                return true;
            }
        } else if (getRowCount() == 2) {
            int maxHeight = SharedPreference.getInt(ctx, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1);
            if (maxHeight >= 270) {
                return true;
            }
        } else if (getRowCount() == 3) {
            int maxHeight = SharedPreference.getInt(ctx, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1);
            if (maxHeight >= 415) {
                return true;
            }
        } else if (getRowCount() == 4) {
            int maxHeight = SharedPreference.getInt(ctx, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1);
            if (maxHeight >= 560) {
                return true;
            }
        }
        return uiSupported;
    }

    /**
     * Returns the date text for the given time zone, falling back to the default one.
     */
    protected String formatTimeZone(Context ctx, String timeZone) {
        if (timeZone == null) {
            timeZone = TimeZone.getDefault().getID();
        }
        return DateTimeUtils.formatDate(ctx, timeZone);
    }

    /**
     * Treats the input as miles per hour and converts it according to the WIND_SPEED_UNIT
     * preference, which defaults to km/h and is re-read for each branch. Any stored value matching
     * none of the four units falls through to miles. For example, 12.6 with an unrecognised unit
     * gives "13" followed by the miles label. The result is rounded to a whole number and trimmed.
     */
    protected String formatWindSpeed(Context ctx, double windSpeed) {
        StringBuilder builder = new StringBuilder();
        if (SharedPreference.getString(ctx, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
            builder.append(String.valueOf(Math.round(AppUtils.mphToKmh(windSpeed))));
            builder.append(" ").append(ctx.getString(R.string.distance_km));
        } else if (SharedPreference.getString(ctx, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
            builder.append(String.valueOf(Math.round(AppUtils.mphToMs(windSpeed))));
            builder.append(" ").append(ctx.getString(R.string.distance_ms));
        } else if (SharedPreference.getString(ctx, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
            builder.append(String.valueOf(Math.round(AppUtils.mphToKnot(windSpeed))));
            builder.append(" ").append(ctx.getString(R.string.distance_knot));
        } else if (SharedPreference.getString(ctx, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
            builder.append(String.valueOf(Math.round(AppUtils.mphToFts(windSpeed))));
            builder.append(" ").append(ctx.getString(R.string.distance_fts));
        } else {
            builder.append(String.valueOf(Math.round(windSpeed)));
            builder.append(" ").append(ctx.getString(R.string.distance_mi));
        }
        return builder.toString().trim();
    }

    /**
     * Returns the weather icon resource; the humidity icon when the description mentions humidity.
     */
    protected int getWeatherIcon(final String description, String iconCode) {
        int drawable = AppUtils.getWeatherIconResource(iconCode);
        // The match is case-sensitive and needs a non-null description; "humid" in lower case does
        // not switch to the humidity icon.
        if (description.contains("Humid")) {
            drawable = R.drawable.humidity;
        }
        return drawable;
    }

    /**
     * Asks widget service to refresh data if it is outdated.
     */
    protected void refreshIfOutdated(Context ctx, Address address, WeatherEntity weatherEntity) {
        if (ctx == null || address == null || weatherEntity == null) {
            return;
        }
        String addressId = ApplicationModules.getAddressId(address);
        // 30 minutes in milliseconds, i.e. 1,800,000.
        long elapsed = 30 * (1000 * 60);
        // A refresh is requested only if some widget shows this address, the network is up, and
        // the data is at least 30 minutes old. For example, an entity updated 45 minutes ago
        // (2,700,000 ms) qualifies. Math.abs makes a timestamp 30 minutes in the future count as
        // stale too.
        if (WidgetHelper.hasWidgetForAddress(addressId) && UtilsLib.isNetworkConnect(ctx)
                && Math.abs(System.currentTimeMillis() - weatherEntity.getUpdatedTime()) >= elapsed) {
            requestRefresh(ctx, address);
        }
    }

    /**
     * Returns the background resource for the given weather code, or the dark background when enabled.
     */
    protected int getBackgroundResource(Context ctx, String code) {
        int resource = WeatherIconMapper.getWidgetBackground(code);
        // When the dark background preference is on, it overrides the weather-based background for
        // every code.
        boolean isDarkBackground = SharedPreference.getBoolean(ctx, "KEY_DARK_BACKGROUND_ENABLE", false);
        if (isDarkBackground) {
            resource = R.drawable.dark_widget_bg;
        }
        return resource;
    }

    /**
     * Returns time zone offset.
     */
    protected int getTimeZoneOffset(Address address, final WeatherEntity weatherEntity) {
        try {
            // The entity's offset is hours as text, converted to milliseconds; "5.5" becomes
            // 19,800,000 and "-3.5" becomes -12,600,000. A null or non-numeric value throws and
            // ends in the catch, which returns 0.
            int offset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            // The parsed offset is replaced only while daylight saving is in effect. For the
            // device's own location it uses the device zone's raw offset plus its DST savings; for
            // other locations it uses the entity's named zone. Outside DST the parsed value is
            // kept as is.
            if (address.isCurrentAddress) {
                int currentLocOffset = TimeZone.getDefault().getRawOffset();
                boolean inDaylight = TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime());
                if (inDaylight) {
                    currentLocOffset = currentLocOffset + TimeZone.getDefault().getDSTSavings();
                    if (offset != currentLocOffset) {
                        offset = currentLocOffset;
                    }
                }
            } else {
                // TimeZone.getTimeZone falls back to GMT for an unknown id, and GMT never reports
                // daylight time, so in that case the parsed offset is kept.
                TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                int rawOffset = timeZone.getRawOffset();
                if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                    rawOffset = rawOffset + timeZone.getDSTSavings();
                    if (offset != rawOffset) {
                        offset = rawOffset;
                    }
                }
            }
            return offset;
        } catch (Exception e) {
            DebugLog.loge(e);
            return 0;
        }
    }

    @Override
    public void onUpdate(Context ctx, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Skips the whole update, including the address count and format refresh, when AppUtils
        // reports that widgets cannot be updated.
        if (!AppUtils.canUpdateWidgets(ctx)) {
            return;
        }

        ctx = AppContextProvider.getContext(ctx);

        // Counted before the loop so that each updateWidget call sees the current number of
        // addresses.
        addressCount = ApplicationModules.getAddressList(ctx).size();

        updateFormatSettings(ctx);
        for (int appWidgetId : appWidgetIds) {
            DebugLog.logd("appWidgetId: " + appWidgetId);
            // Each widget is drawn inside its own try, so one failing widget does not stop the
            // others from updating.
            try {
                updateWidget(ctx, appWidgetManager, appWidgetId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onUpdate(ctx, appWidgetManager, appWidgetIds);
    }

    /**
     * Wires every button of the full layout. Most broadcasts carry the widget id, so the action is
     * resolved per widget in onReceive. address must not be null, because its formatted address is
     * put into the root click intent.
     */
    protected void setupClickHandlers(Context ctx, RemoteViews views, int appWidgetId, Address address) {
        // Next and previous
        PendingIntent nextIntent = createBroadcastIntent(ctx, appWidgetId, "solvoza.radarapp.weather.WIDGET_NEXT");
        PendingIntent previousIntent = createBroadcastIntent(ctx, appWidgetId, "solvoza.radarapp.weather.WIDGET_PREVIOUS");
        PendingIntent refreshIntent = createBroadcastIntent(ctx, appWidgetId, "solvoza.radarapp.weather.WIDGET_REFRESH");
        // These two broadcasts pass 11 instead of the widget id, so their actions end in "11" for
        // every widget and each resolves to one PendingIntent shared by all widgets.
        PendingIntent refreshAnimationIntent = createBroadcastIntent(ctx, 11, "fake");
        PendingIntent iconWarningIntent = createBroadcastIntent(ctx, 11, "solvoza.radarapp.weatherWIDGET_POWER_SAVE_MODE_WARNING");
        views.setOnClickPendingIntent(R.id.iv_next_widget, nextIntent);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, previousIntent);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, refreshAnimationIntent);
        views.setOnClickPendingIntent(R.id.iv_widget_warning, iconWarningIntent);
        // Forecast lists.
        // Hourly.
        PendingIntent hourlyNextIntent = createBroadcastIntent(ctx, appWidgetId, "solvoza.radarapp.weather.WIDGET_HOURLY_NEXT");
        // Daily.
        PendingIntent dailyNextIntent = createBroadcastIntent(ctx, appWidgetId, "solvoza.radarapp.weather.WIDGET_DAILY_NEXT");
        // List rows supply fill-in intents that merge into these templates, so a tap on any hourly
        // or daily row arrives in onReceive as the matching next action for this widget.
        views.setPendingIntentTemplate(R.id.widget_hourly_list, hourlyNextIntent);
        views.setPendingIntentTemplate(R.id.widget_daily_list, dailyNextIntent);
        // Open Location Settings
        bindCalendarAlarmClicks(ctx, views, appWidgetId);
        // The widget id is used as the action, which keeps this PendingIntent separate for each
        // widget; otherwise FLAG_UPDATE_CURRENT would let the last widget's location extra
        // overwrite the others.
        Intent clickIntent = new Intent(ctx, SettingActivity.class);
        clickIntent.setAction(String.valueOf(appWidgetId));
        clickIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        views.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(ctx, PendingIntent.FLAG_UPDATE_CURRENT, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        // Update setting icon
        Intent settingIntent = new Intent(ctx, MainActivity.class);
        settingIntent.putExtra("OPEN_WIDGET_SETTINGS", "OPEN_WIDGET_SETTINGS");
        settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        views.setOnClickPendingIntent(R.id.iv_widget_setting, PendingIntent.getActivity(ctx, PendingIntent.FLAG_UPDATE_CURRENT, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        // Both icon visibilities are recomputed on every bind, so a change to the setting or to
        // power-save mode shows on the next widget update.
        if (WidgetSettings.isSettingIconEnabled(ctx)) {
            views.setViewVisibility(R.id.iv_widget_setting, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_widget_setting, View.GONE);
        }

        if (AppUtils.isPowerSaveModeActive(ctx)) {
            views.setViewVisibility(R.id.iv_widget_warning, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_widget_warning, View.GONE);
        }
    }

    /**
     * The date and hour texts only send broadcasts. onReceive checks the click settings when the
     * tap happens, so a changed setting takes effect without rebinding.
     */
    private void bindCalendarAlarmClicks(Context ctx, RemoteViews views, int appWidgetId) {
        PendingIntent tvDate = createBroadcastIntent(ctx, appWidgetId, "WIDGET_OPEN_CALENDAR");
        PendingIntent tvAlarm = createBroadcastIntent(ctx, appWidgetId, "WIDGET_OPEN_ALARM");
        views.setOnClickPendingIntent(R.id.tv_widget_date, tvDate);
        views.setOnClickPendingIntent(R.id.tv_widget_hour, tvAlarm);
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // The base class handles the standard widget broadcasts first, such as update, enabled and
        // options changed. The custom actions below are read from an extra, because the intent
        // action itself carries the widget id suffix.
        super.onReceive(ctx, intent);
        if (intent == null || intent.getExtras() == null) return;
        Bundle extras = intent.getExtras();
        String action = "";
        // Stays -1 when the broadcast has no widget id extra.
        int appWidgetId = -1;
        if (extras.containsKey("solvoza.radarapp.weather.WIDGET_ACTION")) {
            action = String.valueOf(extras.getString("solvoza.radarapp.weather.WIDGET_ACTION", ""));
        }
        if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (!action.isEmpty()) {
            DebugLog.loge("[" + appWidgetId + "]: " + action);
            if (pager == null) {
                pager = new WidgetNavigator();
            }
            // The action checks are separate ifs, but the action strings all differ, so at most
            // one branch runs.
            if (action.equals("solvoza.radarapp.weather.WIDGET_NEXT")) {
                pager.showNext(ctx, appWidgetId, getServiceClass());
            }
            if (action.equals("solvoza.radarapp.weather.WIDGET_PREVIOUS")) {
                pager.showPrevious(ctx, appWidgetId, getServiceClass());
            }
            if (action.equals("solvoza.radarapp.weather.WIDGET_REFRESH")) {
                // Maps the widget to its address name, marks that address as refreshing, and looks
                // it up. Only a found address gets recorded against the widget id, sent to the
                // service and reflected in the refresh icon; a name with no match still stays
                // marked as refreshing.
                String widgetLocationId = WidgetHelper.getWidgetAddressName(ctx, appWidgetId);
                WidgetHelper.addRefreshingAddress(widgetLocationId);
                DebugLog.loge("address_id: " + widgetLocationId);
                Address refreshAddress = ApplicationModules.getAddressByName(ctx, widgetLocationId);
                if (refreshAddress != null) {
                    String newAddressId = ApplicationModules.getAddressId(refreshAddress);
                    // Recorded before updateRefreshState so that its WidgetHelper.isRefreshing
                    // check for this id sees the new entry and shows the animation icon.
                    WidgetHelper.putRefreshingWidget(appWidgetId, newAddressId);
                    requestRefresh(ctx, refreshAddress);
                    updateRefreshState(ctx, appWidgetId);
                }
            }
            if (action.equals("solvoza.radarapp.weather.WIDGET_HOURLY_NEXT")) {
                // The widget id is queued for the next hourly page, then only this widget is
                // redrawn; the daily branch works the same way with its own collection.
                WidgetHelper.hourlyNextWidgetIds.add(String.valueOf(appWidgetId));
                AppUtils.updateWidget(ctx, appWidgetId);
            }
            if (action.equals("solvoza.radarapp.weather.WIDGET_DAILY_NEXT")) {
                WidgetHelper.dailyNextWidgetIds.add(String.valueOf(appWidgetId));
                AppUtils.updateWidget(ctx, appWidgetId);
            }
            // Opens the calendar or alarm app only when that click is enabled in the widget
            // settings; otherwise the widget's location settings open.
            if (action.equals("WIDGET_OPEN_CALENDAR")) {
                boolean hasClick = WidgetSettings.isCalendarClickEnabled(ctx);
                if (hasClick) {
                    AppUtils.openCalendar(ctx);
                } else {
                    openSettingsActivity(ctx, appWidgetId);
                }
            }
            if (action.equals("WIDGET_OPEN_ALARM")) {
                boolean hasClick = WidgetSettings.isAlarmClickEnabled(ctx);
                if (hasClick) {
                    AppUtils.openAlarm(ctx);
                } else {
                    openSettingsActivity(ctx, appWidgetId);
                }
            }
            if (action.equals("solvoza.radarapp.weatherWIDGET_POWER_SAVE_MODE_WARNING")) {
                // The message is shown through the application-level context rather than the
                // receiver context.
                Context appContext = AppContextProvider.getContext(ctx);
                AppUtils.showMessage(appContext, R.string.msg_power_save_mode_is_active);
            }
        }
    }

    /**
     * Opens settings for the location shown on this widget. Any failure to start the activity is
     * only printed, so a click can silently do nothing. FLAG_ACTIVITY_NEW_TASK is needed because
     * this runs from a receiver, not an activity.
     */
    private void openSettingsActivity(Context ctx, int appWidgetId) {
        try {
            String widgetLocationId = WidgetHelper.getWidgetAddressName(ctx, appWidgetId);
            Intent settingIntent = new Intent(ctx, SettingActivity.class);
            settingIntent.setAction(String.valueOf(appWidgetId));
            settingIntent.putExtra("KEY_LOCATION_WIDGET", widgetLocationId);
            settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            ctx.startActivity(settingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the placeholder shown when no location is available: device-zone date, current time
     * in the format from timeFormat, and the date and hour click handlers. The root opens settings
     * with the widget id extra instead of a location name. It does not call setupClickHandlers, so
     * the other buttons are not wired.
     */
    public RemoteViews createEmptyView(Context ctx, int appWidgetId) {
        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.view_widget_empty);
        views.setTextViewText(R.id.tv_location_not_found, ctx.getString(R.string.lbl_location_not_found));
        views.setTextViewText(R.id.tv_widget_date, formatTimeZone(ctx, TimeZone.getDefault().getID()));
        // The background still honours the dark background preference, through
        // getBackgroundResource.
        views.setImageViewResource(R.id.iv_background_widget_empty, getBackgroundResource(ctx, ""));
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        bindCalendarAlarmClicks(ctx, views, appWidgetId);
        Intent clickIntent = new Intent(ctx, SettingActivity.class);
        clickIntent.setAction(String.valueOf(appWidgetId));
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        views.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(ctx, PendingIntent.FLAG_UPDATE_CURRENT, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        return views;
    }

    /**
     * Unlike createEmptyView, this also calls setupClickHandlers, so WidgetSettings.getAddress
     * must return a non-null address here.
     */
    public RemoteViews createTransparentEmptyView(Context ctx, int appWidgetId) {
        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.view_widget_transparent_empty);
        views.setTextViewText(R.id.tv_location_not_found, ctx.getString(R.string.lbl_location_not_found));
        views.setTextViewText(R.id.tv_widget_date, formatTimeZone(ctx, TimeZone.getDefault().getID()));
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        bindCalendarAlarmClicks(ctx, views, appWidgetId);
        setupClickHandlers(ctx, views, appWidgetId, WidgetSettings.getAddress(ctx));
        // This root click replaces the one setupClickHandlers just set on the same view, so the
        // root opens settings by widget id rather than by location name; the order of these calls
        // matters.
        Intent clickIntent = new Intent(ctx, SettingActivity.class);
        clickIntent.setAction(String.valueOf(appWidgetId));
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        views.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(ctx, PendingIntent.FLAG_UPDATE_CURRENT, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        return views;
    }

    /**
     * Binds list adapters for the hourly and daily forecast lists.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void bindListAdapters(Context ctx, RemoteViews views, int appWidgetId) {
        // Daily.
        Intent dailyIntent = new Intent(ctx, WidgetDailyService.class);
        // Setting the intent's own URI as its data makes each widget's service intent unique.
        // Intent matching ignores extras, so without this, widgets could share one list factory
        // and show each other's rows.
        dailyIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        dailyIntent.setData(Uri.parse(dailyIntent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.widget_daily_list, dailyIntent);
        views.setEmptyView(R.id.widget_daily_list, R.layout.view_widget_empty);
        // Hourly
        Intent hourlyIntent = new Intent(ctx, WidgetHourlyService.class);
        hourlyIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        hourlyIntent.setData(Uri.parse(hourlyIntent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.widget_hourly_list, hourlyIntent);
        views.setEmptyView(R.id.widget_hourly_list, R.layout.view_widget_empty);
    }

    /**
     * alpha is expected between 0 and 1 and is scaled to 0–255; for example, 0.6 gives 153. A dark
     * gradient is rendered to a bitmap, drawn over with a 50-radius effect, and set as the widget
     * background. Only a missing colour resource is caught.
     */
    protected void setBackgroundAlpha(Context ctx, RemoteViews views, int appWidgetId, float alpha) {
        try {
            GradientDrawable gradientDrawable = createGradientDrawable(ctx, R.color.dark, R.color.dark);
            gradientDrawable.setAlpha(Math.round(alpha * 255));
            Bitmap blurred = EffectDrawable.toBitmap(gradientDrawable);
            Canvas c = new Canvas(blurred);
            EffectDrawable foregroundEffect = new EffectDrawable(blurred);
            foregroundEffect.setRadius(50f);
            foregroundEffect.draw(c);
            views.setImageViewBitmap(R.id.iv_background_widget, blurred);
        } catch (Resources.NotFoundException e) {
            DebugLog.loge(e);
        }
    }

    private GradientDrawable createGradientDrawable(Context context, int colorStart, int colorEnd) {
        // Called here with the same colour for both ends, which yields a flat fill.
        return new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{ContextCompat.getColor(context, colorStart), ContextCompat.getColor(context, colorEnd)});
    }

    /**
     * Updates the time format and temperature unit used when building the widget views.
     */
    protected void updateFormatSettings(Context ctx) {
        // Both fields are rewritten together so that the text built during one onUpdate uses
        // consistent settings.
        if (AppUtils.is12HourFormat(ctx)) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }
        if (AppUtils.isFahrenheit(ctx)) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
    }

    protected PendingIntent createBroadcastIntent(Context ctx, int appWidgetId, String action) {
        // The target is the concrete subclass, so the broadcast returns to the same provider's
        // onReceive. The raw action is also stored as an extra, because the intent action gets the
        // widget id appended.
        Intent intent = new Intent(ctx, getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("solvoza.radarapp.weather.WIDGET_ACTION", action);
        // The action carries the widget id because every broadcast here uses request code 0 with
        // FLAG_UPDATE_CURRENT. PendingIntent matching ignores extras, so without a distinct
        // action, all widgets and buttons would share one PendingIntent and the last extras
        // written would win. For example, "solvoza.radarapp.weather.WIDGET_NEXT" for widget 7
        // becomes "solvoza.radarapp.weather.WIDGET_NEXT7".
        intent.setAction(action + String.valueOf(appWidgetId));
        return PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Asks widget service to refresh data for the given address.
     */
    protected void requestRefresh(Context ctx, Address address) {
        try {
            // The service is started with both a refresh marker extra and the address id; any
            // failure while starting it is only logged.
            String addressId = ApplicationModules.getAddressId(address);
            DebugLog.loge("");
            Intent refreshIntent = new Intent(ctx, WidgetService.class);
            refreshIntent.putExtra("solvoza.radarapp.weather.WIDGET_REFRESH", "solvoza.radarapp.weather.WIDGET_REFRESH");
            refreshIntent.putExtra("ADDRESS_ID", addressId);
            WidgetService.startService(ctx, refreshIntent);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    protected void updateRefreshState(Context ctx, int appWidgetId) {
        // Builds an otherwise empty RemoteViews from the subclass layout and applies it with a
        // partial update. This toggles only the two refresh icons and leaves the rest of the
        // widget as drawn, with exactly one of the pair visible.
        RemoteViews views = new RemoteViews(ctx.getPackageName(), getLayoutId(ctx));
        if (WidgetHelper.isRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        AppWidgetManager.getInstance(ctx).partiallyUpdateAppWidget(appWidgetId, views);
    }

}
