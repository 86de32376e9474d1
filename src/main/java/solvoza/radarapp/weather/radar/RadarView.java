/*
 * Calls the presenter makes on its screen: address shown, map position, settings, plus radar type
 * selection.
 */
package solvoza.radarapp.weather.radar;

import solvoza.radarapp.weather.models.AppSettings;
import solvoza.radarapp.weather.models.Location.Address;
import solvoza.radarapp.weather.radar.base.RadarCallbacks;

public interface RadarView extends RadarCallbacks, RadarTypeListener {
    void onAddressChanged(Address address);

    void moveRadarToPosition(double latitude, double longitude);

    void onSettingsChanged(AppSettings settings);
}
