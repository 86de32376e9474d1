// Stand-in for the maker's com.utility library (not served by any registry): a small
// implementation over android.util.Log with the members this app calls.
package com.utility;

import android.util.Log;

public class DebugLog {
    public static boolean DEBUG = true;
    private static final String TAG = "DebugLog";

    public static void logd(Object message) {
        if (DEBUG) {
            Log.d(TAG, String.valueOf(message));
        }
    }

    public static void loge(Object message) {
        if (!DEBUG) {
            return;
        }
        if (message instanceof Throwable) {
            Log.e(TAG, String.valueOf(((Throwable) message).getMessage()), (Throwable) message);
        } else {
            Log.e(TAG, String.valueOf(message));
        }
    }
}
