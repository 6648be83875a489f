/*
 * Keeps a three-position pager window centred on the adapter's current page index. The adapter is
 * given the index and rebinds, and the pager snaps back to the middle without animation. Scrolls
 * go to position 0 or 2 with animation. Once the scroll settles, OnCyclicPageChangeListener shifts
 * the index by that offset and snaps back, so paging has no end. The shift happens only if the
 * caller has added that listener to the pager.
 */
package nz.co.meldavia.android.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import nz.co.meldavia.android.widget.adapter.JSACyclicViewPagerAdapter;

/**
 * A view pager for a {@link JSACyclicViewPagerAdapter}: it keeps the current page at pager position 1, between the
 * previous page (0) and the next page (2), so that pages can be scrolled through without end.
 */
public class JSACyclicViewPager extends JSAViewPager {

    /**
     * This is the middle of the window; one less is the previous page and one more is the next.
     */
    private static final int CURRENT_POSITION = 1;

    public JSACyclicViewPager(final Context context) {
        super(context);
    }

    public JSACyclicViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    private JSACyclicViewPagerAdapter<?> getCyclicAdapter() {
        return (JSACyclicViewPagerAdapter<?>) getAdapter();
    }

    /**
     * Shows the page of the index at the current position, without scrolling.
     */
    public void setCurrentPageIndex(final int pageIndex) {
        final JSACyclicViewPagerAdapter<?> adapter = getCyclicAdapter();
        if (adapter == null) {
            return;
        }
        // The index reaches the adapter before the rebind, so the rebound pages use it. The jump
        // to the middle is then made without animation.
        adapter.setCurrentPageIndex(pageIndex);
        adapter.notifyDataSetChanged();
        setCurrentItem(CURRENT_POSITION, false);
    }

    public void scrollToPreviousPage() {
        setCurrentItem(CURRENT_POSITION - 1, true);
    }

    public void scrollToNextPage() {
        setCurrentItem(CURRENT_POSITION + 1, true);
    }

    /**
     * Rebinds the pages and moves the pager back to the current position, as after a scroll to the previous or next
     * page the data set now has that page as its current one.
     */
    public void notifyDataSetChanged() {
        if (getAdapter() != null) {
            // This reapplies the adapter's own current index, which rebinds the pages and
            // recentres through setCurrentPageIndex.
            setCurrentPageIndex(getCyclicAdapter().getCurrentPageIndex());
        }
    }

    /**
     * When a scroll has come to rest on the previous or the next page, makes that page the current one and moves it
     * back to the current position.
     */
    public static class OnCyclicPageChangeListener implements ViewPager.OnPageChangeListener {

        private final JSACyclicViewPager mCyclicViewPager;

        public OnCyclicPageChangeListener(final JSACyclicViewPager cyclicViewPager) {
            mCyclicViewPager = cyclicViewPager;
        }

        @Override
        public void onPageScrollStateChanged(final int state) {
            final int position = mCyclicViewPager.getCurrentItem();
            final JSACyclicViewPagerAdapter<?> adapter = mCyclicViewPager.getCyclicAdapter();
            // Acts only once scrolling is idle and the pager rests off the middle. Resting on the
            // middle means the page did not change.
            if (state == ViewPager.SCROLL_STATE_IDLE && adapter != null && position != CURRENT_POSITION) {
                // The offset from the middle is added to the index: with index 7, resting at 2
                // gives 7 + 2 - 1 = 8, and resting at 0 gives 6.
                mCyclicViewPager.setCurrentPageIndex(adapter.getCurrentPageIndex() + position - CURRENT_POSITION);
            }
        }

        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(final int position) {
        }
    }
}
