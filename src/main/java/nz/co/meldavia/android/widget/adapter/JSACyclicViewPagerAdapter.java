package nz.co.meldavia.android.widget.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;

import java.util.List;

import nz.co.meldavia.android.util.JSAMathUtil;

/**
 * A {@link android.support.v4.view.ViewPager} adapter which
 * provides cyclic pagination through a series of views.
 * Only 3 views are created at a time.
 */
public abstract class JSACyclicViewPagerAdapter<V extends View> extends PagerAdapter {

    /**
     * Page index shown at pager position 1, the middle of the three; always in 0 to pageCount
     * minus 1, or 0 when empty.
     */
    private int mCurrentPageIndex;

    /**
     * Keyed by pager position 0 to 2, so pages can be rebound when the current index changes.
     */
    private SparseArray<V> mPageCache = new SparseArray<>();


    /**
     * Do not implement. Implement createView() instead.
     *
     * @param viewPager pager
     * @param position position
     * @return view
     */
    @Override
    public final Object instantiateItem(View viewPager, int position) {
        if (getPageCount() == 0) {
            // With no pages nothing is created.
            return null;
        }

        ViewPager pager = (ViewPager)viewPager;
        int viewPosition = positionToPageIndex(position);
        // Each instantiate builds a fresh view; views are not reused across destroy and
        // instantiate.
        V aPage = createView(viewPosition, position);
        updateView(aPage, viewPosition, position);
        mPageCache.put(position, aPage);
        // Pager position 1 maps to the current page; positions 0 and 2 map to its neighbours.
        pager.addView(aPage, 0);
        return aPage;
    }

    /**
     * Maps a position in the {@link android.support.v4.view.ViewPager} to the page index.
     *
     * @param position pager position
     * @return page index
     */
    public int positionToPageIndex(int position) {
        // Position 1 is the current page. Example with 5 pages and current index 0: position 0
        // maps to mod(-1, 5) = 4, position 2 maps to 1.
        return getPageCount() == 0 ? 0 : JSAMathUtil.mod(mCurrentPageIndex + (position - 1), getPageCount());
    }

    /**
     * Override this method to create a view for a page.
     * You can decide whether to implement {@link #createView(int)}
     * or this method.
     *
     * @param pageIndex page index
     * @param position pager position
     * @return view
     */
    public V createView(int pageIndex, int position) {
        return createView(pageIndex);
    }

    /**
     * Override this method to create a view for a page.
     * You can decide whether to implement {@link #createView(int)}
     * or this method.
     *
     * @param pageIndex page index
     * @return view
     */
    public abstract V createView(int pageIndex);

    /**
     * Override this method to update view
     * based on the provided page index.
     * Similar to {@link android.widget.ListAdapter#getView(int, View, ViewGroup)}.
     *
     * @param view view to update
     * @param pageIndex page index to base view off
     */
    public void updateView(V view, int pageIndex, int position) {
        updateView(view, pageIndex);
    };

    /**
     * Override this method to update view
     * based on the provided page index.
     * Similar to {@link android.widget.ListAdapter#getView(int, View, ViewGroup)}.
     *
     * @param view view to update
     * @param pageIndex page index to base view off
     */
    public abstract void updateView(V view, int pageIndex);

    /**
     * Destroys the specified item and removes
     * it from the page cache.
     *
     * @param viewPager pager
     * @param position position
     * @param o view object
     */
    @SuppressWarnings("unchecked")
    @Override
    public void destroyItem(View viewPager, int position, Object o) {
        ViewPager pager = (ViewPager)viewPager;
        pager.removeView((View) o);
        // Keeps the cache limited to attached pages so setCurrentPageIndex does not rebind removed
        // views.
        mPageCache.remove(position);
    }

    /**
     * Gets the current page index (which has been scrolled to).
     *
     * @return current page index
     */
    public int getCurrentPageIndex() {
        return mCurrentPageIndex;
    }

    /**
     * Sets the current page index.
     *
     * Remember to call {@link #notifyDataSetChanged()}
     * after changing the current cyclic position!
     *
     * @param currentPageIndex new current page index
     */
    public void setCurrentPageIndex(int currentPageIndex) {
        // Wraps any integer into range; with 5 pages, -1 becomes 4 and 7 becomes 2.
        mCurrentPageIndex = getPageCount() == 0 ? 0 : JSAMathUtil.mod(currentPageIndex, getPageCount());
        // Cached pages are rebound in place to their new indices, without recreating views.
        for (int i = 0, s = mPageCache.size(); i < s; ++i) {
            V aPage = mPageCache.valueAt(i);
            int aPagePosition = mPageCache.keyAt(i);
            updateView(aPage, positionToPageIndex(aPagePosition), aPagePosition);
        }
    }

    /**
     * Checks whether the view is associated
     * with the object.
     *
     * @param view view to check
     * @param o object to check
     * @return true if view equals object
     */
    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view.equals(o);
    }

    @Override
    public final int getCount() {
        // Pages wrap by rebinding the three views rather than by growing the count.
        return 3; // always 3 in cyclic mode
    }

    /**
     * Gets the page count. Implemented
     * in a sub-class.
     *
     * @return page count
     */
    public abstract int getPageCount();

    /**
     * An adapter that uses a List as the data set.
     *
     * @param <T> type of object in the list
     */
    public static abstract class ListCyclicViewPagerAdapter<T, V extends View> extends JSACyclicViewPagerAdapter<V> {

        private List<T> mItems;

        /**
         * Initalise the adapter from a {@link java.util.List}.
         *
         * @param items List of pages
         */
        public ListCyclicViewPagerAdapter(List<T> items) {
            mItems = items;
        }

        @Override
        public int getPageCount() {
            // The list is held, not copied, so later changes to it affect the page count.
            return mItems.size();
        }

        @Override
        public V createView(int pageIndex) {
            return createView(mItems.get(pageIndex));
        }

        @Override
        public void updateView(V view, int pageIndex) {
            updateView(view, mItems.get(pageIndex));
        }

        /**
         * Override this method to create a view for a page.
         * You can decide whether to implement {@link #createView(int)}
         * or this method.
         *
         * @param item page object
         * @return view
         */
        public abstract V createView(T item);

        /**
         * Override this method to update view
         * based on the provided adapter object.
         * Similar to {@link android.widget.ListAdapter#getView(int, View, ViewGroup)}.
         *
         * @param view view to update
         * @param item item to base view off
         */
        public abstract void updateView(V view, T item);
    }
}
