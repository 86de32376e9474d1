/*
 * Callback that receives the radar type picked from the drop menu.
 */
package solvoza.radarapp.weather.radar;

import solvoza.radarapp.weather.models.radar.RadarType;

public interface RadarTypeListener {
    void onRadarTypeSelected(RadarType radarType);
}
