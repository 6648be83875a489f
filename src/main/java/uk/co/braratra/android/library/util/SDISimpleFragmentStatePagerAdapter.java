/*
 * Pages a fixed, caller-supplied list of already-built fragments through
 * FragmentStatePagerAdapter, checking once at construction that each one can supply its own title.
 * The same list backs getItem, getCount and getPageTitle. Scroll and selection events from the
 * pager are passed on to the page's fragment when that fragment listens for them itself.
 */
package uk.co.braratra.android.library.util;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.List;

public class SDISimpleFragmentStatePagerAdapter extends FragmentStatePagerAdapter
        implements ViewPager.OnPageChangeListener {

    private List<Fragment> mFragments;
    private Context mContext;

    /**
     * Constructor.
     *
     * @param context   the context
     * @param fm        the FragmentManager to use for managing the paged fragments
     * @param fragments the list of fragments, all of which implement {@link SDISimpleFragmentPagerAdapter.FragmentTitle}
     */
    public SDISimpleFragmentStatePagerAdapter(final Context context,
                                              final FragmentManager fm,
                                              final List<Fragment> fragments) {
        super(fm);

        // Checked up front so the unchecked cast in getPageTitle cannot fail for the fragments
        // present now; an empty list passes and gives a pager with no pages.
        for (Fragment fragment : fragments) {
            if (!(fragment instanceof SDISimpleFragmentPagerAdapter.FragmentTitle)) {
                throw new IllegalArgumentException(fragment.getClass().getSimpleName() + " fragment must implement FragmentTitle");
            }
        }

        // The caller's list reference is kept as is, so later additions appear after
        // notifyDataSetChanged but are not checked.
        mFragments = fragments;
        mContext = context;
    }

    @Override
    public Fragment getItem(final int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public void onPageScrolled(final int i, final float v, final int i2) {
        // These forwarders run only if the adapter is also registered as the pager's page-change
        // listener; i is the position the pager reports.
        Fragment fragment = getItem(i);
        if (fragment instanceof ViewPager.OnPageChangeListener) {
            ((ViewPager.OnPageChangeListener) fragment).onPageScrolled(i, v, i2);
        }
    }

    @Override
    public void onPageScrollStateChanged(final int i) {

    }

    @Override
    public void onPageSelected(final int i) {
        Fragment fragment = getItem(i);
        if (fragment instanceof ViewPager.OnPageChangeListener) {
            ((ViewPager.OnPageChangeListener) fragment).onPageSelected(i);
        }
    }

    @Override
    public CharSequence getPageTitle(final int position) {

        if (position < 0 || position >= mFragments.size()) {
            return null;
        }

        Fragment fragment = mFragments.get(position);
        return ((SDISimpleFragmentPagerAdapter.FragmentTitle) fragment).getTitle(mContext);
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE for every object makes the pager drop and recreate each page on
        // notifyDataSetChanged, so a reordered or replaced list is shown.
        return POSITION_NONE;
    }
}
