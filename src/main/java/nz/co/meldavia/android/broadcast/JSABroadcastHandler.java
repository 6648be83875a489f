/*
 * Keeps a set of actions and a single receiver registered with the app's LocalBroadcastManager;
 * while handling is on, every change to the set re-registers the receiver with a filter rebuilt
 * from the whole set. Received intents pass through onReceiveBroadcast, which subclasses can
 * override, on their way to the given receiver.
 */
package nz.co.meldavia.android.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Passes the in-app broadcasts of a set of actions (sent with {@link JSABroadcastSender}) to a
 * {@link JSABroadcastReceiver} on the main thread, between {@link #startHandling()} and {@link #stopHandling()}.
 */
public class JSABroadcastHandler implements JSABroadcastActionProvider {

    private final LocalBroadcastManager mBroadcastManager;
    private final JSABroadcastReceiver mReceiver;
    private final Set<String> mActions = new LinkedHashSet<String>();
    /**
     * True between startHandling and stopHandling; action changes made while it is false are only
     * stored until the next start.
     */
    private boolean mHandling;

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LocalBroadcastManager calls this on the main thread.
            onReceiveBroadcast(intent.getAction(), intent);
        }
    };

    public JSABroadcastHandler(Context context, JSABroadcastReceiver receiver) {
        mBroadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
        mReceiver = receiver;
    }

    public JSABroadcastHandler(Context context, JSABroadcastReceiver receiver, String[] actions) {
        this(context, receiver);
        mActions.addAll(Arrays.asList(actions));
    }

    protected void onReceiveBroadcast(String action, Intent intent) {
        mReceiver.onReceiveBroadcast(action, intent);
    }

    public synchronized void addAction(String action) {
        // A duplicate add returns false from the set and so leaves the registration alone.
        if (mActions.add(action) && mHandling) {
            register();
        }
    }

    public synchronized void removeAction(String action) {
        if (mActions.remove(action) && mHandling) {
            register();
        }
    }

    @Override
    public synchronized Set<String> getActions() {
        // Returns a read-only copy, so later changes to the actions do not show in it.
        return Collections.unmodifiableSet(new LinkedHashSet<String>(mActions));
    }

    /**
     * Starts (or, if already started, refreshes) the handling of the current actions.
     */
    public synchronized void startHandling() {
        mHandling = true;
        register();
    }

    public synchronized void stopHandling() {
        if (mHandling) {
            mHandling = false;
            mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        }
    }

    private void register() {
        // Unregistering first, which does nothing when the receiver is not registered, keeps a
        // repeated start from registering the receiver twice; an empty action set registers a
        // filter that matches nothing.
        mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        final IntentFilter filter = new IntentFilter();
        for (String action : mActions) {
            filter.addAction(action);
        }
        mBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
    }
}
