/*
 * Drives playback through the app as a user would: the mini player, PlayerActivity, the
 * notification and its actions, media keys, audio focus, network changes, the sleep timer and
 * removal of the task. Helpers read state from outside: miniPlaying uses the selected state of the
 * mini play button, seconds parses "MM:SS" time text, notification takes the first active
 * notification, and player reaches the SimpleExoPlayer inside the running AudioPlayerService by
 * reflection. Checks mostly compare actions(), the service intents in the order they were sent,
 * and screen text, polling with waitUntil until a condition holds. beforeLaunch marks the offered
 * update as prompted before each test starts the app.
 */
package com.valrevia.ntv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.valrevia.ntv.exoplayer.AudioExoPlayer;
import com.valrevia.ntv.media.AudioPlayerService;
import com.valrevia.ntv.utility.AppUtility;
import com.valrevia.ntv.utility.ImageCache;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

public class PlaybackTest extends AppHostCase {
    static final String LIVE = AudioPlayerService.SERVICE_COMMAND_LIVE;
    static final String PLAY_PAUSE = AudioPlayerService.SERVICE_COMMAND_PLAY_PAUSE;

    @Override
    void beforeLaunch() {
        // Stores the offered version as prompted before launch, so no update prompt shows.
        promptedForTheOfferedUpdate();
    }

    /** Plays a podcast from its program page and waits until the mini player shows it playing. */
    void play(String programId, String podcast) {
        // The program page is opened through the same link MainActivity gets from its fragments.
        openProgram(programId);
        see(podcast + " #podcastTitleTextView");
        host.command("tap " + podcast);
        // Playback has started once the mini play button is selected.
        assertTrue(host.waitUntil(10, this::miniPlaying));
        // The title followed by " |" is the notification line as the screen shows it, so this
        // waits for the notification too.
        see(podcast + " |");
    }

    boolean miniPlaying() {
        View play = host.find("miniPlayButton");
        // Null while the mini player is not in the view tree; selected means playing.
        return play != null && play.isSelected();
    }

