/*
 * Drives three action-bar tabs, tracks, albums and artists, by swapping the matching fragment into
 * R.id.realtabcontent whenever a tab is selected and detaching it when the tab is unselected. The
 * tab's tag is compared with the tracks, albums and artists strings; each fragment is cached in a
 * field, recovered by tag from the FragmentManager after recreation, or created and added under
 * that tag. mLastFragment links selection to unselection, which detaches whatever the last
 * selection showed. Transactions are support-library ones executed synchronously, and the
 * framework transaction passed by the action bar is ignored.
 */
package uk.co.braratra.android.library.ui.helper.tabmanager;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.ui.fragment.SDIMusicMainTrackListFragment;
import uk.co.braratra.android.library.ui.xlarge.music.SDIMusicArtistsXLargeFragment;
import uk.co.braratra.android.library.ui.xlarge.music.SDIMusicReleasesXLargeFragment;

public class SDIMainTabManager implements ActionBar.TabListener {

    private FragmentActivity activity;
    private SDIMusicMainTrackListFragment mTrackListFragment;
    private SDIMusicReleasesXLargeFragment mReleaseListFragment;
    private SDIMusicArtistsXLargeFragment mArtistListFragment;
    /**
     * Last fragment shown by onTabSelected and the one onTabUnselected detaches; null until a tab
     * with a matching tag is selected.
     */
    private Fragment mLastFragment = null;

    public SDIMainTabManager(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Reselection performs no transaction, so the fragment on screen is kept as it is.
     */
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    /**
     * The incoming framework transaction cannot hold support fragments and goes unused. If the tag
     * matches none of the three strings nothing is added or attached, an empty transaction
     * commits, and mLastFragment is left as before; a null tag throws at equals.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ignoredFragmentTransaction) {
        final FragmentManager fragmentManager = this.activity.getSupportFragmentManager();
        final android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (tab.getTag().equals(this.activity.getString(R.string.tracks))) {
            // Short-circuit combines the cache check and lookup: a cached field skips to attach; a
            // null field is assigned the tag lookup, attaching if found. Example: after recreation
            // the field is null, the lookup returns the restored fragment, the comparison is
            // false, and attach runs instead of adding a second copy.
            if (this.mTrackListFragment == null && (this.mTrackListFragment = (SDIMusicMainTrackListFragment) fragmentManager.findFragmentByTag(this.activity.getString(R.string.tracks))) == null) {
                this.mTrackListFragment = new SDIMusicMainTrackListFragment();
                fragmentTransaction.add(R.id.realtabcontent, this.mTrackListFragment, this.activity.getString(R.string.tracks));
            } else {
                fragmentTransaction.attach(this.mTrackListFragment);
            }
            this.mLastFragment = this.mTrackListFragment;
        } else if (tab.getTag().equals(this.activity.getString(R.string.albums))) {
            // Same pattern for albums; the cast throws if a fragment of another class was added
            // under the albums tag.
            if (this.mReleaseListFragment == null && (this.mReleaseListFragment = (SDIMusicReleasesXLargeFragment) fragmentManager.findFragmentByTag(this.activity.getString(R.string.albums))) == null) {
                this.mReleaseListFragment = new SDIMusicReleasesXLargeFragment();
                fragmentTransaction.add(R.id.realtabcontent, this.mReleaseListFragment, this.activity.getString(R.string.albums));
            } else {
                fragmentTransaction.attach(this.mReleaseListFragment);
            }
            this.mLastFragment = this.mReleaseListFragment;
        } else if (tab.getTag().equals(this.activity.getString(R.string.artists))) {
            // Same pattern for artists, with the artists string as both lookup tag and add tag so
            // later lookups find this fragment.
            if (this.mArtistListFragment == null && (this.mArtistListFragment = (SDIMusicArtistsXLargeFragment) fragmentManager.findFragmentByTag(this.activity.getString(R.string.artists))) == null) {
                this.mArtistListFragment = new SDIMusicArtistsXLargeFragment();
                fragmentTransaction.add(R.id.realtabcontent, this.mArtistListFragment, this.activity.getString(R.string.artists));
            } else {
                fragmentTransaction.attach(this.mArtistListFragment);
            }
            this.mLastFragment = this.mArtistListFragment;
        }
        fragmentTransaction.commit();
        // Forces the add or attach to finish before the callback returns instead of being queued
        // on the main thread.
        this.activity.getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Detaches mLastFragment regardless of the tab passed, so correct behaviour needs unselect and
     * select to alternate; detach keeps the fragment and its state for the next attach.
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
