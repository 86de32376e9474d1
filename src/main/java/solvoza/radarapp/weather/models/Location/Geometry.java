/*
 * Wraps a single Location point that is set once in the constructor and never changed.
 */
package solvoza.radarapp.weather.models.Location;

public class Geometry {

    private Location location;

    public Geometry(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
