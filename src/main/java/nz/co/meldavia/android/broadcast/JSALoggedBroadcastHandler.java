/*
 * Adds per-provider logs to the broadcast handler: each received action is first recorded in the
 * log of every provider whose actions include it, and is then delivered to the receiver as usual.
 */
package nz.co.meldavia.android.broadcast;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A {@link JSABroadcastHandler} that can also keep a log, per {@link JSABroadcastActionProvider}, of which of the
 * provider's actions were broadcast between {@link #startLogging} and {@link #stopLogging}: a screen that stops
 * listening while paused learns on resume what it missed. Logging listens to the provider's actions too.
 */
public class JSALoggedBroadcastHandler extends JSABroadcastHandler {

    private final Map<JSABroadcastActionProvider, Set<String>> mLogs = new HashMap<JSABroadcastActionProvider, Set<String>>();

    public JSALoggedBroadcastHandler(Context context, JSABroadcastReceiver receiver) {
        super(context, receiver);
    }

    @Override
    protected void onReceiveBroadcast(String action, Intent intent) {
        synchronized (this) {
            for (Map.Entry<JSABroadcastActionProvider, Set<String>> log : mLogs.entrySet()) {
                // The provider's actions are read again for each broadcast, so the set at receive
                // time is what counts; for example, with actions A and B, broadcasts A, A, C leave
                // the log holding just A.
                if (log.getKey().getActions().contains(action)) {
                    log.getValue().add(action);
                }
            }
        }
        super.onReceiveBroadcast(action, intent);
    }

    public synchronized void startLogging(JSABroadcastActionProvider provider) {
        // A second startLogging keeps the existing log instead of clearing it.
        if (!mLogs.containsKey(provider)) {
            mLogs.put(provider, new LinkedHashSet<String>());
        }
        for (String action : provider.getActions()) {
            addAction(action);
        }
        // Handling starts here even if it was stopped earlier, and stopLogging leaves both the
        // actions and the handling on.
        startHandling();
    }

    /**
     * @return the actions logged for the provider since {@link #startLogging}, empty if it was not logging
     */
    public synchronized Set<String> stopLogging(JSABroadcastActionProvider provider) {
        final Set<String> log = mLogs.remove(provider);
        return log == null ? new LinkedHashSet<String>() : log;
    }
}
