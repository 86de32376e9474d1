/*
 * Supplies the radar screen with unit settings and the saved address's coordinates. loadRadar
 * pushes the settings first, then the address. When the lookup succeeds, it also pushes the
 * coordinates through the attached RadarView.
 */
package solvoza.radarapp.weather.radar;

import android.content.Context;

import com.utility.DebugLog;
import com.utility.SharedPreference;

import solvoza.radarapp.weather.database.ApplicationModules;
import solvoza.radarapp.weather.utils.AppUtils;
import solvoza.radarapp.weather.models.AppSettings;
import solvoza.radarapp.weather.models.Location.Address;
import solvoza.radarapp.weather.models.WindSpeed;
import solvoza.radarapp.weather.radar.base.BasePresenter;

public class RadarPresenter extends BasePresenter<RadarView> {
    private AppSettings settings;

    /**
     * Stay 0 when the lookup returns null or throws.
     */
    private double latitude = 0;
    private double longitude = 0;
    private String temperatureUnit = "";
    private String windSpeedUnit = "";
    private Context context;
    private String addressName;

    //region override
    RadarPresenter(Context context, String addressName) {
        this.context = context;
        this.addressName = addressName;
    }

    @Override
    public void release() {
        super.release();
    }
    //endregion

    //region rader
    void loadRadar() {
        // attachView must run before this call, because loadAddress calls getView() without a null
        // check.
        loadSettings();
        loadAddress();
    }

    /**
     * Any exception from the lookup, the geometry chain or the view callback is logged, and the
     * position is then left unchanged.
     */
    private void loadAddress() {
        try {
            Address address = ApplicationModules.getAddressByName(context, addressName);
            getView().onAddressChanged(address);

            if (address != null) {
                latitude = address.getGeometry().getLocation().getLat();
                longitude = address.getGeometry().getLocation().getLng();

                getView().moveRadarToPosition(latitude, longitude);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    private void loadSettings() {
        // Temperature unit is F or C; wind speed falls back to WindSpeed.Kmh when WIND_SPEED_UNIT
        // is not stored.
        if (AppUtils.isFahrenheit(context)) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }

        windSpeedUnit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        settings = new AppSettings(temperatureUnit, windSpeedUnit);
        if (getView() != null)
            getView().onSettingsChanged(settings);
    }

    //endregion
}
