/*
 * A saved address: its text, its country code and a Geometry point, plus a public isCurrentAddress
 * flag. The getters and setters pass the fields through unchanged.
 */
package solvoza.radarapp.weather.models.Location;

public class Address {

    private String formatted_address;
    private String country_code;
    private Geometry geometry;
    public boolean isCurrentAddress;

    public String getFormatted_address() {
        return formatted_address;
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }

    public String getCountry_code() {
        return country_code;
    }

    public void setCountry_code(String country_code) {
        this.country_code = country_code;
    }

    /**
     * Null when no point is known; DailyNotificationService.loadWeather then skips its request.
     */
    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }
}
