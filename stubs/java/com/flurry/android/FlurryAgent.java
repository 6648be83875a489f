/*
 * Stand-in for com.flurry.android.FlurryAgent (the Flurry analytics SDK's old static calls), which no registry
 * serves here. It records and sends nothing.
 */
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static void onEvent(String eventId, Map<String, String> parameters) {
    }

    public static void onPageView() {
    }
}
