/*
 * Caches looked-up places in preferences, keyed by their coordinate strings, and replaces the
 * famous-cities table from bundled JSON.
 */
package solvoza.radarapp.weather.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import solvoza.radarapp.weather.database.ApplicationModules;
import solvoza.radarapp.weather.database.PreferenceHelper;
import solvoza.radarapp.weather.models.FamousCity;
import solvoza.radarapp.weather.models.GeoPlace;

import java.util.List;

/**
 * Places already looked up, stored under their coordinates as written, and the bundled famous
 * cities.
 */
public class PlaceStorage {

    private static String getKey(String latitude, String longitude) {
        // The strings are joined as given, so 21.03 and 105.85 give "KEY_PLACE_21.03_105.85",
        // while "21.030" would give a different key.
        return "KEY_PLACE_" + latitude + "_" + longitude;
    }

    /**
     * The place saved under exactly these coordinate strings, or null.
     */
    public static GeoPlace getPlace(Context context, String latitude, String longitude) {
        return (GeoPlace) PreferenceHelper.getObjectSPR(getKey(latitude, longitude), new TypeToken<GeoPlace>() {
        }.getType(), context);
    }

    public static void savePlace(Context context, GeoPlace geoPlace) {
        // The key comes from the place's own latitude and longitude, so getPlace finds it only
        // with those exact strings.
        PreferenceHelper.saveObjectSPR(geoPlace, getKey(geoPlace.latitude, geoPlace.longitude), context);
    }

    /**
     * Parses the Famous_Cities JSON list and stores it in place of the old list.
     */
    public static void saveFamousCities(Context context, String json) {
        // The anonymous TypeToken subclass keeps the element type, so Gson builds FamousCity
        // objects rather than maps.
        List<FamousCity> cities = new Gson().fromJson(json, new TypeToken<List<FamousCity>>() {
        }.getType());
        ApplicationModules.getInstance().insertFamousCity(context, cities);
    }
}
