/*
 * Callback through which a tapped radar type cell hands over its RadarType.
 */
package solvoza.radarapp.weather.radar.dropdown;

import solvoza.radarapp.weather.models.radar.RadarType;

public interface RadarTypeListener {
    void onRadarTypeSelected(RadarType type);
}
