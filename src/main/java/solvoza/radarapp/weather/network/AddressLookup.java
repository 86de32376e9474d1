/*
 * Turns a latitude/longitude pair into a display address. lookup builds a reverse-geocode URL and
 * sends it through VolleyHelper with this object as the listener. onSuccess hands the raw JSON to
 * an Rx pipeline that parses it off the main thread. The resulting GeoPlace, or an error, is then
 * passed to the GeoCallback on the main thread. The coordinates stored by lookup are shared state
 * that resolveAddress reads later, so a second lookup started before the first response arrives
 * changes the coordinates the first result is saved with.
 */
package solvoza.radarapp.weather.network;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.utility.DataUtils;
import com.utility.DebugLog;

import solvoza.radarapp.weather.database.PreferenceHelper;
import solvoza.radarapp.weather.location.GeoLookup.GeoCallback;
import solvoza.radarapp.weather.utils.AppUtils;
import solvoza.radarapp.weather.utils.PlaceStorage;
import solvoza.radarapp.weather.models.CurrentLocation.AddressLocation;
import solvoza.radarapp.weather.models.CurrentLocation.Components;
import solvoza.radarapp.weather.models.CurrentLocation.CurrentLocation;
import solvoza.radarapp.weather.models.GeoPlace;
import solvoza.radarapp.weather.models.Location.Address;
import solvoza.radarapp.weather.models.Location.Geometry;
import solvoza.radarapp.weather.models.Location.Location;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class AddressLookup implements WeatherListener {
  private final Context context;
  private final GeoCallback callback;
  /**
   * Set by lookup and read in resolveAddress, so the saved place carries the requested coordinates
   * rather than any taken from the response.
   */
  private double latitude;
  private double longitude;

  public AddressLookup(Context context, GeoCallback geoCallback) {
    this.context = context;
    this.callback = geoCallback;
  }

  public void lookup(double latitude, double longitude) {
    this.latitude = latitude;
    this.longitude = longitude;
    VolleyHelper volleyHelper = new VolleyHelper();
    String url = UrlBuilder.buildReverseGeocodeUrl(latitude, longitude);
    volleyHelper.sendRequest(url, "GET_ADDRESS_FROM_LAT_LNG", true, this,
        RequestType.ADDRESS_DETAILS);
  }

  @Override
  public void onSuccess(RequestType type, String response, String tag) {
    parseAddress(response);
  }

  @SuppressLint("CheckResult")
  private void parseAddress(final String response) {
    // Parsing and the preference writes run on the io scheduler, while both subscriber lambdas run
    // on the main thread, so GeoCallback is always called there.
    Observable.create((ObservableEmitter<GeoPlace> emitter) -> resolveAddress(response, emitter))
        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        .subscribe(place -> deliverPlace(place), throwable -> deliverError(throwable));
  }

  private void resolveAddress(String response, ObservableEmitter<GeoPlace> emitter) throws Exception {
    CurrentLocation currentLocation = DataUtils.parserObject(response, CurrentLocation.class);
    // A response that fails to parse, or that holds no results, ends as an error, and deliverError
    // turns that into onGeoError with an empty message.
    if (currentLocation == null || currentLocation.getResults().isEmpty()) {
      emitter.onError(new NullPointerException(""));
    } else {
      try {
        String fullName =
            currentLocation.getResults().get(0).getFormatted_address();
        // Only the first result is used, for the full name, the short label and the country code
        // alike.
        String shortName = buildAddressLabel(currentLocation.getResults().get(0));
        String countryCode = getCountryCode(currentLocation.getResults().get(0));
        DebugLog.loge("country_code: " + countryCode);
        // The user setting picks either the full formatted address or the short label for the
        // display name, while short_address_name always gets the short label.
        String addressName = AppUtils.isFullAddressEnabled(context) ? fullName : shortName;

        Address address = new Address();
        Geometry geometry = new Geometry(new Location(latitude, longitude));
        if (!TextUtils.isEmpty(countryCode)) {
          address.setCountry_code(countryCode);
        }
        // The country code is set only when it is non-empty, and the address is then saved as the
        // current one under KEY_OBJECT_ADDRESS.
        address.setFormatted_address(addressName);
        address.setGeometry(geometry);
        address.isCurrentAddress = true;
        PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);

        // US symbols force a dot as the separator whatever the device locale, with up to four
        // decimals: 10.123456 becomes "10.1235" and 10.5 stays "10.5".
        DecimalFormat decimalFormat = new DecimalFormat("#.####", new java.text.DecimalFormatSymbols(java.util.Locale.US));

        GeoPlace geoPlace = new GeoPlace();
        geoPlace.latitude = decimalFormat.format(latitude);
        geoPlace.longitude = decimalFormat.format(longitude);
        geoPlace.full_address_name = addressName;
        geoPlace.short_address_name = shortName;
        geoPlace.country_code = countryCode;

        PlaceStorage.savePlace(context, geoPlace);
        emitter.onNext(geoPlace);
      } catch (Exception e) {
        DebugLog.loge(e);
        emitter.onError(e);
      }
    }
    emitter.onComplete();
  }

  private void deliverPlace(GeoPlace geoPlace) throws Exception {
    if (callback != null) {
      callback.onGeoPlace(geoPlace);
    }
  }

  private void deliverError(Throwable throwable) throws Exception {
    if (callback != null) {
      // The throwable's detail is dropped, so callers only learn that the lookup failed.
      callback.onGeoError("");
    }
  }

  /**
   * Joins the long names of the first-level administrative area and the country, in component
   * order. For example, California (administrative_area_level_1) followed by United States
   * (country) gives "California, United States", and a result with neither gives "". Any exception
   * while walking the components, such as a null list, falls back to the result's formatted
   * address.
   */
  public static String buildAddressLabel(AddressLocation addressLocation) {
    if (addressLocation == null) return "";
    try {
      StringBuilder addressLabel = new StringBuilder();
      ArrayList<Components> addressComponents = addressLocation.address_components;
      for (int i = 0; i < addressComponents.size(); i++) {
        if (addressComponents.get(i).types.contains("administrative_area_level_1")) {
          addressLabel.append(addressComponents.get(i).long_name);
        }
        if (addressComponents.get(i).types.contains("country")) {
          addressLabel.append(addressLabel.length() > 0 ? ", " : "").append(addressComponents.get(i).long_name);
        }
      }
      return addressLabel.toString().trim();
    } catch (Exception e) {
      DebugLog.loge(e);
      return addressLocation.getFormatted_address();
    }
  }

  /**
   * Returns the short_name of the first component typed country, or "" when there is none, when
   * the input is null or when the components cannot be read.
   */
  public static String getCountryCode(AddressLocation addressLocation) {
    if (addressLocation == null) return "";
    try {
      ArrayList<Components> addressComponents = addressLocation.address_components;
      for (int i = 0; i < addressComponents.size(); i++) {
        if (addressComponents.get(i).types.contains("country")) {
          return addressComponents.get(i).short_name;
        }
      }
    } catch (Exception e) {
      DebugLog.loge(e);
    }
    return "";
  }

  @Override
  public void onError(RequestType type, int errorCode, String message) {
    if (callback != null) {
      // Request failures forward the network message, mapped to "" when it is null.
      callback.onGeoError(message == null ? "" : message);
    }
  }
}
