/*
 * Lets callers read an activity's view pager index and home page index.
 */
package uk.co.braratra.android.library.ui.core;

public interface SDIViewPagerActivity
{

    int getViewPagerIndex();

    int getHomePageIndex();
}
