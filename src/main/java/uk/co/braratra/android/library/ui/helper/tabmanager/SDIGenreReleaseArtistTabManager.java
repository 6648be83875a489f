/*
 * Places a genre's artists list or releases list into R.id.realtabcontent, chosen by matching the
 * action-bar tab's tag against the artists and albums strings. Each tab's fragment is cached in
 * its own field and shown by add on first use or attach afterwards, and mLastFragment records
 * which one is on screen. onTabUnselected detaches that recorded fragment, so it removes the right
 * view only when each selection is preceded by the unselection of the previous tab. Both callbacks
 * run their support transactions synchronously and ignore the framework transaction they receive.
 */
package uk.co.braratra.android.library.ui.helper.tabmanager;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.ui.fragment.SDIShopGenreArtistListFragment;
import uk.co.braratra.android.library.ui.fragment.SDIShopGenreReleaseListFragment;

public class SDIGenreReleaseArtistTabManager implements ActionBar.TabListener {

    private FragmentActivity activity;
    private SDIShopGenreReleaseListFragment mReleaseListFragment;
    /**
     * Shared between the two tab callbacks: set on each matched selection and detached on the next
     * unselection; null before any match.
     */
    private Fragment mLastFragment = null;
    private SDIShopGenreArtistListFragment mArtistListFragment;

    public SDIGenreReleaseArtistTabManager(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Reselecting leaves the current fragment attached; nothing is committed.
     */
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    /**
     * A framework FragmentTransaction cannot carry support fragments, so a support one is started
     * here. If the tag matches neither string an empty transaction is committed and mLastFragment
     * keeps its old value; a tab whose tag is null throws at equals.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ignoredFragmentTransaction) {
        final FragmentManager fragmentManager = this.activity.getSupportFragmentManager();
        final android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (tab.getTag().equals(this.activity.getString(R.string.artists))) {
            // The first selection adds a new fragment; later ones re-attach it, so each tab keeps
            // a single instance. After the activity is recreated, the restored fragment is found by tag.
            if (this.mArtistListFragment == null) {
                // The cast throws ClassCastException if some other fragment type was added under
                // the artists tag.
                this.mArtistListFragment = (SDIShopGenreArtistListFragment) fragmentManager.findFragmentByTag(this.activity.getString(R.string.artists));
            }
            if (this.mArtistListFragment == null) {
                this.mArtistListFragment = new SDIShopGenreArtistListFragment();
                fragmentTransaction.add(R.id.realtabcontent, this.mArtistListFragment, this.activity.getString(R.string.artists));
            } else {
                fragmentTransaction.attach(this.mArtistListFragment);
            }
            this.mLastFragment = this.mArtistListFragment;
        } else if (tab.getTag().equals(this.activity.getString(R.string.albums))) {
            // Same lookup, add or attach sequence as the artists branch, keyed on the albums
            // string and the release-list fragment.
            if (this.mReleaseListFragment == null) {
                this.mReleaseListFragment = (SDIShopGenreReleaseListFragment) fragmentManager.findFragmentByTag(this.activity.getString(R.string.albums));
            }
            if (this.mReleaseListFragment == null) {
                this.mReleaseListFragment = new SDIShopGenreReleaseListFragment();
                fragmentTransaction.add(R.id.realtabcontent, this.mReleaseListFragment, this.activity.getString(R.string.albums));
            } else {
                fragmentTransaction.attach(this.mReleaseListFragment);
            }
            this.mLastFragment = this.mReleaseListFragment;
        }
        fragmentTransaction.commit();
        // Runs the commit now so the container already holds the selected fragment when this
        // callback returns.
        this.activity.getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Detaches mLastFragment rather than anything tied to the tab argument; the fragment stays in
     * the FragmentManager with its state, ready for attach on the next selection.
     */
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ignoredFragmentTransaction) {
        final FragmentManager fragmentManager = this.activity.getSupportFragmentManager();
        final android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.detach(this.mLastFragment);
        fragmentTransaction.commit();
        this.activity.getSupportFragmentManager().executePendingTransactions();
    }
}
