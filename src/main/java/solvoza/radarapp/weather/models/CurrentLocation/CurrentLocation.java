/*
 * Holds the geocode results in a list that starts empty rather than null and is returned without
 * copying.
 */
package solvoza.radarapp.weather.models.CurrentLocation;

import java.util.ArrayList;

/**
 * A geocode answer: its results.
 */
public class CurrentLocation {

    private ArrayList<AddressLocation> results = new ArrayList<>();

    public ArrayList<AddressLocation> getResults() {
        return results;
    }
}
