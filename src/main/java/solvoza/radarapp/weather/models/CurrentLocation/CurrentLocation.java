package solvoza.radarapp.weather.models.CurrentLocation;

import java.util.ArrayList;

/**
 * A geocode answer: status and its results.
 */
public class CurrentLocation {

    private String status;
    private ArrayList<AddressLocation> results = new ArrayList<>();

    public String getStatus() {
        return status;
    }

    public ArrayList<AddressLocation> getResults() {
        return results;
    }
}
