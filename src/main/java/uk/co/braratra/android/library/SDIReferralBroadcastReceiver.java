package uk.co.braratra.android.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import uk.co.braratra.android.library.util.SDIGoogleAnalyticsUtil;

/**
 * Receives the install referrer broadcast of the store app and hands it to the analytics campaign
 * tracking.
 */
public class SDIReferralBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        SDIGoogleAnalyticsUtil.buildCampaignTrackingReceiver().onReceive(context, intent);
    }

}
