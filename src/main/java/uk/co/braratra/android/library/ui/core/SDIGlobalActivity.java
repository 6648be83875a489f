package uk.co.braratra.android.library.ui.core;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import uk.co.braratra.android.library.ui.custom.SDIPlayerBarFragment;
import uk.co.braratra.android.library.ui.fragment.SDIMusicPlayerFragment;

/**
 * Library interface for the data and methods required to run global items in an activity
 * such as the Player Bar and Player StackFragment.
 */
public interface SDIGlobalActivity
{////////
////
//  Methods
//
////////

    /**
     * Get the {@link SDIPlayerBarFragment} (it may not exist).
     *
     * @return SDIPlayerBarFragment
     */
    public SDIPlayerBarFragment getPlayerBarFragment();

    /**
     * Get the {@link com.sothree.slidinguppanel.SlidingUpPanelLayout}.
     *
     * @return SlidingUpPanelLayout
     */
    public SlidingUpPanelLayout getPlayerSlidingLayout();

    /**
     * Get the active and visible {@link SDIMusicPlayerFragment}, if there is one.
     *
     * @return SDIMusicPlayerFragment
     */
    public SDIMusicPlayerFragment getPlayerFullScreenFragment();

    /**
     * Whether the player is current visible to the user.
     *
     * @return boolean
     */
    public boolean isPlayerVisible();

    /**
     * Whether the implementing class has a player.
     *
     * @return boolean
     */
    public boolean hasPlayer();

    /**
     * Used to restore the search menu item so it can be collapsed if it is needed and survive configuration changes.
     *
     * @param searchMenuItem The action bar's menu item
     */
    public void setActionBarSearchMenuItem(MenuItem searchMenuItem);

    /**
     * Get the {@link android.app.Activity} search menu item reference.
     *
     * @return The action bar's menu item
     */
    public MenuItem getActionBarSearchMenuItem();

    /**
     * Getter for the Menu Inflater, used for Action Mode specific windows
     * where {@code onCreateOptionsMenu(Menu)} can not be used.
     *
     * @return MenuInflater
     */
    public abstract MenuInflater getMenuInflater();


    /**
     * Returns the {@link ActionBar} to use with the action bar
     * interaction compatibility APIs. This may be {@code null} if the app is not using
     * support action bars.
     *
     * @return {@link ActionBar}
     */
    public abstract ActionBar getSupportActionBar();

    /**
     * Return the {@link FragmentManager} for interacting with Fragments associated
     * with this activity.
     *
     * @return {@link FragmentManager}
     */
    FragmentManager getSupportFragmentManager();

    /**
     * Getter method to return the current activity.
     *
     * @return Activity
     */
    public Activity getActivity();
}
