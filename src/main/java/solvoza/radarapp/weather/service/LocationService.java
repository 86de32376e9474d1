/*
 * A started service that reuses one LocationFetcher across start commands and stops itself on the
 * first callback, whether an address arrives or the lookup fails. It implements LocationCallback
 * itself, so the fetcher reports straight back to it.
 */
package solvoza.radarapp.weather.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.utility.DebugLog;

import solvoza.radarapp.weather.location.LocationCallback;
import solvoza.radarapp.weather.location.LocationFetcher;
import solvoza.radarapp.weather.models.Location.Address;

/**
 * Before Android O: refreshes the current address (LocationFetcher saves it) and stops.
 */
public class LocationService extends Service implements LocationCallback {
    private LocationFetcher locationFetcher;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (locationFetcher == null) {
            locationFetcher = new LocationFetcher(this, this);
        }
        locationFetcher.start(this);
        // Not sticky: if the system kills it mid-lookup, it is not restarted until something
        // starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onAddressFound(Address address) {
        stopSelf();
    }

    @Override
    public void onAddressFailed(String error) {
        DebugLog.loge(error);
        stopSelf();
    }
}
