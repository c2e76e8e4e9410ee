/*
 * Plays either a playlist of tracks or one live HLS stream through a single ExoPlayer and reports
 * its state to the rest of the app as broadcast Intents with action PLAYER_INTENT_EVENT. For a
 * playlist, callers call loadPlayList, select a track with playAsset, then call preparePlayer and
 * startPlaying. For a live stream, loadLiveStream hands the URL to an ad stream manager, whose
 * AdPlayer callbacks drive load, play and pause here. preparePlayer builds a MediaItem from the
 * selected asset and restarts a once-a-second timer that broadcasts progress and enforces a sleep
 * timer kept in shared preferences. The Player.Listener callbacks turn ExoPlayer state changes
 * into the same statuses and advance to the next track when one ends during playback.
 */
package com.valrevia.ntv.exoplayer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.ad.core.adBaseManager.AdBaseManager;
import com.ad.core.adBaseManager.AdPlayer;
import com.ad.core.macro.PlayerCapabilities;
import com.ad.core.macro.PlayerState;
import com.ad.core.streaming.AdManagerStreamingSettings;
import com.ad.core.streaming.AdStreamManager;
import com.ad.core.video.AdVideoState;
import com.adswizz.core.streaming.AdswizzAdStreamManager;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered as listener on every player it builds, so all ExoPlayer callbacks arrive here.
 */
public class AudioExoPlayer  implements  Player.Listener{

  /**
   * Every broadcast carries PLAYER_EVENT_STATUS set to one of the status strings below; track id,
   * time and playing flag travel as extra strings keyed by the PLAYER_TRACK_* constants.
   */
  public static final String PLAYER_INTENT_EVENT="com.valrevia.ntv.exoplayer.event";
  public static final String PLAYER_EVENT_STATUS="com.valrevia.ntv.exoplayer.event.status";
  public static final String PLAYER_STATUS_PAUSED = "com.valrevia.ntv.exoplayer.status.paused";
  public static final String PLAYER_STATUS_PLAYING="com.valrevia.ntv.exoplayer.status.playing";
  public static final String PLAYER_STATUS_STOPED="com.valrevia.ntv.exoplayer.status.stoped";
  public static final String PLAYER_STATUS_LOADING="com.valrevia.ntv.exoplayer.status.loading";
  public static final String PLAYER_STATUS_TRACK="com.valrevia.ntv.exoplayer.track.update";
  public static final String PLAYER_TRACK_CHANGE="com.valrevia.ntv.exoplayer.track.change";
  public static final String PLAYER_TRACK_ID="com.valrevia.ntv.exoplayer.track.change.id";
  public static final String PLAYER_TRACK_PLAYING="com.valrevia.ntv.exoplayer.track.playing";
  public static final String PLAYER_TRACK_TIME="com.valrevia.ntv.exoplayer.track.time";




  /**
   * Index into assets of the selected track, or -1 after a new playlist until playAsset finds a
   * matching id.
   */
  int currentIndex=0;
  /**
   * True only while onPlayerError recovers, so preparePlayer builds a fresh player even though the
   * field is not null.
   */
  private boolean needRetrySource=false;
  SimpleExoPlayer player;
  String playUrl;
  String currentPlaylist="";
  Handler mainHandler;
  Context context;
  Timer timer;
  /**
   * Sleep-timer length in milliseconds, compared with the time elapsed since playStartDate; 0
   * means off.
   */
  int stopTimerDuration;
  PlayerAsset[] assets;
  Date playStartDate;
  PlayerAsset liveAsset;
  boolean isHlsStreaming;

  AdswizzAdStreamManager streamManager;
  public AudioExoPlayer(Context context) {
    // The constructor must run on a thread with a Looper, or requireNonNull throws; timer ticks
    // are posted back to this thread.
    mainHandler =new Handler(Objects.requireNonNull(Looper.myLooper()));
    this.context= context.getApplicationContext();
    this.stopTimerDuration=getStoptimerDuration();
    this.assets=null;
    this.playStartDate=null;
    this.liveAsset=new PlayerAsset();
    setupExoForHLS();
  }
  /**
   * Walks the whole cause chain, so a BehindLiveWindowException wrapped in other exceptions is
   * still found.
   */
  private static boolean isBehindLiveWindow(PlaybackException e) {
    Throwable cause = e.getCause();
    while (cause != null) {
      if (cause instanceof BehindLiveWindowException) {
        return true;
      }
      cause = cause.getCause();
    }
    return false;
  }

