package com.valrevia.ntv.fragments;

import android.net.Uri;

/**
 * Implemented by the hosting activity so fragments can pass navigation,
 * loading state and interstitial ad requests up to it.
 */
public interface OnFragmentInteractionListener {

    void onFragmentInteraction(Uri uri);
    void startLoading();
    /**
     * Called after success, after error and on detach, possibly more than once per load.
     */
    void stopLoading();
    void requestInterstitialAds(String adUnitId);
}
