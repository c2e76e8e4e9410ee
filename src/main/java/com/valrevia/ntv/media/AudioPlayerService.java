/*
 * Runs audio playback as a started Android service driven by intents. onStartCommand passes each
 * action to processCommand, which creates the media session and requests audio focus on first use.
 * processPlayerCommand then drives the shared AudioExoPlayer for the live stream, a playlist, a
 * single item, skips, seeks and volume. The player reports its status back by broadcast, and
 * playerEventReceiver turns that into isPlaying, currentTrackId and a rebuilt media notification
 * whose buttons are PendingIntents aimed back at this service. Audio focus changes pause, duck,
 * release or resume the player, and a stored preference written by the play/pause paths decides
 * whether regaining focus restarts playback.
 */
package com.valrevia.ntv.media;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.valrevia.ntv.PlayerActivity;
import com.valrevia.ntv.R;
import com.valrevia.ntv.exoplayer.AudioExoPlayer;
import com.valrevia.ntv.exoplayer.PlayerAsset;
import com.valrevia.ntv.models.RadioPodcast;
import com.valrevia.ntv.utility.DataManager;
import com.valrevia.ntv.utility.ImageCache;

import java.util.ArrayList;

/**
 * Registers itself as the audio focus listener in initMediaSessions and abandons focus in
 * onDestroy. Clients drive it with start intents carrying the action strings below.
 */
