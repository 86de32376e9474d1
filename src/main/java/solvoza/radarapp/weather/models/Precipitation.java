/*
 * Declares a single constant, in.
 */
package solvoza.radarapp.weather.models;

public enum Precipitation {
    in
}
