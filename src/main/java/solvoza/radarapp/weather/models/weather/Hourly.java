package solvoza.radarapp.weather.models.weather;

import java.util.ArrayList;

/**
 * The hourly forecast; each entry has the fields of Currently.
 */
public class Hourly {

    private String summary;
    private String icon;
    private ArrayList<Currently> data = new ArrayList<>();

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    public ArrayList<Currently> getData() {
        return data;
    }
}
