/*
 * Maps a weather icon code to one of five widget background drawables.
 */
package solvoza.radarapp.weather.utils;

import solvoza.radarapp.weather.R;

public class WeatherIconMapper {

    /**
     * The widget background for an icon code: clear day, night, rain, snow, or cloudy for the rest.
     */
    public static int getWidgetBackground(String icon) {
        if (icon == null) {
            return R.drawable.bg_widget_cloudy;
        }
        // Cases that share a background fall through to one return. partly-cloudy-day, fog and
        // wind reach the default, and codes match only in exact case.
        switch (icon) {
            case "clear-day":
                return R.drawable.bg_widget_clear_day;
            case "clear-night":
            case "partly-cloudy-night":
                return R.drawable.bg_widget_night;
            case "rain":
            case "sleet":
                return R.drawable.bg_widget_rain;
            case "snow":
                return R.drawable.bg_widget_snow;
            default:
                return R.drawable.bg_widget_cloudy;
        }
    }
}
