/*
 * Holds fixed lookup arrays: date patterns to match against the device's date format, and the
 * lower case countries where location sharing is offered. countryCodes is the same array object as
 * SHARE_LOCATION_COUNTRIES, not a copy, so a change through either name shows in both.
 */
package solvoza.radarapp.weather.utils;

public class CountryCodes {

    /**
     * Date patterns tried in order against the device's date format; the first equal one wins.
     */
    public static final String[] DATE_FORMATS = {
            "MMM d, yyyy", "d MMM yyyy", "MM/dd/yyyy", "dd/MM/yyyy", "yyyy/MM/dd", "M/d/yy", "d/M/yy",
            "dd-MM-yyyy", "MM-dd-yyyy", "yyyy-MM-dd", "dd.MM.yyyy", "d.M.yyyy"
    };

    /**
     * Countries (lower case) where location sharing is offered.
     */
    public static final String[] SHARE_LOCATION_COUNTRIES = {
            "us", "ca", "gb", "ie", "fr", "de", "it", "es", "au"
    };

    /**
     * The same list as SHARE_LOCATION_COUNTRIES.
     */
    public static final String[] countryCodes = SHARE_LOCATION_COUNTRIES;
}
