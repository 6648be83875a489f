package uk.co.braratra.android.library.util;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.List;

import nz.co.meldavia.android.app.JSAFragmentPagerAdapter;

/**
 * Pager adapter that builds each page from a fragment class name, reusing a fragment already
 * registered in the FragmentManager under that page's tag. It also acts as the pager's page-change
 * listener and forwards scroll and selection events to pages that implement the listener
 * themselves.
 */
public class SDISimpleFragmentPagerAdapter extends JSAFragmentPagerAdapter implements ViewPager.OnPageChangeListener {

    private final Context mContext;
    private final List<String> mFragmentNames;
    private final List<String> mTags;
    private final boolean mAllowReordering;
    private float mPageWidth;

    /**
     * When tags are given, mTags must have an entry for every position in mFragmentNames, because
     * getItemTag indexes it by the same position.
     */
    public SDISimpleFragmentPagerAdapter(final Context context,
                                         final FragmentManager fm,
                                         final List<String> fragmentNames,
                                         final List<String> tags,
                                         final boolean allowReordering) {
        super(fm);

        mPageWidth = 1.0f;

        mContext = context;
        mAllowReordering = allowReordering;
        mFragmentNames = fragmentNames;
        mTags = tags;
    }

    public SDISimpleFragmentPagerAdapter(final Context context,
                                         final FragmentManager fm,
                                         final List<String> fragmentNames) {
        // With no tags, the default item tags are used and pages are never reported as moved.
        this(context, fm, fragmentNames, null, false);
    }

    public SDISimpleFragmentPagerAdapter(final Context context,
                                         final FragmentManager fm,
                                         final List<String> fragmentNames,
                                         final List<String> tags) {
        // Passing explicit tags turns on reordering, so every notifyDataSetChanged makes the pager
        // rebuild all pages.
        this(context, fm, fragmentNames, tags, true);
    }

    /**
     * Looking up the tag first keeps one fragment per page across calls. The listener and title
     * methods call this too, so without the lookup they would create a new, unattached fragment
     * each time.
     */
    @Override public Fragment getItem(final int position) {
        // If the fragment already exists, reuse the existing one
        final Fragment existingFragment = mFragmentManager.findFragmentByTag(getItemTag(position));

        if (existingFragment != null) {
            return existingFragment;
        }
        return Fragment.instantiate(mContext, mFragmentNames.get(position));
    }

    @Override protected String getItemTag(final int position) {
        if (mTags == null) {
            return super.getItemTag(position);
        }
        return mTags.get(position);
    }

    @Override public int getCount() {
        return mFragmentNames.size();
    }

    @Override public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and recreate every page on a data change, which
        // reordering needs. POSITION_UNCHANGED keeps pages where they are.
        return mAllowReordering ? POSITION_NONE : POSITION_UNCHANGED;
    }

    @Override public void onPageScrolled(final int i, final float v, final int i2) {
        // The position given is the page currently on the left while scrolling, so only that
        // fragment hears the event.
        Fragment fragment = getItem(i);
        if (fragment instanceof ViewPager.OnPageChangeListener) {
            ((ViewPager.OnPageChangeListener)fragment).onPageScrolled(i, v, i2);
        }
    }

    @Override public void onPageScrollStateChanged(final int i) {

    }

    @Override public void onPageSelected(final int i) {
        Fragment fragment = getItem(i);
        if (fragment instanceof ViewPager.OnPageChangeListener) {
            ((ViewPager.OnPageChangeListener)fragment).onPageSelected(i);
        }
    }

    @Override public CharSequence getPageTitle(final int position) {

        // Out-of-range positions return null instead of throwing, so there is no title for them.
        if (position < 0 || position >= mFragmentNames.size()) {
            return null;
        }

        Fragment fragment = getItem(position);

        // Every page shown with titles must implement FragmentTitle. This fails at title time, not
        // at construction, because fragments here are only created on demand.
        if (!(fragment instanceof FragmentTitle)) {
            throw new RuntimeException("Fragment "+ fragment.getClass().getSimpleName() +" " +
                    "should implement FragmentTitle");
        }

        return ((FragmentTitle)fragment).getTitle(mContext);
    }

    /**
     * Sub-classes may need to access the context in {@link #getItem(int)} method
     *
     * @return the context
     */
    protected Context getContext() {
        return mContext;
    }

    /**
     * Gets a list of fragment names associated with this adapter
     *
     * @return the fragment names
     */
    public List<String> getFragmentNames() {
        return mFragmentNames;
    }

    /**
     * Returns the fragment the pager has added for the page at index, or null if it has none.
     */
    public Fragment findFragmentByIndex(final int index) {
        return mFragmentManager.findFragmentByTag(getItemTag(index));
    }

    /**
     * Sets the size of the pages managed by the adapter, as a percentage of the device screen size
     *
     * @param pageWidth the new page width, from 0 to 1
     */
    public void setPageWidth(final float pageWidth) {
        mPageWidth = pageWidth;
    }

    /**
     * Every page uses the same width fraction. For example, 0.5 shows two pages side by side.
     */
    @Override public float getPageWidth(final int position) {
        return mPageWidth;
    }

    /**
     * Implemented by page fragments so that the adapters can ask them for a localized tab title.
     */
    public static interface FragmentTitle {

        /**
         * Return the title name for a fragment
         *
         * @param context the context
         * @return a string with a localized title name
         */
        String getTitle(Context context);
    }
}
