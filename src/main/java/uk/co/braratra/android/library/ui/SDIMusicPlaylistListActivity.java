/*
 * Shows the playlist list layout and, on Honeycomb or later, an optional player bar whose
 * visibility follows the shared player service. onCreate looks up and initialises the bar,
 * onResume reveals it while the service is playing, the options menu toggles it with a slide
 * animation, and onDestroy uninitialises it. The menu is rebuilt each time it is prepared, so its
 * toggle title matches the bar's current visibility. Analytics sessions open in onStart and close
 * in onStop.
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

public class SDIMusicPlaylistListActivity extends FragmentActivity {
	/**
	 * View showing playback controls.
	 */
	private SDIPlayerBar mPlayerBar = null;
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		// Window features must be requested before setContentView, so this call has to stay ahead
		// of the layout being set; the progress spinner then starts hidden.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setProgressBarIndeterminateVisibility(false);
		
		setContentView(R.layout.music_playlist_list_layout);	
		
		// Below Honeycomb there is no action bar and the player bar is never looked up, so
		// mPlayerBar stays null and every later use checks for that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			mPlayerBar = (SDIPlayerBar) findViewById(R.id.player_bar);
			if (mPlayerBar != null) {
				mPlayerBar.initialise(this);	
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
		super.onStart();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	public void onResume() {
		super.onResume();

		// Ensure the player bar is displayed if the player is playing.
		if (mPlayerBar != null && ((SDIApplication) getApplication()).getPlayerService() != null &&
				((SDIApplication) getApplication()).getPlayerService().isPlaying()) {
			// The bar is only ever shown here, never hidden, so a bar left visible stays visible
			// on resume even when nothing is playing.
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
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		// Grab a reference to the player service.
		SDIPlayerService mPlayerService = ((SDIApplication) this.getApplication()).getPlayerService();
		
		if (item.getItemId() == R.id.shop_player_bar) {
			// With an empty play queue the user gets a toast instead of a toggle; if the service
			// is not available the queue check is skipped and the bar toggles as usual.
			if (mPlayerService != null && mPlayerService.isPlayQueueEmpty()) {
				Toast.makeText(this, R.string.no_music_queued, Toast.LENGTH_LONG).show();
			} else if (mPlayerBar != null) {
				/*
				 * Toggle the player bar with a slide in / out animation.
				 */
				if (mPlayerBar.getVisibility() == View.VISIBLE) {
					mPlayerBar.setVisibility(View.GONE);
					SDIAnimationHelper.moveViewOutToBottom(this, mPlayerBar);
				} else {
					mPlayerBar.setVisibility(View.VISIBLE);
					SDIAnimationHelper.moveViewInFromBottom(this, mPlayerBar);
				}
			}
		} else {
			// Any other item is passed to the superclass, whose return value becomes the result.
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and reinflated on every preparation so the player-bar item's title
		// reads hide or show according to the bar's visibility at that moment; without the clear,
		// inflating again would add the items a second time.
		menu.clear();
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.playlistlist_menu, menu);
		
		if (mPlayerBar != null) {
			if (mPlayerBar.getVisibility() == View.VISIBLE) {
				menu.findItem(R.id.shop_player_bar).setTitle(R.string.hide_player_bar);
			} else {
				menu.findItem(R.id.shop_player_bar).setTitle(R.string.show_player_bar);
			}
		}
		
		// Call through to super.
		return super.onPrepareOptionsMenu(menu);
	}
	
}
