/*
 * Bottom-bar audio controls that drive AudioPlayerService through start-service intents and redraw
 * themselves from player broadcasts. init inflates the layout, wires one shared click listener to
 * every button and starts in playlist mode. switchToLive and switchToPlayList flip
 * isLiveStreaming, and updateState hides or shows the track controls to match. The hosting code
 * must call registerPlayerEvents before broadcasts can reach playerEventReceiver, and
 * unregisterPlayerEvents to stop them. Track ids from broadcasts are resolved against the current
 * list held by the DataManager shared instance, which also carries the isPlayerStarted flag the
 * play button reads.
 */
package com.valrevia.ntv.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.valrevia.ntv.MainActivity;
import com.valrevia.ntv.PlayerActivity;
import com.valrevia.ntv.R;
import com.valrevia.ntv.exoplayer.AudioExoPlayer;
import com.valrevia.ntv.media.AudioPlayerService;
import com.valrevia.ntv.models.RadioPodcast;
import com.valrevia.ntv.utility.AnalyticsManager;
import com.valrevia.ntv.utility.DataManager;

public class MiniPlayer extends RelativeLayout {
    TextView displayTextView;
    ProgressBar trackProgress;
    TextView trackEndTextView;
    TextView trackStartTextView;
    ImageButton playButton;
    ImageButton nextButton;
    ImageButton prevButton;
    ImageButton liveButton;
    ImageButton openPlayerButton;
    /**
     * True while live mode is shown; it hides the track controls in updateState, picks the
     * analytics label and is passed to PlayerActivity as the IsHLS extra.
     */
    boolean isLiveStreaming;
    public MiniPlayer(Context context) {
        super(context);
    }

