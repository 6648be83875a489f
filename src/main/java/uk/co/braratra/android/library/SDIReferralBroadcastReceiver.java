/*
 * Runs on every install referrer broadcast. It injects its dependencies, forwards the intent to
 * the campaign tracking receiver, then reads partner_code from the referrer extra and stores it
 * only when it is present and non-empty.
 */
package uk.co.braratra.android.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;

import uk.co.braratra.android.library.util.SDIGoogleAnalyticsUtil;

/**
 * Receives the install referrer broadcast (com.android.vending.INSTALL_REFERRER): hands it to the
 * analytics campaign tracking and keeps a partner code it carries ("partner_code", the same item
 * the partner service sends) as the application's partner code.
 */
public class SDIReferralBroadcastReceiver extends BroadcastReceiver {

    @Inject SDIApplicationModel mApplicationModel;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The system creates the receiver, not the graph, so fields must be injected here before
        // mApplicationModel is used.
        JDHInjectUtil.inject(context, this);

        SDIGoogleAnalyticsUtil.buildCampaignTrackingReceiver().onReceive(context, intent);

        // The referrer is a query string, e.g. "utm_source=x&partner_code=1234".
        final String referrer = intent.getStringExtra("referrer");
        if (referrer != null) {
            // The leading "?" makes Uri read the whole referrer as a query string.
            // getQueryParameter returns the decoded first value, or null when the parameter is
            // absent.
            final String partnerCode = Uri.parse("?" + referrer).getQueryParameter("partner_code");
            if (partnerCode != null && partnerCode.length() != 0) {
                mApplicationModel.setPartnerCode(partnerCode);
            }
        }
    }

}
