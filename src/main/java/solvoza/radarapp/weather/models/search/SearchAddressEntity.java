/*
 * One search hit: a display name and its coordinates.
 */
package solvoza.radarapp.weather.models.search;

public class SearchAddressEntity {
    public String address_name;
    public double latitude;
    public double longitude;
}
