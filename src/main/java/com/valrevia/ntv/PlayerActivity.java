/*
 * Keeps a full-screen audio player screen in step with the playback service and sends the user's
 * actions back to it. Broadcasts reach playerEventReceiver, which parses the track id and position
 * strings, looks the track up in DataManager's current list and refreshes the labels, progress bar
 * and artwork through updatePlayer and updateState. User actions go the other way: clickListener,
 * the seek bar and a downward drag on the artwork each become a service intent through
 * sendPlayerCommand. The receiver and the handlers share currentTrackId, currentDuration,
 * isUpdated and isLiveStreaming, and DataManager's isPlayerStarted flag decides whether play
 * toggles playback or starts the live stream. init has to run after setContentView and before the
 * receiver is registered, because both use the view fields.
 */
package com.valrevia.ntv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.valrevia.ntv.exoplayer.AudioExoPlayer;
import com.valrevia.ntv.media.AudioPlayerService;
import com.valrevia.ntv.models.RadioPodcast;
import com.valrevia.ntv.utility.AnalyticsManager;
import com.valrevia.ntv.utility.DataManager;
import com.valrevia.ntv.web.ImageRequestManager;

/**
 * Full-screen player that mirrors the state of AudioPlayerService. It learns about changes from
 * "com.valrevia.ntv.exoplayer.event" broadcasts and sends commands back as startService intents. It
 * runs in one of two modes, live stream or playlist podcast, and isLiveStreaming decides which
 * controls are shown.
 */
public class PlayerActivity extends AppCompatActivity implements GestureDetector.OnGestureListener {

    // region Variables

    // region Local Variables
    private static final int SWIPE_MIN_DISTANCE = 200;
    /**
     * trackDuration uses the same unit as the positions in the broadcasts (milliseconds) and is
     * what seek-bar drags scale against. stopTimer holds minutes (0, 15, 30, 45, 60 or 120 from
     * the dialog), while the stored preference holds milliseconds.
     */
    int trackDuration, currentTrackId, stopTimer;
    /**
     * Last position parsed from a status broadcast. The 15-second skip buttons offset from it, so
     * it stays 0 until the first position broadcast arrives.
     */
    long currentDuration;
    /**
     * isUpdated makes updatePlayer write the title, texts and image once per track. It is cleared
     * whenever a broadcast or start intent brings a different track id.
     */
    boolean isLiveStreaming, isUpdated;
    // endregion

    // region Ui Variables
    // Player Elements
    TextView titleTextView, speakerTextView, descTextView, trackStartTextView, trackEndTextView, stopTimerTextView;
    ImageButton playButton, prevButton, nextButton, closePlayerButton, stopTimerButton, skipPreviousButton, skipNextButton;
    ImageView playerImageView;
    AppCompatImageButton shareButton;
    AppCompatSeekBar trackProgress;
    /**
     * Fed only by touches on the artwork image, and reports to this activity's gesture callbacks.
     */
    GestureDetector gestureScanner;
    /**
     * The current banner view, replaced on every onStart and destroyed in onDestroy.
     */
    AdManagerAdView playerAdView;
    // endregion

