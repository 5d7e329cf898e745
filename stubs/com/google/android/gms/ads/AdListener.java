// Stand-in for the AdMob ad listener (an ad service, not rebuilt here): since no ad ever loads, it is never called.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
