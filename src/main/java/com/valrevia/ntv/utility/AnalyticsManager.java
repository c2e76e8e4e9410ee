/*
 * Sends screen-view and event hits through one analytics tracker that both static methods share
 * and create on first use. Each method first builds the tracker under the class lock if it is
 * still null, then sends its hit while holding the tracker's own lock, so hits from different
 * threads do not interleave. Only the context passed on the first call is used to build the
 * tracker.
 */
package com.valrevia.ntv.utility;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsManager {
    /**
     * Property id passed to newTracker when the shared tracker is first built.
     */
    private static final String trackerId = "UA-XXXXXXXX-X";

    /**
     * Null until the first call of either send method creates it, and never reset after that.
     */
    private static Tracker tracker = null;

    public static void sendScreenView(Context context, String screenName) {
        // Built under the class lock, so two first callers share one tracker and one lock.
        synchronized (AnalyticsManager.class) {
            if(tracker == null)
                tracker = GoogleAnalytics.getInstance(context).newTracker(trackerId);
        }

        // The screen name is set on the tracker and then read by the send, so holding the tracker
        // lock stops another thread from changing the name between the two steps.
        synchronized (tracker) {
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * Sends one event hit with the given category, action and label, always with value 1, after
     * the same lazy tracker setup as sendScreenView.
     */
    public static void sendScreenEvent(Context context, String category, String action, String label) {
        synchronized (AnalyticsManager.class) {
            if(tracker == null)
                tracker = GoogleAnalytics.getInstance(context).newTracker(trackerId);
        }

        synchronized (tracker) {
            tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction(action)
                            .setLabel(label)
                            .setValue(1)
                            .build()
            );
        }
    }
}
