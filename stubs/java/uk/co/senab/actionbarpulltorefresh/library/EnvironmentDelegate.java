/*
 * Stand-in for EnvironmentDelegate of ActionBar-PullToRefresh 0.9 (uk.co.senab.actionbarpulltorefresh), which no registry serves here (only 0.5 is served):
 * gives the context the header view is made with.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.content.Context;

public interface EnvironmentDelegate {

    Context getContextForInflater(Activity activity);
}
