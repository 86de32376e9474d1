/*
 * Detects the device's location from its IP address in up to two network steps. If no lookup key
 * is saved, requestApiKey fetches one, saves it and re-enters detectLocation. detectLocation then
 * sends the IP lookup and reports the JSON to the WeatherListener as CURRENT_LOCATION_IP. Each
 * step posts a 10-second timeout on the Handler that cancels its tagged request and reports
 * failure. Each step and each response first removes both timeouts, so only one is pending at a
 * time, and the detecting, keyReady and networkReady flags link the response callbacks to the
 * timeout tasks.
 */
package solvoza.radarapp.weather.network;

import android.content.Context;
import android.os.Handler;

import com.utility.DebugLog;

import solvoza.radarapp.weather.BaseApplication;
import solvoza.radarapp.weather.database.PreferenceHelper;

public class LocationDetector {
  /**
   * Stops the key from being requested over and over, and is reset whenever the key request fails
   * or times out so that a later call tries again.
   */
  private boolean keyRequested = false;
  private RequestType type = RequestType.CURRENT_LOCATION_IP;
  private volatile boolean detecting = false;
  private Handler handler;
  private volatile boolean keyReady = true;
  private volatile boolean networkReady = true;
  private WeatherListener listener;
  private static int timeoutMillis = 10 * 1000;

  public LocationDetector(WeatherListener listener) {
    this.listener = listener;
    // The no-argument Handler binds to the Looper of the constructing thread, so the detector must
    // be created on a thread that has one.
    handler = new Handler();
  }

  public boolean isDetecting() {
    return detecting;
  }

  public void detectLocation(Context context) {
    if (context == null) {
      return;
    }
    String apiKey = PreferenceHelper.getApiKeyFindLocation(context);
    // When the key is empty but a key request has already been made, detection goes ahead with the
    // empty key instead of asking again.
    if (apiKey.isEmpty() && !keyRequested) {
      requestApiKey(context);
    } else {
      DebugLog.loge("getAddressFromNetwork");
      // Cleared by the response callback, and networkTimeoutTask reports failure only while this
      // stays false.
      networkReady = false;
      detecting = true;
      VolleyHelper volleyHelper = new VolleyHelper();
      String ipFindUrl = UrlBuilder.buildIpFindUrl(apiKey);
      String requestTag = "GET_ADDRESS_FROM_NETWORK";
      volleyHelper.sendRequest(context, ipFindUrl, requestTag, true, new ResultCallback() {
        @Override
        public void onResponse(boolean success, Object response) {
          detecting = false;
          networkReady = true;
          handler.removeCallbacks(networkTimeoutTask);
          handler.removeCallbacks(keyTimeoutTask);
          DebugLog.loge("response: " + response);
          // A successful body is accepted only if it contains country_code, and anything else is
          // reported as a failure.
          if (success && String.valueOf(response).contains("country_code")) {
            listener.onSuccess(type, String.valueOf(response), "");
          } else if (listener != null) {
            listener.onError(type, -101, "Detect current location failed.");
          }
        }
      });
      try {
        handler.removeCallbacks(networkTimeoutTask);
        handler.removeCallbacks(keyTimeoutTask);
        // Replaces any pending timeout with this step's own 10-second one.
        handler.postDelayed(networkTimeoutTask, timeoutMillis);
      } catch (Exception ignored) {
      }
    }
  }

  Runnable networkTimeoutTask = new Runnable() {
    @Override
    public void run() {
      if (!networkReady) {
        DebugLog.loge("Cancel get location from network");
        // Cancels by the same tag used in detectLocation, so the two strings must stay in step.
        BaseApplication.getInstance().getRequestQueue().cancelAll("GET_ADDRESS_FROM_NETWORK");
        if (listener != null) {
          listener.onError(type, -101, "Detect current location failed.");
        }
      }
    }
  };

  Runnable keyTimeoutTask = new Runnable() {
    @Override
    public void run() {
      if (!keyReady) {
        // Lets the next detectLocation call retry fetching the key.
        keyRequested = false;
        DebugLog.loge("Cancel get API key");
        BaseApplication.getInstance().getRequestQueue().cancelAll("REQUEST_TAG_GET_KEY");
        if (listener != null) {
          listener.onError(type, -101, "Detect current location failed.");
        }
      }
    }
  };

  private void requestApiKey(final Context context) {
    keyRequested = true;
    keyReady = false;
    detecting = true;
    VolleyHelper volleyHelper = new VolleyHelper();
    String apiFindUrl = UrlBuilder.buildIpFindDefaultUrl();
    String requestTag = "REQUEST_TAG_GET_KEY";
    volleyHelper.sendRequest(apiFindUrl, requestTag, true, new ResultCallback() {
      @Override
      public void onResponse(boolean success, Object response) {
        keyReady = true;
        handler.removeCallbacks(networkTimeoutTask);
        handler.removeCallbacks(keyTimeoutTask);
        if (success) {
          String apiKey = String.valueOf(response);
          DebugLog.loge("apiKey: " + (apiKey.isEmpty() ? "" : "***"));
          // A body that is empty, or that contains com.android.volley or Exception, counts as a
          // failed key fetch rather than a key.
          if (apiKey.isEmpty() || apiKey.contains("com.android.volley") || apiKey.contains("Exception")) {
            keyRequested = false;
            if (listener != null) {
              detecting = false;
              listener.onError(type, -101, "Detect current location failed.");
            }
          } else {
            // Writes the key only when it changed, then re-enters detectLocation, which now finds
            // a non-empty key and sends the IP lookup.
            if (!apiKey.equals(PreferenceHelper.getApiKeyFindLocation(context))) {
              PreferenceHelper.saveApiKeyFindLocation(context, apiKey);
            }
            detectLocation(context);
          }
        } else {
          keyRequested = false;
          detecting = false;
          if (listener != null) {
            listener.onError(type, -101, "Detect current location failed.");
          }
        }
      }
    });
    try {
      handler.removeCallbacks(networkTimeoutTask);
      handler.removeCallbacks(keyTimeoutTask);
      handler.postDelayed(keyTimeoutTask, timeoutMillis);
    } catch (Exception ignored) {
    }
  }
}
