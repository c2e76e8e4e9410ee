package com.valrevia.ntv;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Tests that start the app as the launcher does, against the stand-in server, and use it through
 * AppHost as a person would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHostCase {
    AppHost host;

    @Before
    public void launch() throws Exception {
        beforeLaunch();
        host = AppHost.launch(null);
    }

    /** What a test class needs stored before the app starts. */
    void beforeLaunch() {
    }

    @After
    public void close() {
        host.close();
    }

    void see(String text) {
        assertTrue("not on screen: " + text + "\n" + host.screen(), host.waitFor(text, 10));
    }

    String screen() {
        return host.screen();
    }
}
