/*
 * Preference-screen base that shares the registration, event bus and player bar lifecycle of the
 * other base activities, with bus events arriving through handleEvent. Each start also shows the
 * advanced pioneer before it invalidates the options menu. The search menu is reported as not
 * shown, and menu creation is final, so subclasses cannot add items through onCreateOptionsMenu.
 * Item selection goes to SDIActivityUtil first and then to the superclass. Subclasses can claim
 * property change events through handlePropertyChangeEvent before the built-in handling runs.
 */
package uk.co.braratra.android.library.ui.core;

import android.app.Activity;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAEvent;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.pioneer.SDIPioneerActivity;
import uk.co.braratra.android.library.pioneer.SDIPioneerUtil;
import uk.co.braratra.android.library.ui.custom.SDIPlayerBar;
import uk.co.braratra.android.library.util.SDIActivityUtil;
import uk.co.braratra.android.library.util.SDISearchViewCustomiseUtil;

public abstract class SDIPreferenceActivity extends SherlockPreferenceActivity implements JSAOnEventListener, SDIPioneerActivity, SDIAffinityActivity, SDIGlobalActivity
{
	private SDIPlayerBar	playerBar;
	private boolean			playerBarLookedUp;
    private MenuItem        searchMenuItem;

    /*
    ----------------------------------------------------------------------------------------------------
    ACTIVITY LIFECYCLE
    ----------------------------------------------------------------------------------------------------
    */
    @Override
	public void handleEvent(JSAEvent event)
	{
		// Any event that is not a property change event fails this cast with a ClassCastException.
		onEvent((JSAPropertyChangeEvent)event);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Registered before super.onCreate and removed again in onDestroy.
        SDIActivity.registerActivity(this);
        SDIApplication.getInstance().getActivityTracker().addActivity(this);
        SDIApplication.getInstance().attachActivity(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        // Pairs with the unregister at the start of onStop.
        SDIApplication.getEventBus().register(this);
        if (getPlayerBar() != null)
        {
            getPlayerBar().onActivityStart();
        }

        SDIActivity.addActiveActivity(this);
        SDIActivity.updateCurrentAffinity(this);

        // The advanced pioneer is shown on every start, not only when an advanced_mode event
        // arrives.
        showAdvancedPioneer();
        supportInvalidateOptionsMenu();
        // The return value is unused; the lookup already ran in the null check above, so this call
        // only returns the cached bar.
        getPlayerBar();
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        if (getPlayerBar() != null)
        {
            getPlayerBar().onActivityResume();
        }

        // Invalidating makes the menu be prepared again through SDIActivityUtil on resume.
        supportInvalidateOptionsMenu();
        super.onResume();
    }

    @Override
    protected void onStop()
    {
        SDIApplication.getEventBus().unregister(this);
        if (getPlayerBar() != null)
        {
            getPlayerBar().onActivityStop();
        }

        SDIActivity.removeActiveActivity(this);

        // Does nothing unless setSearchMenuItem has supplied an item.
        customiseSearchView();

        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        SDIActivity.unregisterActivity(this);
        SDIApplication.getInstance().getActivityTracker().removeActivity(this);
        SDIApplication.getInstance().detachActivity(this);
        super.onDestroy();
    }

    /*
    ----------------------------------------------------------------------------------------------------
    SDI ACTIVITY METHODS
    ----------------------------------------------------------------------------------------------------
    */
    @Override
    public Activity getActivity()
    {
        return this;
    }

    @Override
    public SDIPlayerBar getPlayerBar()
    {
        // One lookup per instance; a null result is kept through playerBarLookedUp.
        if (playerBar != null)
        {
            return playerBar;
        } else if (playerBarLookedUp)
        {
            return null;
        }

        this.playerBar = SDIActivityUtil.findPlayerBar((SDIGlobalActivity) this);
        this.playerBarLookedUp = true;
        return playerBar;
    }

    @Override
    public boolean showsSearchMenu()
    {
        // False tells the shared menu code that this screen has no search menu, unlike the
        // fragment base.
        return false;
    }

    @Override
    public boolean usesActionBar()
    {
        return true;
    }

    @Override
    public boolean supportsPlayerBar()
    {
        return true;
    }

    @Override
    public void setSearchMenuItem(MenuItem menuItem)
    {
        // The stored item drives customiseSearchView; with null, that method does nothing.
        searchMenuItem = menuItem;
    }

    /*
    ----------------------------------------------------------------------------------------------------
    MENU METHODS
    ----------------------------------------------------------------------------------------------------
    */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu)
    {
        // Final, so subclasses get only the menu SDIActivityUtil builds plus the superclass's.
        SDIActivityUtil.createOptionsMenu(this, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        SDIActivityUtil.prepareOptionsMenu(this, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // first, see if the item selected is a default item
        boolean selected = SDIActivityUtil.handleOptionsItemSelected(this, item);
        // Unhandled items go straight to the superclass; there is no util menu step here.
        if (selected)
        {
            return true;
        }

        // finally (fall through) to the super implementation
        return super.onOptionsItemSelected(item);
    }

    /*
    ----------------------------------------------------------------------------------------------------
    EVENT METHODS
    ----------------------------------------------------------------------------------------------------
    */
    public final void onEvent(JSAPropertyChangeEvent event)
    {
        // The subclass hook runs first; on false, the event is compared with each property name in
        // turn, and unmatched events are ignored.
        if (!handlePropertyChangeEvent(event))
        {
            if (event.equals("current_play_queue_count"))
            {
                supportInvalidateOptionsMenu();
            } else if (event.equals("advanced_mode"))
            {
                showAdvancedPioneer();
            } else if (event.equals("parked"))
            {
                showParkedPioneer();
            }
        }
    }

    /**
     * @return true if the activity has handled the event
     */
    protected boolean handlePropertyChangeEvent(JSAPropertyChangeEvent event)
    {
        // Handles nothing by default, so every event reaches the built-in checks.
        return false;
    }

    /*
    ----------------------------------------------------------------------------------------------------
    TRACKING METHODS
    ----------------------------------------------------------------------------------------------------
    */
    @Override
    public String getTrackingName()
    {
        // Returns null unless a subclass overrides it.
        return null;
    }

    /*
    ----------------------------------------------------------------------------------------------------
    HELPER METHODS
    ----------------------------------------------------------------------------------------------------
    */
    protected void customiseSearchView()
    {
        if (searchMenuItem != null)
        {
            SDISearchViewCustomiseUtil.customiseSearchView(searchMenuItem);
        }
    }


    /*
    ----------------------------------------------------------------------------------------------------
    PIONEER METHODS
    ----------------------------------------------------------------------------------------------------
    */
    public void showParkedPioneer()
    {
        // Uses the affinity resolved for this activity.
        SDIPioneerUtil.showParkedPioneer(this, SDIActivity.resolveAffinity(this));
    }

    public void showAdvancedPioneer()
    {
        SDIPioneerUtil.showAdvancedPioneer(this);
    }
}
