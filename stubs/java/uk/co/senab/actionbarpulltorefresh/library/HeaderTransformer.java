/*
 * Stand-in for HeaderTransformer of ActionBar-PullToRefresh 0.9 (uk.co.senab.actionbarpulltorefresh), which no registry serves here (only 0.5 is served):
 * shows and hides the header view of a PullToRefreshAttacher.
 * Its members carry the short names (a(), b(), ...) under which the app's code overrides and calls them.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;

public abstract class HeaderTransformer {

    public abstract void a(Activity activity, View headerView);

    /** @return true if the header's visibility changed. */
    public abstract boolean a();

    /** @return true if the header's visibility changed. */
    public abstract boolean b();
}
