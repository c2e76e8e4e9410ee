/*
 * Checks the program list. It reads titles in screen order, switches between the active list and
 * the archive, cycles the sort order, and relaunches the host to see which order is restored.
 */
package com.valrevia.ntv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProgramsTest extends AppHostCase {

    /**
     * The result keeps screen order, which the order assertions depend on; lines from other views
     * are skipped.
     */
    List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (String line : screen().split("\n")) {
            if (line.endsWith(" #programTitleTextView")) titles.add(line.substring(0, line.length() - " #programTitleTextView".length()));
        }
        return titles;
    }

    @Test
    public void showsActiveProgramsFirstAndTheArchiveOnItsButton() {
        host.command("tap Programlar");
        see("İş Dünyası #programTitleTextView");
        assertEquals(Arrays.asList("Sabah Haberleri", "Çarşı Pazar", "Şehir Notları", "Öğle Arası", "Dünya Gündemi", "İş Dünyası"), titles());

        host.command("tap Arşiv");
        assertEquals(Arrays.asList("Zaman Tüneli", "Cumartesi Keyfi"), titles());
        host.command("tap Gündem");
        assertEquals(6, titles().size());
    }

    @Test
    public void sortCyclesInTurkishOrderAndIsKeptForTheNextStart() throws Exception {
        host.command("tap Programlar");
        see("İş Dünyası #programTitleTextView");
        // The first tap sorts by the Turkish alphabet, so Ç follows C, İ follows I, Ö follows O
        // and Ş follows S.
        host.command("tap Sırala");
        assertEquals(Arrays.asList("Çarşı Pazar", "Dünya Gündemi", "İş Dünyası", "Öğle Arası", "Sabah Haberleri", "Şehir Notları"), titles());
        host.command("tap Sırala");
        assertEquals(Arrays.asList("Şehir Notları", "Sabah Haberleri", "Öğle Arası", "İş Dünyası", "Dünya Gündemi", "Çarşı Pazar"), titles());

        // The host is relaunched to test persistence: the descending order comes back, and one
        // more tap returns the first order with Sabah Haberleri on top, so the cycle has three
        // states.
        host.close();
        host = AppHost.launch(null);
        host.command("tap Programlar");
        see("İş Dünyası #programTitleTextView");
        assertEquals("Şehir Notları", titles().get(0));
        host.command("tap Sırala");
        assertEquals("Sabah Haberleri", titles().get(0));
    }

    @Test
    public void rowOpensItsProgramPage() {
        host.command("tap Programlar");
        see("Öğle Arası #programTitleTextView");
        host.command("tap Öğle Arası");
        see("Kış tarifleri #podcastTitleTextView");
        assertTrue(screen().contains("Can Öztürk #speakerTextView"));
    }
}
