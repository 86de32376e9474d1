/*
 * Cycles one widget through the saved addresses. It finds the index of the widget's current
 * address id in ApplicationModules' list, steps by one in either direction with wrap-around,
 * stores the new id through WidgetHelper.setWidgetAddress and broadcasts an update for that widget
 * alone, so the provider redraws it.
 */
package solvoza.radarapp.weather.widgets;

import android.content.Context;

import solvoza.radarapp.weather.database.ApplicationModules;
import solvoza.radarapp.weather.models.Location.Address;

import java.util.List;

/**
 * Moves one widget through the saved addresses, wrapping at both ends, and redraws it.
 */
public class WidgetNavigator {

    public void showNext(Context ctx, int appWidgetId, Class<?> providerClass) {
        move(ctx, appWidgetId, providerClass, 1);
    }

    public void showPrevious(Context ctx, int appWidgetId, Class<?> providerClass) {
        move(ctx, appWidgetId, providerClass, -1);
    }

    private void move(Context ctx, int appWidgetId, Class<?> providerClass, int step) {
        List<Address> addresses = ApplicationModules.getAddressList(ctx);
        // With no saved addresses there is nothing to move to, and the widget is left as is.
        if (addresses.isEmpty()) {
            return;
        }
        String current = WidgetHelper.getWidgetAddressName(ctx, appWidgetId);
        // If the current id is not in the list, index stays 0: next goes to the second address and
        // previous to the last. With duplicate ids, the last match wins.
        int index = 0;
        for (int i = 0; i < addresses.size(); i++) {
            if (ApplicationModules.getAddressId(addresses.get(i)).equals(current)) {
                index = i;
            }
        }
        // Adding the size first keeps the value non-negative for step -1. With 3 addresses at
        // index 0, previous gives (0 - 1 + 3) % 3 = 2, and next at index 2 gives (2 + 1 + 3) % 3 =
        // 0.
        int target = (index + step + addresses.size()) % addresses.size();
        WidgetHelper.setWidgetAddress(ctx, appWidgetId, ApplicationModules.getAddressId(addresses.get(target)));
        WidgetHelper.sendUpdate(ctx, providerClass, new int[]{appWidgetId});
    }
}
