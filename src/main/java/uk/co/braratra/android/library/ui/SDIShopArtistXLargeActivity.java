/*
 * Shows an artist page for large screens, identified by an id and a name passed in the launch
 * intent, and records the view with Google Analytics and Flurry. The activity holds three lists,
 * for similar artists, releases and tracks. Each is handed by reference to a background fetch task
 * started through the start...Fetch methods, together with the artist's id, name and a result
 * limit. The getters return those same list objects unless a setter has since replaced one. On
 * resume the page defers to the user's music screen when the stored last affinity is not the shop.
 * On Honeycomb and later the action bar gets up navigation, a customised search view and a title
 * built from the artist's name, and the menu can toggle a player bar.
 */
package uk.co.braratra.android.library.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIAnimationHelper;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIShopItem;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.android.library.ui.custom.SDIPlayerBar;
import uk.co.braratra.android.library.ui.helper.SDISearchResultItem;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIFetchArtistReleasesAsyncTask;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIFetchArtistTracksAsyncTask;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIFetchRelatedArtistsAsyncTask;
import uk.co.braratra.android.library.v11.helper.SDIV11Helper;

public class SDIShopArtistXLargeActivity extends FragmentActivity {
	
	/**
	 * These are the intent extra keys read in onCreate. A missing id leaves -1, and a missing name
	 * becomes an empty string.
	 */
	public static final String ARTIST_SDIID_EXTRA = "ARTIST_SDIID_EXTRA";
	public static final String ARTIST_NAME_EXTRA 	 = "ARTIST_NAME_EXTRA";
	
	private GoogleAnalyticsTracker tracker;
	
	private ArrayList<SDIShopItem> mReleaseResultItems = new ArrayList<SDIShopItem>();
	private ArrayList<SDIShopItem> mArtistResultItems  = new ArrayList<SDIShopItem>();
	private ArrayList<SDISearchResultItem> mTrackResultItems = new ArrayList<SDISearchResultItem>();
	
	/**
	 * -1 marks an artist id that the intent did not supply. The value is passed unchanged to the
	 * fetch tasks and to the Flurry event.
	 */
	private long artistSdiId = -1;
	private String artistName = "";
	
