/*
 * Stand-in for the AdsWizz SDK (not served here; an ad service), with no ads: the stream manager
 * hands the stream address unchanged to the AdPlayer given in its settings.
 */
package com.ad.core.streaming;

import com.ad.core.adBaseManager.AdPlayer;

public class AdManagerStreamingSettings {
    private final AdPlayer adPlayer;

    private AdManagerStreamingSettings(AdPlayer adPlayer) {
        this.adPlayer = adPlayer;
    }

    public AdPlayer getAdPlayerInstance() {
        return adPlayer;
    }

    public static class Builder {
        private AdPlayer adPlayer;

        public Builder adPlayerInstance(AdPlayer adPlayer) {
            this.adPlayer = adPlayer;
            return this;
        }

        public AdManagerStreamingSettings build() {
            return new AdManagerStreamingSettings(adPlayer);
        }
    }
}
