// Stand-in for Google mobile ads (an ad service, not rebuilt): the banner's listener.
// onAdFailedToLoad(errorCode) reports a failed load, onAdLoaded() a loaded ad.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
