/*
 * Base activity for fragment-based screens that ties each instance into shared app registries and
 * the event bus across its lifecycle. onCreate registers it with SDIActivity, the application's
 * activity tracker and its attach list; onStart marks it active, records the affinity, refreshes
 * the action bar and subscribes to the bus. onStop and onDestroy undo the subscription, the active
 * mark and the registrations. Property change events reach onEvent, where a subclass hook runs
 * before the built-in handling that refreshes the menu or shows a pioneer. Menu building and item
 * handling go through SDIActivityUtil first, then an optional debug-only util menu, and the nested
 * wrapper caches lookups inside the action bar view.
 */
package uk.co.braratra.android.library.ui.core;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import nz.co.meldavia.android.app.JSAApplication;
import nz.co.meldavia.android.event.events.JSAEvent;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.sherlock.util.JSASherlockActivityUtil;
import nz.co.meldavia.android.util.JSAApplicationUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.pioneer.SDIPioneerActivity;
import uk.co.braratra.android.library.pioneer.SDIPioneerUtil;
import uk.co.braratra.android.library.ui.SDIShopHomeActivity;
import uk.co.braratra.android.library.ui.custom.SDIPlayerBar;
import uk.co.braratra.android.library.util.SDIActivityUtil;
import uk.co.braratra.android.library.util.SDISearchViewCustomiseUtil;

public abstract class SDIFragmentActivity extends SherlockFragmentActivity implements ViewPager.OnPageChangeListener, SDIPioneerActivity, SDIAffinityActivity, SDIGlobalActivity
{
	/**
	 * Player bar found by the first getPlayerBar call; null before that call, or when the lookup
	 * found none.
	 */
	private SDIPlayerBar	        playerBar;
	/**
	 * Set after the first lookup so that a null result is kept instead of searching again on every
	 * lifecycle call.
	 */
	private boolean                 playerBarLookedUp;
	/**
	 * Wrapper around the inflated action bar custom view, built once in onCreate and passed to
	 * SDIActivityUtil.updateActionBar on start, resume and page selection.
	 */
	private ActionBarCustomViewWrapper actionBarWrapper;
    /**
     * Search item handed in through setSearchMenuItem; it stays null until then, which makes both
     * search view helpers do nothing.
     */
    private MenuItem                searchMenuItem;

    /*
    ----------------------------------------------------------------------------------------------------
    ACTIVITY LIFECYCLE
    ----------------------------------------------------------------------------------------------------
    */
    @Override
	public void handleEvent(JSAEvent event)
	{
		// Accepts only property change events: any other JSAEvent subtype fails this cast with a
		// ClassCastException.
		onEvent((JSAPropertyChangeEvent)event);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Registration runs before super.onCreate, so SDIActivity, the tracker and the application
        // already hold this activity while the superclass does its own creation work; onDestroy
        // removes it from the same three places.
        SDIActivity.registerActivity(this);
        SDIApplication.getInstance().getActivityTracker().addActivity(this);
        SDIApplication.getInstance().attachActivity(this);

        super.onCreate(savedInstanceState);

        // The guard keeps one wrapper per instance; the layout is inflated with a null parent, so
        // the view is not attached to anything here.
        if (actionBarWrapper == null)
        {
            actionBarWrapper = new ActionBarCustomViewWrapper(getLayoutInflater().inflate(R.layout.actionbar_navigation, null));
        }
    }

    @Override
    protected void onStart()
    {
        // Marks this activity active and records it as the current affinity; onStop removes the
        // active mark but does not touch the affinity.
        SDIActivity.addActiveActivity(this);
        SDIActivity.updateCurrentAffinity(this);
        SDIActivityUtil.updateActionBar(this, actionBarWrapper);

        // Pairs with the unregister at the start of onStop, so the bus subscription covers only
        // the started period.
        SDIApplication.getEventBus().register(this);
        // If nothing called getPlayerBar earlier, this call performs the single lookup whose
        // result, null included, is kept for this instance.
        if (getPlayerBar() != null)
        {
            getPlayerBar().onActivityStart();
        }

        super.onStart();
    }

    @Override
    protected void onResume()
    {
        if (getPlayerBar() != null)
        {
            getPlayerBar().onActivityResume();
        }

        // The action bar is refreshed again on resume, since state may have changed while the
        // activity was in the background.
        SDIActivityUtil.updateActionBar(this, actionBarWrapper);
        // Invalidating makes the menu be built and prepared again through SDIActivityUtil, so it
        // reflects current state.
        supportInvalidateOptionsMenu();
        super.onResume();
    }

