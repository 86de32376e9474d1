/*
 * Stores the app's language choice in shared preferences and builds contexts whose resources use
 * that language. updateContext and its three aliases turn the stored value into a Locale and
 * return a new configuration context. The context passed in keeps its own locale.
 */
package solvoza.radarapp.weather.utils;

import android.content.Context;
import android.content.res.Configuration;

import com.utility.SharedPreference;

import java.util.Locale;

/**
 * Applies the language chosen in the drawer ("auto" keeps the device's) to a context.
 */
public class AppContextProvider {

    private static final String KEY_LANGUAGE = "KEY_LANGUAGE";
    private static final String AUTO = "auto";

    /**
     * Gives "auto" when nothing has been stored yet, so a fresh install follows the device.
     */
    public static String getLanguage(Context context) {
        return SharedPreference.getString(context, KEY_LANGUAGE, AUTO);
    }

    public static void setLanguage(Context context, String language) {
        SharedPreference.setString(context, KEY_LANGUAGE, language);
    }

    /**
     * The given context with the chosen language applied. A value such as "pt-BR" gives language
     * and country.
     */
    public static Context updateContext(Context context) {
        String language = getLanguage(context);
        // The comparison ignores case, so a stored "AUTO" also keeps the device language.
        if (AUTO.equalsIgnoreCase(language)) {
            return context;
        }
        // For "es-MX" this gives ["es", "MX"] and Locale("es", "MX"). For "fr" there is a single
        // part, so the result is Locale("fr").
        String[] parts = language.split("-");
        Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(language);
        // Copies the current configuration so only the locale differs and the shared resources'
        // own configuration is left unchanged.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    public static Context update(Context context) {
        return updateContext(context);
    }

    public static Context wrap(Context context) {
        return updateContext(context);
    }

    public static Context getContext(Context context) {
        return updateContext(context);
    }
}
