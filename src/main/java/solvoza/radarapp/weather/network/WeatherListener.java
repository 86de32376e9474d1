/*
 * Outcome contract for typed requests: the raw response body with a caller tag on success, or an
 * error code and message on failure.
 */
package solvoza.radarapp.weather.network;

public interface WeatherListener {

  void onSuccess(RequestType type, String response, String tag);

  void onError(RequestType type, int errorCode, String msg);
}