    @Override
    protected void onStop()
    {
        // Undoes the onStart subscription first, before the player bar and active-state teardown.
        SDIApplication.getEventBus().unregister(this);
        if (getPlayerBar() != null)
        {
            getPlayerBar().onActivityStop();
        }

        SDIActivity.removeActiveActivity(this);
        // Reapplies the search view customisation on stop; this does nothing when no search item
        // was set.
        customiseSearchView();
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        // Mirrors onCreate: removes the activity from SDIActivity, the tracker and the application
        // before the superclass destroys it.
        SDIActivity.unregisterActivity(this);
        SDIApplication.getInstance().getActivityTracker().removeActivity(this);
        SDIApplication.getInstance().detachActivity(this);
        super.onDestroy();
    }

	@Override
	public void onBackPressed()
	{
		// The superclass handles the back press first, and the transition override that follows
		// replaces the animation it would have used.
		super.onBackPressed();

		// use an instant transition instead of the default one
		this.overridePendingTransition(R.anim.instant_transition,R.anim.instant_transition);

		// leaving the home screen while the tracker is empty unregisters this activity straight away
		boolean normalBack = ((this instanceof SDIShopHomeActivity) && (SDIApplication.getInstance().getActivityTracker().isEmpty()));
		// Outside this one case, unregistering is left to onDestroy.
		if (normalBack)
		{
			SDIActivity.unregisterActivity(this);
		}
	}

    /*
    ----------------------------------------------------------------------------------------------------
    SDI ACTIVITY METHODS
    ----------------------------------------------------------------------------------------------------
    */
    @Override
    public Activity getActivity()
    {
        // Lets shared code reach the underlying Activity through the interfaces this class
        // implements.
        return this;
    }

    @Override
    public SDIPlayerBar getPlayerBar()
    {
        // Three states: a cached bar is returned; a finished lookup with no bar returns null
        // without searching; otherwise one lookup runs. Example: if the first call finds nothing,
        // playerBar stays null and playerBarLookedUp becomes true, so every later call returns
        // null at once.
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
        // Tells the shared menu code that this screen shows the search menu; SDIPreferenceActivity
        // answers false.
        return true;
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
        // Stores the item used by customiseSearchView and restoreSearchView; passing null turns
        // both into no-ops.
        searchMenuItem = menuItem;
    }

