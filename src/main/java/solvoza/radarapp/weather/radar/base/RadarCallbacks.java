package solvoza.radarapp.weather.radar.base;

/**
 * Marks the view side that a radar presenter drives.
 */
public interface RadarCallbacks {
}
