/*
 * Refreshes the weather shown in home-screen widgets for one saved address as background work.
 * onHandleWork reads the address id from the intent and refreshWidget sets the busy flag. The
 * worker thread then spins until finishUpdate clears that flag or two minutes pass. Weather is
 * reused from the cache if it is under thirty minutes old, requested for stored coordinates, or
 * requested after a fresh location lookup; network and location work is posted to the main-thread
 * handler. A successful response is parsed and saved on an RxJava io thread and reported to
 * WidgetHelper, and finishUpdate then redraws the widgets and stops the service.
 */
package solvoza.radarapp.weather.service;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.JobIntentService;

import com.utility.DebugLog;
import com.utility.UtilsLib;

import solvoza.radarapp.weather.database.ApplicationModules;
import solvoza.radarapp.weather.utils.AppUtils;
import solvoza.radarapp.weather.utils.ConnectionHelper;
import solvoza.radarapp.weather.location.LocationCallback;
import solvoza.radarapp.weather.location.LocationFetcher;
import solvoza.radarapp.weather.models.Location.Address;
import solvoza.radarapp.weather.models.weather.WeatherEntity;
import solvoza.radarapp.weather.network.RequestType;
import solvoza.radarapp.weather.network.WeatherFetcher;
import solvoza.radarapp.weather.network.WeatherListener;
import solvoza.radarapp.weather.widgets.WidgetHelper;

public class WidgetService extends JobIntentService implements WeatherListener {
    private Address address;
    /**
     * Passed to WidgetHelper when reporting success or failure.
     */
    private String addressId = "";
    private Context context;
    private WeatherFetcher weatherRequest;
    private Handler handler = new Handler();
    /**
     * Set by refreshWidget and cleared only in finishUpdate; volatile because the worker thread
     * polls it while main-thread callbacks clear it.
     */
    private volatile boolean busy = false;
    /**
     * Start time of the current job in ms, used as the base for the two-minute timeout.
     */
    private long startTime = 0;

