// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics), which no registry serves here.
// The switches are accepted and ignored: this tracker collects and sends nothing.
package com.google.android.gms.analytics;

public class Tracker {
    Tracker() {
    }

    public void enableExceptionReporting(boolean enable) {
    }

    public void enableAdvertisingIdCollection(boolean enable) {
    }

    public void enableAutoActivityTracking(boolean enable) {
    }
}
