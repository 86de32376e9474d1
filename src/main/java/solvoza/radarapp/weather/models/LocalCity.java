/*
 * Same shape as FamousCity: a display name, a search name and coordinates.
 */
package solvoza.radarapp.weather.models;

public class LocalCity {
    public String address_name;
    public String search_name;
    public double latitude;
    public double longitude;
}
