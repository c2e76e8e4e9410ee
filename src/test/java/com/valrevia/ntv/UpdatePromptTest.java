/*
 * Checks the optional update prompt at start: its title and Daha Sonra button, and that Güncelle
 * opens the app's market page and closes the dialog. After a relaunch, the update file is fetched
 * again but no prompt comes back for the same version.
 */
package com.valrevia.ntv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdatePromptTest extends AppHostCase {

    @Test
    public void optionalPromptShowsOnceForItsVersionWithTwoButtons() throws Exception {
        see("Uygulamanın yeni sürümü hazır.");
        String prompt = screen();
        assertTrue(prompt.contains("Yeni sürüm #alertTitle"));
        assertTrue(prompt.contains("Daha Sonra #button2"));
        host.command("tap Güncelle");
        assertEquals("market://details?id=com.valrevia.ntv", host.otherIntents.get(0).getDataString());
        assertNull(host.topDialog());

        host.close();
        host = AppHost.launch(null);
        host.waitSeconds(4);
        assertTrue(requests().contains("/forceupdate_app.json"));
        assertNull(host.topDialog());
    }
}
