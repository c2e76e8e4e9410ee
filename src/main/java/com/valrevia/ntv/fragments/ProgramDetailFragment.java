/*
 * Shows one radio program's detail screen. On start it fetches the program by id, fills the header
 * views and loads the program's podcasts into the list adapter, then plays a requested podcast if
 * one was given. Tapping a podcast first pushes the program's podcasts to the audio service as a
 * playlist, then sends a play command for that item. The shared DataManager holds the current
 * playlist and its name, and the broadcast receiver uses that playlist to map track ids from
 * player events back to podcasts, so the list can show what is playing. An info button swaps the
 * list for a web view with the program's HTML detail, a share button sends a text summary, and ad
 * views are requested after loading and handed to the adapter.
 */
package com.valrevia.ntv.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.valrevia.ntv.R;
import com.valrevia.ntv.adapters.ProgramPodcastAdapter;
import com.valrevia.ntv.exoplayer.AudioExoPlayer;
import com.valrevia.ntv.media.AudioPlayerService;
import com.valrevia.ntv.models.RadioPodcast;
import com.valrevia.ntv.models.RadioProgram;
import com.valrevia.ntv.utility.AnalyticsManager;
import com.valrevia.ntv.utility.DataManager;
import com.valrevia.ntv.web.ImageRequestManager;
import com.valrevia.ntv.web.WebApiService;

import java.util.ArrayList;

import org.json.JSONObject;

public class ProgramDetailFragment extends Fragment {

    /**
     * Bundle keys written by newInstance and read back in onCreate, so both methods must use these
     * same constants.
     */
    private static final String ARG_PARAM_PROGRAM_ID = "ProgramID";
    private static final String ARG_PARAM_PODCAST_ID = "PodcastId";

    TextView titleTextView;
    TextView speakerTextView;
    TextView descTextView;
    ImageView programImageView;
    AppCompatImageButton shareButton;
    AppCompatImageButton detailButton;
    RecyclerView podcastListView;
    WebView detailWebView;

    ProgramPodcastAdapter adapter;

