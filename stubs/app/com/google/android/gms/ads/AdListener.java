/*
 * Stand-in for Google Mobile Ads (not served here; an ad service): every ad loads at once, as a
 * plain placeholder of the asked size, and reports so on the main thread.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdClosed() {
    }
}
