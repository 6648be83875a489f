/*
 * Keeps a ViewPager and an ActionBar's tabs in step, serving one fragment for each class name in a
 * list. Selecting a tab moves the pager, and a page change moves the tab, each only when the
 * positions differ. Page selection and scroll events are also forwarded to the page's fragment
 * when it implements the page-change listener. Fragments are looked up in the FragmentManager by
 * tag first, and the page title is used as the tag when titles are set.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;

import java.util.List;

import nz.co.meldavia.android.app.JSAFragmentPagerAdapter;

public class SDITabsAdapter extends JSAFragmentPagerAdapter implements ViewPager.OnPageChangeListener, ActionBar.TabListener {

    private Context context;
    private ActionBar actionBar;
    private ViewPager viewPager;
    private FragmentManager fragmentManager;
    /**
     * Page count comes from this list; its indexes are the page and tab positions.
     */
    private List<String> fragmentClassNames;
    private List<String> titles;

    @Override
    public int getCount() {
        return fragmentClassNames.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Returns a fragment already added under this page's tag; only when none is found is a new
        // one built by reflection from the class name.
        Fragment fragment = fragmentManager.findFragmentByTag(getItemTag(position));
        return fragment == null ? Fragment.instantiate(context, fragmentClassNames.get(position)) : fragment;
    }

    @Override
    protected String getItemTag(int position) {
        // With no titles the superclass tag is used; otherwise the title at that index is the tag,
        // so titles must be unique and at least as many as the class names.
        return titles == null ? super.getItemTag(position) : titles.get(position);
    }

    @Override
    public void onPageSelected(int position) {
        // Moves the tab only when it differs, which stops the tab and page listeners from calling
        // each other in a loop; the fragment is told either way.
        if (actionBar.getSelectedNavigationIndex() != position) {
            actionBar.setSelectedNavigationItem(position);
        }

        Fragment fragment = getItem(position);
        if (fragment instanceof ViewPager.OnPageChangeListener) {
            ((ViewPager.OnPageChangeListener)fragment).onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) { }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // Guarding on the current item, as onPageSelected does, stops a pager-driven tab change
        // from setting the pager again.
        if (viewPager.getCurrentItem() != tab.getPosition()) {
            viewPager.setCurrentItem(tab.getPosition());
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Offsets go to the fragment at the position being scrolled, which getItem may have to
        // instantiate.
        Fragment fragment = getItem(position);
        if (fragment instanceof ViewPager.OnPageChangeListener) {
            ((ViewPager.OnPageChangeListener) fragment).onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) { }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) { }

    protected SDITabsAdapter() {
        super(null);
    }
}
