/*
 * Signal values; WeatherNewsHelper.setEnabled posts WEATHER_NEWS_STATUS_CHANGED.
 */
package solvoza.radarapp.weather.models;

/**
 * Posted on the EventBus.
 */
public enum Event {
    WEATHER_NEWS_STATUS_CHANGED, DARK_BACKGROUND_ENABLE, CHECK_AUTO_START_MANAGER
}
