/*
 * Checks what a start shows and what it stores. The first test waits for the top list and checks
 * the selected home tab, a top program and the mini player, then switches to Programlar. The
 * second waits for the update prompt and checks the stop service and the saved live HLS address.
 * It then restarts with the DataManager singleton cleared, to see that address read back.
 */
package com.valrevia.ntv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valrevia.ntv.utility.DataManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppHostCase {

    @Test
    public void opensOnTopPodcastsWithMiniPlayerThenShowsPrograms() {
        see("1 #listNumberTextView");
        String home = screen();
        assertTrue(home.contains("Anasayfa #tabHomeButton [selected]"));
        assertTrue(home.contains("Altın mı döviz mi? #topProgramTitleTextView"));
        assertTrue(home.contains("#miniPlayButton"));
        assertNotNull(host.find("miniPlayer"));

        host.command("tap Programlar");
        see("Sabah Haberleri #programTitleTextView");
        assertTrue(screen().contains("Programlar #tabProgramsButton [selected]"));
    }

    @Test
    public void storesStationInfoStartsStopServiceAndChecksForUpdate() {
        see("Uygulamanın yeni sürümü hazır.");
        assertTrue(host.services.containsKey(StopService.class.getName()));
        Context app = RuntimeEnvironment.getApplication();
        String live = app.getSharedPreferences("RadioConfigPrefs", Context.MODE_PRIVATE).getString("liveHlsURL", "");
        assertEquals(host.server.base + "live/playlist.m3u8", live);

        // The next start has the stored info before any answer arrives.
        host.close();
        // With the shared instance gone, the address seen after create() cannot be left over from
        // the first run.
        DataManager.destroySharedInstance();
        Robolectric.buildActivity(MainActivity.class).create();
        assertEquals(live, DataManager.getSharedInstance().config.liveHlsURL);
    }
}
