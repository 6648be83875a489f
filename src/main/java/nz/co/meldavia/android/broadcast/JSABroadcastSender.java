/*
 * Static helpers that post an intent, or a bare action, to the app-wide LocalBroadcastManager,
 * which reaches only receivers registered in this process.
 */
package nz.co.meldavia.android.broadcast;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Sends in-app (local) broadcasts, as received by {@link JSABroadcastHandler}.
 */
public class JSABroadcastSender {

    public static void sendBroadcast(Context context, String action) {
        // The intent built here carries only the action and no extras.
        sendBroadcast(context, new Intent(action));
    }

    public static void sendBroadcast(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }
}
