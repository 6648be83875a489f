package nz.co.meldavia.android.app;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import nz.co.meldavia.android.util.JSAActivityUtil;
import nz.co.meldavia.android.util.JSAApplicationUtil;

/**
 * Base class for list activites which performs debugging tasks.
 */
public abstract class JSAListActivity extends ListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a JSAApplication keeps track of activity creation; under any other application
		// class this list activity skips it.
		if((getApplication() instanceof JSAApplication) == false) {
			return;
		}
		
		((JSAApplication)getApplication()).registerActivityCreation(this, getIntent());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean dontCancel = super.onCreateOptionsMenu(menu);
		
		if(getIncludeDebugOptionsMenuItems() == false) {
			return(dontCancel);
		}
		
		JSAApplication application = null;
		if(getApplication() instanceof JSAApplication) {
			application = (JSAApplication)getApplication();
		}
		// When the application is a JSAApplication its cached debug flag is used; otherwise the
		// build type is read from the context.
		final boolean isDebugBuild = ((application != null) ? application.isDebug() : JSAApplicationUtil.isDebugBuild(getApplicationContext()));
		if(isDebugBuild) {
			boolean debugDontCancel = onDebugCreateOptionsMenu(menu);
			// The menu is shown only if both the base menu and the debug items say not to cancel
			// it.
			dontCancel = debugDontCancel && dontCancel;
		}
		
		return(dontCancel);
	}
	
	/**
	 * common debugging code for options menu only shown in debug builds.
	 * @param menu
	 * @return
	 */
	protected boolean onDebugCreateOptionsMenu(Menu menu) {
		JSAActivityUtil.onDebugCreateOptionsMenu(this, menu);
		
		return(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(getIncludeDebugOptionsMenuItems() == false) {
			return(super.onOptionsItemSelected(item));
		}
		
		JSAApplication application = null;
		if(getApplication() instanceof JSAApplication) {
			application = (JSAApplication)getApplication();
		}
		final boolean isDebugBuild = ((application != null) ? application.isDebug() : JSAApplicationUtil.isDebugBuild(getApplicationContext()));
		if(isDebugBuild) {
			// Debug items get the first chance at the selection, and the base handling runs only
			// when they pass.
			return(onDebugOptionsItemSelected(item) || super.onOptionsItemSelected(item));
		}
		
		return(super.onOptionsItemSelected(item));
	}
	
	/**
	 * common debugging code for options menu only shown in debug builds.
	 * @param item
	 * @return true if the item is handled, false otherwise
	 */
	protected boolean onDebugOptionsItemSelected(MenuItem item) {
		return(JSAActivityUtil.onDebugOptionsItemSelected(this, item));
	}
	
	/**
	 * override and set to true to include debugging menu items in your activity, false by default.
	 * @return
	 */
	protected boolean getIncludeDebugOptionsMenuItems() {
		return(false);
	}
}
