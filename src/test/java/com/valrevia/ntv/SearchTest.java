/*
 * Checks the search screen. Typed words must reach the server correctly encoded, results must fall
 * into program and podcast sections, and short or outdated input must leave the list empty.
 * Requests are read from the host server's recorded list, which one test clears in the middle.
 */
package com.valrevia.ntv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SearchTest extends AppHostCase {

    /**
     * Matches any search request whatever its query string, so it counts every search sent.
     */
    boolean searched() {
        return requests().stream().anyMatch(r -> r.startsWith("/radio/search"));
    }

    @Test
    public void twoLettersClearTheListWithoutARequest() {
        host.command("tap Ara");
        host.command("type searchEditText sabah");
        see("Podcastler #searchHeaderTitleTextView");
        // Clearing the log means only requests made after this point count toward searched().
        host.server.requests.clear();
        // Two letters clear the results and send nothing, and the not-found text stays hidden too.
        host.command("type searchEditText sa");
        host.waitSeconds(0.5);
        assertFalse(screen().contains("#searchTitleTextView"));
        assertFalse(screen().contains("Sonuç bulunamadı"));
        assertFalse(searched());

        // A late answer for the longer word does not bring its list back.
        host.type("searchEditText", "sabah");
        // The quick switch to two letters comes while the "sabah" request is still under way, so a
        // search is sent but its late answer must be dropped.
        host.type("searchEditText", "sa");
        host.waitSeconds(1);
        assertTrue(searched());
        assertFalse(screen().contains("#searchTitleTextView"));
    }

    @Test
    public void wordFindsProgramsAndPodcastsInTwoSections() {
        host.command("tap Ara");
        host.command("type searchEditText ekonomi");
        see("Programlar #searchHeaderTitleTextView");
        String found = screen();
        assertTrue(found.contains("Çarşı Pazar #searchTitleTextView"));
        assertTrue(found.contains("İş Dünyası #searchTitleTextView"));
        // A section header appears only when that section has hits; here only programs match.
        assertFalse(found.contains("Podcastler"));

        // An upper-case Turkish word still finds podcast results.
        host.command("type searchEditText İSTANBUL");
        see("Podcastler #searchHeaderTitleTextView");
        found = screen();
        assertFalse(found.contains("Programlar #searchHeaderTitleTextView"));
        assertTrue(found.contains("Eski İstanbul #searchTitleTextView"));
        // A podcast hit shows its program's title in the description line.
        assertTrue(found.contains("Zaman Tüneli #searchDescTextView"));
    }

    @Test
    public void noHitShowsTheNotFoundText() {
        host.command("tap Ara");
        host.command("type searchEditText xyzq");
        see("Sonuç bulunamadı #notFoundTextView");
        host.command("type searchEditText şehir");
        see("Şehir Notları #searchTitleTextView");
        assertFalse(screen().contains("Sonuç bulunamadı"));
        // A percent sign and an ampersand reach the server as part of the word.
        host.command("type searchEditText %100 & şehir");
        see("Sonuç bulunamadı #notFoundTextView");
        // Form encoding turns "%" into %25, the spaces into "+", "&" into %26 and "ş" into its
        // UTF-8 bytes %C5%9F.
        assertTrue(requests().contains("/radio/search?term=%25100+%26+%C5%9Fehir"));
    }

    @Test
    public void programHitOpensItsPage() {
        host.command("tap Ara");
        host.command("type searchEditText gündem");
        see("Dünya Gündemi #searchTitleTextView");
        host.command("tap Dünya Gündemi");
        see("İklim zirvesi #podcastTitleTextView");
        // Opening a program hit must not send the play action.
        assertTrue(!actions().contains("com.valrevia.ntv.service.play.tem"));
    }

    @Test
    public void podcastHitOpensItsProgramPageAndPlaysIt() {
        host.command("tap Ara");
        host.command("type searchEditText kervan");
        see("Yollar ve kervanlar #searchTitleTextView");
        host.command("tap Yollar ve kervanlar");
        see("Eski İstanbul #podcastTitleTextView");
        // The mini display pairs the podcast with its program, which shows that the tapped podcast
        // is playing.
        see("Yollar ve kervanlar | Zaman Tüneli");
        assertTrue(host.waitUntil(10, () -> host.find("equaImageView") != null));
        String page = screen();
        assertTrue(page.indexOf("#equaImageView") > page.indexOf("Eski İstanbul"));
        // The play action must be the last one recorded, after the page has opened.
        assertEquals("com.valrevia.ntv.service.play.tem", actions().get(actions().size() - 1));
    }
}
