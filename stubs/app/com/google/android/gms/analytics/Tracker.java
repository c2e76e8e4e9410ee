/*
 * Stand-in for Google Analytics (play-services-analytics-impl is not served here): hits are built
 * from the builders as in the real API and written to the log (tag "Analytics") instead of sent.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> params = new TreeMap<>(hit);
        if (screenName != null) params.put("screen", screenName);
        Log.i("Analytics", trackingId + " " + params);
    }
}