public class AudioPlayerService extends Service implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Intent actions handled by processPlayerCommand; each is matched with equals, so a sender
     * must use these exact strings.
     */
    public static final String SERVICE_COMMAND_LIVE = "com.valrevia.ntv.service.live";
    public static final String SERVICE_COMMAND_PLAYLIST = "com.valrevia.ntv.service.playlist";
    public static final String SERVICE_COMMAND_PLAY_ITEM = "com.valrevia.ntv.service.play.tem";
    public static final String SERVICE_COMMAND_TRACK_NEXT = "com.valrevia.ntv.service.track.next";
    public static final String SERVICE_COMMAND_TRACK_PREV = "com.valrevia.ntv.service.track.prev";
    public static final String SERVICE_COMMAND_PLAY_PAUSE = "com.valrevia.ntv.service.start";
    public static final String SERVICE_COMMAND_STOP = "com.valrevia.ntv.service.stop";
    public static final String SERVICE_COMMAND_SEEK = "com.valrevia.ntv.service.seek";
    public static final String SERVICE_COMMAND_VOLUME = "com.valrevia.ntv.service.volume";

    public static final String SERVICE_COMMAND_RESET = "com.valrevia.ntv.service.reset";

    /**
     * Extra keys read from command intents: the volume as a float, the seek target as a long, and
     * the track direction as a long written by generateAction.
     */
    public static final String PLAYER_VOLUME = "VOLUME";
    public static final String PLAYER_SEEK = "com.valrevia.ntv.service.seek.to";
    public static final String PLAYER_TRACK_DIRECTION = "com.valrevia.ntv.service.track.direction";

    /**
     * Extras for the PLAYLIST and PLAY_ITEM commands; URLS and IDS are parallel arrays and must
     * have the same length for the playlist to be built.
     */
    public static final String PLAYLIST_NAME = "NAME";
    public static final String PLAYLIST_IDS = "IDS";
    public static final String PLAYLIST_URLS = "URLS";
    public static final String PLAYLIST_PLAY_ID = "PLAY_THIS";


    /**
     * Shared player; it is null after a permanent focus loss or onDestroy, so command paths either
     * create a new one or skip their work when it is null.
     */
    AudioExoPlayer exoPlayer;
    /**
     * Set from player broadcasts in playerEventReceiver; the isPlaying() method asks the player
     * directly instead of reading this field.
     */
    boolean isPlaying;
    /**
     * 0 stands for the live stream; a positive id selects a podcast, which makes buildNotification
     * show its title, image and previous/next buttons. LIVE resets it to 0, while PLAY_ITEM, skips
     * and track-change broadcasts set it.
     */
    int currentTrackId = 0;
    /**
     * Fraction of the music stream's maximum level, from 0 to 1; for example level 5 of 15 gives
     * about 0.33.
     */
    float volume = 0.3f;
    /**
     * Registered in onCreate and replaced or unregistered by registerForConnectivity and
     * onDestroy.
     */
    ConnectivityBroadCastReceiver connectivityBroadCastReceiver;
    /**
     * Delete intent of the notification, which sends STOP; cancelled in onDestroy.
     */
    PendingIntent pendingIntent;
    boolean userStopped;
    /**
     * The first buildNotification call promotes the service with startForeground, and later calls
     * only re-notify. STOP and onUnbind clear this flag.
     */
    private boolean startedForeground;


    private final CharSequence NOTIFICATION_CHANNEL_NAME = "NTV Radyo Oynatıcı";
    /**
     * Created together by initMediaSessions; transport-control calls through the controller reach
     * the session callback, which reposts the notification.
     */
    private MediaSessionCompat mSession;
    private MediaControllerCompat mController;


    /**
     * One id is shared by startForeground, notify and cancel, so every update replaces the same
     * notification.
     */
    private static final int NOTIFICATION_ID = 412;
    /**
     * The builder last posted; only its own image fetch may post it again.
     */
    private NotificationCompat.Builder lastNotification;

    @Override
    public void onAudioFocusChange(int focusChange) {
        // On regaining focus the player resumes only if the stored preference allows it, and its
        // volume is reset from the system music level, which also undoes any ducking.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (exoPlayer != null) {
                if (!exoPlayer.isPlaying()) {
                    //start the player only if auto start is allowed
                    if (canStartStream()) {
                        exoPlayer.startPlaying();
                    }
                }
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // The integer levels are cast to float before dividing, so level 7 of 15 gives
                // about 0.47 rather than 0.
                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                //match the music stream volume
                volume = (float) currentVolume / maxVolume;
                exoPlayer.setVolume(volume);
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // A permanent loss releases and drops the player; LIVE, PLAY_ITEM, or RESET on the
            // live stream, creates a new one later.
            if (exoPlayer != null) {
                exoPlayer.release();
                exoPlayer = null;
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            // A transient loss stops the player without releasing it, so the GAIN branch can
            // resume the same stream.
            if (exoPlayer != null) {
                if (exoPlayer.isPlaying()) {
                    exoPlayer.stopPlaying();
                }
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // Volume drops to a fixed 0.1 while ducked; the GAIN branch restores it from the
            // system level.
            if (exoPlayer != null) {
                if (exoPlayer.isPlaying()) {
                    exoPlayer.setVolume(0.1f);
                }
            }
        }

    }

    /**
     * Returns no binder, so commands arrive through onStartCommand rather than through a bound
     * interface.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The first command creates the media session and requests audio focus before dispatch;
     * buildNotification needs the session for its token.
     */
    private void processCommand(Intent intent) {
        String action = intent.getAction();

        if (mSession == null) {
            initMediaSessions();
        }

        processPlayerCommand(intent, action);
    }

    /**
     * The intent must carry an action, since it is matched by calling equals on it.
     */
    private void processPlayerCommand(Intent intent, String action) {
        // LIVE is a separate if, so the else-if chain below is still evaluated afterwards, but
        // none of its actions equal LIVE.
        if (action.equals(SERVICE_COMMAND_LIVE)) {
            currentTrackId = 0;
            if (exoPlayer == null) {
                exoPlayer = new AudioExoPlayer(this);
            }
            exoPlayer.release();
            // Radio config is loaded on demand when it is missing, because its live HLS URL is
            // read on the next line.
            if (DataManager.getSharedInstance().config == null) {
                DataManager.getSharedInstance().loadRadioInfo(this);
            }
            exoPlayer.loadLiveStream(DataManager.getSharedInstance().config.liveHlsURL);
            // Posts the notification with a pause button; on the first call this also promotes the
            // service to the foreground.
            buildNotification(generateAction(android.R.drawable.ic_media_pause, "Duraklat", SERVICE_COMMAND_PLAY_PAUSE, 0));
        }

        // STOP clears the auto-start preference so a later focus gain does not restart playback.
        // In the foreground, stopForeground(false) leaves the foreground but keeps the
        // notification; otherwise the service stops itself.
        if (action.equals(SERVICE_COMMAND_STOP)) {
            if (exoPlayer != null) {
                exoPlayer.stopPlaying();
                exoPlayer.release();
            }
            denyStartStream();
            if (startedForeground) {
                stopForeground(false);
                // The next notification promotes the service again.
                startedForeground = false;
            } else {
                stopSelf();
            }
        } else if (action.equals(SERVICE_COMMAND_PLAYLIST)) {
            // Builds one PlayerAsset per URL/id pair, for example URLS {a, b} with IDS {7, 9}
            // gives (a, 7) and (b, 9). The assets are loaded only when the playlist name differs
            // from the one already loaded.
            if (exoPlayer == null) {
                exoPlayer = new AudioExoPlayer(this);
            }
            exoPlayer.release();
            String playListName = intent.getStringExtra(PLAYLIST_NAME);
            String[] playListURLs = intent.getStringArrayExtra(PLAYLIST_URLS);
            int[] playListIds = intent.getIntArrayExtra(PLAYLIST_IDS);

            if ((playListURLs != null) && (playListIds != null) && (playListURLs.length == playListIds.length)) {
                int count = playListURLs.length;
                ArrayList<PlayerAsset> playerAssets = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    PlayerAsset asset = new PlayerAsset();
                    asset.assetUrl = playListURLs[i];
                    asset.assetId = playListIds[i];
                    playerAssets.add(asset);
                }
                if (!exoPlayer.getPlayListName().equals(playListName)) {
                    exoPlayer.loadPlayList(playerAssets, playListName);
                }
            }
        } else if (action.equals(SERVICE_COMMAND_RESET)) {
            // RESET only acts on the live stream; with a podcast selected it does nothing.
            if (currentTrackId == 0) {
                if (exoPlayer == null) {
                    // A new player, e.g. after a permanent focus loss, has no stream yet.
                    exoPlayer = new AudioExoPlayer(this);
                    exoPlayer.loadLiveStream(DataManager.getSharedInstance().config.liveHlsURL);
                }
                // Releasing, preparing and starting in this order restarts the live stream from a
                // fresh prepare.
                exoPlayer.release();
                exoPlayer.preparePlayer();
                exoPlayer.startPlaying();
                buildNotification(generateAction(android.R.drawable.ic_media_pause, "Duraklat", SERVICE_COMMAND_PLAY_PAUSE, 0));
            }
        } else if (action.equals(SERVICE_COMMAND_PLAY_PAUSE)) {
            // Toggles by asking the player directly. Pausing clears the auto-start preference and
            // playing sets it, so later focus gains follow the last choice.
            if (isPlaying()) {
                //Duraklat
                denyStartStream();
                pausePlaying();
            } else {
                //Çal
                allowStartStream();
                startPlaying();
            }
        } else if (action.equals(SERVICE_COMMAND_PLAY_ITEM)) {
            // A missing id extra defaults to 0. A different track is loaded, prepared and started;
            // the same track toggles between pause and resume, as PLAY_PAUSE does.
            int trackId = intent.getIntExtra(PLAYLIST_PLAY_ID, 0);
            if (exoPlayer == null) {
                exoPlayer = new AudioExoPlayer(this);
            }
            if (!exoPlayer.isCurrentTrack(trackId)) {
                currentTrackId = trackId;
                exoPlayer.release();
                exoPlayer.playAsset(trackId);
                exoPlayer.preparePlayer();
                exoPlayer.startPlaying();
                allowStartStream();
                buildNotification(generateAction(android.R.drawable.ic_media_pause, "Duraklat", SERVICE_COMMAND_PLAY_PAUSE, 0));
            } else {
                if (exoPlayer.checkTrackIsPlaying(trackId)) {
                    //if it is playing pause playback
                    denyStartStream();
                    pausePlaying();
                } else {
                    //otherwise resume playback
                    allowStartStream();
                    startPlaying();
                }
            }
        } else if (action.equals(SERVICE_COMMAND_TRACK_NEXT)) {
            //Sonraki
            nextTrack();
        } else if (action.equals(SERVICE_COMMAND_TRACK_PREV)) {
            //Önceki
            prevTrack();
        } else if (action.equals(SERVICE_COMMAND_SEEK)) {
            // A missing seek extra seeks to position 0.
            long seekTo = intent.getLongExtra(PLAYER_SEEK, 0);
            seekTo(seekTo);
        } else if (action.equals(SERVICE_COMMAND_VOLUME)) {
            if (exoPlayer != null) {
                // A missing extra gives 0.1. The value goes to the player only; the local shadows
                // the volume field, so the field is left unchanged.
                float volume = intent.getFloatExtra(PLAYER_VOLUME, 0.1f);
                exoPlayer.setVolume(volume);
            }
        }
    }

    @Override
    public void onCreate() {
        // Receivers are registered here and unregistered in onDestroy, so they last for the whole
        // life of the service; the media session waits for the first command.
        super.onCreate();
        isPlaying = false;
        userStopped = false;
        startedForeground = false;
        exoPlayer = new AudioExoPlayer(this);
        registerForConnectivity();
        registerPlayerEvents();

        // Starts the stored volume at the system music level, using the same ratio as a focus
        // gain.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        //match the music stream volume
        volume = (float) currentVolume / maxVolume;

    }

    private void registerPlayerEvents() {
        // Player broadcasts sent with PLAYER_INTENT_EVENT reach playerEventReceiver.
        IntentFilter exoPlayerEvents = new IntentFilter(AudioExoPlayer.PLAYER_INTENT_EVENT);
        registerReceiver(playerEventReceiver, exoPlayerEvents);
    }

    private void unregisterPlayerEvents() {
        unregisterReceiver(playerEventReceiver);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is skipped; the restart mode returned is whatever the base Service
        // returns.
        if (intent != null)
            processCommand(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Releases the player, both receivers, the delete intent and the notification before the
        // session and audio focus.
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }
        if (connectivityBroadCastReceiver != null) {
            unregisterReceiver(connectivityBroadCastReceiver);
            connectivityBroadCastReceiver = null;
        }
        unregisterPlayerEvents();
        if (pendingIntent != null) {
            pendingIntent.cancel();
            pendingIntent = null;
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(AudioPlayerService.this);
        notificationManager.cancel(NOTIFICATION_ID);

        // The session and audio focus exist only once a command has run.
        if (mSession != null) {
            mSession.release();
            mSession = null;
        }
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        super.onDestroy();
    }

    private void registerForConnectivity() {
        // Replaces any existing receiver, so at most one is registered at a time.
        if (connectivityBroadCastReceiver != null) {
            unregisterReceiver(connectivityBroadCastReceiver);
            connectivityBroadCastReceiver = null;
        }
        connectivityBroadCastReceiver = new ConnectivityBroadCastReceiver();
        registerReceiver(connectivityBroadCastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void pausePlaying() {
        // Stops the player, then calls pause on the transport controls so the session's onPause
        // reposts the notification with a play button.
        if (exoPlayer != null) {
            exoPlayer.stopPlaying();
            if (mController != null) {
                if (mController.getTransportControls() != null) {
                    mController.getTransportControls().pause();
                }
            }
        }
    }

    private void startPlaying() {
        // Starts the player, then calls play on the transport controls; the session's onPlay may
        // start the live stream and reposts the notification with a pause button.
        if (exoPlayer != null) {
            exoPlayer.startPlaying();
            if (mController != null) {
                if (mController.getTransportControls() != null) {
                    mController.getTransportControls().play();
                }
            }
        }
    }

    /**
     * Stops the current track before asking the player to step back; skipToPrevious then reaches
     * onSkipToPrevious, which reposts the notification.
     */
    private void prevTrack() {
        if (exoPlayer != null) {
            exoPlayer.stopPlaying();
            // The returned id is kept so the notification shows the new track; 0 means there was
            // none to move to, and the current one stays.
            int trackId = exoPlayer.prevTrack();
            if (trackId > 0)
                currentTrackId = trackId;
            if (mController != null) {
                if (mController.getTransportControls() != null) {
                    mController.getTransportControls().skipToPrevious();
                }
            }
        }
    }

    /**
     * Mirror of prevTrack stepping forward; skipToNext reaches onSkipToNext, which reposts the
     * notification.
     */
    private void nextTrack() {
        if (exoPlayer != null) {
            exoPlayer.stopPlaying();
            int trackId = exoPlayer.nextTrack();
            if (trackId > 0)
                currentTrackId = trackId;
            if (mController != null) {
                if (mController.getTransportControls() != null) {
                    mController.getTransportControls().skipToNext();
                }
            }
        }
    }

    private void seekTo(long seekTo) {
        // The position goes unchanged to both the player and the session, whose onSeekTo only
        // calls the base method.
        if (exoPlayer != null) {
            exoPlayer.seekTo(seekTo);
            if (mController != null) {
                if (mController.getTransportControls() != null) {
                    mController.getTransportControls().seekTo(seekTo);
                }
            }
        }
    }

    public boolean isPlaying() {
        boolean isExoPlayerPlaying = false;
        // Reads the player rather than the isPlaying field, so the result is false whenever the
        // player is null.
        if (exoPlayer != null) {
            isExoPlayerPlaying = exoPlayer.isPlaying();
            Log.d("ExoPlayer", "Exo Player is Playing: " + isExoPlayerPlaying);
        }
        return isExoPlayerPlaying;
    }

    /**
     * Wraps a command for this service in a PendingIntent. The request code is 3 unless
     * trackDirection is positive, for example 2 gives code 2 plus the extra. Every caller here
     * passes 0, so all buttons share code 3 and stay distinct through their actions.
     */
    private NotificationCompat.Action generateAction(int icon, String title, String intentAction, long trackDirection) {
        Intent intent = new Intent(getApplicationContext(), AudioPlayerService.class);
        intent.setAction(intentAction);
        long requestCode = 3;
        if (trackDirection > 0) {
            requestCode = trackDirection;
            intent.putExtra(PLAYER_TRACK_DIRECTION, trackDirection);
        }
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), (int) requestCode, intent, 0);
        return new NotificationCompat.Action.Builder(icon, title, pendingIntent).build();
    }

    /**
     * Requires mSession, since its token is read first. For a positive currentTrackId the podcast
     * supplies title, subtitle and image URL; otherwise the default texts and launcher icon are
     * used.
     */
    private void buildNotification(NotificationCompat.Action action) {

        androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();

        style.setMediaSession(mSession.getSessionToken());

        Intent intent = new Intent(AudioPlayerService.this, AudioPlayerService.class);
        intent.setAction(AudioPlayerService.SERVICE_COMMAND_STOP);
        // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds.
        pendingIntent = PendingIntent.getService(AudioPlayerService.this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String title = "NTV Radyo";
        String subTitle = "Habere ulaşmanın en kolay yolu!";
        String imageUrl = "";

        if (currentTrackId > 0) {
            RadioPodcast radioPodcast = DataManager.getSharedInstance().getPodcastFromCurrentList(currentTrackId);
            if (radioPodcast != null) {

                if (radioPodcast.programTitle != null)
                    subTitle = radioPodcast.programTitle;

                if (radioPodcast.title != null)
                    title = radioPodcast.title;

                imageUrl = radioPodcast.imageUrl;
            }
        }

        Bitmap largeIcon = null;
        if (imageUrl != null) {
            if (imageUrl.length() > 0) {
                largeIcon = ImageCache.getInstance().getBigImage(imageUrl);
            }
        }

        // A cached image is shown at once and needs no fetch. A URL with no cached image shows the
        // launcher icon and keeps the URL for the fetch below; an empty URL becomes null, so no
        // fetch starts.
        if (largeIcon == null) {
            largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            if (imageUrl == null || imageUrl.length() <= 0) {
                imageUrl = null;
            }
        } else {
            imageUrl = null;
        }

        // Tapping opens PlayerActivity. For a podcast the intent carries the track id and a
        // NotificationControl action, and the id is also the request code, so the live stream (0)
        // and each podcast get separate PendingIntents.
        Intent openIntent = new Intent(getApplicationContext(), PlayerActivity.class);
        if (currentTrackId > 0) {
            openIntent.setAction("NotificationControl");
            openIntent.putExtra(AudioExoPlayer.PLAYER_TRACK_ID, currentTrackId);
        }
        PendingIntent pendingOpenIntent = PendingIntent.getActivity(getApplicationContext(), currentTrackId, openIntent, 0);


        // Android O and newer need a notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The system keeps the settings of a channel that already exists apart from its name
            // and description, so calling this on every build does not reset it.
            NotificationChannel notificationChannel = new NotificationChannel("0001",
                    NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder notification = new NotificationCompat.Builder(AudioPlayerService.this, "0001")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(subTitle)
                .setDeleteIntent(pendingIntent)
                .setContentIntent(pendingOpenIntent)
                .setLargeIcon(largeIcon)
                .setStyle(style);

        // Podcasts get previous, play/pause and next, all three in the compact view; the live
        // stream gets only play/pause. The indexes in setShowActionsInCompactView follow the
        // addAction order.
        if (currentTrackId > 0) {
            notification.addAction(generateAction(android.R.drawable.ic_media_previous, "Bir Önceki", SERVICE_COMMAND_TRACK_PREV, 0));
            notification.addAction(action);
            notification.addAction(generateAction(android.R.drawable.ic_media_next, "Bir sonraki", SERVICE_COMMAND_TRACK_NEXT, 0));
            style.setShowActionsInCompactView(0, 1, 2);
        } else {
            notification.addAction(action);
            style.setShowActionsInCompactView(0);
        }

        if (imageUrl != null) {
            // The callback rebuilds this same builder with the fetched image and posts it under
            // the same id, unless a newer notification has been built meanwhile.
            fetchBitmapFromURLAsync(imageUrl, notification);
        }
        // The stale check in fetchBitmapFromURLAsync compares the fetched builder against this
        // field.
        lastNotification = notification;

        // Later updates go through notify, so startForeground is called only once until STOP or
        // onUnbind resets the flag.
        if (!startedForeground) {
            startedForeground = true;
            startForeground(NOTIFICATION_ID, notification.build());
        } else {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(AudioPlayerService.this);
            notificationManager.notify(NOTIFICATION_ID, notification.build());
        }
    }

    /**
     * Hands the URL to ImageCache and, when it reports back, reposts the given builder with the
     * big image under NOTIFICATION_ID. The small image and the URL from the callback are not used,
     * and the comparison is by reference.
     */
    private void fetchBitmapFromURLAsync(@NonNull String url, @NonNull NotificationCompat.Builder builder) {
        ImageCache imageCache = ImageCache.getInstance();
        imageCache.fetch(url, new ImageCache.FetchListener() {
            @Override
            public void onFetched(String imageUrl, Bitmap bigImage, Bitmap smallImage) {
                // A notification built since then shows the current state; this one is stale.
                if (builder != lastNotification)
                    return;
                builder.setLargeIcon(bigImage);
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(AudioPlayerService.this);
                notificationManager.notify(NOTIFICATION_ID, builder.build());
            }
        });
    }

    /**
     * Maps player status broadcasts to the isPlaying field and a notification with the matching
     * button: track change and playing show pause, paused and stopped show play. A track change
     * also parses the new id, so a missing or non-numeric id becomes 0 and switches the
     * notification to the live layout.
     */
    BroadcastReceiver playerEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String playerEvent = intent.getStringExtra(AudioExoPlayer.PLAYER_EVENT_STATUS);
            if (playerEvent != null) {
                if (playerEvent.equals(AudioExoPlayer.PLAYER_TRACK_CHANGE)) {
                    isPlaying = true;
                    String trackValue = intent.getStringExtra(AudioExoPlayer.PLAYER_TRACK_ID);
                    currentTrackId = getTrackId(trackValue);

                    if (exoPlayer != null)
                        buildNotification(generateAction(android.R.drawable.ic_media_pause, "Duraklat", SERVICE_COMMAND_PLAY_PAUSE, 0));
                } else if (playerEvent.equals(AudioExoPlayer.PLAYER_STATUS_PLAYING)) {
                    isPlaying = true;
                    if (exoPlayer != null)
                        buildNotification(generateAction(android.R.drawable.ic_media_pause, "Duraklat", SERVICE_COMMAND_PLAY_PAUSE, 0));
                } else if (playerEvent.equals(AudioExoPlayer.PLAYER_STATUS_PAUSED)) {
                    isPlaying = false;
                    if (exoPlayer != null)
                        buildNotification(generateAction(android.R.drawable.ic_media_play, "Çal", SERVICE_COMMAND_PLAY_PAUSE, 0));
                } else if (playerEvent.equals(AudioExoPlayer.PLAYER_STATUS_STOPED)) {
                    isPlaying = false;
                    if (exoPlayer != null)
                        buildNotification(generateAction(android.R.drawable.ic_media_play, "Çal", SERVICE_COMMAND_PLAY_PAUSE, 0));
                }
            }
        }
    };

    /**
     * For example "42" gives 42, and null or "abc" gives 0, since parse failures fall through to
     * the default.
     */
    private int getTrackId(String trackId) {
        int id = 0;
        try {
            if (trackId != null)
                id = Integer.parseInt(trackId);
        } catch (Exception e) {

        }
        return id;
    }

    /**
     * The flag lives in a private preferences file and defaults to false, so a focus gain before
     * any play command does not start playback.
     */
    public boolean canStartStream() {
        SharedPreferences streamingPrefs = getSharedPreferences("StreamingPrefs", MODE_PRIVATE);
        return ((streamingPrefs != null) ? streamingPrefs.getBoolean("AllowAutoStart", false) : false);
    }

    /**
     * apply writes to disk in the background but updates the in-memory value at once, so
     * canStartStream sees the change immediately.
     */
    public void allowStartStream() {
        SharedPreferences streamingPrefs = getSharedPreferences("StreamingPrefs", MODE_PRIVATE);
        if (streamingPrefs != null) {
            SharedPreferences.Editor edit = streamingPrefs.edit();
            edit.putBoolean("AllowAutoStart", true);
            edit.apply();
        }
    }

    /**
     * Counterpart of allowStartStream, called on every pause and stop.
     */
    public void denyStartStream() {
        SharedPreferences streamingPrefs = getSharedPreferences("StreamingPrefs", MODE_PRIVATE);
        if (streamingPrefs != null) {
            SharedPreferences.Editor edit = streamingPrefs.edit();
            edit.putBoolean("AllowAutoStart", false);
            edit.apply();
        }
    }

    /**
     * Requests permanent focus on the music stream before creating the session. The controller is
     * bound to this session, so transport-control calls from this service reach the callback
     * below.
     */
    private void initMediaSessions() {

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(AudioPlayerService.this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        mSession = new MediaSessionCompat(getApplicationContext(), "NTV Radyo");
        mController = new MediaControllerCompat(getApplicationContext(), mSession);

        mSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                super.onPlay();
                // When the shared player-started flag is false, the live stream is started through
                // processCommand, as if a LIVE intent had arrived.
                if (!DataManager.getSharedInstance().isPlayerStarted) {
                    //start the live stream
                    Intent intent = new Intent(AudioPlayerService.this, AudioPlayerService.class);
                    intent.setAction(AudioPlayerService.SERVICE_COMMAND_LIVE);
                    processCommand(intent);
                }
                if (exoPlayer != null)
                    buildNotification(generateAction(android.R.drawable.ic_media_pause, "Duraklat", SERVICE_COMMAND_PLAY_PAUSE, 0));
            }

            @Override
            public void onPause() {
                super.onPause();
                if (exoPlayer != null)
                    buildNotification(generateAction(android.R.drawable.ic_media_play, "Çal", SERVICE_COMMAND_PLAY_PAUSE, 0));
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                if (exoPlayer != null)
                    buildNotification(generateAction(android.R.drawable.ic_media_pause, "Duraklat", SERVICE_COMMAND_PLAY_PAUSE, 0));
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                if (exoPlayer != null)
                    buildNotification(generateAction(android.R.drawable.ic_media_pause, "Duraklat", SERVICE_COMMAND_PLAY_PAUSE, 0));
            }

            // Fast forward, rewind, seek and rating only defer to the base implementation.
            @Override
            public void onFastForward() {
                super.onFastForward();
            }

            @Override
            public void onRewind() {
                super.onRewind();
            }

            @Override
            public void onStop() {
                super.onStop();
                // Cancels the notification, then stops the service with an explicit intent;
                // onDestroy then releases the player and the session.
                NotificationManager notificationManager = (NotificationManager) AudioPlayerService.this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(NOTIFICATION_ID);
                Intent intent = new Intent(AudioPlayerService.this.getApplicationContext(), AudioPlayerService.class);
                AudioPlayerService.this.stopService(intent);
            }

            @Override
            public void onSeekTo(long pos) {
                super.onSeekTo(pos);
            }

            @Override
            public void onSetRating(@NonNull RatingCompat rating) {
                super.onSetRating(rating);
            }
        });
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Releases the session and clears the foreground flag, so the next buildNotification calls
        // startForeground again.
        mSession.release();
        startedForeground = false;
        return super.onUnbind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the app's task stops the service, which leads to onDestroy.
        super.onTaskRemoved(rootIntent);
        stopSelf();
    }
}
