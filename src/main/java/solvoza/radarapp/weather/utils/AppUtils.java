/*
 * Static helpers shared across the app: text and network formatting, weather unit conversions and
 * icons, reads of stored settings and device state, the overlay permission the lock screen needs,
 * widget refreshes, and launching other apps. Several methods are plain aliases of another one
 * here, so either name gives the same result. Every launch goes through startActivity, which adds
 * the new-task flag and logs the failure when nothing can handle the intent.
 */
package solvoza.radarapp.weather.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.utility.DataUtils;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.UtilsLib;

import solvoza.radarapp.weather.R;
import solvoza.radarapp.weather.database.PreferenceHelper;
import solvoza.radarapp.weather.models.WindSpeed;
import solvoza.radarapp.weather.models.weather.WeatherEntity;
import solvoza.radarapp.weather.news.WeatherNewsHelper;
import solvoza.radarapp.weather.service.LockScreenService;
import solvoza.radarapp.weather.widgets.WidgetHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AppUtils {

    /**
     * requestOverlayPermission passes this to startActivityForResult. The activity's
     * onActivityResult must compare against it to recognise the return from the setting.
     */
    public static final int REQUEST_CODE_OVERLAY_PERMISSION = 1102;

    // ---- Text and network helpers ----

    /**
     * The proxy's transport encoding: Base64 (URL safe, no wrap) of the UTF-8 bytes.
     */
    public static String encodeParam(String value) {
        // URL_SAFE uses '-' and '_' in place of '+' and '/', and NO_WRAP drops line breaks, so the
        // result fits in a query string. Padding is kept: "ab" encodes to "YWI=".
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public static String encodeUrl(String value) {
        try {
            // Form encoding turns spaces into '+' and non-ASCII characters into percent-escaped
            // UTF-8 bytes, so "Hà Nội" gives "H%C3%A0+N%E1%BB%99i".
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java runtime supports UTF-8, so this branch is not expected. It returns the
            // raw value rather than null.
            DebugLog.loge(e);
            return value;
        }
    }

    public static String cleanResponse(String response) {
        return response == null ? null : response.trim();
    }

    public static String formatTime(long timeMillis, String pattern) {
        return UtilsLib.getDateTime(timeMillis, pattern);
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Search key form: lower case, accents removed ("Hà Nội" gives "ha noi"). "đ", which has no
     * decomposed form, becomes "d".
     */
    public static String normalize(String text) {
        // Null gives an empty string, so callers can compare keys without a null check.
        if (text == null) {
            return "";
        }
        // NFD splits an accented letter into its base letter and combining marks, for example "à"
        // into "a" plus a grave accent. The next line then strips those marks as \p{M}.
        String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
        // Lowercasing with Locale.US turns "I" into "i" even on a device set to Turkish. The 'đ'
        // replacement runs after lowercasing, so an upper case 'Đ' is caught too.
        return decomposed.replaceAll("\\p{M}", "").toLowerCase(Locale.US).replace('đ', 'd');
    }

    public static String capitalize(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        // Only the first char changes and the rest keeps its case, so "new york" becomes "New
        // york".
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    public static String readFile(Context context, String fileName) throws IOException {
        // try-with-resources closes the asset stream even when reading throws, and the IOException
        // reaches the caller.
        try (InputStream input = context.getAssets().open(fileName)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            // Decoding once, after all bytes are collected, keeps a multi-byte UTF-8 character
            // intact when it straddles two 4096-byte reads.
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    // ---- Weather values ----

    public static WeatherEntity parseWeatherEntity(String json) {
        return DataUtils.parserObject(json, WeatherEntity.class);
    }

    public static double fahrenheitToCelsius(double fahrenheit) {
        // The double operand keeps the division fractional: 212 gives 180 * 5 / 9 = 100, and 100
        // gives about 37.78.
        return (fahrenheit - 32) * 5 / 9;
    }

    public static double mphToKmh(double mph) {
        // 1 mph is exactly 1.609344 km/h, so 10 mph gives 16.09344.
        return mph * 1.609344;
    }

    public static double mphToMs(double mph) {
        return mph * 0.44704;
    }

    public static double mphToKnot(double mph) {
        return mph * 0.868976;
    }

    public static double mphToFts(double mph) {
        // 1 mph is 22/15 ft/s, so 15 mph gives about 22.
        return mph * 1.466667;
    }

    /**
     * The label of a wind speed unit, as the unit dialog lists it.
     */
    public static String getWindSpeedText(Context context, WindSpeed windSpeed) {
        // Indexes the label list by the enum's ordinal, so WindSpeed.getList must keep the enum's
        // declaration order. Reordering either side shows the wrong label.
        return WindSpeed.getList(context).get(windSpeed.ordinal());
    }

    public static String getSummaryText(String summary, Context context) {
        // Null becomes an empty string, so the result can go straight into a view.
        return summary == null ? "" : summary;
    }

    /**
     * The icon for a Dark-Sky-like icon code; unknown codes get the cloudy icon.
     */
    public static int getWeatherIconResource(String icon) {
        if (icon == null) {
            return R.drawable.ic_weather_cloudy;
        }
        // A string switch compares with equals, so a code must match exactly in case and
        // hyphenation. "Clear-Day" falls to the cloudy default.
        switch (icon) {
            case "clear-day":
                return R.drawable.ic_weather_clear_day;
            case "clear-night":
                return R.drawable.ic_weather_clear_night;
            case "rain":
                return R.drawable.ic_weather_rain;
            case "snow":
                return R.drawable.ic_weather_snow;
            case "sleet":
                return R.drawable.ic_weather_sleet;
            case "wind":
                return R.drawable.ic_weather_wind;
            case "fog":
                return R.drawable.ic_weather_fog;
            case "partly-cloudy-day":
                return R.drawable.ic_weather_partly_cloudy_day;
            case "partly-cloudy-night":
                return R.drawable.ic_weather_partly_cloudy_night;
            default:
                return R.drawable.ic_weather_cloudy;
        }
    }

    /**
     * As getWeatherIconResource(icon), with the humidity icon when the summary mentions humidity
     * (the widget's rule). Large and small icons share one drawable here.
     */
    public static int getWeatherIconResource(String summary, String icon, boolean large) {
        // The check is case-sensitive and matches anywhere in the text: "Humid and Overcast" picks
        // the humidity icon, while "humid" does not. It runs before the icon code is looked at.
        if (summary != null && summary.contains("Humid")) {
            return R.drawable.humidity;
        }
        return getWeatherIconResource(icon);
    }

    // ---- Settings ----

    public static boolean isFahrenheit(Context context) {
        // Each setting getter below reads one boolean key through PreferenceHelper. The key
        // strings must match the ones the settings screens write.
        return PreferenceHelper.getBooleanSPR("KEY_TEMPERATURE_F", context);
    }

    public static boolean is12HourFormat(Context context) {
        return PreferenceHelper.getBooleanSPR("KEY_FORMAT_TIME_12H", context);
    }

    public static boolean isOngoingNotificationEnabled(Context context) {
        return PreferenceHelper.getBooleanSPR("KEY_ONGOING_NOTIFICATION", context);
    }

    public static boolean isOngoingEnabled(Context context) {
        return isOngoingNotificationEnabled(context);
    }

    public static boolean isAlarmEnabled(Context context) {
        return PreferenceHelper.getBooleanSPR("KEY_DAILY_NOTIFICATION", context);
    }

    public static boolean isLockScreenEnabled(Context context) {
        return PreferenceHelper.isLockScreenEnable(context);
    }

    /**
     * The daily weather news overlay, shown from the background when the screen turns on.
     */
    public static boolean isBackgroundWeatherEnabled(Context context) {
        return WeatherNewsHelper.isNewsEnabled(context);
    }

    /**
     * The location service runs before Android O while location is on (ScreenStateReceiver).
     */
    public static boolean isLocationServiceEnabled(Context context) {
        // From Android O on, this is false whatever the location setting.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O && isLocationEnabled(context);
    }

    /**
     * The device's location setting: GPS or network provider on.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager counts as location off. Either provider being on is enough.
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * The full place name is used while location is on, the short one otherwise (as LocationFetcher
     * does for its cached place).
     */
    public static boolean isFullAddressEnabled(Context context) {
        return isLocationEnabled(context);
    }

    /**
     * The current-location setting that first-run settings switch on.
     */
    public static boolean canUseLocation(Context context) {
        return PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context);
    }

    /**
     * The clock needs the time tick while a widget is placed or the ongoing notification is on.
     */
    public static boolean isTimeTickEnabled(Context context) {
        // With no placed widget and the ongoing notification off, the clock needs no time updates.
        return WidgetHelper.getWidgetIds(context).length > 0 || isOngoingNotificationEnabled(context);
    }

    public static boolean isPowerSaveModeActive(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // isPowerSaveMode exists from Lollipop on, so older devices and a missing PowerManager
        // report false without calling it.
        return powerManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && powerManager.isPowerSaveMode();
    }

    /**
     * Widgets are drawn and refreshed only while the screen is on.
     */
    public static boolean canUpdateWidgets(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager lets updates go ahead. isInteractive is true while the screen is
        // on.
        return powerManager == null || powerManager.isInteractive();
    }

    public static boolean canUpdateWidget(Context context) {
        return canUpdateWidgets(context);
    }

    /**
     * The device's language, or when the app does not support it, a supported language spoken in
     * the country found by IP.
     */
    public static String getAppLanguage(Context context, String countryByIp) {
        String language = Locale.getDefault().getLanguage();
        List<String> supported = Arrays.asList(context.getResources().getStringArray(R.array.key_language_support));
        // A supported device language, or no IP country to go by, returns the device language at
        // once. Only the language part counts, so en_GB and en_US both give "en".
        if (supported.contains(language) || TextUtils.isEmpty(countryByIp)) {
            return language;
        }
        // The first available locale whose country matches (ignoring case) and whose language is
        // supported wins. For example, for "CA" with only fr supported among its languages, the
        // result is "fr".
        for (Locale locale : Locale.getAvailableLocales()) {
            if (locale.getCountry().equalsIgnoreCase(countryByIp) && supported.contains(locale.getLanguage())) {
                return locale.getLanguage();
            }
        }
        // With no match, the device language is returned even though it is not in the supported
        // list.
        return language;
    }

    // ---- Overlay permission and lock screen ----

    public static boolean hasOverlayPermission(Context context) {
        return RuntimePermissions.checkOverlayPermission(context);
    }

    public static boolean canLockScreen(Context context) {
        return hasOverlayPermission(context);
    }

    /**
     * Opens the system overlay setting; the activity gets the result under request code 1102.
     */
    public static void requestOverlayPermission(Activity activity) {
        // The overlay setting screen exists from Android M on. Below that nothing starts and no
        // result arrives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, REQUEST_CODE_OVERLAY_PERMISSION);
        }
    }

    public static void requestLockScreenPermission(Activity activity) {
        requestOverlayPermission(activity);
    }

    public static void stopLockScreen(Context context) {
        context.stopService(new Intent(context, LockScreenService.class));
    }

    // ---- Widgets ----

    public static void refreshWidgets(Context context) {
        WidgetHelper.updateWidgets(context);
    }

    public static void refreshClock(Context context) {
        refreshWidgets(context);
    }

    /**
     * After a setting that widgets show (dark background, language) changes.
     */
    public static void refreshApp(Context context) {
        refreshWidgets(context);
    }

    public static void updateWidget(Context context, int appWidgetId) {
        WidgetHelper.updateWidget(context, appWidgetId);
    }

    // ---- Opening other apps ----

    public static void openUrl(Context context, String url) {
        // Any URI scheme goes through. When no app can view it, startActivity logs the failure
        // instead of throwing.
        startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void rateApp(Context context) {
        openUrl(context, "market://details?id=" + context.getPackageName());
    }

    public static void openCalendar(Context context) {
        // Builds the calendar's time URI with the current epoch milliseconds, which opens the
        // calendar at today.
        Uri uri = CalendarContract.CONTENT_URI.buildUpon().appendPath("time")
                .appendPath(String.valueOf(System.currentTimeMillis())).build();
        startActivity(context, new Intent(Intent.ACTION_VIEW, uri));
    }

    public static void openAlarm(Context context) {
        startActivity(context, new Intent(AlarmClock.ACTION_SHOW_ALARMS));
    }

    public static void showMessage(Context context, int messageId) {
        Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
    }

    /**
     * Starts an activity of another app from any context; a device without one logs it.
     */
    static void startActivity(Context context, Intent intent) {
        try {
            // NEW_TASK lets a non-activity context, such as a service or the application, start an
            // activity. The flag is added to the caller's own intent object.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}
