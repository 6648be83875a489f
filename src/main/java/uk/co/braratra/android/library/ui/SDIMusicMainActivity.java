/*
 * Hosts the main music screen: artist, album and track tabs inside a view flipper, which falls
 * back to another child when external storage isn't mounted, plus a banner or action bar with
 * sync, shop and player controls. onCreate builds the tabs, registers receivers for storage and
 * locker-update broadcasts, and binds the player service. onResume checks the access token and may
 * start a locker sync after a fresh login. The shared flag mLockerUpdating is set by the STARED,
 * FINISHED and FAILED broadcasts and gates the startLockerUpdateService and checkLocalMusic
 * runnables, both posted to one Handler and removed in onDestroy. onDestroy also saves the
 * selected tab so the next fresh onCreate can restore it.
 */
package uk.co.braratra.android.library.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import nz.co.meldavia.android.app.JSATabManager;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIAnimationHelper;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.player.SDIPlayerServiceListener;
import uk.co.braratra.android.library.service.SDILockerUpdateService;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.ui.custom.SDIPlayerBar;
import uk.co.braratra.android.library.ui.fragment.SDIMusicMainArtistListFragment;
import uk.co.braratra.android.library.ui.fragment.SDIMusicMainReleaseListFragment;
import uk.co.braratra.android.library.ui.fragment.SDIMusicMainTrackListFragment;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueAllSongsForDownloadFromTracksAsyncTask;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueAllSongsForPlayAsyncTask;
import uk.co.braratra.android.library.ui.xlarge.music.SDIMusicArtistsXLargeFragment;
import uk.co.braratra.android.library.ui.xlarge.music.SDIMusicLocalMusicLibraryDialog;
import uk.co.braratra.android.library.ui.xlarge.music.SDIMusicReleasesXLargeFragment;
import uk.co.braratra.android.library.util.SDITabUtil;

public class SDIMusicMainActivity extends FragmentActivity implements SDIPlayerServiceListener
{
	// View types
	public static final int VIEW_PREFS = 0;
	/**
	 * VIEW_PREFS (0) and this value (1) double as ViewFlipper child indices in updateView.
	 * VIEW_PREFS and VIEW_PLAYLIST are also passed as request codes to startActivityForResult.
	 */
	public static final int VIEW_RELEASES = 1;
	public static final int VIEW_TRACKS = 2;
	public static final int VIEW_PLAYER = 3;
	public static final int VIEW_PLAYLIST = 4;

	public static final int ALL = 0;
	public static final int RELEASE = 1;
	public static final int ARTIST = 2;
	public static final int TRACK = 3;

	// Result codes
	public static final int OBTAINED_TOKEN = -1;
	public static final int REMOVED_TOKEN_CODE = -2;
	/**
	 * onActivityResult opens the download track list whenever a child activity finishes with this
	 * code, whatever the request code was.
	 */
	public static final int VIEW_DOWNLOADS_CODE = -3;
	public static final int LOCKER_UPDATE = -4;
	public static final int REMOVED_FILES_CODE = -5;
	public static final int REMOVED_SDCARD = -6;

	/**
	 * Set true by the LOCKER_ACTION_STARED broadcast and false by FINISHED or FAILED. While it is
	 * true, startLockerUpdateService does nothing and checkLocalMusic reposts itself instead of
	 * starting the local import.
	 */
	private boolean mLockerUpdating = false;

	// Player service binding
	private SDIPlayerService mPlayerService;
	/**
	 * Set in doBindPlayerService and cleared by doUnbindPlayerService or onServiceDisconnected; it
	 * guards unbindService so that call is only made after a bind.
	 */
	boolean isBoundToPlayerService = false;

	// Broadcast receivers
	private BroadcastReceiver mUnmountReceiver = null;
	private BroadcastReceiver mMediaScannerReceiver = null;
	private BroadcastReceiver mLockerUpdateReceiver = null;

	// UI
	private ViewFlipper mViewFlipper = null;
	final String mimetype = "text/html";
	final String encoding = "UTF-8";
	/**
	 * May be null when the layout has no banner. The sync progress bar and button are looked up
	 * only inside it, so every access to them is guarded by a null check on this field rather than
	 * on the views themselves.
	 */
	private RelativeLayout mBannerLayout;
	private ProgressBar syncProgressBar;
	private ImageButton syncImageButton;
	
