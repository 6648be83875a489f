/*
 * Stand-in for Options of ActionBar-PullToRefresh 0.9 (uk.co.senab.actionbarpulltorefresh), which no registry serves here (only 0.5 is served):
 * the options a PullToRefreshAttacher is made with; a delegate or transformer left null is replaced by the
 * attacher's default.
 */
package uk.co.senab.actionbarpulltorefresh.library;

public final class Options {

    EnvironmentDelegate environmentDelegate = null;
    HeaderTransformer headerTransformer = null;

    public Options() {
    }
}
