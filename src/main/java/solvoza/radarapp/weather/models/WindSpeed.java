/*
 * The wind speed units, each tied to a string resource for its label; getList turns the constants
 * into display labels for a given Context.
 */
package solvoza.radarapp.weather.models;

import android.content.Context;

import solvoza.radarapp.weather.R;

import java.util.ArrayList;
import java.util.List;

public enum WindSpeed {
    /**
     * RadarConstants.getMetricValue compares stored names with toString() of these constants, so
     * renaming one changes which stored setting it matches.
     */
    Mph(R.string.distance_mi), Kmh(R.string.distance_km), Ms(R.string.distance_ms), Knot(R.string.distance_knot), Fts(R.string.distance_fts);

    /**
     * A string resource id, resolved only when getList has a Context.
     */
    private final int label;

    WindSpeed(int label) {
        this.label = label;
    }

    /**
     * The labels in the order of values(), which the wind speed dialog's rows follow.
     */
    public static List<String> getList(Context context) {
        List<String> list = new ArrayList<>();
        for (WindSpeed windSpeed : values()) {
            list.add(context.getString(windSpeed.label));
        }
        return list;
    }
}
