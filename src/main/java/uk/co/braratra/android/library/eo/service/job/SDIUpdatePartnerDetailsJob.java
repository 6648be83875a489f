/*
 * Fetches OAuth consumer credentials and a partner code from a separate partner app and stores
 * them in the application model. execute binds to the partner service through a connection kept in
 * mConnection. Once connected, that connection sends one request message whose reply goes to an
 * IncomingHandler. The handler stores the three values, then terminates the job and unbinds using
 * the same mConnection. Each failure path ends by calling the job terminator, which is how this
 * asynchronous job signals that it has finished: an unresolved service, a refused bind, a send
 * error, a disconnect, or an exception.
 */
package uk.co.braratra.android.library.eo.service.job;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;

public final class SDIUpdatePartnerDetailsJob extends JSABackgroundJob.SimpleAsynchronousBackgroundJob<Void> {

    private static final boolean DEBUG = false;
    private static final String PARTNER_SERVICE_PACKAGE = "uk.co.braratra.android.partner";
    private static final String PARTNER_SERVICE_NAME = PARTNER_SERVICE_PACKAGE + ".SDIPartnerService";
    /**
     * This message code is shared by the request and the expected reply; replies with any other
     * what value are ignored.
     */
    private static final int MSG_CODE_GET_PARTNER_DETAILS = 1;
    /**
     * These are the keys the partner service must use in the reply bundle. A missing key yields
     * null, which is passed on to the model as is.
     */
    private static final String MSG_ITEM_CODE_CONSUMER_KEY = "consumer_key";
    private static final String MSG_ITEM_CODE_CONSUMER_SECRET = "consumer_secret";
    private static final String MSG_ITEM_CODE_PARTNER_CODE = "partner_code";

    /**
     * The connection is kept on the job so IncomingHandler can unbind the same connection that
     * execute bound.
     */
    private ServiceConnection mConnection;

    @Override
    public Void execute(final Context context, final Bundle inputData, final Handler outputHandler) throws Exception {
        // The application context goes to the connection and is also the context that binds. That
        // way the later unbindService in IncomingHandler runs on the same context.
        mConnection = new SimpleServiceConnection(context.getApplicationContext(), this);
        boolean success = false;
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(PARTNER_SERVICE_NAME);
        // Resolution only checks that some installed service answers the partner action. With no
        // match, success stays false and the job ends at once.
        final ResolveInfo info = packageManager.resolveService(intent, 0);
        if (info != null) {
            intent.setComponent(new ComponentName(info.serviceInfo.applicationInfo.packageName, info.serviceInfo.name));
            // Binding uses a fresh intent limited to the partner package, so only that app's
            // service is bound.
            final Intent bindIntent = new Intent(PARTNER_SERVICE_NAME);
            bindIntent.setPackage(PARTNER_SERVICE_PACKAGE);
            success = context.getApplicationContext().bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
        }
        // Terminating here covers both a missing service and a refused bind. In every other case,
        // termination happens in the connection or reply callbacks.
        if (success == false) {
            getJobTerminator().terminate();
        }
        return null;
    }

    @Override
    public Void handleException(final Context context, final Bundle inputData, final Exception exception, final Handler outputHandler) {
        JSAShowDebugToastRunnable.show(context, "problem updating oauth consumer", Toast.LENGTH_LONG);
        getJobTerminator().terminate();
        return null;
    }

    private static class SimpleServiceConnection implements ServiceConnection {

        private final Context mContext;
        private final SDIUpdatePartnerDetailsJob mJob;
        private Messenger mService;

        public SimpleServiceConnection(final Context context, final SDIUpdatePartnerDetailsJob job) {
            mContext = context;
            mJob = job;
        }

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            mService = new Messenger(service);
            // send the service message
            try {
                final Message msg = Message.obtain(null, MSG_CODE_GET_PARTNER_DETAILS);
                // The handler is created on the thread running this callback, which is the main
                // thread for service connections, so the reply is handled there.
                msg.replyTo = new Messenger(new IncomingHandler(mContext, mJob));
                mService.send(msg);
            } catch (final RemoteException e) {
                JSALogUtil.e("error interacting with partner service", e);
                // If the request cannot be sent, the job ends now because no reply will reach the
                // handler.
                mJob.getJobTerminator().terminate();
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // Losing the service before a reply ends the job without setting any details.
            mJob.getJobTerminator().terminate();
            mService = null;
        }

    }

    private static class IncomingHandler extends Handler {

        private final Context mContext;
        private final SDIUpdatePartnerDetailsJob mJob;

        public IncomingHandler(final Context applicationContext, final SDIUpdatePartnerDetailsJob job) {
            super();
            mContext = applicationContext;
            mJob = job;
        }

        /**
         * Handles the response from the service.
         * <p>
         * it will at this point set the oauth consumer and partner code in the
         * application model, and terminate the job as complete
         */

        @Override
        public void handleMessage(final Message msg) {
            if (msg.what != MSG_CODE_GET_PARTNER_DETAILS) {
                return;
            }
            try {
                // A reply whose obj is not a Bundle fails this cast and falls into the catch. So
                // does a null obj, once getString is called on it.
                final Bundle data = (Bundle) msg.obj;
                final String consumerKey = data.getString(MSG_ITEM_CODE_CONSUMER_KEY);
                final String consumerSecret = data.getString(MSG_ITEM_CODE_CONSUMER_SECRET);
                SDIApplication.getApplicationModel().setOauthConsumer(consumerKey, consumerSecret);
                final String partnerCode = data.getString(MSG_ITEM_CODE_PARTNER_CODE);
                SDIApplication.getApplicationModel().setPartnerCode(partnerCode);
            } catch (final Exception e) {
                // malformed or missing data in the bundle: log and terminate
                JSALogUtil.e("error handling partner consumer details", e);
            } finally {
                // This runs after both success and failure, so the job always ends and the binding
                // is released when a matching reply arrives.
                mJob.getJobTerminator().terminate();
                mContext.unbindService(mJob.mConnection);
            }
        }

    }

}
