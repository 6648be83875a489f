/*
 * Acts as a shared base for preference screens. Each instance listens to the application model for
 * property change events from creation until destruction, and reports itself to SDIActivityManager
 * as visible between start and stop. Menu building, item selection and advanced mode changes are
 * handed to SDIActivityUtil and SDIPioneerUtil, while key presses go first to an application-wide
 * callback. Subclasses supply the player methods and may intercept model events.
 */
package uk.co.braratra.android.library.ui.core;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import javax.inject.Inject;

import nz.co.braranex.android.compat.ui.JDHDaggerAppCompatActivity;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIUiApplication;
import uk.co.braratra.android.library.pioneer.SDIPioneerActivity;
import uk.co.braratra.android.library.pioneer.SDIPioneerUtil;
import uk.co.braratra.android.library.ui.custom.SDIPlayerBarFragment;
import uk.co.braratra.android.library.util.SDIActivityUtil;

/**
 * Base class for all Preference Activities.
 * Provide a pre-integrated interface for the app, providing global methods
 * which should be identical across all sub classes.
 * <p/>
 * It provides the following attributes:
 * - register and unregister model event listeners
 * - invoke the {@link uk.co.braratra.android.library.ui.custom.SDIPlayerBarFragment}
 */
public abstract class SDIBasePreferenceActivity extends JDHDaggerAppCompatActivity
    implements
        SDIGlobalActivity,
        JSAOnEventListener<JSAPropertyChangeEvent>,
        SDIPioneerActivity,
        SDIActivityManager.SDIVisibleActivity {

////////
//
//  Private Variables
//
////////

    @SuppressWarnings("unused")
    private static final boolean DEBUG = false;

    @Inject SDIApplicationModel mModel;

    /**
     * Set once the player bar lookup has run, so a lookup that found nothing is not repeated on
     * later calls.
     */
    private boolean                   mHasRequestedPlayerBar;
    private MenuItem                  mActionBarSearchMenuItem;
    private SDIPlayerBarFragment mPlayerBar;

////////
//
//  Overridden Life Cycle Methods
//
////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SDIActivityUtil.setTaskDescription(this);
        // Registration happens before super.onCreate and is undone in onDestroy, so the listener
        // covers the whole life of the instance.
        SDIApplication.getApplicationModel().registerListener(this);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        // The activity is marked visible first, then advanced mode state and the menu are
        // refreshed. getPlayerBarFragment is called only for its side effect of finding and
        // caching the bar.
        onActivityVisible();
        onAdvancedAppModeChanged();
        supportInvalidateOptionsMenu();
        getPlayerBarFragment();
        super.onStart();
    }

    @Override
    protected void onResume() {
        if(hasPlayer()) {
            getPlayerBarFragment().updateVisibility();
        }
        supportInvalidateOptionsMenu();
        super.onResume();
    }

    @Override
    protected void onStop() {
        onActivityInvisible();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Both listeners are removed before super.onDestroy, so the destroyed activity no longer
        // receives pioneer or model callbacks.
        SDIUiApplication.getApplicationModel().getPioneerModel().unregisterPioneerListener(this);
        SDIApplication.getApplicationModel().unregisterListener(this);
        super.onDestroy();
    }

////////
//
//  SDIGlobalActivity Interface
//
////////

    @Override
    public SDIPlayerBarFragment getPlayerBarFragment() {
        // Returns the cached bar when there is one. If a lookup already ran and found nothing, it
        // returns null without trying again. Otherwise it looks the bar up once, updates the
        // visibility of a bar it finds and records that the lookup happened.
        if(mPlayerBar != null) {
            return mPlayerBar;
        }
        if(mHasRequestedPlayerBar) {
            return null;
        }
        mPlayerBar = SDIActivityUtil.getPlayerBarFragment(this);
        if(mPlayerBar != null) {
            mPlayerBar.updateVisibility();
        }
        mHasRequestedPlayerBar = true;
        return mPlayerBar;
    }

    @Override
    public void setActionBarSearchMenuItem(MenuItem searchMenuItem) {
        mActionBarSearchMenuItem = searchMenuItem;
    }

    @Override
    public MenuItem getActionBarSearchMenuItem() {
        return mActionBarSearchMenuItem;
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // This method is final, so subclasses cannot replace the shared menu setup;
        // SDIActivityUtil fills the menu before the parent's result is returned.
        SDIActivityUtil.onCreateOptionsMenu(mModel, this, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SDIActivityUtil.onPrepareOptionsMenu(this, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // SDIActivityUtil gets the first chance at the item, and only items it does not handle
        // fall through to the parent.
        if(SDIActivityUtil.onOptionsItemSelected(this, mModel, item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onEvent(JSAPropertyChangeEvent event) {
        if(onModelEvent(event)) {
            return;
        }
        // A change to the play queue count rebuilds the options menu, and an advanced mode change
        // reruns the pioneer update; other events are ignored.
        if(event.equals("current_play_queue_count")) {
            supportInvalidateOptionsMenu();

        } else if(event.equals("advanced_mode")) {
            onAdvancedAppModeChanged();

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        final KeyEvent.Callback callback = SDIApplication.getGlobalKeyEventCallback();
        // When an application-wide callback is set, it sees each key down first, and the parent
        // runs only if the callback returns false. The three key handlers below follow the same
        // order.
        return (callback != null && callback.onKeyDown(keyCode, event)) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        final KeyEvent.Callback callback = SDIApplication.getGlobalKeyEventCallback();
        return (callback != null && callback.onKeyUp(keyCode, event)) || super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        final KeyEvent.Callback callback = SDIApplication.getGlobalKeyEventCallback();
        return (callback != null && callback.onKeyLongPress(keyCode, event)) || super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        final KeyEvent.Callback callback = SDIApplication.getGlobalKeyEventCallback();
        return (callback != null && callback.onKeyMultiple(keyCode, repeatCount, event)) || super.onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public void onAdvancedAppModeChanged() {
        SDIPioneerUtil.onAdvancedAppModeChanged(this);
    }

    @Override
    public void onActivityVisible() {
        SDIActivityManager.addVisibleActivity(this);
    }

    @Override
    public void onActivityInvisible() {
        SDIActivityManager.removeVisibleActivity(this);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

////////
//
//  Protected Methods
//
////////

    protected boolean onModelEvent(JSAPropertyChangeEvent event) {
        // Hook for subclasses: returning true stops onEvent from handling the event itself. The
        // default lets every event through.
        return false;
    }
}