  /**
   * With a live target offset of 5000 ms, live playback aims to stay about five seconds behind the
   * live edge.
   */
  private void setupExoForHLS(){
    player =
      new SimpleExoPlayer.Builder(context)
        .setMediaSourceFactory(
          new DefaultMediaSourceFactory(context).setLiveTargetOffsetMs(5000))
        .build();
    player.addListener(this);

  }
  /**
   * The listener is removed before stop so the dying player sends no more callbacks; startPlaying
   * can later rebuild it through preparePlayer.
   */
  public void release(){
    if(player!=null){
      player.removeListener(this);
      player.stop();
      player.release();
      player=null;
      stopTimer();
    }
  }
  /**
   * A name equal to the current one keeps the existing array and index, but the mode still
   * switches to playlist; a null name never updates currentPlaylist, so every such call reloads.
   */
  public void loadPlayList(ArrayList<PlayerAsset> trackList, String name){
    if(!currentPlaylist.equals(name)){
      if(name!=null){
        currentPlaylist=name;
      }
      // -1 means no track is selected yet; playAsset must pick one before preparePlayer runs in
      // playlist mode.
      currentIndex=-1;
      int count = trackList.size();
      assets=null;
      // The array holds the same PlayerAsset objects as the list, and AdPlayer.load may rewrite
      // their assetUrl.
      assets=new PlayerAsset[count];
      int i=0;
      for (PlayerAsset pa:trackList){
        assets[i]=pa;
        i++;
      }

    }
    isHlsStreaming=false;


  }
  /**
   * Switches to live mode and at once starts the ad stream manager with the URL as its mount
   * point.
   */
  public void loadLiveStream(String liveUrl){
    this.liveAsset.assetUrl=liveUrl;
    isHlsStreaming=true;
    createStreamManager(liveUrl);
  }
  MediaItem prepareAsset(String playUrl,boolean isHls){
    Uri uri = Uri.parse(playUrl);
    if (uri!=null){
      if(isHls){
        // A maximum speed of 1.02 lets live playback run at most 2% fast to catch up to the target
        // offset.
        return new MediaItem.Builder().setUri(uri)
          .setLiveMaxPlaybackSpeed(1.02f)
          .build();
      }else{
        return new MediaItem.Builder().setUri(uri)
          .build();
      }
    }
    return null;
  }
  /**
   * In playlist mode currentIndex must already point at a valid asset.
   */
  public void preparePlayer(){

    if(player==null || needRetrySource){
      setupExoForHLS();
    }
    MediaItem mediaItem;
    if(!isHlsStreaming){
      mediaItem=prepareAsset(assets[currentIndex].assetUrl,isHlsStreaming);
    }else{
      mediaItem=prepareAsset(liveAsset.assetUrl,isHlsStreaming);
    }


    if(mediaItem!=null){
      player.setMediaItem(mediaItem);
      player.prepare();

    }
    playStartDate=new Date();

    // A live stream starts as soon as it is ready; a playlist track is prepared paused until
    // startPlaying.
    player.setPlayWhenReady(isHlsStreaming);
    // Cancelling first keeps only one timer running, however often the player is prepared.
    stopTimer();
    startTimer();
  }
  /**
   * Reports the play-when-ready flag of the current track, not whether audio is actually sounding.
   */
  public boolean checkTrackIsPlaying(int trackId){
    if(this.assets!=null && this.currentIndex>-1 && this.assets.length>this.currentIndex){
      if(trackId==this.assets[currentIndex].assetId){
        return isPlaying();
      }
    }
    return false;
  }
  public boolean isCurrentTrack(int trackId){
    if(this.assets!=null && this.currentIndex>-1 && this.assets.length>this.currentIndex){
      if(trackId==this.assets[currentIndex].assetId){
        return true;
      }
    }
    return false;
  }


