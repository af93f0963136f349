// Stand-in for Google Play services' com.google.android.gms.analytics.Tracker: no analytics
// server here; each hit it is given is written to the log and sent nowhere.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * A tracker for one tracking id, made by {@link GoogleAnalytics#newTracker}.
 */
public final class Tracker {
    private final String mTrackingId;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    /** Logs the hit (its parameters in key order) under the tracking id. */
    public void send(Map<String, String> params) {
        Log.i(GoogleAnalytics.TAG,
                "Hit for " + mTrackingId + ": " + new TreeMap<String, String>(params));
    }
}
