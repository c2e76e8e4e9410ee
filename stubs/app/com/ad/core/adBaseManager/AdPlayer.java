/*
 * Stand-in for the AdsWizz SDK (not served here; an ad service), with no ads: the stream manager
 * hands the stream address unchanged to the AdPlayer given in its settings.
 * The player that the app implements; the stand-in only calls load(url).
 */
package com.ad.core.adBaseManager;

import android.view.Surface;

import com.ad.core.macro.PlayerCapabilities;
import com.ad.core.macro.PlayerState;
import com.ad.core.video.AdVideoState;

import java.util.List;

public interface AdPlayer {
    interface Listener {
    }

    interface MetadataItem {
    }

    enum Status {
    }

    double getCurrentTime();

    Double getDuration();

    float getVolume();

    boolean isBufferingWhilePaused();

    void load(String url);

    void pause();

    void play();

    void setVideoState(AdVideoState adVideoState);

    void setVolume(float volume);

    List<PlayerCapabilities> getPlayerCapabilities();

    List<PlayerState> getPlayerState();

    Status status();

    void addListener(Listener listener);

    void clearVideoSurface(Surface surface);

    void dequeue(int index);

    void enqueue(String url, int index);

    boolean getCacheAssetsHint();

    boolean getEnqueueEnabledHint();

    String getName();

    String getVersion();

    void removeListener(Listener listener);

    void reset();

    void seekToTrackEnd();

    void setCacheAssetsHint(boolean hint);

    void setEnqueueEnabledHint(boolean hint);

    void setVideoSurface(Surface surface);
}
