/*
 * Stand-in for EnvironmentDelegate of ActionBar-PullToRefresh 0.9 (uk.co.senab.actionbarpulltorefresh), which no registry serves here (only 0.5 is served):
 * gives the context the header view is made with.
 * Its members carry the short names (a(), b(), ...) under which the app's code overrides and calls them.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.content.Context;

public interface EnvironmentDelegate {

    Context a(Activity activity);
}