  /**
   * The first tick comes after 10 ms and then every 1000 ms, on the Timer's own thread.
   */
  private void startTimer(){
      timer = new Timer();

      TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
          if(player!=null){
            HashMap<String,String> extras = new HashMap<String,String>(1);

            // The track, player position and state are read on the handler thread, not the Timer
            // thread, since a playlist may be loaded there meanwhile and the player may only be used
            // on its own thread, where it may have been released since this tick. The sleep-timer
            // check runs there too, about once a second.
            mainHandler.post(() -> {
              if(player==null) return;
              // Guards the -1 "no selection" index of a newly loaded playlist.
              if(!isHlsStreaming && assets!=null && currentIndex>-1 && assets.length>currentIndex){
                extras.put(PLAYER_TRACK_ID,String.valueOf(assets[currentIndex].assetId));
              }
              extras.put(PLAYER_TRACK_TIME,String.valueOf(player.getCurrentPosition()));
              extras.put(PLAYER_TRACK_PLAYING,String.valueOf(isPlaying()));
              broadCastPlayerStatus(PLAYER_STATUS_TRACK,extras);
              checkIfShouldStop();
            });

          }
        }
      };
      timer.schedule(timerTask, 10, 1000);

  }
  /**
   * Once a duration is set, the first tick with no start date starts the count. Example: with
   * 1800000 stored and counting from t, the first tick after t + 1800000 ms pauses playback, stops
   * the timer and broadcasts stopped.
   */
  private void checkIfShouldStop(){
    // 0 means no sleep timer; it is re-read from preferences each tick, so a newly stored value,
    // or 0 when the user turns it off, takes effect without a restart.
    stopTimerDuration=getStoptimerDuration();
    if(playStartDate!=null && stopTimerDuration>0){
      long current=new Date().getTime();

      long start = playStartDate.getTime();
      long dif=current-start;

      if(dif>stopTimerDuration){
        stopPlaying();
        // No further ticks run; one already posted to the handler finds the timer gone and does
        // nothing new.
        stopTimer();
        // Storing 0 keeps the next session and the next tick from re-arming the sleep timer.
        clearStopTimerDuration();
        broadCastPlayerStatus(PLAYER_STATUS_STOPED,null);
        // Cleared so the else branch starts a new count only if a new duration is later stored.
        playStartDate=null;
      }
    }else{
      if(stopTimerDuration>0){
        playStartDate=new Date();
      }
    }
  }
  private void clearStopTimerDuration(){
    if(this.context!=null){
      SharedPreferences shared = this.context.getSharedPreferences("DataPrefs", Context.MODE_PRIVATE);
      if(shared!=null){
        SharedPreferences.Editor editor = shared.edit();
        editor.putInt("StopTimer", 0);
        // Written asynchronously.
        editor.apply();
      }
    }
  }
  private void stopTimer(){
    if(timer!=null){
      timer.cancel();
      timer.purge();
      timer=null;
    }
  }
  /**
   * Returns 0 when no value is stored.
   */
  public int getStoptimerDuration(){
    SharedPreferences shared = this.context.getSharedPreferences("DataPrefs", Context.MODE_PRIVATE);
    if(shared!=null){
      return shared.getInt("StopTimer",0);
    }else{
      return 0;
    }

  }
  public void startPlaying(){
    // A player released by a stop is prepared again with the stream or track it had.
    if(player==null && (isHlsStreaming || (assets!=null && currentIndex>-1))){
      preparePlayer();
    }
    if(player!=null){
      player.setPlayWhenReady(true);
    }
  }
  /**
   * Only pauses; the player, its media and the timer are kept.
   */
  public void stopPlaying(){
    if(player!=null){
      player.setPlayWhenReady(false);
    }

  }
  public boolean isPlaying(){
    if(player!=null){
      return player.getPlayWhenReady();
    }
    return false;
  }
  public void setVolume(float volumeLevel){
    if(player!=null){
      player.setVolume(volumeLevel);
    }
  }
  public void seekTo(long time){
    if(player!=null){
      player.seekTo(time);
    }
  }
  /**
   * Advances only when a later track exists. It returns the new assetId, or 0 when at the last
   * index or when no MediaItem is built. For example, with three assets at index 2 it returns 0
   * and changes nothing.
   */
  public int nextTrack(){
    if(assets!=null && currentIndex<assets.length-1){
      currentIndex++;
      MediaItem mediaItem=prepareAsset(assets[currentIndex].assetUrl,isHlsStreaming);
      if(mediaItem!=null){
        player.setMediaItem(mediaItem);
        player.prepare();
        player.setPlayWhenReady(true);
        HashMap<String,String> extras = new HashMap<String,String>(1);
        int next=assets[currentIndex].assetId;
        extras.put(PLAYER_TRACK_ID,String.valueOf(assets[currentIndex].assetId));
        broadCastPlayerStatus(PLAYER_TRACK_CHANGE,extras);
        return  next;
      }else{
        broadCastPlayerStatus(PLAYER_STATUS_STOPED,null);
      }
    }
    return 0;
  }
  /**
   * The old track is paused before the new one is set, then the new one plays at once.
   */
  public int prevTrack(){
    if(assets!=null && currentIndex>0){
      currentIndex--;
      stopPlaying();
      MediaItem mediaItem=prepareAsset(assets[currentIndex].assetUrl,isHlsStreaming);
      if(mediaItem!=null){
        player.setMediaItem(mediaItem);
        player.prepare();
        player.setPlayWhenReady(true);
        HashMap<String,String> extras = new HashMap<String,String>(1);
        int next=assets[currentIndex].assetId;
        extras.put(PLAYER_TRACK_ID,String.valueOf(assets[currentIndex].assetId));
        broadCastPlayerStatus(PLAYER_TRACK_CHANGE,extras);
        return  next;
      }else{
        broadCastPlayerStatus(PLAYER_STATUS_STOPED,null);
      }

    }
    return 0;
  }
  /**
   * Each map entry becomes a string extra; a null map sends the status alone.
   */
  void broadCastPlayerStatus(String status, HashMap<String,String> extras){
    Intent intent = new Intent(PLAYER_INTENT_EVENT);
    intent.putExtra(PLAYER_EVENT_STATUS,status);
    if(extras!=null){
      for(String key:extras.keySet()){
        intent.putExtra(key,extras.get(key));
      }
    }
    context.sendBroadcast(intent);
  }

  @Override
  public void onIsLoadingChanged(boolean isLoading) {
    // Only a change to loading is broadcast; the end of loading sends nothing.
    if(isLoading){
      broadCastPlayerStatus(PLAYER_STATUS_LOADING,null);
    }

  }

  @Override
  public void onPlaybackStateChanged(int playbackState) {
      // Only playback-state changes land here, so a play/pause toggle while already ready does not
      // call this method. A live stream reports track id "0".
      if(playbackState==Player.STATE_READY){
        if(player.getPlayWhenReady()){
          HashMap<String,String> extras = new HashMap<String,String>(1);
          if(isHlsStreaming){
            extras.put(PLAYER_TRACK_ID,"0");

          }else{
            extras.put(PLAYER_TRACK_ID,String.valueOf(assets[currentIndex].assetId));
          }

          broadCastPlayerStatus(PLAYER_STATUS_PLAYING,extras);
        }else{
          broadCastPlayerStatus(PLAYER_STATUS_PAUSED,null);
        }
      }else if(playbackState==Player.STATE_ENDED){
        broadCastPlayerStatus(PLAYER_STATUS_STOPED,null);
        if(!isHlsStreaming){
          // Auto-advance happens only while playback is still wanted and a later track exists.
          if(player.getPlayWhenReady() && assets.length-1>currentIndex){
            nextTrack();
          }
        }
      }

  }

  @Override
  public void onPlayerError(PlaybackException error) {
    // The flag is set before preparePlayer so a new player replaces the released one, then cleared
    // so later prepares reuse it.
    if (isBehindLiveWindow(error)) {
      // The segment being played has fallen out of the live window;
      // recreate the player so playback can start again from a recent live window.
      needRetrySource = true;
      player.release();
      preparePlayer();
      needRetrySource = false;
    } else {
      broadCastPlayerStatus(PLAYER_STATUS_STOPED,null);
    }


  }
  public String getPlayListName(){
    return currentPlaylist;
  }
  /**
   * Selects the track only: it switches to playlist mode and keeps the old index when no id
   * matches. Nothing is prepared until preparePlayer or startPlaying.
   */
  public void playAsset(int assetId){
    isHlsStreaming=false;
    if(this.assets!=null){
      for(int i=0;i<this.assets.length;i++){
        if(this.assets[i].assetId==assetId){
          currentIndex=i;
          break;
        }
      }

    }
  }
  private void createStreamManager(String mountPoint){
    // Every ad stream callback is left empty, so ad events cause no broadcasts.
    AdStreamManager.Listener listener = new AdStreamManager.Listener() {
      public void adBreakEnded(AdStreamManager manager, AdBaseManager baseManager) {

      }
      public void adBreakStarted(AdStreamManager manager, AdBaseManager baseManager) {

      }


      public void didFinishPlayingUrl(AdStreamManager manager, Uri url) {

      }
      public void didPausePlayingUrl(AdStreamManager manager, Uri url) {

      }
      public void didResumePlayingUrl(AdStreamManager manager, Uri url) {

      }

      public void onError(AdStreamManager manager, Error error) {

      }

      public void onMetadataChanged(AdStreamManager manager, AdPlayer.MetadataItem metadata) {

      }
      public void willStartPlayingUrl(AdStreamManager manager, Uri url) {

      }
    };


    // Adapter through which the ad stream manager controls and queries this object's ExoPlayer.
    AdPlayer adPlayer = new AdPlayer() {

      public double getCurrentTime() {
        // Position in milliseconds, widened to double.
        return player.getCurrentPosition();
      }



      public Double getDuration() {
        return (double) player.getDuration();
      }



      public float getVolume() {
        return player.getVolume();
      }



      public boolean isBufferingWhilePaused() {
        return false;
      }



      // The URL is written into the live asset or the selected track, and preparePlayer then loads
      // it into the player.
      public void load(String url) {

        if(isHlsStreaming){
          liveAsset.assetUrl=url;
        }else{
          if(currentIndex>-1 && assets.length>currentIndex){
            assets[currentIndex].assetUrl=url;
          }
        }
        preparePlayer();
        Log.i("ADSWIZZURLDECO",url);
      }


      public void pause() {
        stopPlaying();
      }


      // Goes through startPlaying, so a player that has been released is rebuilt first.
      public void play() {
        startPlaying();
      }


      public void setVideoState(AdVideoState adVideoState) {

      }


      public void setVolume(float volume) {
        player.setVolume(volume);
      }

      // Advertises autoplay as its only capability.
      public List<PlayerCapabilities> getPlayerCapabilities() {
        ArrayList<PlayerCapabilities> capabilities = new ArrayList<PlayerCapabilities>();
        capabilities.add(PlayerCapabilities.AUTOPLAY);
        return capabilities;
      }
      public List<PlayerState> getPlayerState() {
        ArrayList<PlayerState> states = new ArrayList<PlayerState>();
        states.add(PlayerState.FOREGROUND);
        states.add(PlayerState.BACKGROUND);
        return states;
      }

      // No status object is supplied to the manager.
      public AdPlayer.Status status() {
        return null;
      }


      public void addListener(AdPlayer.Listener adController) {

      }


      public void clearVideoSurface(Surface surface) {

      }


      public void dequeue(int i) {

      }


      public void enqueue(String s, int i) {

      }


      public boolean getCacheAssetsHint() {
        return false;
      }


      public boolean getEnqueueEnabledHint() {
        return false;
      }


      // Fixed name and version strings reported to the ad library.
      public String getName() {
        return "Ntv Radyo Player";
      }


      public String getVersion() {
        return "1.0";
      }


      public void removeListener(AdPlayer.Listener adController) {

      }


      // Releases the whole player and its timer; later playback has to rebuild it.
      public void reset() {
        AudioExoPlayer.this.release();
      }


      public void seekToTrackEnd() {

      }


      public void setCacheAssetsHint(boolean b) {

      }


      public void setEnqueueEnabledHint(boolean b) {

      }


      public void setVideoSurface(Surface surface) {

      }
    };
    AdManagerStreamingSettings settings=new AdManagerStreamingSettings.Builder().
      adPlayerInstance(adPlayer).
      build();

    // The manager starts from the mount point given to play; in live mode this object's player
    // receives its URL through adPlayer.load or startPlaying.
    streamManager=new AdswizzAdStreamManager(settings);
    streamManager.addListener(listener);

    streamManager.play(mountPoint);



  }
}
