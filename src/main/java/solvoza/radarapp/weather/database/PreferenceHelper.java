/*
 * Wraps the app's preferences with typed getters and setters, some stored natively through
 * SharedPreference and the SPR ones as strings, with objects kept as Gson JSON; named keys cover
 * location sharing, the location lookup key and the radar type.
 */
package solvoza.radarapp.weather.database;

import android.content.Context;

import com.google.gson.Gson;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import solvoza.radarapp.weather.radar.utils.RadarConstants;

import java.lang.reflect.Type;

/**
 * Typed access to the app's preference file. The SPR methods keep booleans as the strings
 * "true"/"false", so getStringKey and getBooleanSPR read what either save method wrote.
 */
public class PreferenceHelper {

    private static final String KEY_SHARE_LOCATION_DATA = "KEY_SHARE_LOCATION_DATA";
    private static final String KEY_API_KEY_FIND_LOCATION = "KEY_API_KEY_FIND_LOCATION";
    private static final String KEY_RADAR_TYPE = "KEY_RADAR_TYPE";

    /**
     * Reads through the native boolean accessor, unlike getBooleanSPR, which parses a string.
     */
    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return SharedPreference.getBoolean(context, key, defValue);
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        SharedPreference.setBoolean(context, key, value);
    }

    public static void saveStringSPR(String key, String value, Context context) {
        SharedPreference.setString(context, key, value);
    }

    public static void saveBooleanSPR(String key, boolean value, Context context) {
        saveStringSPR(key, String.valueOf(value), context);
    }

    /**
     * "" when nothing is stored.
     */
    public static String getStringKey(String key, Context context) {
        return SharedPreference.getString(context, key, "");
    }

    public static boolean getBooleanSPR(String key, Context context) {
        // Boolean.parseBoolean gives true only for "true" in any letter case, so a missing key
        // ("") or any other text reads as false.
        return Boolean.parseBoolean(getStringKey(key, context));
    }

    public static void saveObjectSPR(Object object, String key, Context context) {
        // Takes any object Gson can serialize; e.g. a list of addresses becomes a JSON array
        // string.
        saveStringSPR(key, new Gson().toJson(object), context);
    }

    /**
     * The stored object as the given type; null when nothing is stored or it does not parse.
     */
    public static Object getObjectSPR(String key, Type type, Context context) {
        try {
            // Nothing stored reads as "", for which Gson returns null; malformed JSON throws, is
            // logged and also ends in null.
            return new Gson().fromJson(getStringKey(key, context), type);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return null;
    }

    public static boolean isLockScreenEnable(Context context) {
        // Off unless the string "true" was saved, as MainActivity's onActivityResult does once the
        // overlay permission is granted.
        return getBooleanSPR("KEY_LOCK_SCREEN", context);
    }

    /**
     * On until the user turns it off.
     */
    public static boolean isShareLocationData(Context context) {
        return getBoolean(context, KEY_SHARE_LOCATION_DATA, true);
    }

    public static void setShareLocationData(Context context, boolean share) {
        saveBoolean(context, KEY_SHARE_LOCATION_DATA, share);
    }

    /**
     * "" until a key has been fetched.
     */
    public static String getApiKeyFindLocation(Context context) {
        return SharedPreference.getString(context, KEY_API_KEY_FIND_LOCATION, "");
    }

    public static void saveApiKeyFindLocation(Context context, String apiKey) {
        SharedPreference.setString(context, KEY_API_KEY_FIND_LOCATION, apiKey);
    }

    public static String getRadarType(Context context) {
        // Falls back to RadarConstants.DEFAULT_RADAR_TYPE until a type is chosen.
        return SharedPreference.getString(context, KEY_RADAR_TYPE, RadarConstants.DEFAULT_RADAR_TYPE);
    }

    public static void setRadarType(Context context, String radarType) {
        SharedPreference.setString(context, KEY_RADAR_TYPE, radarType);
    }
}
