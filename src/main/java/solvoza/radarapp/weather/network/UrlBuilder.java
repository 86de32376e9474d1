/*
 * Builds request URLs. Apart from the direct IP-lookup URL, each builder assembles a plain
 * parameter string: version, a numeric type, the app id and the target request URL, with the
 * KEY_PLACEHOLDER token in the key position. That whole string is encoded with
 * AppUtils.encodeParam and appended to ROOT_URL, so the target URL travels as a single parameter
 * and the client puts no API key into it.
 */
package solvoza.radarapp.weather.network;

import com.utility.DebugLog;

import solvoza.radarapp.weather.utils.AppUtils;

import java.text.DecimalFormat;

public class UrlBuilder {
  private static final String APP_ID = "solvoza.radarapp.weather";
  private static final String KEY_PLACEHOLDER = "TOH_KEY";
  private static final String ROOT_URL = "http://wtapi.appvendor.example/api.php?param=";

  /**
   * The only builder that embeds a real key and calls the lookup service directly; the key comes
   * from LocationDetector and may be empty.
   */
  public static String buildIpFindUrl(String apiKey) {
    return "https://ipfind.co/me?auth=" + apiKey;
  }

  public static String buildIpFindDefaultUrl() {
    StringBuilder origin_url = new StringBuilder("version=1&");
    origin_url.append("type=1");
    origin_url.append("&app_id=").append(APP_ID);
    origin_url.append("&request=")
        .append("https://ipfind.co/me?auth=")
        .append(KEY_PLACEHOLDER);
    String encoded_string = AppUtils.encodeParam(origin_url.toString());
    DebugLog.logd("URL: " + origin_url.toString());
    return (ROOT_URL + encoded_string).trim();
  }

  public static String buildReverseGeocodeUrl(double latitude, double longitude) {
    // Uses the default locale, so a comma decimal separator can appear, and replaceAll turns it
    // into a dot. For example, 48.856614 formats as "48.8566", or as "48,8566" in a comma locale
    // before being turned into "48.8566".
    DecimalFormat decimalFormat = new DecimalFormat("#.####");
    String latS = decimalFormat.format(latitude).replaceAll("\\,", ".");
    String lngS = decimalFormat.format(longitude).replaceAll("\\,", ".");
    StringBuilder origin_url = new StringBuilder("version=1&");
    origin_url.append("type=4");
    origin_url.append("&app_id=").append(APP_ID);
    origin_url.append("&request=")
        .append("https://maps.googleapis.com/maps/api/geocode/json?")
        .append("latlng=")
        .append(latS).append(",").append(lngS)
        .append("&key=")
        .append(KEY_PLACEHOLDER);
    String encoded_string = AppUtils.encodeParam(origin_url.toString());
    DebugLog.logd("\nRaw param: " + origin_url.toString()
        + "\nRequest URL: " + ROOT_URL + encoded_string);
    return (ROOT_URL + encoded_string).trim();
  }

  public static String buildGeocodeUrl(String name) {
    StringBuilder origin_url = new StringBuilder("version=1&");
    origin_url.append("type=4");
    origin_url.append("&app_id=").append(APP_ID);
    origin_url.append("&request=")
        .append("https://maps.googleapis.com/maps/api/geocode/json?")
        .append("address=")
        .append(AppUtils.encodeUrl(name))
        .append("&key=")
        .append(KEY_PLACEHOLDER);
    String encoded_string = AppUtils.encodeParam(origin_url.toString());
    DebugLog.logd("URL: " + origin_url.toString());
    return (ROOT_URL + encoded_string).trim();
  }

  public static String buildForecastUrl(double latitude, double longitude) {
    // Always two decimals, with the same comma-to-dot step: 21.028511 gives "21.03" and 5 gives
    // "5.00".
    DecimalFormat decimalFormat = new DecimalFormat("#.00");
    String latS = decimalFormat.format(latitude).replaceAll("\\,", ".");
    String lngS = decimalFormat.format(longitude).replaceAll("\\,", ".");
    StringBuilder origin_url = new StringBuilder("version=1&");
    origin_url.append("type=2");
    origin_url.append("&app_id=").append(APP_ID);
    origin_url.append("&request=")
        .append("https://api.forecast.io/forecast/")
        .append(KEY_PLACEHOLDER).append("/")
        .append(latS).append(",").append(lngS);
    String encoded_string = AppUtils.encodeParam(origin_url.toString());
    DebugLog.logd("URL: " + origin_url.toString());
    return (ROOT_URL + encoded_string).trim();
  }

  public static String buildHistoricalForecastUrl(double latitude, double longitude, long timeMillis) {
    StringBuilder origin_url = new StringBuilder("version=1&");
    origin_url.append("type=5");
    origin_url.append("&app_id=").append(APP_ID);
    origin_url.append("&request=")
        .append("https://api.forecast.io/forecast/")
        .append(KEY_PLACEHOLDER).append("/")
        .append(latitude).append(",").append(longitude).append(",").append(timeMillis);
    String encoded_string = AppUtils.encodeParam(origin_url.toString());
    DebugLog.logd("URL: " + origin_url.toString());
    return (ROOT_URL + encoded_string).trim();
  }
}
