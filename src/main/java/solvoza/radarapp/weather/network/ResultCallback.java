/*
 * Single-method result hook; callers in this package treat the flag as true when the request
 * succeeded.
 */
package solvoza.radarapp.weather.network;

public interface ResultCallback {
    void onResponse(boolean error, Object response);
}
