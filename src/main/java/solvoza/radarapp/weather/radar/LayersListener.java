/*
 * Callback through which the list of map layers reported by the radar page is handed on.
 */
package solvoza.radarapp.weather.radar;

import java.util.List;

public interface LayersListener {
    void setLayers(List<String> layers);
}
