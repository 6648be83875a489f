/*
 * JSALoggedBroadcastHandler reads getActions again on every broadcast it receives.
 */
package nz.co.meldavia.android.broadcast;

import java.util.Set;

/**
 * Something that names a set of broadcast actions.
 */
public interface JSABroadcastActionProvider {

    Set<String> getActions();
}
