/*
 * Keeps a static set of weather listeners and forwards cache clearing to WeatherApi.
 */
package solvoza.radarapp.weather.weather.api;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import solvoza.radarapp.weather.network.WeatherListener;

/**
 * The second weather source. Its requests go through the same queue as WeatherApi's, so it shares
 * that cache. Screens register while they exist and unregister when destroyed.
 */
public class AccuWeatherApi {
    /**
     * The copy-on-write set ignores a listener added twice and can be iterated while screens
     * register or unregister. Being static, it keeps each registered screen referenced until it
     * unregisters.
     */
    private static final Set<WeatherListener> listeners = new CopyOnWriteArraySet<>();

    public static void register(WeatherListener listener) {
        listeners.add(listener);
    }

    public static void unregister(WeatherListener listener) {
        listeners.remove(listener);
    }

    public static void clearCache() {
        WeatherApi.clearCache();
    }
}
