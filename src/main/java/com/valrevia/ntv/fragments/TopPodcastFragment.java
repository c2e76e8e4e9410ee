/*
 * Shows a refreshable list of top podcasts, plays them through a background audio service and
 * places ads into the list. getTopPodcasts fills topPodcasts from the web API, and the adapter is
 * reloaded on the UI thread, then the fetch time is stored in shared preferences. onStart uses
 * that time to choose between a new fetch and reusing the list held in memory. A broadcast
 * receiver, registered in onStart and unregistered in onStop, keeps the adapter's playing marker
 * in step with player events. Taps either hand the whole list to the service as a playlist and
 * play one item, or open a program-detail URI through the host listener.
 */
package com.valrevia.ntv.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.valrevia.ntv.R;
import com.valrevia.ntv.adapters.TopPodcastAdapter;
import com.valrevia.ntv.exoplayer.AudioExoPlayer;
import com.valrevia.ntv.media.AudioPlayerService;
import com.valrevia.ntv.models.RadioPodcast;
import com.valrevia.ntv.utility.AnalyticsManager;
import com.valrevia.ntv.utility.DataManager;
import com.valrevia.ntv.web.WebApiService;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class TopPodcastFragment extends Fragment {

    //region Variables

    final static String DATA_PREFS_NAME = "DataPrefs";
    /**
     * Holds the time of the last successful fetch, in epoch milliseconds, inside the DataPrefs
     * preferences file; isDataExpired reads it and updateLastUpdate writes it.
     */
    final static String LAST_UPDATE_KEY = "TopPodcastLastUpdate";
    private OnFragmentInteractionListener mListener;
    SwipeRefreshLayout swipeRefreshLayout;
    TopPodcastAdapter adapter;
    ArrayList<RadioPodcast> topPodcasts;
    RecyclerView topListView;
    /**
     * Last track id and play state seen from the player, kept so that onStart can restore the
     * playing marker after the adapter is reloaded from memory.
     */
    int trackId = 0;
    boolean isPlaying = false;
    /**
     * Set to false only by a pull-to-refresh, so that a refresh does not request the two list ads
     * again; both response paths of getTopPodcasts set it back to true.
     */
    boolean shouldRequestAds;

    //endregion

    public TopPodcastFragment() {
        // The 10 is only an initial capacity; the list grows to match any response size.
        topPodcasts = new ArrayList<>(10);
    }

    /**
     * The activity this fragment is attached to, or null while it is detached.
     */
    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    /**
     * Turns a broadcast extra into a track id, with 0 meaning none: "12" gives 12, null gives 0,
     * and "abc" throws NumberFormatException, which is caught and also gives 0.
     */
    private int getTrackId(String sId) {
        int playingId;
        try {
            if (sId != null) {
                playingId = Integer.parseInt(sId);
            } else {
                playingId = 0;
            }
        } catch (Exception e) {
            playingId = 0;
        }
        return playingId;
    }

    /**
     * Boolean.parseBoolean ignores case and does not throw, so "TRUE" gives true while "yes", "1"
     * or null give false.
     */
    private boolean getPlaying(String sPlaying) {
        boolean isPlaying;
        try {
            if (sPlaying != null) {
                isPlaying = Boolean.parseBoolean(sPlaying);
            } else {
                isPlaying = false;
            }
        } catch (Exception e) {
            isPlaying = false;
        }
        return isPlaying;
    }

    //region Life Circle Methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Ads are allowed by default, so that the first fetch after creation requests them.
        shouldRequestAds = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_top_podcasts, container, false);
        initControls(view);
        return view;
    }

    /**
     * Builds the adapter only when an activity is attached; the swipe layout is set up in either
     * case.
     */
    private void initControls(View view) {
        topListView = view.findViewById(R.id.top_podcast_recycler_view);
        if (getLifecycleActivity() != null) {
            adapter = new TopPodcastAdapter(getLifecycleActivity());
            adapter.setOnClickListener(selectListener);
            adapter.setOnPlayClickListener(playListener);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getLifecycleActivity());
            // Caches 12 off-screen rows, and the fixed-size and null-animator settings stop
            // reloads from animating or re-measuring the list.
            topListView.setItemViewCacheSize(12);
            topListView.setHasFixedSize(true);
            topListView.setItemAnimator(null);
            topListView.setLayoutManager(layoutManager);
            topListView.setPadding(0, 0, 0, 0);
            topListView.setAdapter(adapter);
        }

        swipeRefreshLayout =  view.findViewById(R.id.topSwipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.tab_icon_yellow);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Initiate the refresh
                swipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        shouldRequestAds = false;
                        swipeRefreshLayout.setRefreshing(true);
                        getTopPodcasts();
                    }
                });
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // The data is expired when the list is empty or was fetched at least 300 seconds ago.
        // Otherwise the kept list is shown again, ads are requested, and the playing marker is
        // restored when the saved track is in the current playlist and was last seen playing.
        if (isDataExpired()) {
            getTopPodcasts();
        } else {
            if (topPodcasts != null && topPodcasts.size() > 0) {
                adapter.reload(topPodcasts);
                requestAds(DataManager.ADS_MPU);
                requestAds(DataManager.ADS_LDB);
                RadioPodcast radioPodcast = DataManager.getSharedInstance().getPodcastFromCurrentList(trackId);
                if (radioPodcast != null && isPlaying) {
                    adapter.startedPlaying(trackId);
                }
            } else {
                // Not reached while isDataExpired returns false, because a false result needs a
                // non-empty list; the branch only repeats the fetch.
                getTopPodcasts();
            }
        }
        AnalyticsManager.sendScreenView(getLifecycleActivity(), "Anasayfa");
        requestInterstitialAds();
        // Registration here is paired with the unregister in onStop, so player events update the
        // list only while the fragment is started.
        getLifecycleActivity().registerReceiver(playerEventReceiver, new IntentFilter(AudioExoPlayer.PLAYER_INTENT_EVENT));
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getLifecycleActivity() != null) {
            // Skipped when no activity is attached, which keeps unregisterReceiver from being
            // called on null.
            getLifecycleActivity().unregisterReceiver(playerEventReceiver);
        }
    }

    //endregion

    //region Network Methods

    void getTopPodcasts() {

        final Context context = getContext();
        if (context != null) {
            if (mListener != null) {
                mListener.startLoading();
            }

            // The success callback stops both loading indicators and then rebuilds topPodcasts in
            // place. Array entries that are not JSON objects are skipped, so a response of 5 items
            // with one null entry yields 4 podcasts.
            WebApiService.requestTopPodcasts(context, response -> {
                swipeRefreshLayout.setRefreshing(false);
                if (mListener != null) {
                    mListener.stopLoading();
                }
                if (response != null) {
                    int size = response.length();

                    // The list is cleared only after a non-null response arrives, so a failed
                    // request leaves the previous items in place.
                    if (topPodcasts.size() > 0) {
                        topPodcasts.clear();
                    }

                    for (int i = 0; i < size; i++) {
                        JSONObject jsonObject = response.optJSONObject(i);
                        if (jsonObject != null) {
                            RadioPodcast radioPodcast = new RadioPodcast(jsonObject);
                            topPodcasts.add(radioPodcast);
                        }
                    }

                }
                // This runs for every non-null response, an empty one included, so its list
                // replaces the shown one. If the response is null but the previous list is
                // non-empty, the old items are reloaded and the timestamp is renewed.
                if ((response != null || topPodcasts.size() > 0) && getLifecycleActivity() != null) {
                    // updateLastUpdate, the adapter reload and the ad requests touch views and
                    // preferences, so they run on the UI thread.
                    getLifecycleActivity().runOnUiThread(() -> {
                        updateLastUpdate();
                        adapter.reload(topPodcasts);
                        if (shouldRequestAds) {
                            requestAds(DataManager.ADS_MPU);
                            requestAds(DataManager.ADS_LDB);
                        }
                    });
                }
                // Resetting here means a pull-to-refresh suppresses ads for exactly one response.
                shouldRequestAds = true;
            }, error -> {
                // On error the list, the adapter and the stored timestamp are left as they were,
                // so the next onStart sees the same expiry state.
                shouldRequestAds = true;
                swipeRefreshLayout.setRefreshing(false);
                if (mListener != null) {
                    mListener.stopLoading();
                }
            });
        }
    }

    //endregion

    //region Fragment Attached Methods

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity is used as the listener only when it implements the interface;
        // otherwise loading, interstitial and navigation callbacks are silently skipped.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops the host's loading indicator before the reference is dropped, so a fetch still
        // running at detach does not leave it spinning.
        if (mListener != null) {
            mListener.stopLoading();
        }
        mListener = null;
    }

    //endregion

    //region Data Expired Methods

    public boolean isDataExpired() {

        // Worked example: a non-empty list with a stored time 240000 ms before now gives 240
        // seconds, which is under 300, so the result is false; at 300000 ms or more, or with an
        // empty list, the result is true.
        if (topPodcasts != null && topPodcasts.size() > 0 && getLifecycleActivity() != null) {
            SharedPreferences sharedPreferences = getLifecycleActivity().getSharedPreferences(DATA_PREFS_NAME, Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                long lastUpdateTimeStamp = sharedPreferences.getLong(LAST_UPDATE_KEY, 0);
                long currentTimeStamp = new Date().getTime();
                // A missing key reads as 0, which makes the difference the full epoch time and so
                // always expired.
                long expiredInSeconds = (currentTimeStamp - lastUpdateTimeStamp) / 1000;
                if (expiredInSeconds < 300) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * apply writes the preference asynchronously; the in-memory value is updated at once, so a
     * later isDataExpired call in the same process sees the new time.
     */
    public void updateLastUpdate() {
        if (getLifecycleActivity() != null) {
            SharedPreferences sharedPreferences = getLifecycleActivity().getSharedPreferences(DATA_PREFS_NAME, Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putLong(LAST_UPDATE_KEY, new Date().getTime());
                editor.apply();
            }
        }
    }

    //endregion

    //region Ads Methods

    public void requestAds(String floor) {
        // Each call creates a new ad view built from the application context. MPU gets the single
        // medium-rectangle size, and any other floor gets the three banner sizes, including a
        // custom 320x150.
        if (getLifecycleActivity() != null) {
            Context context = getLifecycleActivity().getApplicationContext();
            AdManagerAdView publisherAdView = new AdManagerAdView(context);
            publisherAdView.setAdUnitId(getAdUnitId(floor));
            if (floor.equals(DataManager.ADS_MPU)) {
                publisherAdView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
            } else {
                publisherAdView.setAdSizes(AdSize.BANNER, AdSize.LARGE_BANNER, new AdSize(320, 150));
            }
            publisherAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // A loaded ad goes to the adapter only while the listener is set, that is,
                    // while the fragment is attached; ads that load after detach are dropped.
                    if (mListener != null) {
                        adapter.loadAds(publisherAdView, floor);
                    }
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // Failures are only passed to the superclass, so the list keeps whatever ads
                    // it already holds.
                    super.onAdFailedToLoad(loadAdError);
                }
            });
            AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
            publisherAdView.loadAd(adRequest);
        }
    }

    /**
     * The interstitial is loaded by the host through the listener, not by this fragment.
     */
    public void requestInterstitialAds() {
        if (mListener != null) {
            mListener.requestInterstitialAds(getAdUnitId(DataManager.ADS_INS));
        }
    }

    /**
     * Maps a floor key to its ad unit path; a key outside the three known floors yields an empty
     * string.
     */
    private String getAdUnitId(String floor) {
        String adUnitId = "";
        if (floor.equals(DataManager.ADS_MPU)) {
            adUnitId = "/NETWORK_CODE/NtvRadyo/AndroidPhone/Anasayfa/MPU1";
        } else if (floor.equals(DataManager.ADS_LDB)) {
            adUnitId = "/NETWORK_CODE/NtvRadyo/AndroidPhone/Anasayfa/LDB";
        } else if (floor.equals(DataManager.ADS_INS)) {
            adUnitId = "/NETWORK_CODE/NtvRadyo/AndroidPhone/Anasayfa/INS";
        }
        return adUnitId;
    }

    //endregion

    //region Playlist Methods
    TopPodcastAdapter.OnClickListener playListener = new TopPodcastAdapter.OnClickListener() {
        // Plays the tapped row. The first play from this list, meaning the current playlist name
        // is not "top", hands the whole list to the service as a playlist; later taps only send a
        // play-item command.
        @Override
        public void onClick(View view, int position) {
            if (getLifecycleActivity() != null) {
                // Marks the shared player as started before any service command is sent.
                DataManager.getSharedInstance().isPlayerStarted = true;
                if (!DataManager.getSharedInstance().getCurrentPlaylistName().equals("top")) {
                    DataManager.getSharedInstance().setCurrentPlayList(topPodcasts);
                    DataManager.getSharedInstance().setCurrentPlaylistName("top");
                    // Both arrays are sized to the whole list, but only items with a positive id
                    // and a stream URL are packed to the front. When items are skipped, the tail
                    // of the arrays keeps 0 ids and null URLs; for example, 10 items with 2
                    // invalid fill slots 0 to 7.
                    String[] urls = new String[topPodcasts.size()];
                    int[] ids = new int[topPodcasts.size()];
                    int index = 0;
                    for (RadioPodcast radioPodcast: topPodcasts) {
                        if (radioPodcast.podcastId > 0 && radioPodcast.streamUrl != null) {
                            ids[index] = radioPodcast.podcastId;
                            urls[index] = radioPodcast.streamUrl;
                            index++;
                        }
                    }
                    Intent playListIntent = new Intent(getLifecycleActivity(), AudioPlayerService.class);
                    playListIntent.setAction(AudioPlayerService.SERVICE_COMMAND_PLAYLIST);
                    playListIntent.putExtra(AudioPlayerService.PLAYLIST_IDS, ids);
                    playListIntent.putExtra(AudioPlayerService.PLAYLIST_URLS, urls);
                    getLifecycleActivity().startService(playListIntent);
                }

                // Items without a positive id are not played and send no analytics event, but the
                // playlist step above may still have run.
                RadioPodcast podcast = adapter.getItem(position);
                if (podcast.podcastId > 0) {
                    if (podcast.programTitle != null && podcast.title != null) {
                        AnalyticsManager.sendScreenEvent(getLifecycleActivity(), "Anasayfa Podcast Play", podcast.programTitle, podcast.title);
                    }
                    // The field is set before the service starts, so onStart can restore the
                    // marker even if the track-change broadcast arrives while the fragment is
                    // stopped.
                    trackId = podcast.podcastId;
                    DataManager.getSharedInstance().listenedPodcast(podcast);
                    Intent serviceIntent = new Intent(getLifecycleActivity(), AudioPlayerService.class);
                    serviceIntent.setAction(AudioPlayerService.SERVICE_COMMAND_PLAY_ITEM);
                    serviceIntent.putExtra(AudioPlayerService.PLAYLIST_PLAY_ID, podcast.podcastId);
                    getLifecycleActivity().startService(serviceIntent);
                }
            }

        }
    };


    /**
     * Maps each player status to the adapter's playing marker. Only a track change updates the
     * saved trackId, and only when that id is found in the shared current playlist.
     */
    BroadcastReceiver playerEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sPlayerEvent = intent.getStringExtra(AudioExoPlayer.PLAYER_EVENT_STATUS);
            if (sPlayerEvent != null) {
                if (sPlayerEvent.equals(AudioExoPlayer.PLAYER_TRACK_CHANGE)) {
                    isPlaying = true;
                    // Parses the id with the same rules as getTrackId, so a missing or non-numeric
                    // id becomes 0.
                    String sTrackId = intent.getStringExtra(AudioExoPlayer.PLAYER_TRACK_ID);
                    int playingId;
                    try {
                        if (sTrackId != null) {
                            playingId = Integer.parseInt(sTrackId);
                        } else {
                            playingId = 0;
                        }
                    } catch (Exception e) {
                        playingId = 0;
                    }
                    RadioPodcast radioPodcast = DataManager.getSharedInstance().getPodcastFromCurrentList(playingId);
                    if (radioPodcast != null) {
                        trackId = playingId;
                        adapter.startedPlaying(playingId);
                    }
                } else if (sPlayerEvent.equals(AudioExoPlayer.PLAYER_STATUS_PLAYING)) {
                    String sTrackId = intent.getStringExtra(AudioExoPlayer.PLAYER_TRACK_ID);
                    int playingTrackId = getTrackId(sTrackId);
                    isPlaying = true;
                    // isPlaying is set even when the track is not in the current playlist, in
                    // which case only the marker is left unchanged.
                    RadioPodcast radioPodcast = DataManager.getSharedInstance().getPodcastFromCurrentList(playingTrackId);
                    if (radioPodcast != null) {
                        adapter.startedPlaying(radioPodcast.podcastId);
                    }
                } else if (sPlayerEvent.equals(AudioExoPlayer.PLAYER_STATUS_PAUSED)) {
                    // Paused, stopped and loading are treated alike: the marker is cleared and
                    // isPlaying becomes false.
                    adapter.pausedPlaying();
                    isPlaying = false;
                } else if (sPlayerEvent.equals(AudioExoPlayer.PLAYER_STATUS_STOPED)) {
                    adapter.pausedPlaying();
                    isPlaying = false;
                } else if (sPlayerEvent.equals(AudioExoPlayer.PLAYER_STATUS_LOADING)) {
                    adapter.pausedPlaying();
                    isPlaying = false;
                } else if (sPlayerEvent.equals(AudioExoPlayer.PLAYER_STATUS_TRACK)) {
                    String sTrackId = intent.getStringExtra(AudioExoPlayer.PLAYER_TRACK_ID);
                    String sPlaying = intent.getStringExtra(AudioExoPlayer.PLAYER_TRACK_PLAYING);
                    boolean playing  = getPlaying(sPlaying);
                    // This local trackId shadows the field, so a track status report updates only
                    // the adapter marker, never the saved id or isPlaying.
                    int trackId = getTrackId(sTrackId);
                    RadioPodcast radioPodcast = DataManager.getSharedInstance().getPodcastFromCurrentList(trackId);
                    if (radioPodcast != null) {
                        if (playing) {
                            adapter.startedPlaying(radioPodcast.podcastId);
                        } else {
                            adapter.pausedPlaying();
                        }
                    }
                }
            }
        }
    };

    /**
     * Opens a program's detail view: the tapped item's programID is put into a custom-scheme URI,
     * and the host receives it through onFragmentInteraction.
     */
    TopPodcastAdapter.OnClickListener selectListener = new TopPodcastAdapter.OnClickListener() {
        @Override
        public void onClick(View view, int position) {
            RadioPodcast podcast = adapter.getItem(position);
            Uri itemUri = Uri.parse("ntvradyo://program-detail" + "?programId=" + podcast.programID);

            // Without an attached listener the tap does nothing, and no analytics event is sent.
            if (mListener != null) {
                if (podcast.programTitle != null) {
                    AnalyticsManager.sendScreenEvent(getLifecycleActivity(), "Anasayfa", "Program Detay", podcast.programTitle);
                }
                mListener.onFragmentInteraction(itemUri);
            }
        }
    };

    //endregion

}
