/*
 * Two fixed lists of upper case country codes, used to pick Fahrenheit and miles per hour as
 * default units.
 */
package solvoza.radarapp.weather.utils;

/**
 * Country codes (upper case, as the IP lookup sends them) whose default units differ.
 */
public class UnitCountries {

    public static final String[] FAHRENHEIT_COUNTRIES = {"US", "BS", "BZ", "KY", "PW", "LR", "FM", "MH"};

    public static final String[] MPH_COUNTRIES = {"US", "GB", "LR", "MM"};
}
