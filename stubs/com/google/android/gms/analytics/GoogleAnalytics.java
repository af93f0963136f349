// Stand-in for Google Play services' com.google.android.gms.analytics.GoogleAnalytics: no
// analytics server here; screen starts and stops, and the hits of its trackers, go to the log.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * One per process, as {@link #getInstance} gives it. Sends nothing.
 */
public final class GoogleAnalytics {
    static final String TAG = "GoogleAnalytics";

    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public void reportActivityStart(Activity activity) {
        Log.i(TAG, "Activity start: " + activity.getClass().getName());
    }

    public void reportActivityStop(Activity activity) {
        Log.i(TAG, "Activity stop: " + activity.getClass().getName());
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
