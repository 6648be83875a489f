/*
 * Manages three search result tabs, albums, artists and tracks, by putting the matching list
 * fragment into R.id.realtabcontent when a tab is selected and detaching it when the tab is
 * unselected. Tabs are told apart only by comparing their tag with the albums, artists and tracks
 * strings, and the same strings serve as the FragmentManager tags under which each fragment is
 * added and later looked up. mLastFragment carries the shown fragment from onTabSelected to
 * onTabUnselected, so the two callbacks share that field and depend on being called in
 * alternation. Each callback starts and synchronously executes its own support-library
 * transaction, ignoring the framework one passed in.
 */
package uk.co.braratra.android.library.ui.helper.tabmanager;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.ui.fragment.SDIShopSearchArtistListFragment;
import uk.co.braratra.android.library.ui.fragment.SDIShopSearchReleaseListFragment;
import uk.co.braratra.android.library.ui.fragment.SDIShopSearchTrackListFragment;

public class SDISearchTabManager implements ActionBar.TabListener {

    private FragmentActivity activity;
    private SDIShopSearchReleaseListFragment mReleaseListFragment;
    /**
     * Set by each selection whose tag matches one of the three strings; read only by
     * onTabUnselected, and null until the first such selection.
     */
    private Fragment mLastFragment = null;
    private SDIShopSearchArtistListFragment mArtistListFragment;
    private SDIShopSearchTrackListFragment mTrackListFragment;

    public SDISearchTabManager(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Reselecting the same tab does nothing and the shown fragment stays attached.
     */
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    /**
     * A framework transaction cannot carry support fragments, so it is ignored and a support
     * transaction started. Branches are tested albums, artists, tracks; a tag matching none gives
     * an empty commit with mLastFragment unchanged, and a null tag throws at equals.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ignoredFragmentTransaction) {
        final FragmentManager fragmentManager = this.activity.getSupportFragmentManager();
        final android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (tab.getTag().equals(this.activity.getString(R.string.albums))) {
            // The first selection reuses a restored fragment with its tag, or creates the fragment and
            // adds it under its tag; later selections only re-attach it, so there is one instance per tab.
            if (this.mReleaseListFragment == null) {
                // The lookup reconnects to a fragment the FragmentManager restored under this tag;
                // the cast throws if another fragment class was added under it.
                this.mReleaseListFragment = (SDIShopSearchReleaseListFragment) fragmentManager.findFragmentByTag(this.activity.getString(R.string.albums));
            }
            if (this.mReleaseListFragment == null) {
                this.mReleaseListFragment = new SDIShopSearchReleaseListFragment();
                fragmentTransaction.add(R.id.realtabcontent, this.mReleaseListFragment, this.activity.getString(R.string.albums));
            } else {
                fragmentTransaction.attach(this.mReleaseListFragment);
            }

            this.mLastFragment = this.mReleaseListFragment;
        } else if(tab.getTag().equals(this.activity.getString(R.string.artists))){
            // Artists follows the albums logic: reuse the cached or restored fragment and attach
            // it, otherwise create one and add it under the artists tag.
            if (this.mArtistListFragment == null) {
                this.mArtistListFragment = (SDIShopSearchArtistListFragment) fragmentManager.findFragmentByTag(this.activity.getString(R.string.artists));
            }
            if (this.mArtistListFragment == null) {
                this.mArtistListFragment = new SDIShopSearchArtistListFragment();
                fragmentTransaction.add(R.id.realtabcontent, this.mArtistListFragment, this.activity.getString(R.string.artists));
            } else {
                fragmentTransaction.attach(this.mArtistListFragment);
            }
            this.mLastFragment = this.mArtistListFragment;
        } else if(tab.getTag().equals(this.activity.getString(R.string.tracks))){
            // Tracks uses the same sequence, keyed on the tracks string for both the lookup and
            // the add.
            if (this.mTrackListFragment == null) {
                this.mTrackListFragment = (SDIShopSearchTrackListFragment) fragmentManager.findFragmentByTag(this.activity.getString(R.string.tracks));
            }
            if (this.mTrackListFragment == null) {
                this.mTrackListFragment = new SDIShopSearchTrackListFragment();
                fragmentTransaction.add(R.id.realtabcontent, this.mTrackListFragment, this.activity.getString(R.string.tracks));
            } else {
                fragmentTransaction.attach(this.mTrackListFragment);
            }
            this.mLastFragment = this.mTrackListFragment;
        }

        fragmentTransaction.commit();
        // Executes the committed transaction immediately so the fragment is attached or added
        // before this callback returns and before any later tab event.
        this.activity.getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Detaches the fragment recorded by the last selection, not one derived from the tab argument;
     * the fragment stays managed with its state, so the next selection can attach it again.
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
