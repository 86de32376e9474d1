/*
 * Fetches a link from a remote endpoint and hands it to MoreAppsCallback, with a 10-second
 * fallback. Whichever of the response or the fallback comes first delivers the result, and every
 * failure delivers an empty string instead of an error. On success the link is also persisted
 * through MoreAppsHelper.
 */
package solvoza.radarapp.weather.network;

import android.content.Context;
import android.os.Handler;

import com.utility.DebugLog;

import solvoza.radarapp.weather.utils.MoreAppsHelper;

import org.json.JSONObject;

public class MoreAppsFetcher implements ResultCallback {
  private final Context context;
  private volatile boolean loading = false;
  private Handler handler = new Handler();
  private MoreAppsCallback callback;

  public MoreAppsFetcher(Context context, MoreAppsCallback callback) {
    this.context = context;
    this.callback = callback;
  }

  public void fetchMoreApps() {
    if (context == null){
      return;
    }
    loading = true;
    // The timer is never removed; it simply does nothing once onResponse has cleared loading.
    handler.postDelayed(() -> notifyEmpty(), 10 * 1000);
    VolleyHelper volleyHelper = new VolleyHelper();
    String url = "http://linkapp.appvendor.example/moreapp.php?app_id=" + "solvoza.radarapp.weather";
    String tag = "solvoza.radarapp.weatherMORE_APPS_API";
    volleyHelper.sendRequest(context, url, tag, false, this);
  }

  private void notifyEmpty() {
    if (loading) {
      loading = false;
      if (callback != null) {
        callback.onGetMoreAppSuccess("");
        // Dropping the callback keeps a late response from calling it a second time.
        callback = null;
      }
    }
  }

  @Override
  public void onResponse(boolean success, Object response) {
    loading = false;
    if (context == null) {
      return;
    }
    if (success) {
      try {
        JSONObject jsonObject = new JSONObject(String.valueOf(response));
        // Throws if the JSON has no moreapp field, and the catch below then delivers "".
        String moreappLink = jsonObject.getString("moreapp");
        DebugLog.loge(moreappLink);
        MoreAppsHelper.saveMoreApps(context, moreappLink);
        if (callback != null) {
          callback.onGetMoreAppSuccess(moreappLink);
        }
      } catch (Exception e) {
        DebugLog.loge(e);
        if (callback != null) {
          callback.onGetMoreAppSuccess("");
        }
      }
    } else {
      DebugLog.loge(response);
      if (callback != null) {
        callback.onGetMoreAppSuccess("");
      }
    }
  }

  public interface MoreAppsCallback {
    void onGetMoreAppSuccess(String moreapps);
  }
}
