/*
 * Shows either a chart tracks list or a chart albums list in R.id.realtabcontent, depending on
 * whether the selected action-bar tab's tag equals the tracks or the albums string. Selecting a
 * tab reuses the fragment cached in a field, else one restored by the FragmentManager under that
 * tag, else a new one that is added under the tag. The chosen fragment is stored in mLastFragment,
 * which onTabUnselected later detaches, so both callbacks share that single field and depend on
 * being called in turn.
 */
package uk.co.braratra.android.library.ui.helper.tabmanager;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.ui.shop.charts.SDIShopChartsReleaseListFragment;
import uk.co.braratra.android.library.ui.fragment.SDIShopChartsTrackListFragment;

public class SDIChartsTabManager implements ActionBar.TabListener {

    private FragmentActivity activity;
    private SDIShopChartsTrackListFragment mTrackListFragment;
    private SDIShopChartsReleaseListFragment mReleaseListFragment;
    /**
     * Only the two tab callbacks write and read this; it stays null if no tab with a known tag has
     * been selected yet.
     */
    private Fragment mLastFragment = null;

    public SDIChartsTabManager(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * No action on reselect; the fragment already attached remains on screen.
     */
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    /**
     * The framework transaction argument cannot take support fragments and is ignored. A tag other
     * than tracks or albums falls through to an empty commit; a tab without a tag throws at
     * equals.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ignoredFragmentTransaction) {
        final FragmentManager fragmentManager = this.activity.getSupportFragmentManager();
        final android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (tab.getTag().equals(this.activity.getString(R.string.tracks))) {
            // Restored fragments keep their tag across activity recreation, so this lookup
            // reconnects to them instead of stacking a duplicate in the container.
            if (this.mTrackListFragment == null) {
                this.mTrackListFragment = (SDIShopChartsTrackListFragment) fragmentManager.findFragmentByTag(this.activity.getString(R.string.tracks));
            }
            // Add a new fragment under the tag when none exists; otherwise attach, which rebuilds
            // the view that an earlier detach tore down.
            if (this.mTrackListFragment == null) {
                this.mTrackListFragment = new SDIShopChartsTrackListFragment();
                fragmentTransaction.add(R.id.realtabcontent, this.mTrackListFragment, this.activity.getString(R.string.tracks));
            } else {
                fragmentTransaction.attach(this.mTrackListFragment);
            }
            this.mLastFragment = this.mTrackListFragment;
        } else if (tab.getTag().equals(this.activity.getString(R.string.albums))) {
            if (this.mReleaseListFragment == null) {
                this.mReleaseListFragment = (SDIShopChartsReleaseListFragment) fragmentManager.findFragmentByTag(this.activity.getString(R.string.albums));
            }
            if (this.mReleaseListFragment == null) {
                this.mReleaseListFragment = new SDIShopChartsReleaseListFragment();
                fragmentTransaction.add(R.id.realtabcontent, this.mReleaseListFragment, this.activity.getString(R.string.albums));
            } else {
                fragmentTransaction.attach(this.mReleaseListFragment);
            }
            this.mLastFragment = this.mReleaseListFragment;
        }
        fragmentTransaction.commit();
        // Executing pending transactions at once makes the add or attach finish synchronously
        // within this callback.
        this.activity.getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Detaches mLastFragment whatever tab is passed, keeping the fragment managed and its state
     * intact for the next attach.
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
