/*
 * Cancels all pending network work in the application's single request queue.
 */
package solvoza.radarapp.weather.weather.api;

import solvoza.radarapp.weather.BaseApplication;

/**
 * The app's Volley request queue, as seen by the screens that drop pending work.
 */
public class AppController {

    /**
     * Cancels every request in the app's queue, whatever its tag.
     */
    public static void cancelAllRequests() {
        // The filter accepts every request, so tagged and untagged ones alike are cancelled and
        // none delivers a response.
        BaseApplication.getInstance().getRequestQueue().cancelAll(request -> true);
    }
}
