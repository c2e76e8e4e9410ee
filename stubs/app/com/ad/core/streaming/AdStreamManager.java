/*
 * Stand-in for the AdsWizz SDK (not served here; an ad service), with no ads: the stream manager
 * hands the stream address unchanged to the AdPlayer given in its settings.
 */
package com.ad.core.streaming;

import android.net.Uri;

import com.ad.core.adBaseManager.AdBaseManager;
import com.ad.core.adBaseManager.AdPlayer;

public interface AdStreamManager {
    interface Listener {
        void adBreakEnded(AdStreamManager manager, AdBaseManager baseManager);

        void adBreakStarted(AdStreamManager manager, AdBaseManager baseManager);

        void didFinishPlayingUrl(AdStreamManager manager, Uri url);

        void didPausePlayingUrl(AdStreamManager manager, Uri url);

        void didResumePlayingUrl(AdStreamManager manager, Uri url);

        void onError(AdStreamManager manager, Error error);

        void onMetadataChanged(AdStreamManager manager, AdPlayer.MetadataItem metadata);

        void willStartPlayingUrl(AdStreamManager manager, Uri url);
    }
}
