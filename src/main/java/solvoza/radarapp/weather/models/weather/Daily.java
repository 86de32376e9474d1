/*
 * Holds the daily forecast list, which is empty rather than null by default.
 */
package solvoza.radarapp.weather.models.weather;

import java.util.ArrayList;

public class Daily {

    private ArrayList<DataDay> data = new ArrayList<>();

    public ArrayList<DataDay> getData() {
        return data;
    }
}
