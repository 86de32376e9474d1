/*
 * Turns Cuebiq SDK data collection on or off from the user's location-sharing preference and two
 * remote config values. Before enabling collection, it also sets GDPR consent from those values.
 * Values come from the RemoteConfigManager singleton, so until a config is loaded isCuebiqEnabled
 * reports false and collection is disabled.
 */
package solvoza.radarapp.weather.consent;

import android.app.Activity;

import com.cuebiq.cuebiqsdk.CuebiqSDK;
import com.utility.DebugLog;

import solvoza.radarapp.weather.consent.remoteconfig.RemoteConfigManager;
import solvoza.radarapp.weather.database.PreferenceHelper;

public class CuebiqConsent {

    public static void configureCuebiq(Activity activity){
        DebugLog.loge("\nisEnableCubiqSDK: "+RemoteConfigManager.getInstance().isCuebiqEnabled()
                        +"\nMustShowGDPRComplianceValue: "+RemoteConfigManager.getInstance().getMustShowGdprCompliance()+
                        "");

        if(PreferenceHelper.isShareLocationData(activity) && RemoteConfigManager.getInstance().isCuebiqEnabled())
        {
            // A must_show_GDPR_compliance value of 1 hands consent to the SDK's own compliance
            // flow, and 0 records consent directly. Any other value touches no consent state, but
            // collection is still enabled below.
            if (RemoteConfigManager.getInstance().getMustShowGdprCompliance() == 1) {
                CuebiqSDK.initGDPRCompliance(activity, "Cuebiq GDPR Compliance", 112);
            } else if (RemoteConfigManager.getInstance().getMustShowGdprCompliance() == 0) {
                CuebiqSDK.userGaveGDPRConsent(activity);
            }
            CuebiqSDK.enableSDKCollection(activity);
        }
        else
        {
            CuebiqSDK.disableSDKCollection(activity);
        }
    }
}
