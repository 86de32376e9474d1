/*
 * Stores the user's added addresses as one JSON list in preferences; every read parses it afresh
 * and every add reads, appends and writes the whole list back.
 */
package solvoza.radarapp.weather.database;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import solvoza.radarapp.weather.models.Location.Address;

import java.util.ArrayList;
import java.util.List;

/**
 * The addresses the user added, in the order added. The current address is not among them.
 */
public class Preference {

    private static final String KEY_ADDRESS_LIST = "KEY_ADDRESS_LIST";

    /**
     * An empty list when nothing is stored.
     */
    public static List<Address> getAddressList(Context context) {
        // Gson builds a new list on each call, so callers can change it without touching what is
        // stored until it is saved.
        List<Address> addresses = (List<Address>) PreferenceHelper.getObjectSPR(KEY_ADDRESS_LIST, new TypeToken<ArrayList<Address>>() {
        }.getType(), context);
        return addresses == null ? new ArrayList<>() : addresses;
    }

    /**
     * Appends the address, unless one with the same name is already saved.
     */
    public static void addAddress(Context context, Address address) {
        List<Address> addresses = getAddressList(context);
        for (Address saved : addresses) {
            // Matching goes by ApplicationModules.getAddressId, and a duplicate returns before the
            // list is written.
            if (ApplicationModules.getAddressId(saved).equals(ApplicationModules.getAddressId(address))) {
                return;
            }
        }
        addresses.add(address);
        PreferenceHelper.saveObjectSPR(addresses, KEY_ADDRESS_LIST, context);
    }
}
