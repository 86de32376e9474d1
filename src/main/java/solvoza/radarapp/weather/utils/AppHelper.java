/*
 * Small entry points for screens: opening links through AppUtils, and deciding whether the
 * auto-start warning applies.
 */
package solvoza.radarapp.weather.utils;

import android.content.Context;

public class AppHelper {

    public static void openUrl(Context context, String url) {
        AppUtils.openUrl(context, url);
    }

    /**
     * The auto-start warning matters while something has to run in the background: a widget or
     * one of the background features the drawer lists.
     */
    public static boolean shouldCheckAutoStart(Context context) {
        // Each check reads a separate setting or device state, and the first true one ends the
        // evaluation.
        return AppUtils.isTimeTickEnabled(context)
                || AppUtils.isAlarmEnabled(context)
                || AppUtils.isBackgroundWeatherEnabled(context)
                || AppUtils.isLocationServiceEnabled(context);
    }
}
