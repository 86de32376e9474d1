/*
 * Callback that receives either the resolved current address or a failure message.
 */
package solvoza.radarapp.weather.location;

import solvoza.radarapp.weather.models.Location.Address;

public interface LocationCallback {
    void onAddressFound(Address address);

    void onAddressFailed(String error);
}
