/*
 * Stand-in for com.google.android.apps.analytics.GoogleAnalyticsTracker (Google Analytics for Android v1),
 * which no registry serves here. It records and sends nothing.
 */
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {

    private static final GoogleAnalyticsTracker sInstance = new GoogleAnalyticsTracker();

    private GoogleAnalyticsTracker() {
    }

    public static GoogleAnalyticsTracker getInstance() {
        return sInstance;
    }

    public void start(String accountId, Context context) {
    }

    public void trackPageView(String pageUrl) {
    }

    public void trackEvent(String category, String action, String label, int value) {
    }

    public boolean setCustomVar(int index, String name, String value) {
        return true;
    }

    public boolean dispatch() {
        return false;
    }

    public void stop() {
    }
}
