/*
 * Five on-off choices: Fahrenheit, 12-hour clock, lock screen, and daily and ongoing
 * notifications.
 */
package solvoza.radarapp.weather.models;

/**
 * The first-run choices, stored whole under KEY_SETTINGS.
 */
public class Settings {
    public boolean isTemperatureF;
    public boolean isTimeFormat12;
    public boolean isLockScreen;
    public boolean isDailyNotification;
    public boolean isOngoingNotification;
}
