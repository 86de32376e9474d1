/*
 * A named point with coordinates in degrees and a normalized name for matching searches.
 */
package solvoza.radarapp.weather.models;

/**
 * One entry of the bundled Famous_Cities list. search_name is stored lower case without accents.
 */
public class FamousCity {
    public String address_name;
    public String search_name;
    public double latitude;
    public double longitude;
}
