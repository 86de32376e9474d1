package solvoza.radarapp.weather.models.weather;

/**
 * The weather at one moment: the current one, or one hour of the hourly list. time is in seconds.
 */
public class Currently {

    private long time;
    private String summary;
    private String icon;
    private double temperature;
    private double apparentTemperature;
    private double humidity;
    private double windSpeed;
    private double windBearing;
    private double pressure;
    private double precipProbability;
    private double precipIntensity;
    private double dewPoint;
    private double uvIndex;
    private double visibility;
    private double cloudCover;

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

    public double getApparentTemperature() {
        return apparentTemperature;
    }

    public double getHumidity() {
        return humidity;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public double getWindBearing() {
        return windBearing;
    }

    public double getPressure() {
        return pressure;
    }

    public double getPrecipProbability() {
        return precipProbability;
    }

    public double getPrecipIntensity() {
        return precipIntensity;
    }

    public double getDewPoint() {
        return dewPoint;
    }

    public double getUvIndex() {
        return uvIndex;
    }

    public double getVisibility() {
        return visibility;
    }

    public double getCloudCover() {
        return cloudCover;
    }
}
