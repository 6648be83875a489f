/*
 * Switches the R.id.realtabcontent container between an albums list and a tracks list for a
 * two-tab action bar, picking the content by comparing each tab's tag with the albums and tracks
 * strings. onTabSelected finds, creates or re-attaches the matching fragment and records it in
 * mLastFragment, and onTabUnselected detaches whatever that field holds. Each callback builds and
 * immediately runs its own support-library transaction instead of using the framework transaction
 * the action bar passes in.
 */
package uk.co.braratra.android.library.ui.helper.tabmanager;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.ui.fragment.SDIShopArtistReleaseListFragment;
import uk.co.braratra.android.library.ui.fragment.SDIShopArtistTrackListFragment;

public class SDIArtistReleaseTracktTabManager implements ActionBar.TabListener {

    /**
     * Fragment shown by the latest onTabSelected call, null until a tab with a known tag has been
     * selected; onTabUnselected reads it to know what to take off screen.
     */
    private Fragment mLastFragment = null;
    private FragmentActivity activity;
    private SDIShopArtistReleaseListFragment mReleaseListFragment;
    private SDIShopArtistTrackListFragment mTrackListFragment;

    public SDIArtistReleaseTracktTabManager(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Reselecting the current tab changes nothing, so its fragment stays attached as it is.
     */
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    /**
     * The passed transaction is the framework type and cannot hold support fragments, so a support
     * transaction is begun instead. A tag matching neither string commits an empty transaction and
     * leaves mLastFragment unchanged, and a null tag throws at equals.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ignoredFragmentTransaction) {
        final FragmentManager fragmentManager = this.activity.getSupportFragmentManager();
        final android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (tab.getTag().equals(this.activity.getString(R.string.albums))) {
            // On first use, or after this manager is recreated, look for a fragment the
            // FragmentManager restored under the same tag so a second copy is not added; the cast
            // throws if another fragment type holds that tag.
            if (this.mReleaseListFragment == null) {
                this.mReleaseListFragment = (SDIShopArtistReleaseListFragment) fragmentManager.findFragmentByTag(this.activity.getString(R.string.albums));
            }
            if (this.mReleaseListFragment == null) {
                this.mReleaseListFragment = new SDIShopArtistReleaseListFragment();
                fragmentTransaction.add(R.id.realtabcontent, this.mReleaseListFragment, this.activity.getString(R.string.albums));
            } else {
                fragmentTransaction.attach(this.mReleaseListFragment);
            }

            this.mLastFragment = this.mReleaseListFragment;
        } else if (tab.getTag().equals(this.activity.getString(R.string.tracks))) {
            if (this.mTrackListFragment == null) {
                this.mTrackListFragment = (SDIShopArtistTrackListFragment) fragmentManager.findFragmentByTag(this.activity.getString(R.string.tracks));
            }
            if (this.mTrackListFragment == null) {
                this.mTrackListFragment = new SDIShopArtistTrackListFragment();
                fragmentTransaction.add(R.id.realtabcontent, this.mTrackListFragment, this.activity.getString(R.string.tracks));
            } else {
                fragmentTransaction.attach(this.mTrackListFragment);
            }
            this.mLastFragment = this.mTrackListFragment;
        }
        fragmentTransaction.commit();
        // Runs the transaction now rather than later on the main thread, so the fragment is in
        // place before the next tab callback arrives.
        this.activity.getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Detaches the fragment from the last selection, not one found from the tab argument, so this
     * works only while unselect and select calls alternate; the detached fragment keeps its state
     * until attach re-creates its view.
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
