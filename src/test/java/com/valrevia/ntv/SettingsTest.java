/*
 * Walks the settings menu once the station info is on screen. It opens Ayarlar, taps the two
 * social rows by position and the e-mail, terms and privacy rows by their text, then checks the
 * five intents they start, in tap order, as action and address. Last, it opens the Künye page,
 * checks its text and closes it with Kapat.
 */
package com.valrevia.ntv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

public class SettingsTest extends AppHostCase {

    @Test
    public void eachRowDoesItsAction() {
        // The station info has arrived before the menu is opened.
        see("1 #listNumberTextView");
        host.command("tap Ayarlar");
        see("destek@dalgafm.example #settingsTitleTextView");
        host.tap(host.all("settingsTitleTextView").get(0));
        host.tap(host.all("settingsTitleTextView").get(1));
        host.command("tap destek@dalgafm.example");
        host.command("tap Kullanım Koşulları");
        host.command("tap Gizlilik Politikası");
        // Exactly five means each row started one intent and nothing else added one.
        assertEquals(5, host.otherIntents.size());
        assertEquals("VIEW https://www.facebook.com/dalgafm.example", line(0));
        assertEquals("VIEW https://twitter.com/dalgafm_example", line(1));
        assertEquals("SENDTO mailto:destek@dalgafm.example", line(2));
        assertEquals("VIEW http://www.dalgafm.example/kullanim-kosullari", line(3));
        assertEquals("VIEW http://www.dalgafm.example/gizlilik-politikasi", line(4));

        host.command("tap Künye");
        String impressum = screen();
        assertTrue(impressum, impressum.contains("page: Dalga FM Künye Genel Yayın Yönetmeni: Elif AKSOY Adres: Dalga Medya, İstanbul"));
        host.command("tap Kapat");
        assertFalse(screen().contains("Künye #alertTitle"));
    }

    String line(int i) {
        Intent intent = host.otherIntents.get(i);
        return intent.getAction().replace("android.intent.action.", "") + " " + intent.getData();
    }
}
