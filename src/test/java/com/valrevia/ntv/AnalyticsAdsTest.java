/*
 * Drives the app through AppHost's commands and checks what it wrote to the Analytics and Ads log
 * tags, which Robolectric's ShadowLog collects. The first test walks from home to programs to a
 * program page and expects a screen view for each, plus an event for opening the program. The
 * second checks the ad rows and interstitials on home and in the player, and checks that closing
 * the player brings no interstitial while the next tab does.
 */
package com.valrevia.ntv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

public class AnalyticsAdsTest extends AppHostCase {

    /**
     * Only the messages of that tag, in the order they were logged.
     */
    static List<String> log(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void screenViewsAndEventsReachTheLogWithTheirNames() {
        see("1 #listNumberTextView");
        host.command("tap Programlar");
        see("Çarşı Pazar #programTitleTextView");
        host.command("tap Çarşı Pazar");
        see("Altın mı döviz mi? #podcastTitleTextView");
        List<String> hits = log("Analytics");
        // The first hit must be the home screen view and the last must be the program page; the
        // hits in between are only checked for presence, so their order may vary.
        assertEquals("UA-XXXXXXXX-X {screen=Anasayfa, type=screenview}", hits.get(0));
        assertTrue(hits.toString(), hits.contains("UA-XXXXXXXX-X {screen=Programlar, type=screenview}"));
        assertTrue(hits.toString(), hits.contains(
                "UA-XXXXXXXX-X {action=Program Detay, category=Programlar, label=Çarşı Pazar, screen=Programlar, type=event, value=1}"));
        assertEquals("UA-XXXXXXXX-X {screen=Program Detay, type=screenview}", hits.get(hits.size() - 1));
    }

    @Test
    public void adRowsThePlayersAdAndInterstitialsThroughTheHost() {
        see("Reklam 300x250");
        assertTrue(screen().contains("Reklam 320x50"));
        List<String> ads = log("Ads");
        assertTrue(ads.toString(), ads.contains("interstitial shown /NETWORK_CODE/NtvRadyo/AndroidPhone/Anasayfa/INS"));
        assertTrue(ads.contains("banner /NETWORK_CODE/NtvRadyo/AndroidPhone/Anasayfa/MPU1 300x250"));

        host.command("tap miniOpenButton");
        assertTrue(host.waitUntil(5, () -> host.top() instanceof PlayerActivity));
        see("Reklam 300x250");
        assertTrue(log("Ads").contains("banner YOUR_AD_UNIT_ID 300x250"));
        // Back from the background, the player shows one ad still.
        host.activities.get(host.activities.size() - 1).pause().stop().restart().resume();
        host.step();
        // A split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of occurrences, e.g. one ad gives two pieces.
        assertEquals(1, screen().split("Reklam 300x250", -1).length - 1);

        // Coming back from the player brings no interstitial; the next screen does.
        int interstitials = count("interstitial /");
        host.command("tap playerCloseButton");
        see("1 #listNumberTextView");
        host.waitSeconds(0.5);
        assertEquals(interstitials, count("interstitial /"));
        host.command("tap Yayın Akışı");
        host.waitSeconds(0.5);
        assertTrue(log("Ads").contains("interstitial shown /NETWORK_CODE/YOUR_INS_AD_UNIT"));
    }

    static int count(String prefix) {
        return (int) log("Ads").stream().filter(m -> m.startsWith(prefix)).count();
    }
}
