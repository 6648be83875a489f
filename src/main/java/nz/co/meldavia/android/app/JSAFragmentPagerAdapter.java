/*
 * Between startUpdate and finishUpdate, instantiateItem and destroyItem queue attach, add and
 * detach steps on one shared transaction, which finishUpdate commits at once; setPrimaryItem moves
 * the menu and user-visible flags to the page on screen. Fragments are found again by tag in the
 * fragment manager, so the adapter saves no state of its own.
 */
package nz.co.meldavia.android.app;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * A pager adapter of fragments that, like the support library's FragmentPagerAdapter, keeps its pages' fragments
 * in the fragment manager (detached when off screen), but finds them by a tag that subclasses may choose with
 * {@link #getItemTag(int)}. {@link #getItem(int)} makes the fragment of a page that has none yet.
 */
public abstract class JSAFragmentPagerAdapter extends PagerAdapter {

    protected final FragmentManager mFragmentManager;
    private FragmentTransaction mCurrentTransaction;
    private Fragment mCurrentPrimaryItem;

    public JSAFragmentPagerAdapter(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    /**
     * @return a new fragment for the page
     */
    public abstract Fragment getItem(int position);

    /**
     * @return the tag the page's fragment is kept under; by default the adapter class and the position
     */
    protected String getItemTag(int position) {
        // Each position needs a distinct tag within the fragment manager; for example, position 2
        // of an adapter class com.example.PagesAdapter gives com.example.PagesAdapter:2.
        return getClass().getName() + ":" + position;
    }

    @Override
    public void startUpdate(ViewGroup container) {
        // The add step below uses the container id as the fragment's container, so a container
        // without an id cannot host the pages.
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mCurrentTransaction == null) {
            mCurrentTransaction = mFragmentManager.beginTransaction();
        }
        final String tag = getItemTag(position);
        Fragment fragment = mFragmentManager.findFragmentByTag(tag);
        // A fragment already found under the tag, such as one detached when its page scrolled off,
        // is reattached instead of being created again.
        if (fragment != null) {
            mCurrentTransaction.attach(fragment);
        }
        else {
            fragment = getItem(position);
            mCurrentTransaction.add(container.getId(), fragment, tag);
        }
        // A page that is not the current primary starts with its menu hidden and marked as not
        // visible to the user, and setPrimaryItem turns both on later.
        if (fragment != mCurrentPrimaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (mCurrentTransaction == null) {
            mCurrentTransaction = mFragmentManager.beginTransaction();
        }
        // Detach rather than remove: the fragment stays in the manager under its tag, so
        // instantiateItem can find it again.
        mCurrentTransaction.detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        final Fragment fragment = (Fragment) object;
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurrentTransaction != null) {
            // Runs the queued steps now rather than later; state loss is allowed, so a pass made
            // after the host's state is saved does not throw.
            mCurrentTransaction.commitNowAllowingStateLoss();
            mCurrentTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }
}