	// Preferences
	private SharedPreferences mSettings;
	/**
	 * mSettings holds ACCESS_TOKEN and the last tab index; this public store holds
	 * show_local_music_preference, pref_first_sd_card_import and SETTINGS_VIEWED_INSTRUCTIONS.
	 */
	private SharedPreferences mSharedPreferences;

	// Flag
	private boolean mViewsInitialised;

	/**
	 * When the layout has a TabHost, its current tab is what gets saved; otherwise the
	 * JSATabManager's selected index is used.
	 */
	private TabHost mTabHost;

	/**
	 * Created during construction on the main thread, so every runnable posted here runs on the UI
	 * thread; onDestroy removes both runnables from it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Read from the launching intent only on a fresh start, then passed to showAppropriateView on
	 * each resume. It is cleared once the post-login sync is scheduled, so that flow runs once.
	 */
	private boolean mHasJustLoggedIn = false;

	private JSATabManager manager = null;
	
	private ProgressDialog queuingTracksDialog = null;

	/**
	 * Kept in instance state so a recreated activity doesn't launch the instructions screen or the
	 * post-login sync a second time.
	 */
	private boolean mStartedInstructions = false;

	private SDIPlayerBar mPlayerBar = null;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must come before setContentView or the framework throws. The
		// title-bar spinner starts hidden and is shown only while a locker update runs.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setProgressBarIndeterminateVisibility(false);

		setContentView(R.layout.main);

		// Receivers are registered before the views are found; their callbacks call updateView,
		// which does nothing until mViewsInitialised is set at the end of onCreate.
		registerExternalStorageListener();
		registerLockerUpdatesListener();

		mViewFlipper = (ViewFlipper) findViewById(R.id.viewflipper);
		mBannerLayout = (RelativeLayout) findViewById(R.id.banner_layout);

		if (mBannerLayout != null) {
			syncProgressBar = (ProgressBar)mBannerLayout.findViewById(R.id.progress_small);			
	        syncImageButton = (ImageButton)mBannerLayout.findViewById(R.id.sync_imagebutton);
		}

		mTabHost = (TabHost)findViewById(android.R.id.tabhost);
		// Two preference stores come from the application object; the private one holds the token
		// and tab index read below.
		mSettings = ((SDIApplication)getApplication()).getPrivateSharedPreferences();
		mSharedPreferences = ((SDIApplication)getApplication()).getPublicSharedPreferences();

		if (savedInstanceState != null) {
			mStartedInstructions = savedInstanceState.getBoolean("startedInstructions", false);
		}

		TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);

		// The listener class stays null unless JSATabManager reports action bar support.
		Class<?> listener = null;
		if (JSATabManager.supportsActionBar(this)) {
			listener = SDIHelper.ProxiedActionBarTabListener.class;
		}

		manager = new JSATabManager(this, tabHost, listener, R.id.realtabcontent);
		boolean isHoneycomb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
		// This is true only on extra-large screens;
		// together with Honeycomb it picks the xlarge fragment classes below.
		boolean isExtraLarge = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;

		// Example: a Honeycomb tablet with an xlarge screen gets the xlarge artist and release
		// fragments; a phone, or any pre-Honeycomb device, gets the list fragments. The track tab
		// uses the same class in both cases.
		Class<? extends Fragment> artistFragmentClass = (isHoneycomb && isExtraLarge ? SDIMusicArtistsXLargeFragment.class : SDIMusicMainArtistListFragment.class);
		Class<? extends Fragment> releaseFragmentClass = (isHoneycomb && isExtraLarge ? SDIMusicReleasesXLargeFragment.class : SDIMusicMainReleaseListFragment.class);
		Class<? extends Fragment> trackFragmentClass = SDIMusicMainTrackListFragment.class;

		// Set tab order
		if (tabHost != null)
			SDITabUtil.addTabHostTab(getApplicationContext(), manager, getString(R.string.artists), artistFragmentClass);
		else
			manager.addTab(getString(R.string.artists), getString(R.string.artists), artistFragmentClass);

		// Tabs are added in a fixed order: artists (0), albums (1), tracks (2). The saved and
		// restored indices rely on this order.
		if (tabHost != null)
			SDITabUtil.addTabHostTab(getApplicationContext(), manager, getString(R.string.albums), releaseFragmentClass);
		else
			manager.addTab(getString(R.string.albums), getString(R.string.albums), releaseFragmentClass);

		if (tabHost != null)
			SDITabUtil.addTabHostTab(getApplicationContext(), manager, getString(R.string.tracks), trackFragmentClass);
		else
			manager.addTab(getString(R.string.tracks), getString(R.string.tracks), trackFragmentClass);

		// A recreated activity selects the tab saved in onSaveInstanceState. A fresh start uses
		// the index written by onDestroy and defaults to 1, the albums tab, on first run.
		if (savedInstanceState != null) {
			manager.selectTab(savedInstanceState.getInt("tab"));
		} else {
			manager.selectTab(mSettings.getInt("SETTINGS_LAST_MAIN_TAB_INDEX", 1));
		}

		if(tabHost != null) {
			SDITabUtil.formatTabHost(getApplicationContext(), tabHost);
		}
		
		// The player bar is optional in the layout; every use below checks it for null except the
		// shop_player_bar menu item.
		mPlayerBar = (SDIPlayerBar) findViewById(R.id.player_bar);
		if (mPlayerBar != null) {
			mPlayerBar.initialise(this);
		}

		// Setup components
		if (!isHoneycomb) {
			// Before Honeycomb the banner's sync, shop and player buttons get click handlers; on
			// later versions the banner is hidden and the action bar is used instead.
			setupBannerComponents();
		} else {
			// Hide banner layout
			if (mBannerLayout != null) {
				mBannerLayout.setVisibility(View.GONE);
			}
		}

		if (isHoneycomb) {
			// A mask of DISPLAY_SHOW_TITLE with value 0 clears only the title flag;
			// onCreateOptionsMenu turns the title back on and sets it.
			getActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
		}

		// Should we start the download track library activity
		if (getIntent().getExtras() != null) {
			// A caller can pass a download track id under "sdidownloadtrack"; -1 means absent. Any
			// other value opens the download list with the same extras on top of this screen.
			long currentDownloadTrackSdiId = (getIntent().getExtras().getLong("sdidownloadtrack", -1));
			if (-1 != currentDownloadTrackSdiId) {
				Intent i = new Intent(this, SDIDownloadTrackListActivity.class);
				i.putExtras(getIntent());
				startActivity(i);
			}
		}

		// Only on a fresh start, so a configuration change doesn't repeat the post-login flow.
		if (savedInstanceState == null && getIntent() != null && getIntent().getExtras() != null) {
			mHasJustLoggedIn = getIntent().getBooleanExtra("HAS_JUST_LOGGED_IN_EXTRA", false);
		}

		// The binding completes asynchronously, so mPlayerService stays null until
		// onServiceConnected runs.
		doBindPlayerService();

		// Set last so that updateView, which is guarded by this flag, only runs once mViewFlipper
		// exists.
		mViewsInitialised = true;
		updateView();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mTabHost != null) {
			// Uses the same source as onDestroy: the TabHost when present, otherwise the tab
			// manager.
			outState.putInt("tab", mTabHost.getCurrentTab());
		} else {
			outState.putInt("tab", manager.getSelectedTabIndex());
		}
		outState.putBoolean("startedInstructions", mStartedInstructions);
	}

	/*
	 * @see android.app.Activity#onPause()
	 */
	public void onPause()
	{
		super.onPause();
	}

	public void onResume()
	{
		super.onResume();

		// Check for access token
		SDIHelper.checkForTokenAndFinish(this);

		// Update current affinity
		SDIHelper.updateCurrentAffinity("AFFINITY_MUSIC", this);
		
		// Updating sync state
		if (mLockerUpdating) {
			// Restores the syncing indicator on resume if an update is still marked as running.
			if (mBannerLayout != null)
			{
				syncProgressBar.setVisibility(ProgressBar.VISIBLE);
				syncImageButton.setVisibility(ImageButton.INVISIBLE);
			}
			setProgressBarIndeterminateVisibility(true);
		}
		
		// Decide what view is shown
		showAppropriateView(mHasJustLoggedIn);
		updateView();
		
		// Should player be updating
		if (mPlayerBar != null) {
			// On the first resume the service may not be bound yet; mPlayerService is then null
			// and the bar keeps its current visibility.
			if (mPlayerService != null && mPlayerService.isPlaying()) {
				mPlayerBar.setVisibility(View.VISIBLE);
			}
		}
	}

	/*
	 * @see android.app.Activity#onDestroy()
	 */
	public void onDestroy()
	{
		// The index is written to private preferences so the next fresh onCreate selects the same
		// tab. The write runs on a separate thread rather than on the UI thread.
		final Runnable saveTabIndex = new Runnable() {
			public void run() {
				int tabIndex;

				if (mTabHost != null) {
					tabIndex = mTabHost.getCurrentTab();
				} else {
					tabIndex = manager.getSelectedTabIndex();
				}

				SharedPreferences.Editor e = mSettings.edit();
				e.putInt("SETTINGS_LAST_MAIN_TAB_INDEX", tabIndex);
				e.commit();
			}
		};

		Thread t = new Thread(saveTabIndex);
		t.setName("SaveTabThread");
		t.start();
		
		// Reset affinity
		SDIHelper.updateCurrentAffinity(null, this);
		
		// Release player bar
		if (mPlayerBar != null) {
			mPlayerBar.uninitialise();
		}
		
		// The activity stops receiving player callbacks before the binding is released.
		if (mPlayerService != null) {
			mPlayerService.removePlayerServiceListener(this);
		}

		doUnbindPlayerService();
		
		// Each receiver is unregistered and set to null at most once; unregisterReceiver throws
		// for a receiver that was never registered, which the null checks rule out.
		if (mUnmountReceiver != null) {
			unregisterReceiver(mUnmountReceiver);
			mUnmountReceiver = null;
		}

		if (mMediaScannerReceiver != null) {
			unregisterReceiver(mMediaScannerReceiver);
			mMediaScannerReceiver = null;
		}

		if (mLockerUpdateReceiver != null) {
			unregisterReceiver(mLockerUpdateReceiver);
			mLockerUpdateReceiver = null;
		}

		// Pending posts of both runnables are dropped so they don't run after the activity is
		// destroyed.
		if (checkLocalMusic != null) {
			handler.removeCallbacks(checkLocalMusic);			
		}

		if (startLockerUpdateService != null) {
			handler.removeCallbacks(startLockerUpdateService);
		}

		super.onDestroy();
	}

	/*
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == -13) {
			showLocalMusicDialog();
		}

		if (resultCode == VIEW_DOWNLOADS_CODE) {
			Intent i = new Intent(this, SDIDownloadTrackListActivity.class);
			startActivity(i);
		}

		// Request 109 is the xlarge local-music dialog started by showLocalMusicDialog. Its
		// SHOW_LOCAL_MUSIC result starts the import check at once; during a locker update nothing
		// is posted here.
		if (requestCode == 109 && resultCode == SDIConstants.RESULT_CODE_SHOW_LOCAL_MUSIC) {
			if (!mLockerUpdating) {
				handler.postDelayed(checkLocalMusic, 0);
			}
		}
	}

	/**
	 * Shows the music views when external storage is mounted, otherwise the first child.
	 */
	private void updateView()
	{
		// Guarded so storage broadcasts that arrive before onCreate finishes don't touch a null
		// mViewFlipper.
		if (mViewsInitialised) {
			boolean isExternalMediaMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			// Example: a state of MEDIA_MOUNTED gives child 1; MEDIA_REMOVED or MEDIA_SHARED gives
			// child 0.
			int i = (isExternalMediaMounted ? VIEW_RELEASES : VIEW_PREFS);

			if (mViewFlipper.getDisplayedChild() != i) {
				mViewFlipper.setDisplayedChild(i);
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// Leaving this screen with back marks the shop as the current affinity before the activity
		// finishes.
		SDIHelper.updateCurrentAffinity("AFFINITY_SHOP", this);
		super.onBackPressed();
	}

	private void setupBannerComponents()
	{
		// Called only before Honeycomb, and it expects the banner views to exist in the layout.
		TextView title = (TextView) findViewById(R.id.banner_title_textview);
		title.setText(getString(R.string.your_music));

		ImageView bannerIcon = (ImageView)findViewById(R.id.brand_logo_small_imageview);
		bannerIcon.setImageResource(R.drawable.banner_logo_small);

		// Tapping the spinner broadcasts a stop request and restores the sync button at once.
		// mLockerUpdating is not touched here; it stays set until the receiver gets FINISHED or
		// FAILED.
		syncProgressBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendBroadcast(new Intent("uk.co.braratra.android.library.service.LOCKER_ACTION_STOP"));
				syncProgressBar.setVisibility(ProgressBar.INVISIBLE);
				syncImageButton.setVisibility(ImageButton.VISIBLE);
				setProgressBarIndeterminateVisibility(false);
			}
		});

		// Resets the indicator, then posts startLockerUpdateService, which shows the spinner again
		// and starts the service only if no update is running.
		syncImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				syncProgressBar.setVisibility(ProgressBar.INVISIBLE);
				syncImageButton.setVisibility(ImageButton.VISIBLE);
				setProgressBarIndeterminateVisibility(false);
				handler.post(startLockerUpdateService);
			}
		});

		ImageButton shopImageButton = (ImageButton) mBannerLayout.findViewById(R.id.shop_imagebutton);
		shopImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SDIHelper.updateCurrentAffinity("AFFINITY_SHOP", SDIMusicMainActivity.this);
				Intent i = new Intent(SDIMusicMainActivity.this, SDIShopHomeActivity.class);
				// RESET_TASK_IF_NEEDED with NEW_TASK and ACTION_MAIN launch the shop as a task
				// entry point rather than on top of this activity.
				i.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED|Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setAction(Intent.ACTION_MAIN);
				startActivity(i);
			}
		});

		ImageButton playerImageButton = (ImageButton) mBannerLayout.findViewById(R.id.player_imagebutton);
		playerImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An empty queue on a bound service shows a toast. Otherwise an unbound service is
				// bound, and an idle service with no current track (-1) loads the last or a random
				// track; the player screen opens in every non-toast case.
				if (mPlayerService != null && mPlayerService.isPlayQueueEmpty()) {
					Toast.makeText(SDIMusicMainActivity.this, R.string.no_music_queued, Toast.LENGTH_LONG).show();
				} else {
					if (mPlayerService == null) {
						doBindPlayerService();
					} else if (!mPlayerService.isPlaying() || !mPlayerService.isPlaying()) {
						if (-1 == mPlayerService.getCurrentTrackId()) {
							SDIPlayerService.loadUpLastOrRandomTrack(SDIMusicMainActivity.this, mPlayerService);
						}
					}

					SDIMusicPlayerActivity.startActivityForResultClearTop(SDIMusicMainActivity.this);
				}
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.my_music_menu, menu);

		// Shows the title again, since onCreate hid it on these versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayShowTitleEnabled(true);
			setTitle(R.string.my_music);
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	public SDIPlayerBar getPlayerBar() {
		return mPlayerBar;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Starts true and only the final else clears it, so unknown items return false and the
		// framework can handle them.
		boolean handled = true;

		if (item.getItemId() == R.id.settings ) {
			Intent i = new Intent(this, SDIPreferences.class);
			startActivityForResult(i, VIEW_PREFS);
		} else if(item.getItemId() == R.id.shop) {
			SDIHelper.updateCurrentAffinity("AFFINITY_SHOP", this);
			Intent i = new Intent(this, SDIShopHomeActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		} else if (item.getItemId() == R.id.sync) {
			// Posted rather than run directly; the runnable ignores the request while an update is
			// already running.
			handler.post(startLockerUpdateService);
		} else if (item.getItemId() == R.id.playlists) {
			startActivityForResult(new Intent(this, SDIMusicPlaylistListActivity.class), SDIMusicMainActivity.VIEW_PLAYLIST);
		} else if (item.getItemId() == R.id.shuffle) {
			// Shuffle and queue-all need the bound service, so this item does nothing until
			// onServiceConnected has run.
			if (mPlayerService != null) {
				mPlayerService.setShuffle(true);
				new SDIQueueAllSongsForPlayAsyncTask(this, mPlayerService).execute();
			}
		} else if (item.getItemId() == R.id.player) {
			SDIMusicPlayerActivity.startActivityForResultClearTop(this);			
		} else if (item.getItemId() == R.id.downloads) {
			startActivity(new Intent(this, SDIDownloadTrackListActivity.class));
		} else if (item.getItemId() == R.id.download_all) {
			new SDIQueueAllSongsForDownloadFromTracksAsyncTask(this, queuingTracksDialog).execute();			
		} else if (item.getItemId() == R.id.shop_player_bar) {
			// An empty queue on a bound service shows a toast; otherwise the bar toggles, a
			// visible bar being hidden and animated out and a hidden one shown and animated in.
			if (mPlayerService != null && mPlayerService.isPlayQueueEmpty()) {
				Toast.makeText(this, R.string.no_music_queued, Toast.LENGTH_LONG).show();
			} else {
				if (mPlayerBar.getVisibility() == View.VISIBLE) {
					mPlayerBar.setVisibility(View.GONE);
					SDIAnimationHelper.moveViewOutToBottom(this, mPlayerBar);
				} else {
					mPlayerBar.setVisibility(View.VISIBLE);
					SDIAnimationHelper.moveViewInFromBottom(this, mPlayerBar);
				}
			}
		} else {
			handled = false;
		}

		return handled;
	}

	public boolean ismLockerUpdating() {
		return mLockerUpdating;
	}

	public void setmLockerUpdating(boolean mLockerUpdating) {
		this.mLockerUpdating = mLockerUpdating;
	}

	/**
	 * Ignored while mLockerUpdating is true. Removing itself drops any other pending post, such as
	 * the delayed one from showAppropriateView, so two requests close together start the service
	 * once. The flag isn't set here; it turns true only when the service broadcasts STARED.
	 */
	final Runnable startLockerUpdateService = new Runnable() {
		public void run() {
			if (!mLockerUpdating) {
				handler.removeCallbacks(startLockerUpdateService);

				if (mBannerLayout != null)
				{
					syncProgressBar.setVisibility(ProgressBar.VISIBLE);
					syncImageButton.setVisibility(ImageButton.INVISIBLE);
				}
				setProgressBarIndeterminateVisibility(true);

				// The application context starts the service, so the request isn't tied to this
				// activity's lifetime.
				Intent i = new Intent(SDIMusicMainActivity.this.getApplicationContext(),
						SDILockerUpdateService.class);
				i.putExtra("uk.co.braratra.android.library.service.UPDATE_TYPE",
						"uk.co.braratra.android.library.service.UPDATE_TYPE_LOCKER");
				getApplicationContext().startService(i);
			}
		}
	};

	/**
	 * Starting the service before binding keeps it running after onDestroy unbinds, because a
	 * started service isn't stopped when its last client unbinds. BIND_AUTO_CREATE creates it if
	 * it isn't running.
	 */
	void doBindPlayerService() {
		getApplicationContext().startService(new Intent(getApplicationContext(), SDIPlayerService.class));
		bindService(new Intent(this, SDIPlayerService.class), mPlayerServiceConnection, Context.BIND_AUTO_CREATE);
		isBoundToPlayerService = true;
	}

	void doUnbindPlayerService()
	{
		// Does nothing unless a bind was made and not already undone.
		if (isBoundToPlayerService) {
			if (mPlayerService != null) {
				mPlayerService.removePlayerServiceListener(this);
			}
			unbindService(mPlayerServiceConnection);
			isBoundToPlayerService = false;
		}
	}

	private ServiceConnection mPlayerServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The cast requires the binder to be the service's LocalBinder, which holds for a
			// binding within the same process.
			mPlayerService = ((SDIPlayerService.LocalBinder) service).getService();

			mPlayerService.addPlayerServiceListener(SDIMusicMainActivity.this);

			// -1 means no current track. A current track and a one-shot path are each passed on to
			// the matching listener callback below.
			if (-1 != mPlayerService.getCurrentTrackId()) {
				trackPlaying(mPlayerService.getCurrentTrackId());
			}
			if (null != mPlayerService.getmOneShotPath()) {
				trackPlayingUnknown(mPlayerService.getmOneShotPath());
			}
		}

		public void onServiceDisconnected(ComponentName className)
		{
			// Called when the service's process is lost, not after unbindService. Clearing the
			// flag stops doUnbindPlayerService from calling unbindService later.
			mPlayerService = null;
			isBoundToPlayerService = false;
		}
	};

	/**
	 * SDIPlayerServiceListener callbacks; each has an empty body, so this activity doesn't react
	 * to player events.
	 */
	public void added() {};

	public void trackPlaying(long trackId) {};

	public void trackPlayingUnknown(String oneShotPath) {}

	public void playerStopped() {};

	public void playerPositionUpdatedManually() {};

	public void playerShuttingDown() {};

	/**
	 * Refreshes the view when external storage is ejected or mounted.
	 */
	public void registerExternalStorageListener()
	{
		if (mUnmountReceiver == null) {
			mUnmountReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					// Any non-null action re-evaluates the view; eject and mount both lead to
					// updateView, which reads the current storage state itself.
					if (action != null) {
						updateView();
					}
				}
			};
			final IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
			iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			// Media broadcasts carry a file: URI in their data, and a filter without a matching
			// data scheme wouldn't match them.
			iFilter.addDataScheme("file");
			registerReceiver(mUnmountReceiver, iFilter);
		}
	}

	public void registerLockerUpdatesListener()
	{
		if (mLockerUpdateReceiver == null) {
			mLockerUpdateReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					// Each action string must match one added to the filter below.
					if (action.equals("uk.co.braratra.android.library.service.LOCKER_ACTION_FAILED")) {

						// Cleared before checkLocalMusic is posted, so that runnable starts the
						// import instead of rescheduling itself.
						mLockerUpdating = false;

						runOnUiThread(new Runnable() {
							public void run() {
								if (mBannerLayout != null)
								{
									syncProgressBar.setVisibility(ProgressBar.INVISIBLE);
									syncImageButton.setVisibility(ImageButton.VISIBLE);
								}
								setProgressBarIndeterminateVisibility(false);

								Bundle extras = intent.getExtras();
								// Only users who opted in through the local-music prompt get the
								// import check, which follows a failed sync as well as a finished
								// one.
								if (mSharedPreferences.getBoolean("show_local_music_preference", false)) {
									handler.postDelayed(checkLocalMusic, 0);
								}

								// LOCKER_ERROR_EXTRA holds a string resource id shown as a toast,
								// with -1 meaning none. For the authentication failure id,
								// showAppropriateView(false) finishes this screen and opens login
								// when storage is mounted and the token is empty.
								if (extras != null && -1 != extras.getInt("LOCKER_ERROR_EXTRA", -1)) {
									int errorMessage = extras.getInt("LOCKER_ERROR_EXTRA");
									Toast.makeText(SDIMusicMainActivity.this, errorMessage, Toast.LENGTH_SHORT).show();

									if (errorMessage == R.string.authentication_failure_login_again) {
										showAppropriateView(false);
									}
								}
							}
						});

					} else if (action.equals("uk.co.braratra.android.library.service.LOCKER_ACTION_FINISHED")) {

						mLockerUpdating = false;

						runOnUiThread(new Runnable() {
							public void run() {
								if (mBannerLayout != null)
								{
									syncProgressBar.setVisibility(ProgressBar.INVISIBLE);
									syncImageButton.setVisibility(ImageButton.VISIBLE);
								}
								setProgressBarIndeterminateVisibility(false);

								if (mSharedPreferences.getBoolean("show_local_music_preference", false)) {
									handler.postDelayed(checkLocalMusic, 0);
								}
							}
						});

					} else if (action.equals("uk.co.braratra.android.library.service.LOCKER_ACTION_PAGE_PROCESSED")) {
						// PAGE_PROCESSED posts an empty runnable, so the screen doesn't change per
						// page.
						runOnUiThread(new Runnable() {
							public void run() {
							}
						});
					} else if (action.equals("uk.co.braratra.android.library.service.LOCKER_ACTION_STARED")) {

						// Marks the update as running even when it was started elsewhere, which
						// blocks further starts from this screen.
						mLockerUpdating = true;

						runOnUiThread(new Runnable() {
							public void run() {
								if (mBannerLayout != null)
								{
									syncProgressBar.setVisibility(ProgressBar.VISIBLE);
									syncImageButton.setVisibility(ImageButton.INVISIBLE);
									setProgressBarIndeterminateVisibility(true);
								}
							}
						});
					}
				}
			};
			// Registered while the activity exists and unregistered in onDestroy.
			final IntentFilter iFilter = new IntentFilter();
			iFilter.addAction("uk.co.braratra.android.library.service.LOCKER_ACTION_FAILED");
			iFilter.addAction("uk.co.braratra.android.library.service.LOCKER_ACTION_FINISHED");
			iFilter.addAction("uk.co.braratra.android.library.service.LOCKER_ACTION_PAGE_PROCESSED");
			iFilter.addAction("uk.co.braratra.android.library.service.LOCKER_ACTION_STARED");
			registerReceiver(mLockerUpdateReceiver, iFilter);
		}		
	}

	/**
	 * Starts the local library import once, only if no locker update is running and
	 * pref_first_sd_card_import is still false. During an update it reposts itself every 2000 ms;
	 * example: posted mid-sync, it checks again at 2 s, 4 s and so on, then starts the LOCAL
	 * update once FINISHED or FAILED clears the flag.
	 */
	final Runnable checkLocalMusic = new Runnable() {
		public void run() {
			if (!mLockerUpdating) {
				boolean hasImportedSDCardMusic = mSharedPreferences.getBoolean("pref_first_sd_card_import", false);
				if (hasImportedSDCardMusic == false) {

					Intent i = new Intent(SDIMusicMainActivity.this, SDILockerUpdateService.class);
					i.putExtra("uk.co.braratra.android.library.service.UPDATE_TYPE", "uk.co.braratra.android.library.service.UPDATE_TYPE_LOCAL");
					getApplicationContext().startService(i);
				}
			} else {
				handler.postDelayed(checkLocalMusic, 2000);
			}
		}
	};

	/**
	 * On the first resume after login, and only if the instructions weren't already started, it
	 * shows the spinner, schedules a sync 500 ms later and clears mHasJustLoggedIn, so later
	 * resumes skip this block.
	 */
	private void showAppropriateView(boolean hasJustLoggedIn)
	{
		// Start locker update
		if (hasJustLoggedIn && !mStartedInstructions) {

			if (mBannerLayout != null)
			{
				syncProgressBar.setVisibility(ProgressBar.VISIBLE);
				syncImageButton.setVisibility(ImageButton.INVISIBLE);
			}
			setProgressBarIndeterminateVisibility(true);
			handler.postDelayed(startLockerUpdateService, 500);
			mHasJustLoggedIn = false;

			// Should we start the instructions activity
			if (mSharedPreferences.getBoolean("SETTINGS_VIEWED_INSTRUCTIONS", false) == false) {

				// Start instructions activity
				Intent intent = new Intent(this, SDIInstructions.class);
				startActivityForResult(intent, 104);
				mStartedInstructions = true;
			}
		}

		// With an empty default, a missing token is handled the same as an empty one.
		String accessToken = mSettings.getString("ACCESS_TOKEN", "");

		updateView();

		boolean isExternalMediaMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		// With storage mounted and no access token, the activity finishes and opens login with
		// MY_MUSIC_EXTRA. With storage unmounted it stays, showing flipper child 0.
		if (isExternalMediaMounted && (accessToken == null || accessToken.length() == 0)) {
			finish();
			Intent i = new Intent(this, SDILogin.class);
			i.putExtra("MY_MUSIC_EXTRA", true);
			startActivity(i);
		}
	}

	private void showLocalMusicDialog()
	{
		// Extra-large screens get the dialog-styled activity with request code 109, whose result
		// onActivityResult handles; other screens get an inline yes/no alert.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			
			Intent i = new Intent(SDIMusicMainActivity.this, SDIMusicLocalMusicLibraryDialog.class);
			startActivityForResult(i, 109);
		} else {

			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_7DIDialog));
			dialogBuilder.setTitle(R.string.local_music_library);
			dialogBuilder.setMessage(R.string.do_you_want_to_import_your_local_music_library);
			dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					// Yes stores the opt-in that the sync receivers read, then starts the import
					// check at once. If a sync is running, the next FINISHED or FAILED broadcast
					// posts it instead.
					SharedPreferences.Editor prefsEditor = mSharedPreferences.edit();
					prefsEditor.putBoolean("show_local_music_preference", true);
					prefsEditor.commit();

					if (!mLockerUpdating) {
						handler.postDelayed(checkLocalMusic, 0);
					}
				}
			});
			dialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					// No stores the opt-out, so later sync completions skip the local import
					// check.
					SharedPreferences.Editor prefsEditor = mSharedPreferences.edit();
					prefsEditor.putBoolean("show_local_music_preference", false);
					prefsEditor.commit();
				}
			});
			dialogBuilder.show();
		}
	}
}