    // region Player Events Receiver
    BroadcastReceiver playerEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without a status string fall through every branch and change nothing.
            String playerEvent = intent.getStringExtra(AudioExoPlayer.PLAYER_EVENT_STATUS);
            if (playerEvent != null)
                if (playerEvent.equals(AudioExoPlayer.PLAYER_TRACK_CHANGE)) {
                    String trackValue = intent.getStringExtra(AudioExoPlayer.PLAYER_TRACK_ID);
                    // A missing or unparsable id becomes 0. If no podcast in the current list
                    // matches it, the event is ignored.
                    int trackId = getTrackId(trackValue);
                    RadioPodcast podcast = DataManager.getSharedInstance().getPodcastFromCurrentList(trackId);
                    if (podcast != null) {
                        // A new track id clears isUpdated so updatePlayer rewrites the title,
                        // texts and artwork. The same id keeps what is already shown.
                        if (trackId != currentTrackId)
                            isUpdated = false;
                        currentTrackId = trackId;
                        // Marks the shared player as started, so the next play tap toggles
                        // playback instead of starting the live stream.
                        DataManager.getSharedInstance().isPlayerStarted = true;
                        switchToPlayList();
                        // A track change resets the elapsed label. The progress bar is only moved
                        // by the next position broadcast.
                        trackStartTextView.setText("00:00");
                        trackEndTextView.setText(podcast.getDuration());
                        updatePlayer(podcast);
                    }
                } else if (playerEvent.equals(AudioExoPlayer.PLAYER_STATUS_PLAYING)) {
                    playButton.setSelected(true);
                    String trackValue = intent.getStringExtra(AudioExoPlayer.PLAYER_TRACK_ID);
                    int trackId = getTrackId(trackValue);
                    DataManager.getSharedInstance().isPlayerStarted = true;
                    // updatePlayerState switches to playlist mode for a known track, or to live
                    // mode when the id is 0 and not in the list.
                    updatePlayerState(trackId);
                } else if (playerEvent.equals(AudioExoPlayer.PLAYER_STATUS_TRACK)) {
                    String currentPosition = intent.getStringExtra(AudioExoPlayer.PLAYER_TRACK_TIME);
                    String trackValue = intent.getStringExtra(AudioExoPlayer.PLAYER_TRACK_ID);
                    // The playing flag arrives as text. A missing value, or any text other than
                    // true in any letter case, leaves the button unselected.
                    String isPlaying = intent.getStringExtra(AudioExoPlayer.PLAYER_TRACK_PLAYING);
                    // Missing or non-numeric position text gives 0, which shows as 00:00.
                    long position = getDuration(currentPosition);
                    currentDuration = position;
                    int trackId = getTrackId(trackValue);
                    boolean isPlaying_ = false;
                    if (isPlaying != null)
                        try {
                            isPlaying_ = Boolean.parseBoolean(isPlaying);

                        } catch (Exception ex) {
                            isPlaying_ = false;
                        }
                    playButton.setSelected(isPlaying_);
                    RadioPodcast podcast = DataManager.getSharedInstance().getPodcastFromCurrentList(trackId);
                    if (podcast != null) {
                        switchToPlayList();
                        if (trackId != currentTrackId)
                            isUpdated = false;
                        currentTrackId = trackId;
                        // A zero duration skips the progress update entirely, so no percentage is
                        // ever computed from an unknown length.
                        if (podcast.duration > 0) {
                            // Example: position 90000 on a 360000 track gives 0.25. The bar is set
                            // to 25 and the start label reads 01:30.
                            double val = (double) position / podcast.duration;
                            int percent = (int) ((float) (val) * 100);
                            trackStartTextView.setText(getDuration(position));
                            trackEndTextView.setText(podcast.getDuration());
                            trackProgress.setProgress(percent);
                            updatePlayer(podcast);
                        }
                    }
                } else if (playerEvent.equals(AudioExoPlayer.PLAYER_STATUS_PAUSED)) {
                    // Paused, stopped and loading all show the button unselected, that is, not
                    // playing.
                    playButton.setSelected(false);
                } else if (playerEvent.equals(AudioExoPlayer.PLAYER_STATUS_STOPED)) {
                    playButton.setSelected(false);
                } else if (playerEvent.equals(AudioExoPlayer.PLAYER_STATUS_LOADING)) {
                    playButton.setSelected(false);
                }
        }
    };
    // endregion

    // region Click Listener
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clicks are told apart by comparing the view against the stored button fields.
            if (view == playButton) {
                // Before any track or stream has started, play starts the live stream and switches
                // the controls to live mode first.
                if (DataManager.getSharedInstance().isPlayerStarted) {
                    sendPlayerCommand(AudioPlayerService.SERVICE_COMMAND_PLAY_PAUSE, 0);
                } else {
                    switchToLive();
                    sendPlayerCommand(AudioPlayerService.SERVICE_COMMAND_LIVE, 0);
                }

                // This reads the button's state before the service answers, so a selected
                // (playing) button logs Pause and an unselected one logs Play.
                if (playButton.isSelected()) {
                    if (isLiveStreaming)
                        AnalyticsManager.sendScreenEvent(PlayerActivity.this, "Player", "Pause", "Live");
                    else
                        AnalyticsManager.sendScreenEvent(PlayerActivity.this, "Player", "Pause", "Podcast");
                } else {
                    if (isLiveStreaming)
                        AnalyticsManager.sendScreenEvent(PlayerActivity.this, "Player", "Play", "Live");
                    else
                        AnalyticsManager.sendScreenEvent(PlayerActivity.this, "Player", "Play", "Podcast");
                }
            } else if (view == nextButton) {
                AnalyticsManager.sendScreenEvent(PlayerActivity.this, "Player", "Next Track", "");
                sendPlayerCommand(AudioPlayerService.SERVICE_COMMAND_TRACK_NEXT, 0);
            } else if (view == prevButton) {
                AnalyticsManager.sendScreenEvent(PlayerActivity.this, "Player", "Prev Track", "");
                sendPlayerCommand(AudioPlayerService.SERVICE_COMMAND_TRACK_PREV, 0);
            } else if (view == closePlayerButton) {
                AnalyticsManager.sendScreenEvent(PlayerActivity.this, "Player", "Close", "");
                // finish is overridden to hand the track id back in playlist mode.
                finish();
            } else if (view == shareButton) {
                if (isLiveStreaming) {
                    AnalyticsManager.sendScreenEvent(PlayerActivity.this, "Player", "Share", "CANLI YAYIN");
                    shareLive();
                } else {
                    // Sharing a podcast needs the current track to still be in DataManager's list.
                    // If it is not, nothing is shared or logged.
                    RadioPodcast podcast = DataManager.getSharedInstance().getPodcastFromCurrentList(currentTrackId);
                    if (podcast != null) {
                        AnalyticsManager.sendScreenEvent(PlayerActivity.this, "Player", "Share", podcast.title);
                        sharePodcast(podcast);
                    }
                }
            } else if (view == stopTimerButton) {
                AnalyticsManager.sendScreenEvent(PlayerActivity.this, "Player", "Timer Top", "");
                showStopSelectionView();
            } else if (view == skipNextButton) {
                // Example: at 60000 ms, forward asks for 75000 and back asks for 45000. Both go
                // out as seek commands.
                long toDuration = currentDuration + 15000;
                sendPlayerCommand(AudioPlayerService.SERVICE_COMMAND_SEEK, toDuration);
            } else if (view == skipPreviousButton) {
                long toDuration = currentDuration - 15000;
                sendPlayerCommand(AudioPlayerService.SERVICE_COMMAND_SEEK, toDuration);
            }
        }
    };

    // endregion

    // endregion

    // region Local Functions

    public void showStopSelectionView() {
        // Builds a single-choice sleep-timer dialog. Row index i maps to 0, 15, 30, 45, 60 or 120
        // minutes, in that order, against the stop_watch_list array.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.stop_watch_title);
        String[] selection = getResources().getStringArray(R.array.stop_watch_list);
        // A stopTimer value outside the five listed ones preselects row 0.
        int selectionIndex = 0;
        if (stopTimer == 15) {
            selectionIndex = 1;
        } else if (stopTimer == 30) {
            selectionIndex = 2;
        } else if (stopTimer == 45) {
            selectionIndex = 3;
        } else if (stopTimer == 60) {
            selectionIndex = 4;
        } else if (stopTimer == 120) {
            selectionIndex = 5;
        }
        builder.setSingleChoiceItems(selection, selectionIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Picking an item updates stopTimer and its label at once. The preference is
                // written only when OK is pressed; closing the dialog otherwise restores both.
                if (i == 0) {
                    updateStopTimer(0);
                } else if (i == 1) {
                    updateStopTimer(15);
                } else if (i == 2) {
                    updateStopTimer(30);
                } else if (i == 3) {
                    updateStopTimer(45);
                } else if (i == 4) {
                    updateStopTimer(60);
                } else if (i == 5) {
                    updateStopTimer(120);
                }
            }
        });
        builder.setPositiveButton(getString(R.string.stop_watch_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Stores the chosen minutes as milliseconds, so 45 becomes 2700000. The dismiss
                // listener then reads this value back, which keeps the confirmed choice on screen.
                setStopTimer(stopTimer * 60000);
            }
        });
        builder.setNegativeButton(getString(R.string.stop_watch_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        // However the dialog closes, the label and stopTimer go back to the stored value, so a
        // choice that was not confirmed with OK does not stay on screen.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Converts the stored milliseconds back to minutes. For example, 1800000 restores
                // 30.
                updateStopTimer(getStoptimer() / 60000);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // region Update Player UI
    private long getDuration(String duration) {
        // Parses a millisecond string. Null or non-numeric text gives 0.
        if (duration != null)
            try {
                return Long.parseLong(duration);
            } catch (Exception ex) {

            }
        return 0;
    }

    /**
     * Parses a track id. Null or non-numeric text gives 0, and updatePlayerState treats 0 as the
     * live-stream case.
     */
    private int getTrackId(String trackId) {
        if (trackId != null)
            try {
                return Integer.parseInt(trackId);
            } catch (Exception ex) {

            }

        return 0;
    }

    private void updatePlayer(RadioPodcast podcast) {
        // trackDuration is refreshed on every call, so a later seek-bar drag uses the current
        // track's length even when the texts are not rewritten.
        trackDuration = podcast.duration;
        if (!isUpdated) {
            isUpdated = true;
            titleTextView.setText(podcast.programTitle);
            // A null producer falls back to a fixed station label.
            if (podcast.programProducer != null)
                speakerTextView.setText(podcast.programProducer);
            else
                speakerTextView.setText("Dalga FM");
            if (podcast.title != null)
                descTextView.setText(podcast.title);
            if (podcast.imageUrl != null) {
                // Asks for a larger image by swapping the size parameters in the URL. A URL
                // without that exact text is requested unchanged.
                String thumbnailURL = podcast.imageUrl.replace("w=160&h=160", "w=480&h=360");
                if (thumbnailURL != null && thumbnailURL.length() > 0) {
                    // Volley loads the image into playerImageView asynchronously. The 0 resource
                    // ids mean no placeholder and no error image is set.
                    ImageRequestManager.getInstance(this).getImageLoader().get(thumbnailURL, ImageLoader.
                            getImageListener(playerImageView, 0, 0));
                }
            } else {
                // The themed getDrawable overload is available from API 21 on. Older devices use
                // the one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    playerImageView.setImageDrawable(getResources().getDrawable(R.drawable
                            .live_content, getTheme()));
                } else {
                    playerImageView.setImageDrawable(getResources().getDrawable(R.drawable
                            .live_content));
                }
            }
        }
    }

    /**
     * Sets the live title and artwork directly, then hides the playlist-only controls through
     * updateState.
     */
    public void switchToLive() {
        isLiveStreaming = true;
        titleTextView.setText("Canlı Yayın");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            playerImageView.setImageDrawable(getResources().getDrawable(R.drawable.live_content, getTheme()));
        } else {
            playerImageView.setImageDrawable(getResources().getDrawable(R.drawable.live_content));
        }
        updateState();
    }

    /**
     * Only changes which controls are visible. The texts and artwork come from updatePlayer.
     */
    public void switchToPlayList() {
        isLiveStreaming = false;
        updateState();
    }

    // endregion

    // region Player Events
    public void registerPlayerEvents() {
        // Registered in onCreate and unregistered in onDestroy, so the receiver lives for the
        // whole activity and not only while it is visible.
        registerReceiver(playerEventReceiver, new IntentFilter(AudioExoPlayer.PLAYER_INTENT_EVENT));
    }

    public void unregisterPlayerEvents() {
        unregisterReceiver(playerEventReceiver);
    }
    // endregion

    // region Update Ui

    public void updateState() {
        // INVISIBLE keeps the views' space in the layout, so the remaining controls do not move
        // when the mode changes.
        if (isLiveStreaming) {
            prevButton.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.INVISIBLE);
            trackProgress.setVisibility(View.INVISIBLE);
            trackStartTextView.setVisibility(View.INVISIBLE);
            trackEndTextView.setVisibility(View.INVISIBLE);
            skipNextButton.setVisibility(View.INVISIBLE);
            skipPreviousButton.setVisibility(View.INVISIBLE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            trackProgress.setVisibility(View.VISIBLE);
            trackStartTextView.setVisibility(View.VISIBLE);
            trackEndTextView.setVisibility(View.VISIBLE);
            skipNextButton.setVisibility(View.VISIBLE);
            skipPreviousButton.setVisibility(View.VISIBLE);
        }
    }

    public void init() {

        trackProgress = findViewById(R.id.TrackProgress);
        trackEndTextView = findViewById(R.id.EndTextView);
        trackStartTextView = findViewById(R.id.StartTextView);
        titleTextView = findViewById(R.id.playerTitleTextView);
        speakerTextView = findViewById(R.id.playerSpeakerTextView);
        descTextView = findViewById(R.id.playerDescTextView);
        stopTimerTextView = findViewById(R.id.stopWatchTextView);
        playButton = findViewById(R.id.PlayButton);
        prevButton = findViewById(R.id.PrevButton);
        nextButton = findViewById(R.id.NextButton);
        playerImageView = findViewById(R.id.playerImageView);
        gestureScanner = new GestureDetector(PlayerActivity.this, PlayerActivity.this);
        playerImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning the detector's result, with onDown answering true, lets the image keep
                // receiving the move events that reach onScroll.
                return gestureScanner.onTouchEvent(motionEvent);
            }
        });
        closePlayerButton = findViewById(R.id.playerCloseButton);
        shareButton = findViewById(R.id.sharePlayingImageButton);
        stopTimerButton = findViewById(R.id.stopWatchImageButton);
        skipNextButton = findViewById(R.id.SkipNextButton);
        skipPreviousButton = findViewById(R.id.SkipPreviousButton);

        shareButton.setOnClickListener(clickListener);
        stopTimerButton.setOnClickListener(clickListener);
        closePlayerButton.setOnClickListener(clickListener);
        prevButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);
        skipPreviousButton.setOnClickListener(clickListener);
        skipNextButton.setOnClickListener(clickListener);

        trackProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. Progress set from broadcasts has fromUser false. Example: 25
                // on a 360000 ms track seeks to 90000.
                if (fromUser) {
                    double val = (progress / (double) 100);
                    long toDuration = (long) (trackDuration * val);
                    sendPlayerCommand(AudioPlayerService.SERVICE_COMMAND_SEEK, toDuration);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Shows the minutes read from preferences in onCreate, which sets stopTimer before calling
        // init.
        stopTimerText(stopTimer);
    }

    // endregion

    // region Send Player Command
    public void sendPlayerCommand(String command, long param) {
        Intent intent = new Intent(PlayerActivity.this, AudioPlayerService.class);
        intent.setAction(command);
        // Only seek commands carry a parameter. For every other command, param is ignored.
        if (command.equals(AudioPlayerService.SERVICE_COMMAND_SEEK))
            intent.putExtra(AudioPlayerService.PLAYER_SEEK, param);
        startService(intent);
    }

    // endregion

    // region Get Track Duration
    public String getDuration(long position) {
        // Formats milliseconds as mm:ss without wrapping into hours, so 5400000 gives 90:00. Zero
        // or negative input gives 00:00.
        String str = "00:00";
        if (position > 0) {
            long seconds = position / 1000;
            long min = seconds / 60;
            seconds = seconds % 60;
            str = String.format("%1$02d:%2$02d", min, seconds); // mm:ss
        }
        return str;
    }

    // endregion

    // region Get Share View
    private void shareLive() {

        // Shares a fixed plain-text subject and message through the system chooser.
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SUBJECT, "Dalga FM Canlı Yayın");
        intent.putExtra(Intent.EXTRA_TEXT, "Dalga FM - Habere ulaşmanın en kolay yolu! http://www.dalgafm.example");
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, "Dalga FM Paylaş"));
    }

    public void sharePodcast(RadioPodcast track) {
        Intent intent = new Intent();
        // Nothing is shared when the track or its web URL is null.
        if (track != null)
            if (track.webUrl != null) {
                // Builds the program line. With a title and a date it reads "title - date"; with
                // only a date it is just the date.
                String programName = "";
                if (track.programTitle != null)
                    programName += track.programTitle;
                if (track.podCastDate != null) {
                    if (programName.length() > 0)
                        programName += " - " + track.podCastDate;
                    else
                        programName += track.podCastDate;
                }
                // The message has three lines: the episode title (when present), the program line
                // and the web URL.
                String text = (track.title != null ? track.title + "\n" : "") + programName + "\n" + track.webUrl;
                intent.putExtra(Intent.EXTRA_SUBJECT, "Dalga FM - " + track.programTitle);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                startActivity(Intent.createChooser(intent, "Dalga FM Paylaş"));
            }
    }
    // endregion

    // endregion

    // region Lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        // The preference holds milliseconds. Dividing by 60000 gives the minutes that the dialog
        // and label use, for example 2700000 becomes 45.
        stopTimer = getStoptimer();
        stopTimer = stopTimer / 60000;
        // Views are bound before the receiver is registered, because any broadcast handler touches
        // them.
        init();
        registerPlayerEvents();
        Intent intent = getIntent();
        // The caller's IsHLS extra picks the starting mode, and it defaults to live when the extra
        // is absent.
        isLiveStreaming = intent.getBooleanExtra("IsHLS", true);
        if (isLiveStreaming)
            switchToLive();
        else
            switchToPlayList();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A fresh ad is requested on every start. requestAds takes down the previous one.
        requestAds();

        Intent intent = getIntent();

        AnalyticsManager.sendScreenView(this, "Radio Player");

        if (intent != null) {
            // Without a track id extra this is 0, which switches to live mode unless that id is in
            // the current list.
            int trackId = intent.getIntExtra(AudioExoPlayer.PLAYER_TRACK_ID, 0);
            updatePlayerState(trackId);
        }
    }

    /**
     * Does the same refresh as a track-change broadcast, and falls back to live mode when the id
     * is 0 and unknown. Any other unknown id leaves the screen as it is.
     */
    private void updatePlayerState(int trackId) {
        RadioPodcast podcast = DataManager.getSharedInstance().getPodcastFromCurrentList(trackId);
        if (podcast != null) {
            if (trackId != currentTrackId)
                isUpdated = false;
            currentTrackId = trackId;
            DataManager.getSharedInstance().isPlayerStarted = true;
            switchToPlayList();
            trackStartTextView.setText("00:00");
            trackEndTextView.setText(podcast.getDuration());
            updatePlayer(podcast);
        } else if (trackId == 0) {
            switchToLive();
        }
    }

    private void requestAds() {
        // The ad of an earlier start is taken down first, so the layout holds one ad at most.
        if (playerAdView != null) {
            ((RelativeLayout) findViewById(R.id.playerRootViewGroup)).removeView(playerAdView);
            playerAdView.destroy();
        }
        // The listener captures this final local, so the view it adds on load is the one from this
        // request.
        final AdManagerAdView adsView = new AdManagerAdView(this);
        playerAdView = adsView;
        AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();

        adsView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
        adsView.setAdUnitId("YOUR_AD_UNIT_ID");
        adsView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                RelativeLayout view = findViewById(R.id.playerRootViewGroup);
                FrameLayout topFrameLayout = findViewById(R.id.topReferenceLayout);
                RelativeLayout.LayoutParams topLayoutParams = (RelativeLayout.LayoutParams) topFrameLayout.getLayoutParams();
                // Collapses the top spacer frame to zero height while the ad is pinned to the
                // bottom center of the root layout.
                topLayoutParams.height = 0;
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                adsView.setLayoutParams(params);
                view.addView(adsView);
                view.requestLayout();
                topFrameLayout.requestLayout();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();

            }
        });
        adsView.loadAd(adRequest);
    }

    /**
     * Result 100 carries the last track id back only for playlist mode. It is set here, since
     * finish delivers the result to the caller.
     */
    @Override
    public void finish() {
        if (!isLiveStreaming) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra(AudioExoPlayer.PLAYER_TRACK_ID, currentTrackId);
            setResult(100, resultIntent);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerPlayerEvents in onCreate.
        unregisterPlayerEvents();
        if (playerAdView != null)
            playerAdView.destroy();
    }

    public void updateStopTimer(int time) {
        stopTimer = time;
        stopTimerText(time);
    }

    private void stopTimerText(int time) {
        stopTimerTextView.setVisibility(View.VISIBLE);
        // 0 shows an empty label, 60 and 120 get hour wording, and every other value gets minute
        // wording.
        if (time == 0) {
            stopTimerTextView.setText("");
        } else if (time == 60) {
            stopTimerTextView.setText("1 saat");
        } else if (time == 120) {
            stopTimerTextView.setText("2 saat");
        } else {
            stopTimerTextView.setText(time + " dk.");
        }
    }

    public int getStoptimer() {
        // Reads StopTimer from DataPrefs in milliseconds. It is 0 when it was never set.
        SharedPreferences sharedRef = getSharedPreferences("DataPrefs", Context.MODE_PRIVATE);
        if (sharedRef != null) {
            return sharedRef.getInt("StopTimer", 0);
        }
        return 0;
    }

    public void setStopTimer(int millisecond) {
        SharedPreferences sharedRef = getSharedPreferences("DataPrefs", Context.MODE_PRIVATE);
        if (sharedRef != null) {
            SharedPreferences.Editor editor = sharedRef.edit();
            editor.putInt("StopTimer", millisecond);
            // apply writes to disk in the background but updates the in-memory value at once, so
            // the dismiss listener's read right after OK sees the new value.
            editor.apply();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Plays the slide-up animation pair when the player comes to the front.
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Plays the slide-down animation pair when the player leaves the front.
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
    }
    // endregion

    //region Gesture Listener
    @Override
    public boolean onDown(MotionEvent motionEvent) {
        // Claiming the down event is what makes the detector go on to report scrolls.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        // Returning false leaves a single tap unhandled.
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) {

        // Y grows downward, so a drag of more than 200 px down closes the player, once. performClick
        // is used so the close analytics event is sent too.
        if ((moveEvent.getY() - downEvent.getY()) > SWIPE_MIN_DISTANCE && !isFinishing()) {
            closePlayerButton.performClick();
            Log.e("SwipeDistance", String.valueOf(moveEvent.getY() - downEvent.getY()));
            return true;
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onFling(MotionEvent downEvent, MotionEvent moveEvent, float velocityX, float velocityY) {
        // Flings are not used. Closing depends only on the drag distance in onScroll.
        return false;
    }
    //endregion
}
