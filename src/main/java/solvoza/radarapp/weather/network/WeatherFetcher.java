/*
 * Requests forecast data through VolleyHelper and reports it to a WeatherListener, with a
 * freshness check, a single-request guard and a 10-second timeout for each kind of request.
 * getWeatherData and getWeatherDataHourly both end in requestWeather, which fetches the current
 * forecast reported under currentType. requestHourlyWeather fetches the forecast for a given time,
 * reported under hourlyType. The two kinds keep separate flags, handlers and timeout tasks, so one
 * of each can run at once. A response counts as success only when its body contains both timezone
 * and hourly, and the Handlers bind to the constructing thread's Looper.
 */
package solvoza.radarapp.weather.network;

import android.os.Handler;
import android.util.Log;

import com.utility.DebugLog;

import solvoza.radarapp.weather.BaseApplication;
import solvoza.radarapp.weather.utils.AppUtils;

public class WeatherFetcher {

  private WeatherListener listener;
  /**
   * The two-argument constructor can override this; it forms the request tag and is the type
   * passed to every current-forecast callback.
   */
  private RequestType currentType = RequestType.WEATHER_REQUEST;
  private RequestType hourlyType = RequestType.WEATHER_REQUEST_HOURLY;

  /**
   * True from send until the response or the timeout, and a second requestWeather in that window
   * gets an immediate error.
   */
  private boolean requesting = false;
  private boolean requestingHourly = false;
  /**
   * Passed back as onSuccess's tag for current-forecast results, and is not the request tag used
   * for cancelling.
   */
  private String tag = "";
  private Handler timeoutHandler = new Handler();
  private Handler hourlyTimeoutHandler = new Handler();

  public WeatherFetcher(WeatherListener listener) {
    this.listener = listener;
  }

  public WeatherFetcher(RequestType currentType, WeatherListener listener) {
    this.listener = listener;
    this.currentType = currentType;
  }

  public void setTag(String tag) {
    this.tag = tag;
  }

  public boolean isRequesting() {
    return requesting;
  }

  public void getWeatherData(double latitude, double longitude, long requestTime) {
    DebugLog.loge("getWeatherData");
    // Skips the network when the last update lies less than 15 minutes (900000 ms) away in either
    // direction. A requestTime 10 minutes ago reports an error and returns, while 0 or a negative
    // value always fetches.
    if (requestTime > 0 && Math.abs(System.currentTimeMillis() - requestTime) < 15 * 60 * 1000) {
      Log.d(getClass().getSimpleName(), "\nRETURN WHEN request lower 15 minutes:: "
          + "\nCurrent Time: " + AppUtils.formatTime(System.currentTimeMillis(), "HH:mm:ss")
          + "\nUpdated Time: " + AppUtils.formatTime(requestTime, "HH:mm:ss"));
      if (listener != null) {
        listener.onError(currentType, -101, "");
      }
      return;
    }
    requestWeather(latitude, longitude);
  }

  public void getWeatherDataHourly(double latitude, double longitude, long requestTime) {
    // Same check with a 30-minute window (1800000 ms), but it still fetches the current forecast
    // through requestWeather and reports under currentType.
    if (requestTime > 0 && Math.abs(System.currentTimeMillis() - requestTime) < 30 * 60 * 1000) {
      Log.e(getClass().getSimpleName(), "\nRETURN WHEN request lower 30 minutes:: "
          + "\nCurrent Time: " + AppUtils.formatTime(System.currentTimeMillis(), "HH:mm:ss")
          + "\nUpdated Time: " + AppUtils.formatTime(requestTime, "HH:mm:ss"));
      if (listener != null) {
        listener.onError(currentType, -101, "");
      }
      return;
    }
    requestWeather(latitude, longitude);
  }

