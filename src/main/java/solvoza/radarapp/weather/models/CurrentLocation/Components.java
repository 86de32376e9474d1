/*
 * One part of an address: its long and short names plus type tags.
 */
package solvoza.radarapp.weather.models.CurrentLocation;

import java.util.ArrayList;

public class Components {
    public String long_name;
    public String short_name;
    public ArrayList<String> types;
}
