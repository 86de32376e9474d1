/*
 * Resolves the device's current address and reports it once through a LocationCallback. With
 * location permission and services on, start subscribes to location updates through RxLocation
 * under a 15-second timeout. Otherwise it reverse-geocodes the last fix it still holds or, lacking
 * one, asks LocationDetector for a network-based location. A fix becomes an Address through
 * PlaceStorage's cache when possible, else through AddressLookup, which answers via onGeoPlace or
 * onGeoError. The paths finish in deliverAddress, which cancels the timeout and clears the
 * requesting flag so start can run again.
 */
package solvoza.radarapp.weather.location;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.gms.location.LocationRequest;
import com.patloew.rxlocation.RxLocation;
import com.utility.DataUtils;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;

import solvoza.radarapp.weather.R;
import solvoza.radarapp.weather.database.ApplicationModules;
import solvoza.radarapp.weather.database.PreferenceHelper;
import solvoza.radarapp.weather.models.GeoPlace;
import solvoza.radarapp.weather.models.Location.Address;
import solvoza.radarapp.weather.models.Location.Geometry;
import solvoza.radarapp.weather.models.LocationNetwork;
import solvoza.radarapp.weather.network.AddressLookup;
import solvoza.radarapp.weather.network.LocationDetector;
import solvoza.radarapp.weather.network.RequestType;
import solvoza.radarapp.weather.network.WeatherListener;
import solvoza.radarapp.weather.utils.AppUtils;
import solvoza.radarapp.weather.utils.PlaceStorage;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class LocationFetcher implements GeoLookup.GeoCallback {
    private final Context context;
    private LocationCallback callback;
    /**
     * Set only on the location-update path, so network and cached-fix lookups can overlap with a
     * later start call.
     */
    private volatile boolean requesting = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * this object.
     */
    private Handler handler;
    private Runnable timeoutTask = () -> onTimeout();
    /**
     * Kept across calls, so a later start without permission or location services can reuse the
     * last fix.
     */
    private Location lastLocation;
    private Disposable locationDisposable;

    public LocationFetcher(Context context, LocationCallback callback) {
        this.context = context;
        this.callback = callback;
        handler = new Handler();
    }

    public boolean isRequesting() {
        return requesting;
    }

    public void start(Context context) {
        // Further start calls are ignored while a location subscription is pending.
        if (requesting) return;
        DebugLog.logd("");
        // Check if location permissions / services available
        if (RuntimePermissions.checkAccessLocationPermission(context) && AppUtils.isLocationEnabled(context)) {
            // The timeout is armed before the subscription so it covers the whole wait for a fix.
            startTimeout();
            requesting = true;
            RxLocation reactiveLocationProvider = new RxLocation(context);
            // Matches the 15-second Handler timeout, so whichever fires first ends the request.
            reactiveLocationProvider.setDefaultTimeout(15, TimeUnit.SECONDS);
            LocationRequest locationRequest = LocationRequest.create()
                    .setPriority(100)
                    .setInterval(5000);
            // Disposes any earlier subscription so only one stream can deliver a fix.
            if (locationDisposable != null) {
                locationDisposable.dispose();
                locationDisposable = null;
            }
            // Updates are requested on an IO thread but handled on the main thread, where the
            // handler and callback run.
            locationDisposable = reactiveLocationProvider.location()
                    .updates(locationRequest)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(location -> onLocationReceived(context, location), error -> handleError(error));
        } else if (lastLocation != null) {
            reverseGeocodeLast();
        } else {
            lookupByNetwork(context);
        }
    }

    /**
     * Parse location data after receiving result
     */
    private void onLocationReceived(Context context, Location location) throws Exception {
        // A null fix falls back to the network-based lookup instead of failing outright.
        if (location == null) {
            lookupByNetwork(context);
        } else {
            lastLocation = location;
            reverseGeocodeLast();
        }
        // Only the first update is used; the stream is disposed once a fix or fallback has
        // started.
        locationDisposable.dispose();
        // The timeout is removed here too, so it cannot end the network lookup or geocoding
        // started above.
        handler.removeCallbacks(timeoutTask);
    }

    /**
     * Stream errors, including RxLocation's own timeout, are reported as a failure.
     */
    private void handleError(Throwable t) throws Exception {
        locationDisposable.dispose();
        deliverAddress(null, false);
    }

    private void lookupByNetwork(Context context) {
        LocationDetector locationDetector = new LocationDetector(new WeatherListener() {
            @Override
            public void onSuccess(RequestType requestType, String jsonData, String url) {
                // Empty responses, or responses without "country_code", are reported as failure.
                if (!TextUtils.isEmpty(jsonData) && jsonData.contains("country_code")) {
                    LocationNetwork network = DataUtils.parserObject(jsonData, LocationNetwork.class);
                    // Reuses the stored current address so its other fields survive; otherwise a
                    // new one is marked as the current address.
                    Address address = ApplicationModules.getCurrentAddress(context);

                    if (address == null) {
                        address = new Address();
                        address.isCurrentAddress = true;
                    }

                    // If a setter throws, the fields set before it stay, and an empty formatted
                    // address falls back to the generic current-location text.
                    try {
                        address.setCountry_code(network.country_code);
                        address.setFormatted_address(network.getCity() + "," + network.getCountry());
                        address.setGeometry(new Geometry(new solvoza.radarapp.weather.models.Location.Location(network.getLatitude(), network.getLongitude())));
                        // This flag is saved only when all three setters succeed, but the address
                        // below is saved either way.
                        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context);
                    } catch (Exception ignore) {
                        if (address.getFormatted_address() == null || address.getFormatted_address().isEmpty()) {
                            address.setFormatted_address(context.getString(R.string.txt_current_location));
                        }
                    }
                    PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
                    deliverAddress(address, true);
                } else {
                    deliverAddress(null, false);
                }
            }

            @Override
            public void onError(RequestType requestType, int errorCode, String message) {
                deliverAddress(null, false);
            }
        });
        locationDetector.detectLocation(context);
    }

    private void reverseGeocodeLast() {
        if (lastLocation != null) {
            // The US locale forces a dot as the decimal separator on any device. The pattern keeps
            // at most four decimals and drops trailing zeros, e.g. 21.028511 becomes "21.0285" and
            // 105.8 stays "105.8".
            DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
            decimalFormat.applyPattern("#.####");

            GeoPlace model = PlaceStorage.getPlace(
                    context,
                    decimalFormat.format(lastLocation.getLatitude()),
                    decimalFormat.format(lastLocation.getLongitude()));

            if (model != null) {
                Geometry geometry = new Geometry(new solvoza.radarapp.weather.models.Location.Location(lastLocation.getLatitude(), lastLocation.getLongitude()));

                Address address = ApplicationModules.getCurrentAddress(context);
                address.setGeometry(geometry);

                if (!TextUtils.isEmpty(model.country_code)) {
                    address.setCountry_code(model.country_code);
                }

                // With location services off, the cached place's short name is used; otherwise its
                // full name is used. Both branches save the address before delivering it.
                if (!AppUtils.isLocationEnabled(context)) {
                    address.setFormatted_address(model.short_address_name);
                    PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
                    deliverAddress(address, true);
                } else {
                    address.setFormatted_address(model.full_address_name);
                    PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
                    deliverAddress(address, true);
                }
            } else {
                // On a cache miss the address comes from AddressLookup, which answers through
                // onGeoPlace or onGeoError.
                getAddressFromLatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            }
        }
    }

    @Override
    public void onGeoPlace(GeoPlace geoPlace) {
        // The geoPlace argument is not used; the delivered address is whatever ApplicationModules
        // holds as the current address.
        deliverAddress(ApplicationModules.getCurrentAddress(context), true);
    }

    @Override
    public void onGeoError(String error) {
        deliverAddress(null, false);
    }

    private void getAddressFromLatLng(double latitude, double longitude) {
        DebugLog.loge("getAddressFromLatLng");
        AddressLookup addressLookup = new AddressLookup(context, this);
        addressLookup.lookup(latitude, longitude);
    }

    /**
     * Exceptions thrown by the callback are logged here and do not reach the location stream or
     * the network listener.
     */
    private void deliverAddress(Address address, boolean success) {
        try {
            handler.removeCallbacks(timeoutTask);
            requesting = false;
            if (callback != null) {
                if (success) callback.onAddressFound(address);
                else callback.onAddressFailed(context.getString(R.string.lbl_location_not_found));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Removing any pending timeout before posting keeps at most one timeout queued at once.
     */
    private void startTimeout() {
        if (handler == null) {
            handler = new Handler();
        }
        DebugLog.logd("Start timeout");
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, 15000);
    }

    private void onTimeout() {
        DebugLog.logd("End timeout");
        DebugLog.logd("Disposable: " + locationDisposable.isDisposed());

        // Acts only if the request is still open, so a timeout that fires after delivery has no
        // effect.
        if (requesting && locationDisposable != null) {
            locationDisposable.dispose();
            deliverAddress(null, false);
        }
    }
}
