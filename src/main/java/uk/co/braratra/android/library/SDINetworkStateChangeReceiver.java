package uk.co.braratra.android.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import nz.co.meldavia.android.broadcast.JSABroadcastSender;

import uk.co.braratra.android.library.eo.database.launcher.SDIDatabaseJobLauncher;
import uk.co.braratra.android.library.eo.server.util.SDIServerJobUtil;

/**
 * Handles network and wireless state changes.
 */
public class SDINetworkStateChangeReceiver extends BroadcastReceiver {
    /**
     * Static instaciation of the broadcast reciever.
     */
    private static SDINetworkStateChangeReceiver mInstance;

    /**
     * Register a new broadcast reciever to listen for network state changes.
     *
     * @param appContext the context to use.
     */
    public static void registerBroadcastReceiver(final Context appContext) {

        // One shared instance, so repeated registration reuses the same receiver object.
        if (mInstance == null) {
            mInstance = new SDINetworkStateChangeReceiver();
        }

        //update the state to make sure when the wifi is turned off we update it in time.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.addAction("android.net.wifi.STATE_CHANGE");

        // Registering again without unregistering adds another registration of the same instance;
        // a single unregister is expected to remove it.
        appContext.registerReceiver(mInstance, intentFilter);

    }

    /**
     * Unregister this Broadcast reviceer.
     *
     * @param appContext the context to use.
     */
    public static void unregisterBroadcastReceiver(final Context appContext) {
        //nothing to do if it hasn't been registered
        if (mInstance == null)
        {
            return;
        }

        appContext.unregisterReceiver(mInstance);
        // Clearing the instance makes a second unregister a no-op instead of an error.
        mInstance = null;
    }

    /**
     * The actual reviever functionallity here.
     *
     * @param aContext the context to use.
     * @param aIntent  the intent to use.
     */
    @Override
    public void onReceive(final Context aContext, final Intent aIntent) {
        // control if I need to lauch the batch upload of scrobbles to last.fm.
        final boolean isLastReachable = SDIApplication.getDeviceState().isNetworkConnected();
        // Both flags read the same current state, so the scrobble check below is effectively just
        // "connected now".
        final boolean wasLastReachable = SDIApplication.getDeviceState().isNetworkConnected();

        //update Player with appropriate notifications.
        JSABroadcastSender.sendBroadcast(aContext, "network_state_changed");

        // call service to update the download notifications state.
        SDIDatabaseJobLauncher.UpdateDownloadNotificationIntentService.startNetworkStateChangeService(aContext);

        //if reachable, then notify the BG service.
        if (isLastReachable && wasLastReachable) {
            // kick off an attempt to send a list of scrobbles.
            SDIServerJobUtil.SendLastFmScrobblesIntentService.startService(aContext);
        }

        //also if reachable notify the Downloader that it may continue downloading.
        if(isLastReachable && SDIApplication.getDownloader() != null){
            // The downloader may be absent, so it is checked before waking.
            SDIApplication.getDownloader().wake();
        }
    }
}