    public MiniPlayer(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MiniPlayer(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Parses a broadcast track id; a null or non-numeric string yields 0, which the playing branch
     * of the receiver treats as the live stream.
     */
    private int getTrackId(String track){
        int id = 0;
        if (track != null){
            try {
                id=Integer.parseInt(track);
            }catch (Exception e){}
        }
        return id;
    }
    /**
     * Parses a track position string as a long, falling back to 0 on null or bad input, so the
     * progress step then shows 00:00 and 0%.
     */
    private long getDuration(String track){
        long trackTime = 0;
        if (track != null){
            try {
                trackTime=Long.parseLong(track);
            }catch (Exception e){}
        }
        return trackTime;
    }

    /**
     * Boolean.parseBoolean returns true only for "true" ignoring case and does not throw, so any
     * other string leaves the button unselected.
     */
    private boolean getPlaying(String track) {
        boolean isPlaying = false;
        if (track != null){
            try {
                isPlaying=Boolean.parseBoolean(track);
            }catch (Exception e){}
        }
        return isPlaying;
    }

    /**
     * Shows the programme title and its formatted duration; callers pass a podcast already looked
     * up and checked for null.
     */
    public void updatePlayer(RadioPodcast podcast){
        displayTextView.setText(podcast.programTitle);
        trackEndTextView.setText(podcast.getDuration());
    }
    /**
     * Clears the shared current playlist and names it "live" before showing a fixed label and
     * hiding the track controls through updateState.
     */
    public void switchToLive(){
        isLiveStreaming = true;
        DataManager.getSharedInstance().setCurrentPlayList(null);
        DataManager.getSharedInstance().setCurrentPlaylistName("live");
        displayTextView.setText("Canlı Yayın");
        updateState();
    }

    /**
     * Only flips the mode and shows the track controls; the title and times are filled in by the
     * receiver.
     */
    public void switchToPlayList(){
        isLiveStreaming = false;
        updateState();
    }

    /**
     * Must be paired with unregisterPlayerEvents, since Android throws if a receiver that was
     * never registered is unregistered.
     */
    public void registerPlayerEvents(){
        Context context = getContext();
        if (context != null) {
            context.registerReceiver(playerEventReceiver,new IntentFilter(AudioExoPlayer.PLAYER_INTENT_EVENT));
        }
    }

    public void unregisterPlayerEvents(){
        Context context = getContext();
        if (context != null) {
            context.unregisterReceiver(playerEventReceiver);
        }
    }

    /**
     * Live mode hides the track controls with INVISIBLE rather than removing them, so the layout
     * keeps their space.
     */
    public void updateState(){
        if (isLiveStreaming){
            prevButton.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.INVISIBLE);
            liveButton.setVisibility(View.INVISIBLE);
            trackProgress.setVisibility(View.INVISIBLE);
            trackStartTextView.setVisibility(View.INVISIBLE);
            trackEndTextView.setVisibility(View.INVISIBLE);
        }else{
            prevButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            liveButton.setVisibility(View.VISIBLE);
            trackProgress.setVisibility(View.VISIBLE);
            trackStartTextView.setVisibility(View.VISIBLE);
            trackEndTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates mini_player into this view itself, then looks up the children; the lookups must
     * follow inflation or they return null.
     */
    public void init(){
        inflate(getContext(), R.layout.mini_player,this);
        trackProgress = findViewById(R.id.miniTrackProgress);
        trackEndTextView = findViewById(R.id.miniEndTextView);
        trackStartTextView = findViewById(R.id.miniStartTextView);
        displayTextView = findViewById(R.id.miniDisplayTextView);
        playButton = findViewById(R.id.miniPlayButton);
        prevButton = findViewById(R.id.miniPrevButton);
        nextButton = findViewById(R.id.miniNextButton);
        liveButton = findViewById(R.id.miniLiveButton);
        openPlayerButton = findViewById(R.id.miniOpenButton);
        liveButton.setOnClickListener(clickListener);
        openPlayerButton.setOnClickListener(clickListener);
        prevButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);
        // Starts in playlist mode so all track controls are visible until a broadcast or a click
        // selects live.
        switchToPlayList();
    }

    /**
     * One listener for all five buttons, dispatching on the identity of the clicked view.
     */
    View.OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v == playButton){
                // Until a broadcast has marked the player started, play starts the live stream
                // instead of toggling.
                if (DataManager.getSharedInstance().isPlayerStarted) {
                    sendPlayerCommand(AudioPlayerService.SERVICE_COMMAND_PLAY_PAUSE,0);
                }else{
                    switchToLive();
                    sendPlayerCommand(AudioPlayerService.SERVICE_COMMAND_LIVE,0);
                }
                // The selected state is set only by broadcasts, so here it still shows the state
                // before this click: selected means the click is logged as a pause.
                if (playButton.isSelected()){
                    if (isLiveStreaming){
                        AnalyticsManager.sendScreenEvent(getContext(),"Mini Player","Pause","Live");
                    }else{
                        AnalyticsManager.sendScreenEvent(getContext(),"Mini Player","Pause","Podcast");
                    }
                }else {
                    if (isLiveStreaming){
                        AnalyticsManager.sendScreenEvent(getContext(),"Mini Player","Play","Live");
                    }else{
                        AnalyticsManager.sendScreenEvent(getContext(),"Mini Player","Play","Podcast");
                    }
                }
            }else if(v == nextButton){
                AnalyticsManager.sendScreenEvent(getContext(),"Mini Player","Next Track","");
                sendPlayerCommand(AudioPlayerService.SERVICE_COMMAND_TRACK_NEXT,0);
            }else if(v == prevButton){
                AnalyticsManager.sendScreenEvent(getContext(),"Mini Player","Prev Track","");
                sendPlayerCommand(AudioPlayerService.SERVICE_COMMAND_TRACK_PREV,0);
            }else if(v == liveButton){
                if (getContext() != null) {
                    AnalyticsManager.sendScreenEvent(getContext(),"Mini Player","Switch Live","");
                }
                switchToLive();
                sendPlayerCommand(AudioPlayerService.SERVICE_COMMAND_LIVE,0);
            }else{
                // Opens the full player, telling MainActivity first when it hosts this view; the
                // context must be an Activity for the later cast to succeed.
                if (openPlayerButton == v){
                    if (getContext() != null) {
                        if (getContext() instanceof MainActivity) {
                            ((MainActivity) getContext()).openingBigPlayer();
                        }
                        AnalyticsManager.sendScreenEvent(getContext(),"Mini Player","Open","");
                        Intent intent = new Intent(getContext(), PlayerActivity.class);
                        intent.putExtra("IsHLS",isLiveStreaming);
                        ((Activity) getContext()).startActivityForResult(intent,100);
                    }
                }
            }
        }
    };

    /**
     * Sends a command by starting AudioPlayerService with the command as the intent action; the
     * time is attached only for the seek command, so other callers pass 0.
     */
    public void sendPlayerCommand(String command,long time){
        if (getContext() != null) {
            Intent startIntent = new Intent(getContext() ,AudioPlayerService.class);
            startIntent.setAction(command);
            if (command.equals(AudioPlayerService.SERVICE_COMMAND_SEEK)){
                startIntent.putExtra(AudioPlayerService.PLAYER_SEEK,time);
            }
            getContext().startService(startIntent);
        }
    }

    /**
     * Formats milliseconds as zero-padded minutes and seconds: 125000 ms gives 125 s, then 2 min
     * and 5 s, so "02:05". Minutes are not wrapped into hours, and zero or negative input gives
     * "00:00".
     */
    public String getDuration(long ms){
        long sec = 0;
        long min = 0;
        if (ms > 0){
            sec = ms/1000;
            min = sec/60;
            sec = sec%60;
            return String.format("%1$02d:%2$02d", min,sec);
        }else{
            return "00:00";
        }
    }

    /**
     * Each broadcast carries a status string, and the other extras are read depending on that
     * status.
     */
    BroadcastReceiver playerEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(AudioExoPlayer.PLAYER_EVENT_STATUS);
            if (status != null){
                // A track change resolves the id against the current list; ids not found are
                // ignored, and a found track marks the player started, resets the elapsed time and
                // shows its title and duration.
                if (status.equals(AudioExoPlayer.PLAYER_TRACK_CHANGE)){
                    String id = intent.getStringExtra(AudioExoPlayer.PLAYER_TRACK_ID);
                    int intId = getTrackId(id);
                    RadioPodcast podcast = DataManager.getSharedInstance().getPodcastFromCurrentList(intId);
                    if (podcast != null) {
                        DataManager.getSharedInstance().isPlayerStarted = true;
                        MiniPlayer.this.switchToPlayList();
                        MiniPlayer.this.trackStartTextView.setText("00:00");
                        MiniPlayer.this.trackEndTextView.setText(podcast.getDuration());
                        updatePlayer(podcast);
                    }
                }
                else if(status.equals(AudioExoPlayer.PLAYER_STATUS_PLAYING)){
                    // Playing selects the button; if no podcast matches, an id of 0, which also
                    // results from a missing or bad id, is taken as the live stream.
                    playButton.setSelected(true);
                    String id = intent.getStringExtra(AudioExoPlayer.PLAYER_TRACK_ID);
                    int intId = getTrackId(id);
                    RadioPodcast podcast = DataManager.getSharedInstance().getPodcastFromCurrentList(intId);
                    if (podcast != null) {
                        DataManager.getSharedInstance().isPlayerStarted = true;
                        MiniPlayer.this.switchToPlayList();
                        MiniPlayer.this.trackStartTextView.setText("00:00");
                        MiniPlayer.this.trackEndTextView.setText(podcast.getDuration());
                        updatePlayer(podcast);
                    }else{
                        if (intId == 0) {
                            DataManager.getSharedInstance().isPlayerStarted = true;
                            MiniPlayer.this.switchToLive();
                        }
                    }
                }
                else if(status.equals(AudioExoPlayer.PLAYER_STATUS_TRACK)){
                    // Position update: the percent is elapsed time over duration times 100,
                    // truncated by the int cast, so 30000 of 120000 gives 25. The duration check
                    // prevents division by zero, and the mode is set back to playlist on each
                    // update.
                    String time = intent.getStringExtra(AudioExoPlayer.PLAYER_TRACK_TIME);
                    String id = intent.getStringExtra(AudioExoPlayer.PLAYER_TRACK_ID);
                    String isPlaying = intent.getStringExtra(AudioExoPlayer.PLAYER_TRACK_PLAYING);
                    boolean playing = getPlaying(isPlaying);
                    long trackTime = getDuration(time);
                    int intId = getTrackId(id);
                    MiniPlayer.this.playButton.setSelected(playing);
                    RadioPodcast podcast = DataManager.getSharedInstance().getPodcastFromCurrentList(intId);
                    if (podcast != null && podcast.duration > 0){
                        int percent = (int) ((float) ((double) trackTime / podcast.duration) * 100.0f);
                        MiniPlayer.this.trackStartTextView.setText(getDuration(trackTime));
                        MiniPlayer.this.trackProgress.setProgress(percent);
                        MiniPlayer.this.switchToPlayList();
                        updatePlayer(podcast);
                    }
                }
                else if(status.equals(AudioExoPlayer.PLAYER_STATUS_PAUSED)){
                    // Pause, stop and loading each only clear the play button's selected state.
                    playButton.setSelected(false);
                }
                else if(status.equals(AudioExoPlayer.PLAYER_STATUS_STOPED)){
                    playButton.setSelected(false);
                }
                else if(status.equals(AudioExoPlayer.PLAYER_STATUS_LOADING)){
                    playButton.setSelected(false);
                }
            }
        }
    };


}
