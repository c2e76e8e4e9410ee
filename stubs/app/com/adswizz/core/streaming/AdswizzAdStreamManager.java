/*
 * Stand-in for the AdsWizz SDK (not served here; an ad service), with no ads: the stream manager
 * hands the stream address unchanged to the AdPlayer given in its settings.
 */
package com.adswizz.core.streaming;

import com.ad.core.streaming.AdManagerStreamingSettings;
import com.ad.core.streaming.AdStreamManager;

public class AdswizzAdStreamManager implements AdStreamManager {
    private final AdManagerStreamingSettings settings;

    public AdswizzAdStreamManager(AdManagerStreamingSettings settings) {
        this.settings = settings;
    }

    /** With no ads there are no ad events to report. */
    public void addListener(Listener listener) {
    }

    /** No ad is inserted: the address goes to the player as it is. */
    public void play(String url) {
        settings.getAdPlayerInstance().load(url);
    }
}
