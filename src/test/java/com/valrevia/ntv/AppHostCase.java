package com.valrevia.ntv;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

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

    /** The version the stand-in offers counts as prompted already, so its update prompt stays away. */
    static void promptedForTheOfferedUpdate() {
        RuntimeEnvironment.getApplication().getSharedPreferences("PREF_KEY_FORCE_UPDATE_APP_VERSION", Context.MODE_PRIVATE)
                .edit().putInt("PREF_KEY_FORCE_UPDATE_APP_VERSION", 295).commit();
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

    /** Opens a program page through the link the fragments hand to MainActivity. */
    void openProgram(String id) {
        ((MainActivity) host.top()).onFragmentInteraction(Uri.parse("ntvradyo://program-detail?programId=" + id));
        host.step();
    }

    /** The screen's line that starts with the text; the text itself when it shows nowhere. */
    String line(String start) {
        host.waitFor(start, 10);
        for (String line : screen().split("\n")) {
            if (line.startsWith(start)) return line;
        }
        return start;
    }

    /** What the stand-in server was asked since the start, in order. */
    List<String> requests() {
        synchronized (host.server.requests) {
            return new ArrayList<>(host.server.requests);
        }
    }

    /**
     * Pulls the list with this id name down to refresh. Robolectric draws no frames, so the
     * spinner's animation never ends and calls the app's refresh listener: this calls it as the
     * spinner would.
     */
    SwipeRefreshLayout pullToRefresh(String idName) {
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) host.find(idName);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        return refresh;
    }

    /** Runs the steps while the stand-in server's data under the key is changed as given, then restores it. */
    void withServerData(String key, Consumer<JsonArray> change, Runnable steps) {
        JsonObject data = ReflectionHelpers.getField(host.server, "data");
        JsonElement kept = data.get(key).deepCopy();
        change.accept(data.getAsJsonArray(key));
        try {
            steps.run();
        } finally {
            data.add(key, kept);
        }
    }

    /** The actions of the commands the app's services got, in order. */
    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : host.serviceIntents) actions.add(intent.getAction());
        return actions;
    }
}
