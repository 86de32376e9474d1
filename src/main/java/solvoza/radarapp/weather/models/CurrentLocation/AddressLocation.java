/*
 * One geocode result: a formatted address, its address_components list and a Geometry holding the
 * point; only the components list is public.
 */
package solvoza.radarapp.weather.models.CurrentLocation;

import solvoza.radarapp.weather.models.Location.Geometry;

import java.util.ArrayList;

public class AddressLocation {

    private String formatted_address;
    public ArrayList<Components> address_components;
    private Geometry geometry;

    public String getFormatted_address() {
        return formatted_address;
    }

    public Geometry getGeometry() {
        return geometry;
    }
}