    /*
    ----------------------------------------------------------------------------------------------------
    MENU METHODS
    ----------------------------------------------------------------------------------------------------
    */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Builds the shared menu first, then the optional util menu; the return value of
        // addCustomOptionsMenu is not used, and the result comes from the super call below.
        SDIActivityUtil.createOptionsMenu(this, menu);
        addCustomOptionsMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time the menu is about to be shown, including after the invalidations in
        // onResume and on play queue count changes.
        SDIActivityUtil.prepareOptionsMenu(this, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // first, see if the item selected is a default item
        boolean selected = SDIActivityUtil.handleOptionsItemSelected(this, item);
        if (selected)
        {
            return true;
        }

        // secondly, see if the item selected is a JSA item
        selected = handleJsaOptionsItem(item);
        // A true result from the util menu path stops here; false falls through to the superclass.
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
        // Subclasses see each event first; returning true from handlePropertyChangeEvent skips all
        // the built-in handling below.
        if (!handlePropertyChangeEvent(event))
        {
            // The event is compared with each property name in turn through equals, and the first
            // match picks the action: a menu refresh, the advanced pioneer or the parked pioneer;
            // anything else is ignored.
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
        // Handles nothing by default, so every event reaches the built-in checks in onEvent.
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
        // The null guard makes this a no-op until setSearchMenuItem has supplied an item.
        if (searchMenuItem != null)
        {
            SDISearchViewCustomiseUtil.customiseSearchView(searchMenuItem);
        }
    }

    protected void restoreSearchView()
    {
        // Same null guard as customiseSearchView.
        if (searchMenuItem != null)
        {
            SDISearchViewCustomiseUtil.restoreSearchView(searchMenuItem);
        }
    }

    /*
    ----------------------------------------------------------------------------------------------------
    PIONEER METHODS
    ----------------------------------------------------------------------------------------------------
    */
    public void showParkedPioneer()
    {
        // The parked pioneer gets the affinity resolved for this activity, while the advanced one
        // needs only the activity.
        SDIPioneerUtil.showParkedPioneer(this, SDIActivity.resolveAffinity(this));
    }

    public void showAdvancedPioneer()
    {
        SDIPioneerUtil.showAdvancedPioneer(this);
    }

    /*
    ----------------------------------------------------------------------------------------------------
    PAGE CHANGE LISTENER
    (and related helper methods)
    ----------------------------------------------------------------------------------------------------
    */
    @Override
    public void onPageScrollStateChanged(int state)
    {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {

    }

    @Override
    public void onPageSelected(int position)
    {
        // Only page selection does any work: the action bar is refreshed for the new page, while
        // both scroll callbacks above are empty.
        SDIActivityUtil.updateActionBar(this, actionBarWrapper);
    }

    /*
    ----------------------------------------------------------------------------------------------------
    UTILS MENU METHODS
    ----------------------------------------------------------------------------------------------------
    */

    /**
     * If this activity uses the JSA util menu then override this method.
     */
    protected boolean usesJsaMenu()
    {
        // Off by default; when a subclass returns true, the util menu is added and handled only
        // when the app reports itself as debuggable.
        return false;
    }

    /**
     * Add the JSA util menu to our menu.
     */
    private boolean addCustomOptionsMenu(Menu menu)
    {
        // This super result is what the method returns, whether or not the util menu is added.
        boolean handled = super.onCreateOptionsMenu(menu);

        if (usesJsaMenu())
        {
            // get current app
            boolean hasCompiledWithSymbols;
            JSAApplication app;
            // Prefers the JSAApplication's own debuggable flag; any other Application type falls
            // back to JSAApplicationUtil.isDebuggable on the application context.
            if (getApplication() instanceof JSAApplication)
            {
                app = (JSAApplication) getApplication();
            } else
            {
                app = null;
            }

            // get debug state
            if (app != null)
            {
                hasCompiledWithSymbols = app.isDebuggable();
            } else
            {
                hasCompiledWithSymbols = JSAApplicationUtil.isDebuggable(getApplicationContext());
            }


            // set menu for debug states
            if (hasCompiledWithSymbols)
            {
                // Util items are added only for debuggable builds; other builds keep the shared
                // menu alone.
                JSASherlockActivityUtil.addUtilMenu(getApplicationContext(), menu);
            }
        }

        return handled;
    }

    private boolean handleJsaOptionsItem(MenuItem item)
    {
        boolean handled;
        // Three outcomes: when the util menu is off, or the build is not debuggable, the item goes
        // to super.onOptionsItemSelected; otherwise JSASherlockActivityUtil decides, and its
        // result goes back to onOptionsItemSelected.
        if (!usesJsaMenu())
        {
            // if we are not using the JSA menu then we can just do the default handling for this
            handled = super.onOptionsItemSelected(item);
        } else
        {
            // get current app
            JSAApplication app;
            // Same debuggable check as addCustomOptionsMenu, so items are handled in the same
            // builds where they were added.
            if (getApplication() instanceof JSAApplication)
            {
                app = (JSAApplication) getApplication();
            } else
            {
                app = null;
            }

            // get debug state
            boolean hasCompiledWithSymbols;
            if (app != null)
            {
                hasCompiledWithSymbols = app.isDebuggable();
            } else
            {
                hasCompiledWithSymbols = JSAApplicationUtil.isDebuggable(getApplicationContext());
            }

            // default down the normal path
            if (!hasCompiledWithSymbols)
            {
                handled = super.onOptionsItemSelected(item);
            } else
            {
                handled = JSASherlockActivityUtil.handleUtilMenuItem(this, item);
            }
        }

        return handled;
    }

    /**
     * Wraps the action bar custom view and lazily looks up its child views.
     */
    public static class ActionBarCustomViewWrapper
    {
        /**
         * Each child view is cached on its first successful lookup; a missing id leaves the field
         * null, so findViewById runs again on every later call.
         */
        private View 		    customView;
        private View 		    homeButton;
        private View		    yourMusicTab;
        private View 		    storeTab;
        private TextView        titleTextView;

        public ActionBarCustomViewWrapper(View customView)
        {
            // Each getter calls findViewById on this view, so it must not be null.
            this.customView = customView;
        }

        public View getView()
        {
            return customView;
        }

        public View getHomeButton()
        {
            if (homeButton == null)
            {
                homeButton = customView.findViewById(R.id.home_imagebutton);
            }

            return homeButton;
        }

        public View getYourMusicTab()
        {
            if (yourMusicTab == null)
            {
                yourMusicTab = customView.findViewById(R.id.your_music_tab);
            }

            return yourMusicTab;
        }

        public View getStoreTab()
        {
            if (storeTab == null)
            {
                storeTab = customView.findViewById(R.id.store_tab);
            }

            return storeTab;
        }

        public TextView getTitleTextView()
        {
            if (titleTextView == null)
            {
                // The cast assumes title_textview is a TextView; any other view type fails with a
                // ClassCastException.
                titleTextView = (TextView) customView.findViewById(R.id.title_textview);
            }

            return titleTextView;
        }
    }
}
