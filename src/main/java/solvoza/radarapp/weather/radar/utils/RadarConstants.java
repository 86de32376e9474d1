/*
 * Maps radar type names to RadarLayer and derives what the radar web page needs: the layer key it
 * reports, the overlay name, the title, and a unit query parameter read from the unit settings.
 * Type lookups ignore case and fall back to WIND where a value is required, while getTypeKey
 * returns "" instead. handleUrl decides which links the WebView keeps.
 */
package solvoza.radarapp.weather.radar.utils;

import android.content.Context;
import android.net.Uri;

import com.utility.SharedPreference;

import solvoza.radarapp.weather.R;
import solvoza.radarapp.weather.models.WindSpeed;
import solvoza.radarapp.weather.utils.AppUtils;

/**
 * The radar types, named after RadarLayer, and what the radar page needs for each: the layer key
 * it reports and takes as overlay name, the title, and the metric from the unit settings.
 */
public class RadarConstants {

    /**
     * Declaration order sets the menu order in RadarTypeLoader; key is the page's lowercase layer
     * name, and title and the icons are resource ids.
     */
    public enum RadarLayer {
        WIND("wind", R.string.radar_type_wind, R.drawable.ic_radar_wind, R.drawable.ic_radar_wind_active),
        RAIN("rain", R.string.radar_type_rain, R.drawable.ic_radar_rain, R.drawable.ic_radar_rain_active),
        TEMPERATURE("temp", R.string.radar_type_temperature, R.drawable.ic_radar_temperature, R.drawable.ic_radar_temperature_active),
        CLOUDS("clouds", R.string.radar_type_clouds, R.drawable.ic_radar_clouds, R.drawable.ic_radar_clouds_active);

        public final String key;
        public final int title;
        public final int icon;
        public final int iconActive;

        RadarLayer(String key, int title, int icon, int iconActive) {
            this.key = key;
            this.title = title;
            this.icon = icon;
            this.iconActive = iconActive;
        }
    }

    /**
     * Must match a constant name exactly, since valueOf is case-sensitive; a mismatch would throw
     * in getLayerOrDefault.
     */
    public static final String DEFAULT_RADAR_TYPE = "WIND";

    /**
     * The layers assumed until the page reports its own.
     */
    public static final String[] DEFAULT_LAYERS = {RadarLayer.WIND.key, RadarLayer.RAIN.key,
            RadarLayer.TEMPERATURE.key, RadarLayer.CLOUDS.key};

    /**
     * Compared with the URL's host exactly, so a subdomain or any other host counts as outside.
     */
    private static final String RADAR_HOST = "maps.provider.example";

    /**
     * The layer of a type, ignoring case; null for an unknown or null type.
     */
    private static RadarLayer getLayer(String type) {
        for (RadarLayer layer : RadarLayer.values()) {
            // toString gives the constant name here, so "rain", "Rain" and "RAIN" all match RAIN;
            // a null type matches nothing.
            if (layer.toString().equalsIgnoreCase(type)) return layer;
        }
        return null;
    }

    private static RadarLayer getLayerOrDefault(String type) {
        RadarLayer layer = getLayer(type);
        return layer != null ? layer : RadarLayer.valueOf(DEFAULT_RADAR_TYPE);
    }

    /**
     * The layer name the page reports for this type, "" for an unknown type.
     */
    public static String getTypeKey(String type) {
        RadarLayer layer = getLayer(type);
        return layer != null ? layer.key : "";
    }

    /**
     * The page's overlay name; an unknown type shows the default type's overlay.
     */
    public static String getOverlayName(String type) {
        // For example, "temperature" is not a constant name, so it gives "wind", not "temp".
        return getLayerOrDefault(type).key;
    }

    public static String getRadarTypeTitle(Context context, String type) {
        return context.getString(getLayerOrDefault(type).title);
    }

    /**
     * The page's unit for the type from the unit settings: °F or °C for temperature, the wind
     * speed unit for wind (ft/s, which the page lacks, as m/s); "" for types without a unit.
     */
    public static String getMetricValue(Context context, String type) {
        RadarLayer layer = getLayerOrDefault(type);
        if (layer == RadarLayer.TEMPERATURE) {
            return AppUtils.isFahrenheit(context) ? "°F" : "°C";
        }
        if (layer == RadarLayer.WIND) {
            // Reads the stored WindSpeed name, with Kmh when unset; for example, "Knot" gives
            // "kt", and an unrecognised value falls through to "km/h".
            String unit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
            if (WindSpeed.Mph.toString().equals(unit)) return "mph";
            if (WindSpeed.Ms.toString().equals(unit) || WindSpeed.Fts.toString().equals(unit)) return "m/s";
            if (WindSpeed.Knot.toString().equals(unit)) return "kt";
            return "km/h";
        }
        return "";
    }

    /**
     * The metric as a parameter of the page URL, "" when the type has none.
     */
    public static String getMetricParam(Context context, String type) {
        String metric = getMetricValue(context, type);
        if (metric.isEmpty()) return "";
        // Encoded because units such as "°C" and "km/h" hold characters that are not plain query
        // text.
        return "&metric=" + AppUtils.encodeUrl(metric);
    }

    /**
     * URLs the WebView makes itself (blank page, script calls, inline data), not pages loaded
     * from the network.
     */
    public static boolean isInternalUrl(String url) {
        return url.startsWith("about:") || url.startsWith("javascript:") || url.startsWith("data:");
    }

    /**
     * For shouldOverrideUrlLoading: internal URLs and the radar page's own stay in the WebView
     * (false); an outside URL opens in the browser and is consumed (true).
     */
    public static boolean handleUrl(Context context, String url) {
        // getHost is null for URLs without an authority, and equals is called on the constant, so
        // such URLs do not throw here; unless internal, they count as outside.
        if (isInternalUrl(url) || RADAR_HOST.equals(Uri.parse(url).getHost())) return false;
        // Returning true tells the WebView not to load the URL itself.
        AppUtils.openUrl(context, url);
        return true;
    }
}
