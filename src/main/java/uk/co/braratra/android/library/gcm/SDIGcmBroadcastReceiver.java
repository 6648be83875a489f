/*
 * Receives Google Cloud Messaging broadcasts, passes ordinary data messages to a background intent
 * service and only logs every other message type. onReceive classifies the intent and calls
 * processPushNotification. That method checks the application's runtime configuration before
 * starting the service, so with GCM disabled there, received messages are dropped.
 */
package uk.co.braratra.android.library.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.application.util.SDIUiApplicationJobUtil;

public class SDIGcmBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "push notifications";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            // get message type
            String messageType = GoogleCloudMessaging.getInstance(context).getMessageType(intent);

            // check type
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                SDIGcmBroadcastReceiver.processPushNotification(context, intent);
            } else {
                // Any other type is only logged, yet the result code below is still set to
                // RESULT_OK.
                JSALogUtil.e("error receiving push notification: " + messageType + ", " + intent);
            }

            // success
            setResultCode(Activity.RESULT_OK);

        } catch (final Exception ex) {
            // An exception skips setResultCode, so the broadcast keeps whatever result code it
            // already had.
            JSALogUtil.e("error processing gcm notification: ", ex);
        }
    }

    /**
     * Static, so it can be called without a receiver instance; the intent is passed to the service
     * unchanged.
     */
    public static void processPushNotification(Context context, Intent intent) {

        if (SDIApplication.isDebuggingLogPushNotifications()) {
            JSALogUtil.v("push notification received: " + intent, TAG);
        }

        // process push notification when enabled
        if (SDIApplication.getRuntimeConfig().isGCMEnabled()) {
            SDIUiApplicationJobUtil.ProcessPushNotificationIntentService.startService(context, intent);
        }

    }

}
