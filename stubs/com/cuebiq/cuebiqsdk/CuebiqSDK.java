// Stand-in for the Cuebiq location SDK (not served by any registry). It sends nothing: it records,
// in its own preference file, the consent asked or given and whether collection is on.
package com.cuebiq.cuebiqsdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class CuebiqSDK {
    public static final String CONSENT_ASKED = "asked";
    public static final String CONSENT_GIVEN = "given";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("cuebiq_sdk", Context.MODE_PRIVATE);
    }

    // The real SDK shows its GDPR consent screen here; the stand-in only records that it was asked.
    public static void initGDPRCompliance(Activity activity, String title, int requestCode) {
        prefs(activity).edit().putString("consent", CONSENT_ASKED).apply();
    }

    public static void userGaveGDPRConsent(Context context) {
        prefs(context).edit().putString("consent", CONSENT_GIVEN).apply();
    }

    public static void enableSDKCollection(Context context) {
        prefs(context).edit().putBoolean("collection", true).apply();
    }

    public static void disableSDKCollection(Context context) {
        prefs(context).edit().putBoolean("collection", false).apply();
    }

    public static boolean isCollectionEnabled(Context context) {
        return prefs(context).getBoolean("collection", false);
    }

    // CONSENT_ASKED, CONSENT_GIVEN, or null when neither happened.
    public static String getConsent(Context context) {
        return prefs(context).getString("consent", null);
    }
}
