/*
 * Clears the shared request queue's response cache, so the next requests go to the network.
 */
package solvoza.radarapp.weather.weather.api;

import solvoza.radarapp.weather.BaseApplication;

/**
 * The weather service the app reaches through its proxy (see network.WeatherFetcher).
 */
public class WeatherApi {

    /**
     * Drops the responses cached by the app's request queue.
     */
    public static void clearCache() {
        BaseApplication.getInstance().getRequestQueue().getCache().clear();
    }
}
