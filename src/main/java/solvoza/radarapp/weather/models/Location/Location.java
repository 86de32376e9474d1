/*
 * An immutable latitude and longitude pair; loadWeather reads it to build the forecast request.
 */
package solvoza.radarapp.weather.models.Location;

public class Location {

    private double lat;
    private double lng;

    public Location(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
