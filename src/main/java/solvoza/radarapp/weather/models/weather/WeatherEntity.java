/*
 * A stored forecast: timezone and offset strings, the current snapshot and the hourly and daily
 * lists, plus two fields the app sets itself. Only updatedTime and addressFormatted have setters;
 * everything else is read-only.
 */
package solvoza.radarapp.weather.models.weather;

/**
 * A forecast answer (temperatures in °F, wind in mph), plus the time it was stored and the address
 * it was fetched for.
 */
public class WeatherEntity {

    private String timezone;
    private String offset;
    private Currently currently;
    private Hourly hourly;
    private Daily daily;
    /**
     * Milliseconds; loadWeather treats data less than 15 minutes (900000 ms) old as fresh enough
     * to skip a request.
     */
    private long updatedTime;
    private String addressFormatted;

    public String getTimezone() {
        return timezone;
    }

    public String getOffset() {
        return offset;
    }

    public Currently getCurrently() {
        return currently;
    }

    public Hourly getHourly() {
        return hourly;
    }

    public Daily getDaily() {
        return daily;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public void setAddressFormatted(String addressFormatted) {
        this.addressFormatted = addressFormatted;
    }
}
