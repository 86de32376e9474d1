/*
 * A single no-argument callback, called when something has been updated.
 */
package solvoza.radarapp.weather.weather.base.listener;

public interface UpdateListener {
    void onUpdate();
}
