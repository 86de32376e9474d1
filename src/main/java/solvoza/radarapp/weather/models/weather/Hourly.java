/*
 * Holds the hourly list, which starts empty rather than null and is returned uncopied.
 */
package solvoza.radarapp.weather.models.weather;

import java.util.ArrayList;

/**
 * The hourly forecast; each entry has the fields of Currently.
 */
public class Hourly {

    private ArrayList<Currently> data = new ArrayList<>();

    public ArrayList<Currently> getData() {
        return data;
    }
}
