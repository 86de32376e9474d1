/*
 * Builds an ad banner that starts loading as soon as it is created, and adds it to a layout as a
 * separate step.
 */
package solvoza.radarapp.weather.utils.ads;

import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

public class AdHelper {

    /**
     * A banner for adId that starts loading at once and reports to listener.
     */
    public static AdView createBanner(Context context, String adId, AdListener listener) {
        AdView adView = new AdView(context);
        adView.setAdUnitId(adId);
        // The listener is set before loading starts, so no load result goes unreported.
        adView.setAdListener(listener);
        adView.loadAd();
        return adView;
    }

    public static void attachBanner(ViewGroup container, AdView adView) {
        container.addView(adView);
    }
}
