/*
 * Pairs a temperature unit with a wind speed unit in two public fields that the constructor fills
 * and any caller may reassign.
 */
package solvoza.radarapp.weather.models;

/**
 * The unit settings the radar screen works with: temperature "F" or "C", and the WindSpeed name.
 */
public class AppSettings {
    public String temperatureUnit;
    public String windSpeedUnit;

    public AppSettings(String temperatureUnit, String windSpeedUnit) {
        this.temperatureUnit = temperatureUnit;
        this.windSpeedUnit = windSpeedUnit;
    }
}
