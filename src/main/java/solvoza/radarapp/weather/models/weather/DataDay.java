/*
 * One forecast day with read-only fields; DailyNotificationService picks today's entry by
 * comparing time multiplied by 1000 with the current milliseconds.
 */
package solvoza.radarapp.weather.models.weather;

/**
 * One day of the daily forecast. Times are in seconds.
 */
public class DataDay {

    private long time;
    private String summary;
    private String icon;
    /**
     * In °F, like the other stored temperatures.
     */
    private double temperatureMin;
    private double temperatureMax;

    public long getTime() {
        return time;
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    public double getTemperatureMin() {
        return temperatureMin;
    }

    public double getTemperatureMax() {
        return temperatureMax;
    }
}
