/*
 * Reports whether the user allows this app's notifications, for the context given at construction.
 * isPermitted runs the same check.
 */
package solvoza.radarapp.weather.utils;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

public class NotificationPermissionChecker {

    private final Context context;

    public NotificationPermissionChecker(Context context) {
        this.context = context;
    }

    public boolean areNotificationsEnabled() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public boolean isPermitted() {
        return areNotificationsEnabled();
    }
}
