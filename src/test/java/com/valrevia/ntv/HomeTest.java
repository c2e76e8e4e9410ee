/*
 * Checks the home screen's most-listened list through AppHostCase: the order and numbering of rows
 * with ad rows among them, a row opening its program page, a row's play button handing the service
 * a playlist and then a play command, pull to refresh, and the five-minute reuse of the fetched
 * list. Assertions read host.screen() text, where entries such as "05:00 #podcastDurationTextView"
 * pair a text with a view's id name, and count the server's logged requests by path prefix.
 */
package com.valrevia.ntv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

public class HomeTest extends AppHostCase {

    @Test
    public void showsNumberedTopPodcastsWithDurationsAndAdRows() {
        // Waiting for the first numbered row means the list has arrived before the whole screen is
        // read once.
        see("1 #listNumberTextView");
        String home = screen();
        // Most listened first, numbered from 1, with the banner on top and the rectangle after two rows.
        String[] order = {"Reklam 320x50", "1 #listNumberTextView", "Altın mı döviz mi?", "05:00 #podcastDurationTextView",
                "2 #listNumberTextView", "Sabah Haberleri - 16 Aralık", "00:42 #podcastDurationTextView",
                "Reklam 300x250", "3 #listNumberTextView", "Haftanın özeti"};
        // at holds where the last text was found, and each search starts there, so a text that
        // shows only before it gives -1 and fails next >= at.
        int at = 0;
        for (String text : order) {
            int next = home.indexOf(text, at);
            assertTrue(text + " out of order in\n" + home, next >= at);
            // at is set to the match's start rather than its end, so two equal texts in a row may
            // match the same place.
            at = next;
        }
        // "Dinlendi" marks a listened row, and nothing has been played since launch.
        assertFalse(home.contains("Dinlendi"));
    }

    @Test
    public void rowOpensItsProgramPage() {
        see("Haftanın özeti");
        // A "tap " command followed by a text taps the view that shows that text.
        host.command("tap Haftanın özeti");
        see("Dünya Gündemi #titleTextView");
        assertTrue(screen().contains("İklim zirvesi #podcastTitleTextView"));
    }

    @Test
    public void playButtonPlaysThatPodcastMarksItListenedAndShowsPlaying() {
        see("2 #listNumberTextView");
        // Index 1 is the second row's button, the "Sabah Haberleri - 16 Aralık" row in the order
        // checked above.
        host.tap(host.all("listPlayButton").get(1));
        assertTrue(host.waitUntil(10, () -> host.all("listPlayButton").get(1).isSelected()));
        // The playlist command is sent before the play command, and both are the last two service
        // intents.
        assertEquals(Arrays.asList("com.valrevia.ntv.service.playlist", "com.valrevia.ntv.service.play.tem"),
                actions().subList(actions().size() - 2, actions().size()));
        see("Sabah Haberleri #miniDisplayTextView");
        String home = screen();
        assertTrue(home.contains("00:42 #miniEndTextView"));
        // Only the played row is marked.
        assertEquals(home.indexOf("Dinlendi"), home.lastIndexOf("Dinlendi"));
        // The only mark shows after the played row's title, so it belongs to that row and not to
        // the first one.
        assertTrue(home.indexOf("Dinlendi") > home.indexOf("Sabah Haberleri - 16 Aralık"));
        assertFalse(host.all("listPlayButton").get(0).isSelected());
    }

    @Test
    public void pullToRefreshLoadsAgainWithoutNewAds() {
        see("Reklam 300x250");
        SwipeRefreshLayout refresh = pullToRefresh("topSwipeRefreshLayout");
        // Two requests are expected: the one made at launch and the one the refresh makes.
        assertTrue(host.waitUntil(10, () -> count("/radio/top-podcasts") == 2));
        see("1 #listNumberTextView");
        // A short wait lets the spinner be turned off after the reloaded list is shown.
        host.waitSeconds(0.5);
        assertFalse(refresh.isRefreshing());
        assertFalse(screen().contains("Reklam"));
    }

    @Test
    public void listIsKeptForFiveMinutes() {
        see("1 #listNumberTextView");
        host.command("tap Programlar");
        host.command("tap Anasayfa");
        see("1 #listNumberTextView");
        // Switching tabs and back shows the list again from what was kept, so only the launch
        // request is logged.
        assertEquals(1, count("/radio/top-podcasts"));

        // Stored six minutes ago: the list is fetched again.
        RuntimeEnvironment.getApplication().getSharedPreferences("DataPrefs", Context.MODE_PRIVATE).edit()
                .putLong("TopPodcastLastUpdate", System.currentTimeMillis() - 6 * 60 * 1000).commit();
        host.command("tap Programlar");
        host.command("tap Anasayfa");
        assertTrue(host.waitUntil(10, () -> count("/radio/top-podcasts") == 2));
    }

    int count(String path) {
        // A prefix match also counts requests that carry a query string after the path.
        return (int) requests().stream().filter(r -> r.startsWith(path)).count();
    }
}
