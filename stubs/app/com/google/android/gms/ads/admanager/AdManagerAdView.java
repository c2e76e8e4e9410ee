/*
 * Stand-in for Google Mobile Ads (not served here; an ad service): every ad loads at once, as a
 * plain placeholder of the asked size, and reports so on the main thread.
 * The view is a grey box of the first asked size (in dp) with the word "Reklam" and that size.
 */
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public class AdManagerAdView extends TextView {
    private String adUnitId = "";
    private AdSize adSize = AdSize.BANNER;
    private AdListener adListener;

    public AdManagerAdView(Context context) {
        super(context);
        setBackgroundColor(Color.parseColor("#B0BEC5"));
        setTextColor(Color.BLACK);
        setGravity(Gravity.CENTER);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSizes(AdSize... adSizes) {
        adSize = adSizes[0];
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdManagerAdRequest request) {
        Log.i("Ads", "banner " + adUnitId + " " + adSize.getWidth() + "x" + adSize.getHeight());
        new Handler(Looper.getMainLooper()).post(() -> {
            setText("Reklam " + adSize.getWidth() + "x" + adSize.getHeight());
            if (adListener != null) adListener.onAdLoaded();
        });
    }

    /** A load still on its way reports to no one. */
    public void destroy() {
        adListener = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(Math.round(adSize.getWidth() * density), Math.round(adSize.getHeight() * density));
    }
}
