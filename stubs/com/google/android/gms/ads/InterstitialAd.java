// Stand-in for the AdMob interstitial (an ad service, not rebuilt here): it loads no ad, so it never calls its listener.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdRequest request) {
    }

    /**
     * Shows nothing, unlike AdMob's, which shows a loaded ad.
     */
    public void show() {
    }
}