  private void requestWeather(double latitude, double longitude) {
    if (requesting) {
      if (listener != null) {
        listener.onError(currentType, -101, "");
      }
      return;
    }
    requesting = true;
    VolleyHelper volleyHelper = new VolleyHelper();
    String url = UrlBuilder.buildForecastUrl(latitude, longitude);
    // Built from currentType to match the predicate in timeoutTask; changing one without the other
    // stops the timeout from cancelling the request.
    String tag = "GET_WEATHER_DATA" + currentType.toString();
    volleyHelper.sendRequest(url, tag, true, this::onWeatherResponse);
    if (timeoutHandler == null) {
      timeoutHandler = new Handler();
    }
    // Drops any earlier timer so that only this request's 10-second timeout is pending.
    timeoutHandler.removeCallbacks(timeoutTask);
    timeoutHandler.postDelayed(timeoutTask, 10 * 1000);
  }

  private void onWeatherResponse(boolean success, Object result) {
    // The timer is not removed here, and it does nothing when it fires once requesting is false.
    requesting = false;
    if (success) {
      String response = String.valueOf(result);
      // The body must be non-empty and contain both timezone and hourly. Any other body, or a
      // failed request, becomes onError with -101.
      if (!response.isEmpty() && response.contains("timezone") && response.contains("hourly")) {
        if (listener != null) {
          listener.onSuccess(currentType, response, tag);
        }
        return;
      }
    }
    if (listener != null) {
      listener.onError(currentType, -101, "");
    }
  }

  // Cancels the request when no response arrived in time.
  Runnable timeoutTask = new Runnable() {
    @Override
    public void run() {
      if (requesting) {
        DebugLog.loge("Cancel get weather data");
        requesting = false;
        // Cancels every queued request whose tag equals this kind's tag.
        BaseApplication.getInstance().getRequestQueue().cancelAll(request -> ("GET_WEATHER_DATA" + currentType.toString()).equals(request.getTag()));
        if (listener != null) {
          listener.onError(currentType, -101, "");
        }
      }
    }
  };

  public void requestHourlyWeather(double latitude, double longitude, long timeMillis) {
    if (requestingHourly) {
      if (listener != null) {
        listener.onError(hourlyType, -101, "");
      }
      return;
    }
    requestingHourly = true;
    VolleyHelper volleyHelper = new VolleyHelper();
    // Each call can target a different time, and timeMillis goes back to the listener as the tag
    // so that results can be matched to their request.
    String url = UrlBuilder.buildHistoricalForecastUrl(latitude, longitude, timeMillis);
    String tag = "GET_WEATHER_DATA" + hourlyType.toString();
    volleyHelper.sendRequest(url, tag, true, (success, response) -> {
      onHourlyResponse(timeMillis, success, response);
    });
    if (hourlyTimeoutHandler == null) {
      hourlyTimeoutHandler = new Handler();
    }
    hourlyTimeoutHandler.removeCallbacks(hourlyTimeoutTask);
    hourlyTimeoutHandler.postDelayed(hourlyTimeoutTask, 10 * 1000);
  }

  private void onHourlyResponse(long timeMillis, boolean success, Object result) {
    requestingHourly = false;
    if (success) {
      String response = String.valueOf(result);
      if (response != null && !response.isEmpty() && response.contains("timezone") && response.contains("hourly")) {
        if (listener != null) {
          listener.onSuccess(hourlyType, response, String.valueOf(timeMillis));
        }
        return;
      }
    }
    if (listener != null) {
      listener.onError(hourlyType, -101, "");
    }
  }

  Runnable hourlyTimeoutTask = new Runnable() {
    @Override
    public void run() {
      if (requestingHourly) {
        DebugLog.loge("Cancel get weather data hourly");
        requestingHourly = false;
        // Cancels only the requests tagged for the hourly kind, leaving any current-forecast
        // request running.
        BaseApplication.getInstance().getRequestQueue().cancelAll(request -> ("GET_WEATHER_DATA" + hourlyType.toString()).equals(request.getTag()));
        if (listener != null) {
          listener.onError(hourlyType, -101, "");
        }
      }
    }
  };
}
