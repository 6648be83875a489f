/*
 * List-based counterpart of the fragment activity base. It registers with SDIActivity, the
 * application's tracker and attach list in onCreate, joins the event bus and marks itself active
 * on start, and reverses these steps in onStop and onDestroy. The player bar is looked up once,
 * cached, and told about start, resume and stop. Property change events go to
 * handlePropertyChangeEvent first, then to the built-in handling that refreshes the menu or shows
 * a pioneer. Unlike the fragment base, it keeps no action bar wrapper and never refreshes the
 * action bar.
 */
package uk.co.braratra.android.library.ui.core;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.pioneer.SDIPioneerActivity;
import uk.co.braratra.android.library.pioneer.SDIPioneerUtil;
import uk.co.braratra.android.library.ui.custom.SDIPlayerBar;
import uk.co.braratra.android.library.util.SDIActivityUtil;
import uk.co.braratra.android.library.util.SDISearchViewCustomiseUtil;

public abstract class SDIListActivity extends SherlockListActivity implements JSAOnEventListener<JSAPropertyChangeEvent>, SDIPioneerActivity, SDIAffinityActivity, SDIGlobalActivity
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
    protected void onCreate(Bundle savedInstanceState)
    {
        // Registered before super.onCreate; onDestroy removes the activity from the same three
        // places.
        SDIActivity.registerActivity(this);
        SDIApplication.getInstance().getActivityTracker().addActivity(this);
        SDIApplication.getInstance().attachActivity(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        // Subscribes before the player bar and active-state work; onStop unsubscribes first.
        SDIApplication.getEventBus().register(this);
        if (getPlayerBar() != null)
        {
            getPlayerBar().onActivityStart();
        }

        SDIActivity.addActiveActivity(this);
        SDIActivity.updateCurrentAffinity(this);

        // The menu is invalidated on start as well as on resume, so it is rebuilt on each return
        // to the foreground.
        supportInvalidateOptionsMenu();
        // The return value is unused; the lookup already ran in the null check above, so this call
        // only returns the cached value.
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

        // Does nothing unless searchMenuItem has been set.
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
    public SDIPlayerBar getPlayerBar()
    {
        // Caches the first lookup, null included: once playerBarLookedUp is true, no further
        // search is made.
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

    public final void onEvent(JSAPropertyChangeEvent event)
    {
        // The subclass hook runs first; only when it returns false are the property names compared
        // in turn, and unmatched events are ignored.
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
        // The parked pioneer uses the affinity resolved for this activity.
        SDIPioneerUtil.showParkedPioneer(this, SDIActivity.resolveAffinity(this));
    }

    public void showAdvancedPioneer()
    {
        SDIPioneerUtil.showAdvancedPioneer(this);
    }
}
