/*
 * A read-only weather snapshot (time, summary text, icon name, temperature and wind speed) used
 * for the current moment and for each Hourly entry.
 */
package solvoza.radarapp.weather.models.weather;

/**
 * The weather at one moment: the current one, or one hour of the hourly list. time is in seconds.
 */
public class Currently {

    private long time;
    private String summary;
    private String icon;
    /**
     * In °F as stored; DailyNotificationService.formatTemperature converts it for display.
     */
    private double temperature;
    private double windSpeed;

    public long getTime() {
        return time;
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    public double getTemperature() {
        return temperature;
    }

    public double getWindSpeed() {
        return windSpeed;
    }
}
