/*
 * Read-only access to the widget preferences and the default address. The three switches are
 * booleans in SharedPreference that read as true when never written. getAddress supplies the
 * address WidgetHelper falls back to when a widget has none stored.
 */
package solvoza.radarapp.weather.widgets;

import android.content.Context;

import com.utility.SharedPreference;

import solvoza.radarapp.weather.database.ApplicationModules;
import solvoza.radarapp.weather.models.Location.Address;

import java.util.List;

/**
 * The widget settings that MainActivity writes when opened with OPEN_WIDGET_SETTINGS. Each switch is
 * on until it is turned off.
 */
public class WidgetSettings {
    public static final String KEY_SETTING_ICON = "KEY_WIDGET_SETTING_ICON";
    public static final String KEY_CALENDAR_CLICK = "KEY_WIDGET_CALENDAR_CLICK";
    public static final String KEY_ALARM_CLICK = "KEY_WIDGET_ALARM_CLICK";

    /**
     * The address a widget shows until it is moved: the first saved one, or null when none is saved.
     */
    public static Address getAddress(Context ctx) {
        List<Address> addresses = ApplicationModules.getAddressList(ctx);
        // "First" follows the order of ApplicationModules.getAddressList, so reordering that list
        // changes which address new or orphaned widgets show.
        return addresses.isEmpty() ? null : addresses.get(0);
    }

    public static boolean isSettingIconEnabled(Context ctx) {
        // The default true is what makes an unwritten switch count as on. The other two getters
        // work the same way.
        return SharedPreference.getBoolean(ctx, KEY_SETTING_ICON, true);
    }

    public static boolean isCalendarClickEnabled(Context ctx) {
        return SharedPreference.getBoolean(ctx, KEY_CALENDAR_CLICK, true);
    }

    public static boolean isAlarmClickEnabled(Context ctx) {
        return SharedPreference.getBoolean(ctx, KEY_ALARM_CLICK, true);
    }
}
