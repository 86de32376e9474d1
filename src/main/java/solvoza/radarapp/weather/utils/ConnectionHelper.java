/*
 * Wraps UtilsLib's network check in one eagerly created, stateless instance, so any caller can ask
 * through getInstance() whether the device is online.
 */
package solvoza.radarapp.weather.utils;

import android.content.Context;

import com.utility.UtilsLib;

public class ConnectionHelper {

    private static final ConnectionHelper INSTANCE = new ConnectionHelper();

    public static ConnectionHelper getInstance() {
        return INSTANCE;
    }

    public boolean isConnected(Context context) {
        return UtilsLib.isNetworkConnect(context);
    }
}
