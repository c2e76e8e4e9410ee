/*
 * Drives the program detail page through the shared host by opening a program by id, sending tap
 * and back commands, and reading the screen dump. In that dump each text is followed by its view
 * id after a '#', so the tests check both content and, through indexOf comparisons, the vertical
 * order of rows. Share taps are checked through the intents the host records in otherIntents.
 */
package com.valrevia.ntv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;

public class ProgramPageTest extends AppHostCase {

    /**
     * Covers the header fields, the podcast rows, the late-loading image, the Bilgi tab with its
     * return on back, and the share chooser.
     */
    @Test
    public void showsHeaderAndPodcastsInfoWithBackAndShares() {
        openProgram("1");
        see("Sabah Haberleri - 14 Aralık #podcastTitleTextView");
        String page = screen();
        assertTrue(page.contains("Sabah Haberleri #titleTextView\nAyşe Demir #speakerTextView\nHaber - Hafta içi #descTextView"));
        assertTrue(page.contains("Sabah Haberleri - 16 Aralık #podcastTitleTextView\n16.12.2026 #podcastDateTextView\n00:42 #podcastDurTextView"));
        // The program image arrives after the text, so its drawable is polled for up to five
        // seconds instead of being checked at once.
        assertTrue(host.waitUntil(5, () -> ((ImageView) host.find("programImageView")).getDrawable() != null));

        // Bilgi swaps the podcast list for the detail web view, so no podcast title may remain in
        // the dump.
        host.command("tap Bilgi");
        page = screen();
        assertTrue(page.contains("page: Günün ilk haberleri, yol durumu ve hava raporu. #detailWebView"));
        assertFalse(page.contains("#podcastTitleTextView"));
        // The first back only closes the info view and brings the podcast rows back; it does not
        // leave the page.
        host.command("back");
        page = screen();
        assertTrue(page.contains("Sabah Haberleri - 16 Aralık #podcastTitleTextView"));
        assertFalse(page.contains("#detailWebView"));

        host.command("tap programShareButton");
        // The share button starts a chooser, and the actual share intent rides inside it as
        // EXTRA_INTENT, so the last recorded intent is unwrapped.
        Intent chooser = host.otherIntents.get(host.otherIntents.size() - 1);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("NTV Radyo - Sabah Haberleri", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Sabah Haberleri\nHaber - Hafta içi\nhttp://www.dalgafm.example/programlar/sabah-haberleri",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // The second back leaves the page for the list it came from.
        host.command("back");
        see("Altın mı döviz mi? #topProgramTitleTextView");
    }

    @Test
    public void podcastTapPlaysItWithTheEqualiserOnItsRow() {
        openProgram("4");
        see("Kış tarifleri #podcastTitleTextView");
        assertNotNull(host.find("Kış tarifleri"));
        host.command("tap Kış tarifleri");
        assertTrue(host.waitUntil(10, () -> host.find("equaImageView") != null));
        String page = screen();
        // The equaliser must come after the earlier row's title in the dump, so it sits on the
        // tapped row lower down.
        assertTrue(page.indexOf("#equaImageView") > page.indexOf("Dinleyici mektupları"));
        // Once played, the row gains a "Dinlendi" line after its duration.
        assertTrue(page.contains("Kış tarifleri #podcastTitleTextView\n08.12.2026 #podcastDateTextView\n03:45 #podcastDurTextView\nDinlendi"));
        see("Öğle Arası #miniDisplayTextView");
    }

    @Test
    public void theEqualiserMovesWithThePlayerToTheNextPodcast() {
        openProgram("1");
        see("Sabah Haberleri - 16 Aralık #podcastTitleTextView");
        host.command("tap Sabah Haberleri - 16 Aralık");
        assertTrue(host.waitUntil(10, () -> host.find("equaImageView") != null));
        host.command("tap miniNextButton");
        // The mini display shows "podcast | program", so the next podcast is 15 Aralık.
        see("Sabah Haberleri - 15 Aralık | Sabah Haberleri");
        // The new row shows the equaliser once it plays; the old row loses it. A row's equaliser
        // stands before its title.
        assertTrue(host.waitUntil(10, () -> host.all("equaImageView").size() == 1
                && screen().indexOf("#equaImageView") > screen().indexOf("Sabah Haberleri - 16 Aralık #podcastTitleTextView")));
    }

    /**
     * With a single podcast the banner ad stays above it and the 300x250 ad moves below it.
     */
    @Test
    public void aOnePodcastPageTakesItsAdsAfterThePodcast() {
        openProgram("6");
        see("Genç girişimciler #podcastTitleTextView");
        see("Reklam 300x250");
        String page = screen();
        assertTrue(page.indexOf("Reklam 320x50") < page.indexOf("Genç girişimciler"));
        assertTrue(page.indexOf("Genç girişimciler") < page.indexOf("Reklam 300x250"));
    }

    /**
     * An unknown id still sends the detail request, but the spinner goes away, the header stays
     * empty, and neither Bilgi nor share reacts.
     */
    @Test
    public void unknownProgramGetsAnErrorAndThePageStaysEmpty() {
        openProgram("999");
        // There is no element to wait for, so a fixed second lets the request finish.
        host.waitSeconds(1);
        assertTrue(requests().contains("/radio/program-detail?id=999"));
        assertNull(host.find("loadingProgressBar"));
        String page = screen();
        assertFalse(page.contains("#titleTextView"));
        host.command("tap Bilgi");
        host.command("tap programShareButton");
        assertFalse(screen().contains("#detailWebView"));
        assertTrue(host.otherIntents.isEmpty());
    }
}
