/*
 * Stand-in for Google Mobile Ads (not served here; an ad service): every ad loads at once, as a
 * plain placeholder of the asked size, and reports so on the main thread.
 * An interstitial loads and its show() puts nothing on the screen; both are logged.
 */
package com.google.android.gms.ads.admanager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AdManagerInterstitialAd {
    private final String adUnitId;

    private AdManagerInterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, String adUnitId, AdManagerAdRequest request,
                            AdManagerInterstitialAdLoadCallback loadCallback) {
        Log.i("Ads", "interstitial " + adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(new AdManagerInterstitialAd(adUnitId)));
    }

    public void show(Activity activity) {
        Log.i("Ads", "interstitial shown " + adUnitId);
    }
}
