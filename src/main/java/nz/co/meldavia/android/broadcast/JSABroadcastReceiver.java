/*
 * A handler calls this callback with the action and the full intent it received.
 */
package nz.co.meldavia.android.broadcast;

import android.content.Intent;

/**
 * Receives the in-app broadcasts that a {@link JSABroadcastHandler} listens for.
 */
public interface JSABroadcastReceiver {

    void onReceiveBroadcast(String action, Intent intent);
}
