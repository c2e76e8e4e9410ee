/*
 * Holds one ad row for the list adapters: it centres a given ad view in its container and removes
 * it again on recycle.
 */
package com.valrevia.ntv.adapters;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.valrevia.ntv.R;

class AdsViewHolder extends RecyclerView.ViewHolder {
    public RelativeLayout containerLayout;
    public AdsViewHolder(View view) {
        super(view);
        containerLayout = view.findViewById(R.id.adsContainerRelativeLayout);
    }
    /**
     * Adds without clearing first, relying on releaseAds at recycle time; an ad view still
     * attached to another parent makes addView throw IllegalStateException.
     */
    public void injectAdsView(AdManagerAdView view) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        view.setLayoutParams(layoutParams);
        containerLayout.addView(view);
    }
    public void releaseAds() {
        containerLayout.removeAllViews();
    }
}
