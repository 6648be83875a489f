// Stand-in for Google Analytics' Tracker: keeps the screen name, sends no hit anywhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    private final String mTrackingId;
    private String mScreenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    /**
     * Keeps nothing here; the library's Tracker stores the value for later hits.
     */
    public void set(String key, String value) {
    }

    public void send(Map<String, String> hit) {
    }
}