    /** The position a player's time text shows, in seconds. */
    int seconds(String id) {
        String time = ((TextView) host.find(id)).getText().toString();
        // Minutes are the first two characters and seconds everything after the colon: "03:00"
        // gives 3 * 60 + 0 = 180.
        return Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3));
    }

    Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The first active notification, or null when there is none.
        return manager.getActiveNotifications().length == 0 ? null : manager.getActiveNotifications()[0].getNotification();
    }

    SimpleExoPlayer player() {
        // Reads the exoPlayer field of the running AudioPlayerService and then that player's own
        // player field; a null AudioExoPlayer gives null.
        AudioExoPlayer exoPlayer = ReflectionHelpers.getField(host.services.get(AudioPlayerService.class.getName()).get(), "exoPlayer");
        return exoPlayer == null ? null : ReflectionHelpers.getField(exoPlayer, "player");
    }

    @Test
    public void miniPlayerStartsTheLiveStreamFromTheStationInfo() {
        see("1 #listNumberTextView");
        // With nothing chosen yet, the mini play button starts the live stream, so LIVE is the
        // last command the service got.
        host.command("tap miniPlayButton");
        assertTrue(host.waitUntil(10, this::miniPlaying));
        assertEquals(LIVE, actions().get(actions().size() - 1));
        String screen = screen();
        assertTrue(screen.contains("Canlı Yayın #miniDisplayTextView"));
        // The live stream has no next button in the mini player.
        assertFalse(screen.contains("#miniNextButton"));
        // The notification line shows the station's title and slogan, a picture and a single
        // Duraklat action.
        assertTrue(screen.contains("NTV Radyo | Habere ulaşmanın en kolay yolu! | image | actions: [Duraklat]"));
        // The ad stream manager stand-in handed the station's live address to the player.
        assertEquals(host.server.base + "live/playlist.m3u8", ShadowLog.getLogsForTag("ADSWIZZURLDECO").get(0).msg);
        // The player then fetches segments of the live playlist from the server.
        assertTrue(host.waitUntil(5, () -> requests().stream().anyMatch(r -> r.startsWith("/live/segment-"))));
    }

    @Test
    public void liveButtonLeavesAPodcastForTheLiveStream() {
        play("1", "Sabah Haberleri - 14 Aralık");
        // The live button switches from the playing podcast to the live stream with a LIVE
        // command.
        host.command("tap miniLiveButton");
        see("Canlı Yayın #miniDisplayTextView");
        assertTrue(host.waitUntil(10, this::miniPlaying));
        assertEquals(LIVE, actions().get(actions().size() - 1));
        see("NTV Radyo | Habere ulaşmanın en kolay yolu!");
    }

    @Test
    public void podcastShowsInTheMiniPlayerMovesOnAndPausesAndResumes() {
        play("1", "Sabah Haberleri - 14 Aralık");
        String screen = screen();
        assertTrue(screen.contains("Sabah Haberleri #miniDisplayTextView"));
        assertTrue(screen.contains("03:00 #miniEndTextView"));
        assertTrue(screen.contains("Sabah Haberleri - 14 Aralık | Sabah Haberleri"));
        // Start position as shown before waiting.
        int start = seconds("miniStartTextView");
        host.waitSeconds(3.2);
        // A 3.2 s wait has to move the shown time by at least 2 s, which leaves room for
        // whole-second display.
        assertTrue(seconds("miniStartTextView") >= start + 2);

        host.command("tap miniPlayButton");
        assertTrue(host.waitUntil(5, () -> !miniPlaying()));
        // Waiting a little after the pause lets any last position update land before the paused
        // time is read.
        host.waitSeconds(1.2);
        int paused = seconds("miniStartTextView");
        host.waitSeconds(2.2);
        // 2.2 s later the time has not moved, so the podcast is really paused.
        assertEquals(paused, seconds("miniStartTextView"));
        // While paused, the notification offers Çal between previous and next.
        see("actions: [Bir Önceki] [Çal] [Bir sonraki]");

        host.command("tap miniPlayButton");
        assertTrue(host.waitUntil(5, this::miniPlaying));
        host.waitSeconds(3.2);
        // After resuming the position passes the paused one.
        assertTrue(seconds("miniStartTextView") > paused);
    }

    @Test
    public void nextAndPreviousMoveThroughTheListAndTheEndStartsTheNext() {
        // In program 1's list, next goes from 15 Aralık to 14 Aralık and previous goes from 15
        // Aralık to 16 Aralık.
        play("1", "Sabah Haberleri - 15 Aralık");
        // Next moves on in the list, as the end of a podcast does; previous goes back.
        host.command("tap miniNextButton");
        // The mini next button moves to the following podcast in the list.
        see("Sabah Haberleri - 14 Aralık | Sabah Haberleri");
        host.command("tap miniPrevButton");
        see("Sabah Haberleri - 15 Aralık | Sabah Haberleri");
        assertTrue(host.waitUntil(5, this::miniPlaying));

        // The open button brings up the full player on the same podcast.
        host.command("tap miniOpenButton");
        see("Sabah Haberleri - 15 Aralık #playerDescTextView");
        host.command("tap PrevButton");
        see("Sabah Haberleri - 16 Aralık #playerDescTextView");
        host.command("tap NextButton");
        see("Sabah Haberleri - 15 Aralık #playerDescTextView");
        // 31 seconds long: two skips reach its end, and the next one starts.
        host.waitSeconds(1.2);
        // Each skip moves at least 15 s, so 1.2 + 15 + 1.2 + 15 = 32.4 s passes the end of the 31
        // s podcast.
        host.command("tap SkipNextButton");
        host.waitSeconds(1.2);
        host.command("tap SkipNextButton");
        // Reaching the end started the next podcast in the list, shown both in the player and in
        // the notification.
        see("Sabah Haberleri - 14 Aralık #playerDescTextView");
        see("Sabah Haberleri - 14 Aralık | Sabah Haberleri");
        // The end time now shows the 14 Aralık podcast's 3 minutes.
        see("03:00 #EndTextView");
    }

    @Test
    public void fullPlayersSeekBarAndSkipsMoveThePosition() {
        play("1", "Sabah Haberleri - 14 Aralık");
        host.command("tap miniOpenButton");
        see("03:00 #EndTextView");
        // Tapping the seek bar seeks to where the tap lands on it.
        host.tap(host.find("TrackProgress"));
        // 88 to 95 s of 180 s is about half way, with a few seconds allowed for playback moving
        // on.
        assertTrue(host.waitUntil(5, () -> seconds("StartTextView") >= 88 && seconds("StartTextView") <= 95));
        int at = seconds("StartTextView");
        host.command("tap SkipNextButton");
        // One forward skip adds at least 15 s.
        assertTrue(host.waitUntil(5, () -> seconds("StartTextView") >= at + 15));
        host.command("tap SkipPreviousButton");
        host.command("tap SkipPreviousButton");
        // Two back skips end below the position held before the forward skip.
        assertTrue(host.waitUntil(5, () -> seconds("StartTextView") < at));
    }

    @Test
    public void fullPlayerOpensInTheModeThatPlaysSharesAndCloses() {
        see("1 #listNumberTextView");
        host.command("tap miniPlayButton");
        assertTrue(host.waitUntil(10, this::miniPlaying));
        host.command("tap miniOpenButton");
        // The full player opened while the live stream plays shows the live title.
        see("Canlı Yayın #playerTitleTextView");
        // The live mode shows no next button.
        assertFalse(screen().contains("#NextButton"));
        assertNotNull(((ImageView) host.find("playerImageView")).getDrawable());
        host.command("tap sharePlayingImageButton");
        // The share goes out wrapped in a chooser whose EXTRA_INTENT carries the text; it is the
        // first intent the host recorded among otherIntents.
        Intent share = host.otherIntents.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Dalga FM - Habere ulaşmanın en kolay yolu! http://www.dalgafm.example", share.getStringExtra(Intent.EXTRA_TEXT));

        // A drag down on the picture closes the player.
        View picture = host.find("playerImageView");
        long time = SystemClock.uptimeMillis();
        // A touch down and two moves 100 and 240 pixels lower, 50 ms apart, make a drag down on
        // the picture.
        picture.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 20, 20, 0));
        picture.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 20, 120, 0));
        picture.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, 20, 260, 0));
        // step lets the finish take effect before the top activity is checked.
        host.step();
        assertTrue(host.top() instanceof MainActivity);

        // The first tap opens the program page from the home row; the second tap plays the podcast
        // there.
        host.command("tap Sabah Haberleri - 16 Aralık");
        see("Sabah Haberleri - 16 Aralık #podcastTitleTextView");
        host.command("tap Sabah Haberleri - 16 Aralık");
        see("Sabah Haberleri - 16 Aralık |");
        host.command("tap miniOpenButton");
        see("Sabah Haberleri - 16 Aralık #playerDescTextView");
        String screen = screen();
        // The program title sits right above the speaker's name in the full player.
        assertTrue(screen.contains("Sabah Haberleri #playerTitleTextView\nAyşe Demir #playerSpeakerTextView"));
        assertTrue(screen.contains("00:42 #EndTextView"));
        // The full player asks for the 480x360 version of the podcast's image.
        assertTrue(host.waitUntil(5, () -> requests().contains("/img/podcast-101.png?w=480&h=360")));
        host.command("tap sharePlayingImageButton");
        // The second share is the second recorded intent; its text holds the title, the program
        // with its date, and the podcast's web address.
        share = host.otherIntents.get(1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Sabah Haberleri - 16 Aralık\nSabah Haberleri - 16.12.2026\nhttp://www.dalgafm.example/programlar/sabah-haberleri/101",
                share.getStringExtra(Intent.EXTRA_TEXT));
        // Finishing hands the caller the podcast's id.
        Activity player = host.top();
        host.find("playerCloseButton").performClick();
        // Closing sets result code 100 and puts the podcast's id 101 under PLAYER_TRACK_ID.
        assertEquals(100, shadowOf(player).getResultCode());
        assertEquals(101, shadowOf(player).getResultIntent().getIntExtra(AudioExoPlayer.PLAYER_TRACK_ID, 0));
        host.step();
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void sleepTimerDialogStoresItsChoiceInMilliseconds() {
        see("1 #listNumberTextView");
        host.command("tap miniOpenButton");
        host.command("tap stopWatchImageButton");
        // line finds the dialog row; "Kapalı" is checked while nothing is stored.
        assertTrue(line("Kapalı #text1").endsWith("[checked]"));
        host.command("tap 45 dakika");
        see("45 dk. #stopWatchTextView");
        // Choosing an item only updates the label; nothing is stored until Tamam is tapped.
        assertEquals(0, stopTimer());
        host.command("tap Tamam");
        // 45 minutes is 45 * 60 * 1000 = 2700000 ms.
        assertEquals(2700000, stopTimer());

        host.command("tap stopWatchImageButton");
        // Opened again, the dialog checks the stored choice.
        assertTrue(line("45 dakika #text1").endsWith("[checked]"));
        host.command("tap 1 saat");
        see("1 saat #stopWatchTextView");
        host.command("tap Kapat");
        // Kapat closes the dialog without storing, so the 45-minute value stays.
        assertEquals(2700000, stopTimer());
    }

    int stopTimer() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("DataPrefs", Context.MODE_PRIVATE).getInt("StopTimer", 0);
    }

    @Test
    public void sleepTimerStopsPlaybackOnceAndClearsItsSetting() {
        // A 3000 ms timer is stored before playing.
        RuntimeEnvironment.getApplication().getSharedPreferences("DataPrefs", Context.MODE_PRIVATE).edit().putInt("StopTimer", 3000).commit();
        play("1", "Sabah Haberleri - 14 Aralık");
        // Within 8 s the timer pauses playback.
        assertTrue(host.waitUntil(8, () -> !miniPlaying()));
        // Firing clears the stored setting, so the timer acts only once.
        assertEquals(0, stopTimer());
        assertFalse(player().getPlayWhenReady());

        // The next podcast plays on.
        openProgram("2");
        see("Altın mı döviz mi? #podcastTitleTextView");
        host.command("tap Altın mı döviz mi?");
        assertTrue(host.waitUntil(10, this::miniPlaying));
        // Waiting 5 s passes the 3 s the old timer had, and playback goes on.
        host.waitSeconds(5);
        assertTrue(miniPlaying());
        assertTrue(player().getPlayWhenReady());

        // Turned off in the dialog before it fires, it stops nothing.
        RuntimeEnvironment.getApplication().getSharedPreferences("DataPrefs", Context.MODE_PRIVATE).edit().putInt("StopTimer", 4000).commit();
        play("1", "Sabah Haberleri - 16 Aralık");
        host.waitSeconds(1.2);
        host.command("tap miniOpenButton");
        host.command("tap stopWatchImageButton");
        // Kapalı turns the timer off and Tamam stores 0 before the 4000 ms have passed.
        host.command("tap Kapalı");
        host.command("tap Tamam");
        assertEquals(0, stopTimer());
        host.waitSeconds(4);
        // After a 4 s wait, beyond the 4000 ms that had been set, the player still plays.
        assertTrue(player().getPlayWhenReady());
    }

    @Test
    public void notificationShowsThePodcastAndItsActionsWork() {
        play("1", "Sabah Haberleri - 15 Aralık");
        // The podcast's picture replaces the app icon once ImageCache has fetched it.
        String picture = host.server.base + "img/podcast-102.png?w=160&h=160";
        // The large icon may be a scaled copy of the fetched 160x160 picture, so the check walks
        // back through getCreatedFromBitmap until it meets the fetched bitmap or runs out.
        assertTrue(host.waitUntil(5, () -> {
            Bitmap fetched = ImageCache.getInstance().getBigImage(picture);
            Bitmap icon = ReflectionHelpers.callInstanceMethod(notification().getLargeIcon(), "getBitmap");
            for (Bitmap copy = icon; copy != null && fetched != null; copy = shadowOf(copy).getCreatedFromBitmap()) {
                if (copy == fetched) return true;
            }
            return false;
        }));

        // A "notification " command with a label presses the notification action with that label.
        host.command("notification Bir sonraki");
        see("Sabah Haberleri - 14 Aralık | Sabah Haberleri");
        assertTrue(host.waitUntil(5, this::miniPlaying));
        // On the last podcast next only pauses: the notification keeps the podcast, and its
        // middle button plays it again.
        host.command("notification Bir sonraki");
        assertTrue(host.waitUntil(5, () -> !miniPlaying()));
        see("Sabah Haberleri - 14 Aralık | Sabah Haberleri | image | actions: [Bir Önceki] [Duraklat] [Bir sonraki]");
        host.command("notification Duraklat");
        assertTrue(host.waitUntil(5, this::miniPlaying));
        // Bir Önceki goes back to 15 Aralık and plays it.
        host.command("notification Bir Önceki");
        see("Sabah Haberleri - 15 Aralık | Sabah Haberleri");
        assertTrue(host.waitUntil(5, this::miniPlaying));
        host.command("notification Duraklat");
        assertTrue(host.waitUntil(5, () -> !miniPlaying()));
        // Once paused, the middle action reads Çal.
        see("[Bir Önceki] [Çal] [Bir sonraki]");
        host.command("notification Çal");
        assertTrue(host.waitUntil(5, this::miniPlaying));

        // Tapping the notification body opens PlayerActivity on the playing podcast.
        host.command("notification tap");
        assertTrue(host.waitUntil(5, () -> host.top() instanceof PlayerActivity));
        see("Sabah Haberleri - 15 Aralık #playerDescTextView");
        // The activity is started with the action "NotificationControl".
        assertEquals("NotificationControl", host.top().getIntent().getAction());

        // Swiping the notification away sends the service a STOP command, stops playback and
        // removes the notification.
        host.command("notification swipe");
        assertTrue(host.waitUntil(5, () -> player() == null || !player().getPlayWhenReady()));
        assertEquals(AudioPlayerService.SERVICE_COMMAND_STOP, actions().get(actions().size() - 1));
        assertNull(notification());
        // Play starts the podcast again, and the service is a foreground one again.
        host.command("back");
        host.command("tap miniPlayButton");
        assertTrue(host.waitUntil(10, () -> player() != null && player().getPlayWhenReady()));
        // Playing again makes the service a foreground service once more.
        assertFalse(shadowOf(host.services.get(AudioPlayerService.class.getName()).get()).isForegroundStopped());
    }

    @Test
    public void mediaButtonsReachTheServiceAsTheReceiverMapsThem() {
        see("1 #listNumberTextView");
        // With nothing started, play starts the live stream.
        host.command("key play");
        assertTrue(host.waitUntil(10, this::miniPlaying));
        see("Canlı Yayın #miniDisplayTextView");
        host.command("key pause");
        // Pause stops both the mini player and the player itself.
        assertTrue(host.waitUntil(5, () -> !miniPlaying() && !player().getPlayWhenReady()));
        host.command("key stop");
        // Stop toggles playback back on, since each key reaches the service as the same play/pause
        // command.
        assertTrue(host.waitUntil(5, () -> player().getPlayWhenReady()));
        host.command("key playpause");
        assertTrue(host.waitUntil(5, () -> !player().getPlayWhenReady()));
        // The last four commands are all PLAY_PAUSE, one for each key.
        assertEquals(Arrays.asList(PLAY_PAUSE, PLAY_PAUSE, PLAY_PAUSE, PLAY_PAUSE), actions().subList(actions().size() - 4, actions().size()));
    }

    @Test
    public void networkBackRestartsTheLiveStreamOnlyWhenAutoStartIsAllowed() {
        see("1 #listNumberTextView");
        host.command("tap miniPlayButton");
        assertTrue(host.waitUntil(10, this::miniPlaying));
        host.command("net off");
        // With the network off the connection interface reads "Other".
        assertEquals("Other", AppUtility.getConnectionInterface(RuntimeEnvironment.getApplication()));
        host.command("net on");
        // A stream started from the mini player does not allow auto start, so reconnecting sends
        // no RESET.
        assertFalse(actions().contains(AudioPlayerService.SERVICE_COMMAND_RESET));

        // Pausing and playing again allows auto start.
        host.command("tap miniPlayButton");
        host.command("tap miniPlayButton");
        assertTrue(host.waitUntil(5, this::miniPlaying));
        SimpleExoPlayer before = player();
        host.command("net off");
        host.command("net on");
        // Now reconnecting sends RESET, and the service builds a new player instance.
        assertEquals(AudioPlayerService.SERVICE_COMMAND_RESET, actions().get(actions().size() - 1));
        assertTrue(player() != before);
        assertTrue(host.waitUntil(10, this::miniPlaying));

        // A player dropped on a permanent focus loss comes back with the live stream.
        host.command("focus loss");
        host.command("net off");
        host.command("net on");
        assertTrue(host.waitUntil(10, () -> player() != null && player().getPlayWhenReady()));
    }

    @Test
    public void audioFocusPausesDucksResumesAndReleases() {
        play("1", "Sabah Haberleri - 14 Aralık");
        host.command("focus duck");
        // Ducking lowers the player's volume to 0.1.
        assertEquals(0.1f, player().getVolume(), 0.001);
        host.command("focus transient");
        // A transient loss pauses playback, and gaining focus resumes it at full volume.
        assertTrue(host.waitUntil(5, () -> !miniPlaying()));
        host.command("focus gain");
        assertTrue(host.waitUntil(5, this::miniPlaying));
        assertTrue(player().getVolume() > 0.1f);

        // After the user's own pause, gaining focus does not start playback.
        host.command("tap miniPlayButton");
        assertTrue(host.waitUntil(5, () -> !miniPlaying()));
        host.command("focus gain");
        host.waitSeconds(1.5);
        // A 1.5 s wait shows that gaining focus left the user's pause in place.
        assertFalse(miniPlaying());

        host.command("focus loss");
        // A permanent loss releases the player, so player() gives null.
        assertNull(player());
    }

    @Test
    public void removingTheTaskCancelsNotificationsAndStopsThePlayer() {
        play("1", "Sabah Haberleri - 14 Aralık");
        assertNotNull(notification());
        // "recents" removes the app's task: the notification goes, AudioPlayerService stops and
        // StopService is started.
        host.command("recents");
        assertNull(notification());
        assertFalse(host.services.containsKey(AudioPlayerService.class.getName()));
        assertTrue(host.services.containsKey(StopService.class.getName()));

        // A service the system restarted with no command stops cleanly too.
        ServiceController<AudioPlayerService> restarted = Robolectric.buildService(AudioPlayerService.class).create();
        // A null intent is how the system restarts a service with no pending command; task removal
        // and destroy after it must not throw.
        restarted.get().onStartCommand(null, 0, 1);
        restarted.get().onTaskRemoved(null);
        restarted.destroy();
    }

    @Test
    public void playlistArraysPairEachPodcastWithItsAddress() {
        play("1", "Sabah Haberleri - 16 Aralık");
        Intent playlist = null;
        for (Intent intent : host.serviceIntents) {
            if (AudioPlayerService.SERVICE_COMMAND_PLAYLIST.equals(intent.getAction())) playlist = intent;
        }
        // Ids and URLs are two parallel arrays: each id's podcast address sits at the same index.
        assertTrue(Arrays.equals(new int[]{101, 102, 103}, playlist.getIntArrayExtra(AudioPlayerService.PLAYLIST_IDS)));
        assertEquals(Arrays.asList(host.server.base + "media/podcast-101.mp3", host.server.base + "media/podcast-102.mp3",
                host.server.base + "media/podcast-103.mp3"), Arrays.asList(playlist.getStringArrayExtra(AudioPlayerService.PLAYLIST_URLS)));

        // Another podcast of the same program sends no new playlist.
        int playlists = count(AudioPlayerService.SERVICE_COMMAND_PLAYLIST);
        host.command("tap Sabah Haberleri - 14 Aralık");
        see("Sabah Haberleri - 14 Aralık |");
        // The count of PLAYLIST commands stays the same after playing another podcast of the
        // program.
        assertEquals(playlists, count(AudioPlayerService.SERVICE_COMMAND_PLAYLIST));
    }

    int count(String action) {
        // Counts service intents whose action equals the given one exactly.
        return (int) actions().stream().filter(action::equals).count();
    }

    @Test
    public void playerEventsForPodcastsOutsideTheListChangeNothing() {
        play("1", "Sabah Haberleri - 14 Aralık");
        host.command("tap miniPlayButton");
        assertTrue(host.waitUntil(5, () -> !miniPlaying()));
        // A broadcast as if the player reported PLAYING, for a track id given next.
        Intent event = new Intent(AudioExoPlayer.PLAYER_INTENT_EVENT)
                .putExtra(AudioExoPlayer.PLAYER_EVENT_STATUS, AudioExoPlayer.PLAYER_STATUS_PLAYING);
        // Id 999 is not in the playlist, so the mini player keeps the paused podcast and its next
        // button.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(event).putExtra(AudioExoPlayer.PLAYER_TRACK_ID, "999"));
        host.step();
        assertTrue(screen().contains("Sabah Haberleri #miniDisplayTextView"));
        assertTrue(screen().contains("#miniNextButton"));
        // An id that does not parse counts as the live stream's 0.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(event).putExtra(AudioExoPlayer.PLAYER_TRACK_ID, "abc"));
        host.step();
        // The mini player switches to the live stream and drops its next button.
        see("Canlı Yayın #miniDisplayTextView");
        assertFalse(screen().contains("#miniNextButton"));
    }
}
