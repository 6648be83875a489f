/*
 * Shows a release layout and, on Honeycomb or later, enables up navigation and initialises the
 * player bar, which onDestroy uninitialises. Analytics sessions are opened in onStart and ended in
 * onStop.
 */
package uk.co.braratra.android.library.ui;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.flurry.android.FlurryAgent;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.ui.custom.SDIPlayerBar;

public class SDIMusicReleaseActivity extends FragmentActivity {
	private SDIPlayerBar mPlayerBar = null;
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		setContentView(R.layout.music_release_layout);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			// The bar is only looked up on Honeycomb or later, so on older versions mPlayerBar
			// stays null.
			mPlayerBar = (SDIPlayerBar) findViewById(R.id.player_bar);
			mPlayerBar.initialise(this);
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

	/**
	 * Returns null below Honeycomb, so callers must check before use.
	 */
	public SDIPlayerBar getPlayerBar() {
		return mPlayerBar;
	}
}
