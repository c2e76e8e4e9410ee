/*
 * Stand-in for Google Mobile Ads (not served here; an ad service): every ad loads at once, as a
 * plain placeholder of the asked size, and reports so on the main thread.
 */
package com.google.android.gms.ads.admanager;

public abstract class AdManagerInterstitialAdLoadCallback {
    public void onAdLoaded(AdManagerInterstitialAd interstitialAd) {
    }
}
