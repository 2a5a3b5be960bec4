// Stand-in for Google Analytics' GoogleAnalytics (com.google.android.gms.analytics), which no registry serves here.
// It keeps one instance per process and hands out trackers; nothing is recorded or sent.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /** Nothing is queued, so there is nothing to dispatch. */
    public void setLocalDispatchPeriod(int seconds) {
    }

    /**
     * The tracking id is ignored and each call gives a new Tracker.
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
