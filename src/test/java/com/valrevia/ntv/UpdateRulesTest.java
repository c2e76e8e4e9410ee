/*
 * Calls ForceUpdate directly with built answers, after beforeLaunch has marked the offered update
 * as prompted so that startup adds no dialog. The tests cover three things: a forced prompt that
 * neither back nor an earlier dismissal gets rid of, an answer that cannot be read, which must end
 * without a crash or a dialog, and the answers that show nothing. The test waits 2.5 seconds after
 * each check before it reads the screen.
 */
package com.valrevia.ntv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.valrevia.ntv.utility.CheckVersionResponseModel;
import com.valrevia.ntv.utility.ForceUpdate;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class UpdateRulesTest extends AppHostCase {

    /**
     * Fixed texts let the assertions find the message and buttons. With no versions given, the
     * allowed list is empty, as in model(1, 1).
     */
    CheckVersionResponseModel model(int status, int forceLevel, Integer... allowed) {
        CheckVersionResponseModel model = new CheckVersionResponseModel();
        model.setStatus(status);
        model.setForceLevel(forceLevel);
        model.setAllowedVersions(Arrays.asList(allowed));
        model.setTitle("Güncelleme");
        model.setForceMessage("Zorunlu güncelleme");
        model.setOptionalMessage("İsteğe bağlı güncelleme");
        model.setActionButtonTitle("Güncelle");
        model.setCancelButtonTitle("Vazgeç");
        return model;
    }

    /** Only the checks below show prompts. */
    @Override
    void beforeLaunch() {
        promptedForTheOfferedUpdate();
    }

    @Test
    public void forcedPromptHasNoCancelAndCannotBeDismissed() throws Exception {
        ForceUpdate update = new ForceUpdate(host.top());
        update.checkVersion(model(1, 1, 300));
        host.waitSeconds(2.5);
        String prompt = screen();
        assertTrue(prompt.contains("Zorunlu güncelleme #message"));
        assertTrue(prompt.contains("Güncelle #button1"));
        assertFalse(prompt.contains("Vazgeç"));
        // Back leaves a forced prompt showing.
        host.command("back");
        Dialog dialog = host.topDialog();
        assertTrue(dialog != null && dialog.isShowing());

        // Forced prompts come back on every check.
        dialog.dismiss();
        update.checkVersion(model(1, 1, 300));
        host.waitSeconds(2.5);
        assertTrue(screen().contains("Zorunlu güncelleme"));
    }

    @Test
    public void anUnreadableAnswerEndsTheCheckQuietly() {
        List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Catches exceptions from any thread, so a failure in the background check shows up in the
        // assertion below instead of going unseen. The old handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        // Points the check at a PNG on the test server, an answer the check cannot read.
        System.setProperty("ntv.update.url", host.server.base + "img/update.png");
        try {
            new ForceUpdate(host.top()).checkWebVersion();
            assertTrue(host.waitUntil(5, () -> requests().contains("/img/update.png")));
            // The extra second lets the answer be handled after the request is seen.
            host.waitSeconds(1);
            assertEquals(Collections.emptyList(), uncaught);
            assertNull(host.topDialog());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void allowedVersionStatusZeroOrNoVersionsShowNothing() throws Exception {
        ForceUpdate update = new ForceUpdate(host.top());
        // In order: allowed versions 293 and 294, status 0, no allowed versions, and no answer at
        // all. None of them may leave a dialog.
        update.checkVersion(model(1, 1, 293, 294));
        update.checkVersion(model(0, 1, 300));
        update.checkVersion(model(1, 1));
        update.checkVersion(null);
        // An optional prompt already shown for its first version.
        update.checkVersion(model(1, 0, 295, 296));
        host.waitSeconds(2.5);
        assertNull(host.topDialog());

        // Same optional level, now with 296 as the first version, which has not been shown yet, so
        // this one prompts.
        update.checkVersion(model(1, 0, 296));
        host.waitSeconds(2.5);
        String prompt = screen();
        assertTrue(prompt.contains("İsteğe bağlı güncelleme #message"));
        assertTrue(prompt.contains("Vazgeç #button2"));
        host.command("tap Vazgeç");
        assertNull(host.topDialog());
        // Vazgeç closes the prompt without starting any intent.
        assertEquals(Collections.emptyList(), host.otherIntents);
    }
}
