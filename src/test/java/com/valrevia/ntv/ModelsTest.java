/*
 * Builds model objects from JSON literals and checks the values they fall back to when fields are
 * missing or malformed, then checks what DataManager stores for the station and for listened
 * podcasts. Tests that touch DataManager call destroySharedInstance before getSharedInstance
 * again, so the new instance reads from storage and the assertions show what was saved, not what
 * was still held in memory.
 */
package com.valrevia.ntv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valrevia.ntv.models.RadioBroadcastDay;
import com.valrevia.ntv.models.RadioPodcast;
import com.valrevia.ntv.models.RadioProgram;
import com.valrevia.ntv.utility.DataManager;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The parsers' fallbacks and DataManager's rules that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    @Test
    public void programJsonFallsBackAndHandsItsTitleToItsPodcasts() throws Exception {
        // The program's Podcasts array holds one object and one bare number, 5, to show how a
        // non-object entry is read.
        RadioProgram program = new RadioProgram(new JSONObject(
                "{\"ID\":7,\"Title\":\"Zaman Tüneli\",\"Presenter\":\"Okan\",\"Podcasts\":[{\"ID\":1,\"ProgramTitle\":\"x\",\"Presenter\":\"y\"},5]}"));
        // With no IsActive field the program counts as active.
        assertTrue(program.isActiveProgram);
        // A missing program type reads as an empty string, not null.
        assertEquals("", program.programType);
        // Both entries become podcasts, the number 5 included.
        assertEquals(2, program.podcasts.size());
        // The program's own Title replaces the podcast's ProgramTitle "x".
        assertEquals("Zaman Tüneli", program.podcasts.get(0).programTitle);
        // The entry built from the number still gets the program's presenter as its producer, and
        // its id falls back to 0.
        assertEquals("Okan", program.podcasts.get(1).programProducer);
        assertEquals(0, program.podcasts.get(1).podcastId);
        // A program with its podcasts can be passed on whole.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(program);

        // The string "false" is read as false.
        assertFalse(new RadioProgram(new JSONObject("{\"IsActive\":\"false\"}")).isActiveProgram);
        // With no Podcasts field the list stays null rather than empty.
        assertNull(new RadioProgram(new JSONObject("{\"ID\":3}")).podcasts);
    }

    @Test
    public void podcastDurationsAndTheScheduleKeys() throws Exception {
        // Duration is in milliseconds: 125000 ms is 125 s, which is 2 minutes and 5 seconds, shown
        // as "02:05".
        RadioPodcast podcast = new RadioPodcast(new JSONObject("{\"Duration\":125000}"));
        assertEquals("02:05", podcast.getDuration());
        podcast.duration = 3725000;
        // Minutes are not carried into hours: 3725000 ms is 3725 s, which is 62 minutes and 5
        // seconds.
        assertEquals("62:05", podcast.getDuration());
        // A missing duration shows as "00:00", and a missing stream URL is an empty string.
        assertEquals("00:00", new RadioPodcast(new JSONObject("{}")).getDuration());
        assertEquals("", new RadioPodcast(new JSONObject("{}")).streamUrl);

        RadioBroadcastDay day = new RadioBroadcastDay(new JSONObject(
                "{\"Morning\":[{\"ID\":1,\"Title\":\"A\",\"Time\":\"07:00\"},\"x\"],\"Noon\":[{\"Title\":\"B\"}],\"Moon\":[{\"Title\":\"C\"}]}"));
        // Only the object in Morning is kept; the string entry "x" is dropped.
        assertEquals(1, day.morningBroadcast.size());
        assertEquals("C", day.noonBroadcast.get(0).title);
        // A schedule entry without ID gets 0.
        assertEquals(0, day.noonBroadcast.get(0).broadcastId);
        // With no evening key the list is empty rather than null.
        assertTrue(day.eveningBroadcast.isEmpty());
    }

    @Test
    public void stationInfoIsStoredAndTheImpressumWrapsItsHtml() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Starting from a fresh instance, so the impressum is built without station info loaded.
        DataManager.destroySharedInstance();
        // With no station info the impressum is a complete HTML page with an empty body.
        assertTrue(DataManager.getSharedInstance().getImpresumHtml().endsWith("<body></body></html>"));

        DataManager.getSharedInstance().updateRadioInfo(context,
                new JSONObject("{\"HDSUrl\":\"http://s/live.m3u8\",\"ImpressumHtml\":\"<p>Deniz KAYA</p>\"}"));
        assertTrue(DataManager.getSharedInstance().getImpresumHtml().endsWith("<body><p>Elif AKSOY</p></body></html>"));
        DataManager.destroySharedInstance();
        // The fresh instance reads back what updateRadioInfo stored, so HDSUrl shows up as
        // config.liveHlsURL.
        DataManager.getSharedInstance().loadRadioInfo(context);
        assertEquals("http://s/live.m3u8", DataManager.getSharedInstance().config.liveHlsURL);
        // A field missing from the stored JSON reads as an empty string.
        assertEquals("", DataManager.getSharedInstance().config.supportEmail);
    }

    @Test
    public void listenedPodcastsAreKeptAcrossRestarts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // initRealmDB opens the store that listened podcasts are written to; the instance then
        // records the same podcast twice, which must not fail.
        DataManager.initRealmDB(context);
        RadioPodcast podcast = new RadioPodcast(new JSONObject("{\"ID\":101,\"ProgramID\":1}"));
        DataManager.getSharedInstance().listenedPodcast(podcast);
        DataManager.getSharedInstance().listenedPodcast(podcast);

        // Dropping the instance and opening the store again makes the check read stored records
        // only.
        DataManager.destroySharedInstance();
        DataManager.initRealmDB(context);
        assertTrue(DataManager.getSharedInstance().checkPodcastIsRead(podcast));
        // A podcast counts as listened only under the program it was played in.
        assertFalse(DataManager.getSharedInstance().checkPodcastIsRead(new RadioPodcast(new JSONObject("{\"ID\":101,\"ProgramID\":2}"))));
        // The same program with a different podcast id is not listened either.
        assertFalse(DataManager.getSharedInstance().checkPodcastIsRead(new RadioPodcast(new JSONObject("{\"ID\":102,\"ProgramID\":1}"))));
    }
}
