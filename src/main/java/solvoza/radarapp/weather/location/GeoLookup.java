/*
 * Declares the callback through which a place lookup reports either a found GeoPlace or an error
 * message.
 */
package solvoza.radarapp.weather.location;

import solvoza.radarapp.weather.models.GeoPlace;

public interface GeoLookup {
    interface GeoCallback {
        void onGeoPlace(GeoPlace geoPlace);

        void onGeoError(String error);
    }
}