    public static void startService(Context context, Intent intent) {
        enqueueWork(context, WidgetService.class, 114, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // A single fetcher with this service as listener, reused for every request; fetchWeather
        // sets its tag per address.
        weatherRequest = new WeatherFetcher(this);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Intents without extras do nothing and return at once.
        if (intent.getExtras() != null) {
            try {
                startTime = System.currentTimeMillis();
                Bundle bundle = intent.getExtras();
                //Xu ly bundle
                if (bundle.containsKey("solvoza.radarapp.weather.WIDGET_REFRESH")) {
                    addressId = bundle.getString("ADDRESS_ID");
                    address = ApplicationModules.getAddressByName(context, addressId);
                    // The null check is on the id, so an id with no stored address still reaches
                    // refreshWidget, which then finishes after 1.5 s.
                    if (addressId != null)
                        refreshWidget(address);
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            // wait for the refresh to finish, giving up after two minutes
            while (busy) {
                // The timeout is 2 * 60000 = 120000 ms; finishUpdate clears busy, which ends this
                // loop.
                if (System.currentTimeMillis() - startTime >= 2 * 60000) {
                    DebugLog.loge("TIME_OUT");
                    finishUpdate();
                }
            }
        }
    }

    /**
     * Clears busy first so the waiting worker loop can exit, then redraws the widget for this
     * address and all widgets, then stops the service.
     */
    private void finishUpdate() {
        try {
            DebugLog.loge("Address: " + ApplicationModules.getAddressId(address));
            busy = false;
            WidgetHelper.updateWidget(ApplicationModules.getAddressId(address));
            AppUtils.refreshWidgets(context);
            stopSelf();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refreshWidget(Address refreshAddress) {
        // Set before any early exit so the wait loop in onHandleWork holds until a finisher runs.
        busy = true;
        if (!UtilsLib.isNetworkConnect(context) || refreshAddress == null) {
            // With no network or no address, the refresh finishes after 1.5 s without fetching.
            handler.postDelayed(this::finishUpdate, 1500);
            return;
        }

        DebugLog.loge("WIDGET_REFRESH MANUAL: " + refreshAddress.getFormatted_address());
        if (!AppUtils.canUpdateWidget(context)) {
            finishUpdate();
            return;
        }

        // A current-location address needs a new location lookup, started on the main thread;
        // saved addresses use their stored coordinates.
        if (refreshAddress.isCurrentAddress) {
            handler.post(this::fetchAddressAndRefresh);
        } else {
            fetchWeather(refreshAddress);
        }
    }

    private void fetchWeather(Address refreshAddress) {
        double lat = refreshAddress.getGeometry().getLocation().getLat();
        double lng = refreshAddress.getGeometry().getLocation().getLng();
        WeatherEntity currentWeatherInfo = ApplicationModules.getInstance().getWeatherData(context, ApplicationModules.getAddressId(refreshAddress));
        // Both coordinates must be non-zero, so an address at latitude 0 finishes without a
        // request.
        if (lat != 0 && lng != 0) {
            // 30 * 60 * 1000 = 1800000 ms, so a cache saved 20 minutes ago is reused and the
            // service finishes after 3 s.
            if (currentWeatherInfo != null && System.currentTimeMillis() - currentWeatherInfo.getUpdatedTime() < 30 * 60 * 1000) {
                handler.postDelayed(this::finishUpdate, 3000);
                return;
            }
            weatherRequest.setTag(refreshAddress.getFormatted_address());
            handler.post(() -> requestWeather(lat, lng));
        } else {
            finishUpdate();
        }
    }

    private void requestWeather(double lat, double lng) {
        weatherRequest.getWeatherDataHourly(lat, lng, 0);
    }

    /**
     * When not connected or canUseLocation is false, nothing is fetched and the refresh is marked
     * failed.
     */
    private void fetchAddressAndRefresh() {
        if (ConnectionHelper.getInstance().isConnected(context) && AppUtils.canUseLocation(context)) {
            LocationFetcher locationFetcher = new LocationFetcher(getApplicationContext(), new LocationCallback() {
                @Override
                public void onAddressFound(Address address) {
                    fetchWeather(address);
                }

                @Override
                public void onAddressFailed(String error) {
                    // On failure the address field from onHandleWork is used instead, so its
                    // stored coordinates are tried.
                    fetchWeather(address);
                }
            });
            locationFetcher.start(getApplicationContext());
        } else {
            markFailedAndRetry();
        }
    }

    @SuppressLint("CheckResult")
    private void loadWeatherAsync(final String weatherInfo) {
        // Parsing and saving run on an io thread; the result callbacks run on the main thread.
        Observable.create(e -> fetchWeatherInBackground(weatherInfo, e))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((e) -> onWeatherSaved(e),
                        (e) -> onWeatherFailed(e));
    }

    private void fetchWeatherInBackground(String weatherInfo, ObservableEmitter e) throws Exception {
        try {
            WeatherEntity weatherEntity = AppUtils.parseWeatherEntity(weatherInfo);
            if (weatherEntity != null) {
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                // Stored under the id of the address field set in onHandleWork.
                ApplicationModules.getInstance().saveWeatherData(context, ApplicationModules.getAddressId(address), weatherEntity);
                // Emits true when data was parsed and saved and false when parsing gave nothing;
                // an exception goes to onError instead.
                e.onNext(true);
            } else {
                e.onNext(false);
            }
        } catch (Exception e1) {
            DebugLog.loge(e1);
            e.onError(e1);
        }
        e.onComplete();
    }

    private void onWeatherSaved(Object saved) throws Exception {

        // The value is the Boolean emitted by fetchWeatherInBackground.
        if ((boolean) saved) {
            WidgetHelper.onRefreshSuccess(addressId);
        } else {
            WidgetHelper.onRefreshFailed(addressId);
        }

        handler.postDelayed(this::finishUpdate, 1000);
    }

    private void onWeatherFailed(Throwable e) throws Exception {
        WidgetHelper.onRefreshFailed(addressId);
        handler.postDelayed(this::finishUpdate, 1000);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onSuccess(RequestType tag, String weatherInfo, String response) {
        DebugLog.loge("\nGet weather data success\n" + response);
        // Responses that arrive after a finish, such as after the two-minute timeout, are ignored.
        if (!busy) return;
        // Only WEATHER_REQUEST responses are saved; any other tag leaves busy set until the
        // timeout in onHandleWork.
        if (tag.equals(RequestType.WEATHER_REQUEST)) {
            loadWeatherAsync(weatherInfo);
        }
    }

    private void markFailedAndRetry() {

        // Reports the failure to WidgetHelper, then finishes after 1 s; no new request is made
        // here.
        WidgetHelper.onRefreshFailed(addressId);

        handler.postDelayed(this::finishUpdate, 1000);
    }

    @Override
    public void onError(RequestType tag, int responseCode, String address_id) {
        DebugLog.loge("\nTAG: " + tag + "\naddress_id: " + addressId);
        markFailedAndRetry();
    }

    @Override
    public void onDestroy() {
        DebugLog.loge("");
        super.onDestroy();
    }
}
