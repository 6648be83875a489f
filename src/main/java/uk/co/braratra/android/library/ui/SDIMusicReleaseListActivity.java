/*
 * Shows a music release list screen with a player bar that can slide in and out from the bottom.
 * The bar is looked up and initialised only on Honeycomb and later, so mPlayerBar stays null on
 * older platforms and every method checks it before use. onResume reveals the bar when the
 * application's player service reports that it is playing, and the menu item toggles it.
 * onPrepareOptionsMenu rebuilds the menu each time so the item's title matches the bar's current
 * visibility. The bar is uninitialised in onDestroy to pair with onCreate, and analytics sessions
 * open in onStart and close in onStop.
 */
package uk.co.braratra.android.library.ui;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIAnimationHelper;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.ui.custom.SDIPlayerBar;

public class SDIMusicReleaseListActivity extends FragmentActivity {
	
	private SDIPlayerBar mPlayerBar = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The progress feature must be requested before setContentView, and the spinner starts
		// hidden.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setProgressBarIndeterminateVisibility(false);
		setContentView(R.layout.music_releaselist_layout);
		
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			mPlayerBar = (SDIPlayerBar) findViewById(R.id.player_bar);
			if (mPlayerBar != null) {
				mPlayerBar.initialise(this);
			}
		}
	}
	
	@Override
	protected void onStart() {
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
		super.onStart();
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The service is fetched again for each check, so the null check guards the isPlaying
		// call. If nothing is playing, the bar keeps whatever visibility it already had, so this
		// method only ever shows it.
		if (mPlayerBar != null 
				&& ((SDIApplication)getApplication()).getPlayerService()!=null
				&& ((SDIApplication)getApplication()).getPlayerService().isPlaying()) {
			mPlayerBar.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onDestroy() {
		if (mPlayerBar != null) {
			mPlayerBar.uninitialise();
		}
		super.onDestroy();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean retVal = false;
    	SDIPlayerService mPlayerService = ((SDIApplication)getApplication()).getPlayerService();
    	
    	// An empty play queue shows a message instead of toggling the bar. Otherwise the bar is
    	// toggled only when it has been set up.
    	if (item.getItemId() == R.id.shop_player_bar) {
    		if (mPlayerService != null && mPlayerService.isPlayQueueEmpty()) {
    			Toast.makeText(this, R.string.no_music_queued, Toast.LENGTH_LONG).show();
    		} else if (mPlayerBar == null) {
    			// No player bar on this platform, so there is nothing to toggle.
    		} else if (mPlayerBar.getVisibility() == View.VISIBLE) {
    			mPlayerBar.setVisibility(View.GONE);
    			SDIAnimationHelper.moveViewOutToBottom(this, mPlayerBar);
    		} else {
    			mPlayerBar.setVisibility(View.VISIBLE);
    			SDIAnimationHelper.moveViewInFromBottom(this, mPlayerBar);
    		}
			// The item counts as handled in every branch, including the toast and the case with no
			// bar.
			retVal = true;
		} else {
    		retVal = super.onOptionsItemSelected(item);
    	}

		return retVal;
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	// This runs each time the menu is about to be shown, so clearing first stops repeated
    	// inflation from piling up duplicate items.
    	menu.clear();
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.my_music_simple_menu, menu);
        if (mPlayerBar != null) {
	        if (mPlayerBar.getVisibility() == View.VISIBLE) {
	        	menu.findItem(R.id.shop_player_bar).setTitle(R.string.hide_player_bar);
	        } else {
	        	menu.findItem(R.id.shop_player_bar).setTitle(R.string.show_player_bar);
	        }
        }
        return super.onPrepareOptionsMenu(menu);
    }
}