	private SDIPlayerBar mPlayerBar = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_artist_xlarge);

		// Initialise Google analytics
		tracker = GoogleAnalyticsTracker.getInstance();
		// The tracker is started here and is dispatched and then stopped in onDestroy, so its
		// session spans this activity's lifetime.
		tracker.start("UA-XXXXXXXX-X", this);
		tracker.trackPageView("Artist Page View");
		
		// Tracking runs only when the intent carries extras. Without them the id stays -1 and the
		// name stays empty, and no custom variable or Flurry event is recorded.
		if ((getIntent() != null) && (getIntent().getExtras() != null)) {
			artistSdiId = getIntent().getLongExtra(ARTIST_SDIID_EXTRA,-1);
			artistName = getIntent().getStringExtra(ARTIST_NAME_EXTRA);
			if (artistName==null) {
				artistName = "";
			}
			// Tracking
			// Google
			tracker.setCustomVar(1, "View Artist", artistName);
			// Flurry
			Map<String, String> flurryEventParameters = new HashMap<String, String>();
			flurryEventParameters.put("FLURRY_EVENT_PARAMETER_ARTIST_ID", Long.toString(artistSdiId));
			flurryEventParameters.put("FLURRY_EVENT_PARAMETER_ARTIST", artistName);
			// The country comes from the COUNTRY_SETTING preference, or is an empty string when
			// that preference was never set.
			flurryEventParameters.put("FLURRY_EVENT_PARAMETER_COUNTRY_CODE", PreferenceManager.getDefaultSharedPreferences(this).getString("COUNTRY_SETTING", ""));
			FlurryAgent.onEvent("FLURRY_EVENT_CODE_ARTIST_VIEW", flurryEventParameters);
		}

		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			// The layout must contain R.id.player_bar on these versions, because the result is
			// used without a null check.
			mPlayerBar = (SDIPlayerBar) findViewById(R.id.player_bar);
			mPlayerBar.initialise(this);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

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
	protected void onDestroy() {
		if (mPlayerBar != null) {
			mPlayerBar.uninitialise();
		}
		// Queued tracking events are sent before the tracker is stopped.
		tracker.dispatch();
		tracker.stop();
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The stored affinity defaults to AFFINITY_SHOP, so a user with no saved value stays on
		// this page. Any other value launches the music main screen in a new task on every resume,
		// and this activity is not finished.
		if (!"AFFINITY_SHOP".equals(PreferenceManager.getDefaultSharedPreferences(this).getString("SETTINGS_LAST_AFFINITY", "AFFINITY_SHOP"))) {
			Intent i = new Intent(SDIShopArtistXLargeActivity.this, SDIMusicMainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.shop_menu, menu);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
            View searchView = menu.findItem(R.id.shop_search).getActionView();
        	if (searchView != null) {
                // Class reference for new actionbar search to resolve at runtime
                Class svcClass;
        		// The nested customiser class is looked up by name first. If it is not found, the
        		// exception is printed and the search view keeps its default setup.
        		try {
        			svcClass = Class.forName("uk.co.braratra.android.library.v11.helper.SDIV11Helper$SearchViewCustomizer");
        		
	                SDIV11Helper.SearchViewCustomizer svc = null;
	                
					DisplayMetrics metrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(metrics);
					int width = metrics.widthPixels;
					int height = metrics.heightPixels;
					
					boolean landscape = false;
					// A display that is wider than it is tall counts as landscape. For 800x1280,
					// width is less than height, so landscape is false and the customiser receives
					// true; 1280x800 gives it false.
					if (height < width) {
						landscape = true;
					}
					
					if (svcClass != null) {
						svc = (SDIV11Helper.SearchViewCustomizer) new SDIV11Helper.SearchViewCustomizer(SDIShopArtistXLargeActivity.this, searchView, null, !landscape);
	        		}
	        		if (svc!=null) {
	                    svc.initialise();
	                }
        		} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
        	}
        }
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The downloads item appears only for a logged-in user, and this is checked again each
        // time the menu is prepared.
        if (!SDIShopHelper.isUserLoggedIn(this)) {
			menu.findItem(R.id.downloads).setVisible(false);
		} else {
			menu.findItem(R.id.downloads).setVisible(true);
		}
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB ) {
			getActionBar().setDisplayShowTitleEnabled(true);
			
			// The title is the artist label, then " | " and the name. An intent without a name
			// gives the label followed by " | " and nothing else, because the name is never null
			// here.
			StringBuilder sb = new StringBuilder();
			sb.append(getString(R.string.artist));
			// Add artist name to title bar
			if ((artistName != null)) {
				sb.append(" | "); 
				sb.append(artistName);
			}
			setTitle(sb.toString());
		}
        // Player bar
        if (mPlayerBar != null) {
	        if (mPlayerBar.getVisibility() == View.VISIBLE) {
	        	menu.findItem(R.id.shop_player_bar).setTitle(R.string.hide_player_bar);
	        } else {
	        	menu.findItem(R.id.shop_player_bar).setTitle(R.string.show_player_bar);
	        }
        }
        return super.onPrepareOptionsMenu(menu);
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean retVal = false;
    	if (item.getItemId() == R.id.settings) {
			Intent i = new Intent(SDIShopArtistXLargeActivity.this, SDIPreferences.class);
        	startActivityForResult(i,0);
			retVal = true;
		} else if (item.getItemId() == R.id.your_music) {
			Intent i = new Intent(SDIShopArtistXLargeActivity.this, SDIMusicMainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			retVal = true;
		} else if (item.getItemId() == R.id.shop_search) {
			onSearchRequested();
			retVal = true;
		} else if (item.getItemId() == android.R.id.home) {
			// Up closes this page instead of restarting the shop home.
			finish();
			retVal = true;
		} else if (item.getItemId() == R.id.shop_home) {
			Intent i = new Intent(SDIShopArtistXLargeActivity.this, SDIShopHomeActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			retVal = true;
		} else if (item.getItemId() == R.id.downloads) {
			Intent i = new Intent(SDIShopArtistXLargeActivity.this, SDIDownloadTrackListActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			retVal = true;
		} else if (item.getItemId() == R.id.shop_player_bar) {
			// An empty play queue shows a toast and leaves the bar untouched. Otherwise the bar's
			// visibility flips and it slides out to, or in from, the bottom.
			if (((SDIApplication)getApplication()).getPlayerService()!=null && ((SDIApplication)getApplication()).getPlayerService().isPlayQueueEmpty()) {
    			Toast.makeText(this, R.string.no_music_queued, Toast.LENGTH_LONG).show();
    		} else if (mPlayerBar.getVisibility() == View.VISIBLE) {
    			mPlayerBar.setVisibility(View.GONE);
    			SDIAnimationHelper.moveViewOutToBottom(this, mPlayerBar);
    		} else {
    			mPlayerBar.setVisibility(View.VISIBLE);
    			SDIAnimationHelper.moveViewInFromBottom(this, mPlayerBar);
    		}
			retVal = true;
		} else if (item.getItemId() == R.id.player) {
			SDIMusicPlayerActivity.startActivityForResultNewTask(SDIShopArtistXLargeActivity.this);
			retVal = true;	
		} else {
    		retVal = super.onOptionsItemSelected(item);
    	}

		return retVal;
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The menu is refreshed only for request code 0, the settings request, with result -2, and
        // only on versions where invalidateOptionsMenu exists.
        if (requestCode == 0) {
        	if (resultCode == -2) {
        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        		invalidateOptionsMenu();
	        	}
        	}
        }
    }
	
	/**
	 * Returns the list object itself, not a copy. It is the same list passed to the release fetch
	 * task unless setReleaseResultItems has replaced it.
	 */
	public ArrayList<SDIShopItem> getReleaseResultItems() {
		return mReleaseResultItems;
	}


	/**
	 * Replacing the list does not affect a fetch task that is already running, because that task
	 * keeps the list it was given.
	 */
	public void setReleaseResultItems(ArrayList<SDIShopItem> releaseResultItems) {
		mReleaseResultItems = releaseResultItems;
	}


	public ArrayList<SDIShopItem> getArtistResultItems() {
		return mArtistResultItems;
	}


	public void setArtistResultItems(ArrayList<SDIShopItem> artistResultItems) {
		mArtistResultItems = artistResultItems;
	}


	public ArrayList<SDISearchResultItem> getTrackResultItems() {
		return mTrackResultItems;
	}


	public void setTrackResultItems(ArrayList<SDISearchResultItem> trackResultItems) {
		mTrackResultItems = trackResultItems;
	}
	
	public long getArtistSdiId() {
		return artistSdiId;
	}
	
	public String getArtistName() {
		return artistName;
	}
	
	/**
	 * Each call starts a new task using the current list field, id and name, so calling twice runs
	 * two tasks on the same list.
	 */
	public void startSimilarArtistFetch(int maxResults) {
		new SDIFetchRelatedArtistsAsyncTask(this, artistSdiId, artistName, mArtistResultItems, maxResults).execute();
	}
	
	public void startArtistReleaseFetch(int maxResults) {
		new SDIFetchArtistReleasesAsyncTask(this, artistSdiId, artistName, mReleaseResultItems, maxResults).execute();
	}
	
	public void startArtistTrackFetch(int maxResults) {
		new SDIFetchArtistTracksAsyncTask(this, artistSdiId, artistName, mTrackResultItems, maxResults).execute();
	}
}