    /**
     * Registered in onStart and unregistered in onStop, so the list only follows the player while
     * the fragment is started. Each track id is resolved through DataManager's current playlist,
     * so an id that is not in that playlist gives null and leaves the list unchanged.
     */
    BroadcastReceiver playerEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String event =  intent.getStringExtra(AudioExoPlayer.PLAYER_EVENT_STATUS);
            if (event != null) {
                if (event.equals(AudioExoPlayer.PLAYER_TRACK_CHANGE)) {

                    // The track id arrives as a string extra; a missing or non-numeric value
                    // leaves trackId at 0 instead of throwing.
                    String trackValue =  intent.getStringExtra(AudioExoPlayer.PLAYER_TRACK_ID);
                    int trackId = 0;
                    if (trackValue != null) {
                        try {
                            trackId = Integer.parseInt(trackValue);
                        }catch (Exception ignored) {

                        }
                    }
                    // The row is marked as playing only when the id resolves to a podcast in the
                    // current playlist.
                    RadioPodcast track = DataManager.getSharedInstance().getPodcastFromCurrentList(trackId);
                    if (track != null)
                        adapter.startedPlaying(track.podcastId);

                }else if (event.equals(AudioExoPlayer.PLAYER_STATUS_PLAYING)) {

                    String trackValue =  intent.getStringExtra(AudioExoPlayer.PLAYER_TRACK_ID);
                    int trackId = 0;
                    if (trackValue != null) {
                        try {
                            trackId = Integer.parseInt(trackValue);
                        }catch (Exception ignored) {

                        }
                    }
                    RadioPodcast track = DataManager.getSharedInstance().getPodcastFromCurrentList(trackId);
                    if (track != null)
                        adapter.startedPlaying(track.podcastId);

                }else if (event.equals(AudioExoPlayer.PLAYER_STATUS_PLAYING)) {

                    adapter.continuedPlaying();

                }else if (event.equals(AudioExoPlayer.PLAYER_STATUS_PAUSED)) {

                    // Paused, stopped and loading events all put the list into the same
                    // non-playing state.
                    adapter.pausedPlaying();

                }else if (event.equals(AudioExoPlayer.PLAYER_STATUS_STOPED)) {

                    adapter.pausedPlaying();

                }else if (event.equals(AudioExoPlayer.PLAYER_STATUS_LOADING)) {

                    adapter.pausedPlaying();

                }else if (event.equals(AudioExoPlayer.PLAYER_STATUS_TRACK)) {

                    // A status event carries both the track and a playing flag. For example, track
                    // "42" with playing "true" marks podcast 42's row as playing, while playing
                    // "false" or a missing flag calls pausedPlaying. Both happen only when track
                    // 42 is found in the current playlist.
                    String trackValue =  intent.getStringExtra(AudioExoPlayer.PLAYER_TRACK_ID);
                    String playingValue =  intent.getStringExtra(AudioExoPlayer.PLAYER_TRACK_PLAYING);
                    boolean playing = getPlaying(playingValue);

                    int trackId = getTrackId(trackValue);

                    RadioPodcast track = DataManager.getSharedInstance().getPodcastFromCurrentList(trackId);
                    if (track != null) {
                        if (playing)
                            adapter.startedPlaying(track.podcastId);
                        else
                            adapter.pausedPlaying();
                    }

                }
            }

        }
    };


    /**
     * Returns 0 for null or unparsable text, so "17" gives 17 and "abc" gives 0.
     */
    private int getTrackId(String idStr) {
        int trackId = 0;
        if (idStr != null) {
            try {
                trackId = Integer.parseInt(idStr);
            }catch (Exception ignored) {

            }
        }
        return trackId;
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case, so "yes", "1" or null
     * all give false.
     */
    private boolean getPlaying(String playingValue) {
        boolean playing = false;
        if (playingValue != null) {
            try {
                playing = Boolean.parseBoolean(playingValue);
            }catch (Exception ignored) {

            }
        }
        return playing;
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Nothing to show or share until the program has been loaded
            if (program == null)
                return;

            // Hides the info button and shows the web view in place of the podcast list, then
            // renders the program detail. showPodcastList undoes these three visibility changes.
            if (v == detailButton) {
                detailButton.setVisibility(View.INVISIBLE);
                detailWebView.setVisibility(View.VISIBLE);
                podcastListView.setVisibility(View.GONE);
                loadDetail();

                if (program.title != null)
                    AnalyticsManager.sendScreenEvent(getLifecycleActivity(), "Program Detay", "Info", program.title);

            }else if (v == shareButton) {

                if (program.title != null)
                    AnalyticsManager.sendScreenEvent(getLifecycleActivity(), "Program Detay", "Share", program.title);

                shareProgram();
            }

        }
    };

    /**
     * Makes sure this program's podcasts are the service's playlist before playing the tapped
     * item. The play command names a podcast id, which must already be in the playlist loaded just
     * before it. The adapter is only filled after program is set, so program is non-null by the
     * time a row can be tapped.
     */
    ProgramPodcastAdapter.OnClickListener selectListener = new ProgramPodcastAdapter.OnClickListener() {
        @Override
        public void onClick(View v, int position) {
            if (getLifecycleActivity() != null) {
                DataManager.getSharedInstance().isPlayerStarted = true;
                sendLoadPlayListCommand(program.podcasts);

                RadioPodcast item = adapter.getItem(position);
                if (item.programTitle != null && item.title != null)
                    AnalyticsManager.sendScreenEvent(getLifecycleActivity(), "Program Detay Podcast Play", item.programTitle, item.title);

                // Records the listen in DataManager before the play command is sent.
                DataManager.getSharedInstance().listenedPodcast(item);
                sendPlayCommand(item);

            }
        }
    };

    /**
     * Null until the detail response arrives; the button listener returns early while it is null.
     */
    private RadioProgram program = null;

    private OnFragmentInteractionListener mListener;
    private String programId = null;
    private String podcastId = null;

    /**
     * Fragments are recreated through this no-argument constructor, so state comes from the
     * arguments bundle.
     */
    public ProgramDetailFragment() {
        // Required empty public constructor
    }

    /**
     * The activity this fragment is attached to, or null while it is detached.
     */
    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Null ids are left out of the bundle, so onCreate reads them back as null. With a null
     * programId, onStart skips the fetch.
     */
    public static ProgramDetailFragment newInstance(String programId, String podcastId) {
        ProgramDetailFragment fragment = new ProgramDetailFragment();
        Bundle args = new Bundle();

        if (programId != null)
            args.putString(ARG_PARAM_PROGRAM_ID, programId);

        if (podcastId != null)
            args.putString(ARG_PARAM_PODCAST_ID, podcastId);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            programId = getArguments().getString(ARG_PARAM_PROGRAM_ID);
            podcastId = getArguments().getString(ARG_PARAM_PODCAST_ID);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_program_detail, container, false);
        initControls(view);
        return view;
    }

    /**
     * Binds the views and wires the button listeners. The adapter and the list layout are set up
     * only while the fragment is attached to an activity.
     */
    private void initControls(View view) {
        titleTextView = view.findViewById(R.id.titleTextView);
        speakerTextView = view.findViewById(R.id.speakerTextView);
        descTextView = view.findViewById(R.id.descTextView);
        programImageView = view.findViewById(R.id.programImageView);
        shareButton = view.findViewById(R.id.programShareButton);
        detailButton = view.findViewById(R.id.programInfoButton);
        podcastListView = view.findViewById(R.id.podcast_recycler_view);
        detailWebView = view.findViewById(R.id.detailWebView);

        detailButton.setOnClickListener(onClickListener);
        shareButton.setOnClickListener(onClickListener);

        // JavaScript is enabled so that scripts inside the program's detail HTML can run.
        detailWebView.getSettings().setJavaScriptEnabled(true);
        detailWebView.getSettings().setDefaultTextEncodingName("UTF-8");

        // Link handling keeps the default behaviour, and onPageFinished does nothing.
        detailWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {

            }
        });

        if (getLifecycleActivity() != null) {
            adapter = new ProgramPodcastAdapter(getLifecycleActivity());
            adapter.setOnClickListener(selectListener);

            LinearLayoutManager layoutManager = new LinearLayoutManager(getLifecycleActivity());

            podcastListView.setHasFixedSize(true);
            // With no item animator, state changes such as playing or paused redraw rows without
            // animation.
            podcastListView.setItemAnimator(null);
            podcastListView.setLayoutManager(layoutManager);
            podcastListView.setPadding(0,0,0,0);
            podcastListView.setAdapter(adapter);

        }

    }


    /**
     * The host activity, if it implements the interface, drives the loading indicator and
     * interstitial ads. Otherwise mListener stays null and those calls are skipped.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Hides the loading indicator in case a detail request is still pending when the fragment
        // detaches.
        if (mListener != null)
            mListener.stopLoading();

        mListener = null;
        detailWebView.setWebChromeClient(null);
        detailWebView.setWebViewClient(null);
    }

    /**
     * The program is fetched on every start, so coming back to the fragment reloads it and runs
     * startPodcast again.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (programId != null) {
            getProgram(programId);
        }

        AnalyticsManager.sendScreenView(getLifecycleActivity(), "Program Detay");
        requestInterstitialAds();

        // Paired with unregisterReceiver in onStop; registering twice without that call would
        // deliver each event twice.
        getLifecycleActivity().registerReceiver( playerEventReceiver, new IntentFilter (AudioExoPlayer.PLAYER_INTENT_EVENT));

    }

    @Override
    public void onStop() {
        super.onStop();
        if (getLifecycleActivity() != null)
            getLifecycleActivity().unregisterReceiver(playerEventReceiver);
    }

    // Requests Interstitial Ad
    public void requestInterstitialAds() {
        if (mListener != null) {
            mListener.requestInterstitialAds(getAdUnitId(DataManager.ADS_INS));
        }
    }

    /**
     * Shows the loading indicator and requests the detail. The indicator is hidden on both success
     * and error. On success the header and list are updated only when the program has at least one
     * podcast and the fragment is still attached. If the fragment has no context yet, nothing is
     * requested.
     */
    private void getProgram(String programId) {

        Context context = getContext();
        if (context != null) {

            if (mListener != null)
                mListener.startLoading();

            WebApiService.requestProgramDetail(programId, context, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    if (mListener != null)
                        mListener.stopLoading();

                    if (response != null) {
                        // Assigned before the podcast count check, so share and info work even
                        // when the podcast list is empty, although the header is then left
                        // unfilled.
                        program = new RadioProgram(response);
                        if (program.podcasts.size() > 0) {

                            if (getLifecycleActivity() != null) {
                                // The UI work is posted through the activity and is skipped
                                // entirely if the fragment detached while the request was in
                                // flight.
                                getLifecycleActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateProgram(program);
                                        adapter.reload(program.podcasts);

                                        // The adapter is reloaded first, so startPodcast and the
                                        // two ad requests act on a populated list.
                                        startPodcast();
                                        requestAds(DataManager.ADS_MPU);
                                        requestAds(DataManager.ADS_LDB);

                                    }
                                });
                            }

                        }
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (mListener != null)
                        mListener.stopLoading();
                }
            });
        }

    }

    /**
     * Plays the podcast named by the podcastId argument, if any. For example, podcastId "305" with
     * podcasts 301 and 305 picks the second one, then loads the playlist and plays it. A
     * non-numeric id or an id not in the list does nothing, because the exception is swallowed or
     * startPodcast stays null.
     */
    private void startPodcast() {

        if (podcastId != null) {
            try {

                RadioPodcast startPodcast = null;
                int podcastInt = Integer.parseInt(podcastId);

                ArrayList<RadioPodcast> podcasts = program.podcasts;
                for (RadioPodcast podcast : podcasts) {
                    if (podcast.podcastId == podcastInt) {
                        startPodcast = podcast;
                        break;
                    }
                }

                if (startPodcast != null) {
                    sendLoadPlayListCommand(podcasts);
                    sendPlayCommand(startPodcast);
                }

            }catch (Exception ignored) {

            }
        }

    }

    /**
     * Builds the subtitle from the type and date, skipping empty parts. Type "A" with date "B"
     * gives "A - B", only a date gives the date, and neither gives an empty line.
     */
    private void updateProgram(RadioProgram program) {

        titleTextView.setText(program.title);


        String desc  = "";
        if (program.programType != null && program.programType.length() > 0)
            desc = program.programType;

        if (program.programDate != null && program.programDate.length() > 0) {
            if (desc.length() > 0)
                desc = desc + " - " + program.programDate;
            else
                desc = program.programDate;
        }

        descTextView.setText(desc);

        if (program.producer != null)
            speakerTextView.setText(program.producer);
        else
            speakerTextView.setText("");

        // Volley's ImageLoader fetches the image asynchronously; the 0 resource ids mean no
        // placeholder or error image is shown.
        if (program.imageUrl != null) {
            ImageLoader imageLoader = ImageRequestManager.getInstance(getLifecycleActivity()).getImageLoader();
            imageLoader.get(program.imageUrl, ImageLoader.getImageListener(programImageView, 0, 0));
        }

    }

    /**
     * Playlist identity is the program title: when the current playlist name already equals this
     * title, the service is not sent the list again. Tapping several podcasts of one program
     * therefore keeps the loaded playlist.
     */
    private void sendLoadPlayListCommand(ArrayList<RadioPodcast> list) {
        String loadedName = DataManager.getSharedInstance().getCurrentPlaylistName();
        if (!loadedName.equals(program.title)) {
            DataManager.getSharedInstance().setCurrentPlayList(list);
            DataManager.getSharedInstance().setCurrentPlaylistName(program.title);

            // The arrays are sized to the full list, but only podcasts with a positive id and a
            // stream URL are written, packed from index 0.
            String[] mediaUrls =  new String[list.size()];
            int[] mediaItemIds = new int[list.size()];

            int i = 0;
            for (RadioPodcast item : list) {
                if (item.podcastId > 0 && item.streamUrl != null) {
                    mediaItemIds[i] = item.podcastId;
                    mediaUrls[i] = item.streamUrl;
                    i = i + 1;
                }
            }

            Intent intent = new Intent(getLifecycleActivity(),AudioPlayerService.class);
            intent.setAction(AudioPlayerService.SERVICE_COMMAND_PLAYLIST);
            intent.putExtra(AudioPlayerService.PLAYLIST_IDS, mediaItemIds);
            intent.putExtra(AudioPlayerService.PLAYLIST_URLS, mediaUrls);

            getLifecycleActivity().startService(intent);

        }
    }

    private void sendPlayCommand(RadioPodcast item) {

        // Ids of 0 or less are never sent, matching the filter used when the playlist is built.
        if (item.podcastId > 0) {
            Intent intent = new Intent(getLifecycleActivity(), AudioPlayerService.class);
            intent.setAction(AudioPlayerService.SERVICE_COMMAND_PLAY_ITEM);
            intent.putExtra(AudioPlayerService.PLAYLIST_PLAY_ID, item.podcastId);
            getLifecycleActivity().startService(intent);
        }

    }

    public boolean isShowingDetail() {

        // True while the detail web view is shown in place of the podcast list.
        return (detailWebView.getVisibility() == View.VISIBLE);
    }

    public void showPodcastList() {

        detailButton.setVisibility(View.VISIBLE);
        detailWebView.setVisibility(View.GONE);
        podcastListView.setVisibility(View.VISIBLE);
    }

    /**
     * Shares the title, the type and date line, and the web URL as plain text. For example, title
     * "T", type "X", date "D" and URL U give "T\nX - D\nU". Nothing happens when the program or
     * its webUrl is null.
     */
    public void shareProgram() {

        Intent share = new Intent();
        if (program != null && program.webUrl != null) {
            String desc = "";
            if (program.programType != null)
                desc = program.programType;

            if (program.programDate != null) {
                if (desc.length() > 0)
                    desc = desc + " - " + program.programDate;
                else
                    desc = program.programDate;
            }
            String shareText = (program.title != null ? program.title + "\n" : "") + desc + "\n" + program.webUrl;
            share.putExtra(Intent.EXTRA_SUBJECT, "NTV Radyo - " + program.title);
            share.putExtra(Intent.EXTRA_TEXT, shareText);
            share.setAction(Intent.ACTION_SEND);
            share.setType("text/plain");
            startActivity(Intent.createChooser(share, "NTV Radyo Paylaş"));
        }

    }

    /**
     * Wraps programDetail in a page with a fixed viewport, no zoom, a small system font and 16px
     * side margins. It loads with a null base URL, so relative links in the detail have no base to
     * resolve against.
     */
    private void loadDetail() {

        String header = "<html><head>";
        String meta   = "<meta id=\"Viewport\" name=\"viewport\" content=\"initial-scale=1, maximum-scale=1, minimum-scale=1, user-scalable=no\">";
        String style  = "<style type=\"text/css\"> body {font-family: -apple-system, BlinkMacSystemFont, sans-serif;font-size: small;margin-left: 16px;margin-right: 16px;}</style>";
        header = header + meta + style + "</head>";

        String htmlCode = header + "<body>" + program.programDetail + "</body></html>";
        detailWebView.loadDataWithBaseURL(null, htmlCode, "text/html", "UTF-8", null);
    }

    // Requests Ads and adds it to the adapter cell

    public void requestAds(final String adsType) {

        // MPU requests use the medium rectangle size; other types allow banner, large banner or
        // 320x150. A loaded ad is handed to the adapter, tagged with its type, only while the host
        // listener is still set. Failures are ignored, so that slot stays empty. The view is built
        // on the application context.
        if (getLifecycleActivity() != null) {
             final AdManagerAdView publisherAdView = new AdManagerAdView(getLifecycleActivity().getApplicationContext());
             publisherAdView.setAdUnitId(getAdUnitId(adsType));
            if (adsType.equals(DataManager.ADS_MPU))
                 publisherAdView.setAdSizes( AdSize.MEDIUM_RECTANGLE );
            else
                 publisherAdView.setAdSizes( AdSize.BANNER, AdSize.LARGE_BANNER, new AdSize(320,150));

            publisherAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (mListener != null) {
                        adapter.loadAds(publisherAdView, adsType);
                    }
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                }
            });

            AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
            publisherAdView.loadAd(adRequest);
        }

    }

    /**
     * Maps an ad type constant to its unit id; any other type gives an empty string.
     */
    private String getAdUnitId(String type) {
        if (type.equals(DataManager.ADS_MPU)) {
            return "YOUR_MPU_AD_UNIT_ID";
        }else if (type.equals(DataManager.ADS_LDB)) {
            return "YOUR_LDB_AD_UNIT_ID";
        }else if (type.equals(DataManager.ADS_INS)) {
            return "YOUR_INS_AD_UNIT_ID";
        }
        return "";
    }

}
