/*
 * Walks RadarLayer in declaration order, so the menu order follows the enum, not the order of
 * types. Matching uses each layer's key, such as "rain", while the entry's type gets the
 * constant's name, such as "RAIN". Keys the enum lacks are dropped.
 */
package solvoza.radarapp.weather.radar.data;

import android.content.Context;

import solvoza.radarapp.weather.models.radar.RadarType;
import solvoza.radarapp.weather.radar.utils.RadarConstants.RadarLayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the menu entries: the known radar types whose layer is among the page's layers.
 */
public class RadarTypeLoader {

    public static List<RadarType> load(Context context, List<String> types) {
        List<RadarType> radarTypes = new ArrayList<>();
        for (RadarLayer layer : RadarLayer.values()) {
            if (types.contains(layer.key)) {
                radarTypes.add(new RadarType(context.getString(layer.title), layer.toString(), layer.icon, layer.iconActive));
            }
        }
        return radarTypes;
    }
}
