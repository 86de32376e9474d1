package solvoza.radarapp.weather.utils.ads;

import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.a.e;

public class AdHelper {

    /**
     * A banner for adId that starts loading at once and reports to listener.
     */
    public static e createBanner(Context context, String adId, AdListener listener) {
        e adView = new e(context);
        adView.setAdUnitId(adId);
        adView.setAdListener(listener);
        adView.loadAd();
        return adView;
    }

    public static void attachBanner(ViewGroup container, e adView) {
        container.addView(adView);
    }
}
