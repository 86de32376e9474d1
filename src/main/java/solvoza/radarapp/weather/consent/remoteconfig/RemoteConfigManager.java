/*
 * Wraps Firebase Remote Config as a lazily created singleton that fetches flags and exposes them
 * as typed getters. fetchRemoteConfig initialises Firebase and the defaults on first use, then
 * starts an asynchronous fetch. Its completion handler activates the fetched values and copies the
 * wtnews flag into shared preferences. The getters return fixed fallbacks (false or 0) while no
 * config object exists, and the bundled defaults until a fetch has been activated.
 */
package solvoza.radarapp.weather.consent.remoteconfig;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import solvoza.radarapp.weather.FeatureFlags;
import solvoza.radarapp.weather.R;

public class RemoteConfigManager {
    /**
     * Created on the first getInstance call and shared by every caller afterwards.
     */
    private static RemoteConfigManager instance;
    /**
     * Stays null until initConfig succeeds; every getter checks it before reading a key.
     */
    private FirebaseRemoteConfig firebaseConfig;

    public static RemoteConfigManager getInstance() {
        if (instance == null) {
            instance = new RemoteConfigManager();
        }
        return instance;
    }

    /**
     * Returns false when Firebase setup throws, which makes fetchRemoteConfig skip the fetch; a
     * later call will try the setup again.
     */
    private boolean initConfig(Context context) {
        try {
            FirebaseApp.initializeApp(context.getApplicationContext());
            firebaseConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setDeveloperModeEnabled(false)
                    .build();

            firebaseConfig.setConfigSettings(configSettings);
            firebaseConfig.setDefaults(R.xml.remote_config_defaults);
            return true;

        } catch (Exception e) {
            DebugLog.loge(e);
            return false;
        }
    }

    public void fetchRemoteConfig(Context context) {
        // The short-circuit runs initConfig only while no config object exists, so setup happens
        // once per successful initialisation.
        if (firebaseConfig != null || initConfig(context)) {
            long cacheExpiration = 3600; // 1 hours in seconds
            // A zero expiration makes the fetch bypass the one-hour cache, so debug builds see
            // changed values immediately.
            if (firebaseConfig.getInfo().getConfigSettings().isDeveloperModeEnabled() || FeatureFlags.debugMode) {
                cacheExpiration = 0;
            }
            DebugLog.loge("Before Fetch Remote Data"+
                            "\nisEnableCubiqSDK: "+isCuebiqEnabled()
                            +"\nMustShowGDPRComplianceValue: "+getMustShowGdprCompliance());
            firebaseConfig.fetch(cacheExpiration)
                    .addOnCompleteListener(task -> onFetchResult(context, task));
        }
    }

    private void onFetchResult(Context context, Task task) {
        if (task.isSuccessful()) {
            if (firebaseConfig != null) {
                // Fetched values only become visible to getLong after activation; before that, the
                // getters read the XML defaults.
                firebaseConfig.activateFetched();
            }
            DebugLog.loge("Fetch Succeeded"+
                    "\nisEnableCubiqSDK: "+isCuebiqEnabled()
                    +"\nMustShowGDPRComplianceValue: "+getMustShowGdprCompliance());
            // Persisting the flag lets readWtNewsFlag answer on later runs before any fetch
            // completes.
            SharedPreference.setLong(context, "wtnews_5h9h", firebaseConfig.getLong("wtnews_5h9h"));
        } else {
            DebugLog.loge("Fetch Failed");
        }
    }

    public boolean readWtNewsFlag(Context context) {
        // A flag that was never stored reads as 0, so it counts as off.
        return SharedPreference.getLong(context, "wtnews_5h9h", 0L) == 1;
    }

    public boolean isCuebiqEnabled(){
        if(firebaseConfig==null)
            return false;

        return firebaseConfig.getLong("enable_cuebiq_sdk")==1;
    }

    public boolean isShowMainNativeAd(){
        if(firebaseConfig==null)
            return false;
        return firebaseConfig.getLong("show_main_native_ad")==1;
    }

    public long getMustShowGdprCompliance(){
        if(firebaseConfig==null)
            return 0;
        // Returned as the raw number; CuebiqConsent only acts on 1 and 0.
        return firebaseConfig.getLong("must_show_GDPR_compliance");
    }
}
