/*
 * Stand-in for the ActionBarSherlock AbsDefaultHeaderTransformer of ActionBar-PullToRefresh 0.9 (uk.co.senab.actionbarpulltorefresh), which no registry serves here (only 0.5 is served):
 * the library's default header transformer, for activities with a Sherlock action bar.
 */
package uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock;

import uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer;

public class AbsDefaultHeaderTransformer extends DefaultHeaderTransformer {

    public AbsDefaultHeaderTransformer() {
        super();
    }
}
