// Stand-in for Firebase remote config (not served by any registry): the config's info;
// getConfigSettings() gives the settings in force.
package com.google.firebase.remoteconfig;

/**
 * Holds only the settings; Firebase's info also gives the last fetch time and status.
 */
public class FirebaseRemoteConfigInfo {
    private final FirebaseRemoteConfigSettings settings;

    FirebaseRemoteConfigInfo(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public FirebaseRemoteConfigSettings getConfigSettings() {
        return settings;
    }
}
