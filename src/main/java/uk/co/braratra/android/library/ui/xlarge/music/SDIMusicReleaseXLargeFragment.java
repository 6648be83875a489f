/*
 * Displays one release on a large-screen layout (cover, artist, release date, title and track
 * list) and lets the user play, queue, add to playlists, download or delete its tracks. The
 * release comes from setRelease or, if none was set, from the launching activity's intent, and
 * updateViews binds it to the views and the track list before configureButtons works out which
 * buttons show and which state the play-all button takes. A receiver registered on the application
 * context listens for player and download broadcasts and calls configureButtons again, so the
 * buttons follow playback and download progress. Long-pressing a track stores that track's details
 * in fields that the context-menu handler reads later. The fragment is also the listener for the
 * playlist selection dialog, which turns the choice into an async task that copies the release's
 * tracks into a playlist.
 */
package uk.co.braratra.android.library.ui.xlarge.music;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.UnderlineSpan;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIAnimationHelper;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.SDIPlaylistHelper;
import uk.co.braratra.android.library.SDIScreenSizeHelper;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.eo.SDIMusicItem;
import uk.co.braratra.android.library.server.SDITrackListItem;
import uk.co.braratra.android.library.service.SDIDownloadService;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.ui.SDIDownloadTrackListActivity;
import uk.co.braratra.android.library.ui.SDIMusicPlayerActivity;
import uk.co.braratra.android.library.ui.SDIMusicPlaylistListActivity;
import uk.co.braratra.android.library.ui.SDIMusicReleaseActivity;
import uk.co.braratra.android.library.ui.SDIMusicReleaseListActivity;
import uk.co.braratra.android.library.ui.SDIPreferences;
import uk.co.braratra.android.library.ui.SDIShopArtistXLargeActivity;
import uk.co.braratra.android.library.ui.SDIShopHomeActivity;
import uk.co.braratra.android.library.ui.custom.SDIMusicItemTracksListView;
import uk.co.braratra.android.library.ui.helper.SDIDeleteTrackAsyncTask;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIGetReleaseTracksToAppendToNewPlaylistAsyncTask;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIGetReleaseTracksToAppendToPlaylistAsyncTask;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueAllSongsForDownloadFromReleaseAsyncTask;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueAllSongsForPlayFromReleaseAsyncTask;

/*
 Shows the details and tracks of a single release on XLarge devices
 */
public class SDIMusicReleaseXLargeFragment extends Fragment implements DialogInterface.OnClickListener {
	/**
	 * States of the play-all button: configureButtons picks one and calls the matching
	 * changeStateOfPlayAllButtonTo method, and UNKNOWN hides the button entirely.
	 */
	private final static int	PLAY							= 1;
	private final static int	STOP							= 2;
	private final static int	DOWNLOAD						= 3;
	private final static int	DOWNLOADING						= 4;
	private final static int	UNKNOWN							= 0;
	//the menu choices when an individual track is long pressed in the list
	private final static int	PLAY_TRACK_MENU_ID				= Menu.FIRST + 5;
	/**
	 * Each id is a distinct offset from Menu.FIRST, and applyMenuChoice switches on these values,
	 * so two ids sharing an offset would leave one case unreachable.
	 */
	private final static int	ADD_TO_PLAYLIST					= Menu.FIRST + 7;
	private final static int	QUEUE_TRACK_MENU_ID				= Menu.FIRST + 13;
	private final static int	DOWNLOAD_TRACK_MENU_ID			= Menu.FIRST + 10;
	private final static int	DELETE_TRACK_MENU_ID			= Menu.FIRST + 17;
	private final static int	SHOP_FOR_ARTIST_MENU_ID			= Menu.FIRST + 19;
	/**
	 * Read for the HOME_RUNNING flag when launching the shop screens; a missing key counts as
	 * true.
	 */
	private SharedPreferences	mSettings;
	private SDIPlayerService	mPlayerService;
	/**
	 * Details of the last long-pressed track, filled by populateTracksMenu and read later by
	 * applyMenuChoice, so the menu must be built before a choice is handled. A download date of 0
	 * is treated as a track not on the device.
	 */
	private long				mChosenTrackId					= -1;
	private int					mChosenTrackType				= 0;
	private long				mChosenTrackSdiId				= -1;
	private String				mChosenTrackTitle				= null;
	private String				mChosenTrackVersion				= null;
	private long				mChosenTrackDownloadDate		= 0;
	private long				mChosenArtistSdiId				= -1;
	private Button				mReleaseTitleButton;
	private TextView			mArtistNameTextView;
	private TextView			mReleaseDateTextView;
	private ImageView			mCoverImageView;
	private String				mCoverUrl;
	private Button				mShopForArtistButton;
	private Button				mAddToPlayQueueButton;
	private Button				mAddToPlaylistButton;
	private ImageButton			mDownloadAllOrPlayImageButton;
	private ImageView			mDownloadAllOrPlayImageView;
	/**
	 * One of the five state constants; configureButtons resets it to UNKNOWN before each
	 * recomputation.
	 */
	private int					mPlayOrDownloadButtonState;
	/**
	 * Created once and registered on the application context, so it keeps running across view
	 * recreation until onDestroy unregisters it.
	 */
	private BroadcastReceiver	mBroadcastReceiver;
	/**
	 * Becomes true only after the views are looked up, so setRelease refreshes the views only when
	 * updateViews can safely dereference them.
	 */
	private boolean				mHasInitialised					= false;
	/**
	 * Labels for the release-title dialog, rebuilt on every click with two or three entries
	 * depending on whether the release is fully downloaded.
	 */
	private String[]			mOptions						= null;
	private ProgressDialog		progressDialog					= null;
	private SDIMusicItemTracksListView mTracksList;
	/**
	 * Every handler reads fields from this object, so it must be non-null by the time updateViews
	 * runs.
	 */
	private SDIMusicItem		release;



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With setRetainInstance the fragment object and its old track list survive recreation, so
		// the old list's receiver is detached before a fresh layout replaces it.
		if (mTracksList != null) {
			mTracksList.unregisterBroadcastReceiver();
		}
		return inflater.inflate(R.layout.music_release_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Keeps release, receiver and service across configuration changes; onDestroy then runs
		// only when the fragment is really removed.
		setRetainInstance(true);

		mSettings = SDIApplication.getApplication().getPrivateSharedPreferences();

		//get references to screen elements
		mReleaseTitleButton = (Button)getView().findViewById(R.id.release_title_button);
		mArtistNameTextView = (TextView)getView().findViewById(R.id.artist_name_textview);
		mReleaseDateTextView = (TextView)getView().findViewById(R.id.release_date_textview);
		mCoverImageView = (ImageView)getView().findViewById(R.id.cover_imageview);
		mTracksList = (SDIMusicItemTracksListView) getView().findViewById(R.id.release_tracks_list);
		mShopForArtistButton = (Button)getView().findViewById(R.id.shop_for_artist_button);
		mAddToPlayQueueButton = (Button)getView().findViewById(R.id.add_to_play_queue_button);
		mAddToPlaylistButton = (Button)getView().findViewById(R.id.add_to_playlist_button);
		mDownloadAllOrPlayImageButton = (ImageButton)getView().findViewById(R.id.download_all_imagebutton);
		mDownloadAllOrPlayImageView = (ImageView)getView().findViewById(R.id.play_all_progress_imageview);
		// Some layouts have no progress view, hence the null checks here and in every button-state
		// method; its background is an animation resource.
		if (mDownloadAllOrPlayImageView != null) {
			mDownloadAllOrPlayImageView.setBackgroundResource(R.anim.progress_large_white);
		}

		// Set before updateViews so that any setRelease call from here on refreshes the views
		// straight away.
		mHasInitialised = true;

		if (release == null) {
			//no release was set on the fragment, so take it from the launching intent
			release = (SDIMusicItem)getActivity().getIntent().getSerializableExtra("sdirelease");
		}

		// Needs a non-null release, since updateViews and configureButtons read its fields without
		// checks.
		updateViews();

		// The null guard inside means later onActivityCreated calls on the retained fragment do
		// not register a second receiver.
		registerBroadcastReceiver();

		// Assigned after updateViews, so on the first pass configureButtons sees no service and
		// cannot pick STOP; the next broadcast recomputes the state with the service present.
		if (mPlayerService == null) {
			mPlayerService = SDIApplication.getApplication().getPlayerService();
		}

		setHasOptionsMenu(true);
	}

	@Override
	public void onDestroy() {
		// Releases the cover bitmap and detaches the view from the image loader before the
		// fragment goes away.
		if (mCoverImageView != null) {
			SDICoverHelper.recycleImage(mCoverImageView);
			System.gc();
			SDIApplication.getApplication().getImageLoader().clearImageView(mCoverImageView);
		}

		// The receiver lives on the application context, not the activity, so it has to be
		// unregistered here explicitly or it would outlive the fragment.
		if (mBroadcastReceiver != null) {
			SDIApplication.getApplication().getApplicationContext().unregisterReceiver(mBroadcastReceiver);
		}

		if (mTracksList != null) {
			mTracksList.unregisterBroadcastReceiver();
		}

		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.my_music_simple_menu, menu);

		// disable download all if whole release is downloaded
		if (release != null && release.isDownloaded()) {
			menu.findItem(R.id.download_all).setEnabled(false);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// hide shuffle unless at least one release track is downloaded
		menu.findItem(R.id.shuffle).setVisible(false);
		if (mTracksList.getListItems() != null) {
			for (SDITrackListItem track : mTracksList.getListItems()) {
				if (track.isDownloaded()) {
					menu.findItem(R.id.shuffle).setVisible(true);
					break;
				}
			}
		}

		// onCreateOptionsMenu only disables this item; hiding it here reapplies the rule every
		// time the menu is prepared, including after a release-downloaded broadcast.
		if (release.isDownloaded()) {
			menu.findItem(R.id.download_all).setVisible(false);
		}

		// The action bar exists only from Honeycomb on, so older devices keep the default title.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActivity().getActionBar().setDisplayShowTitleEnabled(true);

			String yourMusic = getString(R.string.your_music);
			String album = getString(R.string.album);
			getActivity().setTitle(yourMusic + " | " + album);
		}

		// show player bar
        if (((SDIMusicReleaseActivity)getActivity()).getPlayerBar() != null) {
		    // Assumes the host is SDIMusicReleaseActivity; the toggle item's title follows the
		    // bar's current visibility so the same item either hides or shows it.
		    if (((SDIMusicReleaseActivity)getActivity()).getPlayerBar().getVisibility() == View.VISIBLE) {
			    menu.findItem(R.id.shop_player_bar).setTitle(R.string.hide_player_bar);
		    } else {
			    menu.findItem(R.id.shop_player_bar).setTitle(R.string.show_player_bar);
		    }
        }
	}

	// triggers menu item callbacks
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for handled items; unrecognised ids fall to the final branch and return
		// false.
		boolean result = true;
		if (item.getItemId() == R.id.settings) {
			Intent i = new Intent(getActivity(), SDIPreferences.class);
			startActivityForResult(i,0);
			getActivity().finish();
		} else if (item.getItemId() == R.id.sync) {
			getActivity().setResult(-4);
			getActivity().finish();
		} else if (item.getItemId() == R.id.shop) {
			SDIHelper.updateCurrentAffinity("AFFINITY_SHOP", getActivity());
			Intent i = new Intent(getActivity(), SDIShopHomeActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// HOME_RUNNING defaults to true, so the switching-back extra is added unless the flag
			// was explicitly stored as false.
			if (mSettings.getBoolean("HOME_RUNNING", true))
			{
				i.putExtra("EXTRAS_SWITCHING_BACK_TO_SHOP", true);
			}
			startActivity(i);
		} else if (item.getItemId() == R.id.download_all) {
			new SDIQueueAllSongsForDownloadFromReleaseAsyncTask(release.getReleaseId(), getActivity()).execute();
		} else if (item.getItemId() == R.id.playlists) {
			Intent playlists = new Intent(getActivity(), SDIMusicPlaylistListActivity.class);
			startActivityForResult(playlists, 4);
		} else if (item.getItemId() == R.id.downloads) {
			// goto download queue
			startActivity(new Intent(getActivity(), SDIDownloadTrackListActivity.class));
		} else if (item.getItemId() == R.id.shuffle) {
			// play release tracks in shuffle mode
			SDIPlayerService mPlayerService = SDIApplication.getApplication().getPlayerService();
			// The local variable shadows the field and fetches the service fresh; shuffle is
			// switched on before the release is queued so the queue is played shuffled.
			if (mPlayerService != null) {
				mPlayerService.setShuffle(true);
				new SDIQueueAllSongsForPlayFromReleaseAsyncTask(release.getReleaseId(), mPlayerService, this, true, -1, true).execute();
			}
		// player
		} else if (item.getItemId() == R.id.player) {
			SDIMusicPlayerActivity.startActivityForResultClearTop(this);

		// logo on action bar
		} else if (item.getItemId() == android.R.id.home) {
			getActivity().finish();

		// show/hide player bar at bottom of screen
		} else if (item.getItemId() == R.id.shop_player_bar) {
			if (((SDIMusicReleaseActivity)getActivity()).getPlayerBar() != null) {
				// With an empty play queue a toast explains why nothing is shown instead of
				// revealing an empty bar; otherwise visibility is flipped and then the slide
				// animation runs.
				if (mPlayerService != null && mPlayerService.isPlayQueueEmpty()) {
					Toast.makeText(getActivity(), R.string.no_music_queued, Toast.LENGTH_LONG).show();
				} else {
					if (((SDIMusicReleaseActivity) getActivity()).getPlayerBar().getVisibility() == View.VISIBLE) {
						((SDIMusicReleaseActivity)getActivity()).getPlayerBar().setVisibility(View.GONE);
                        SDIAnimationHelper.moveViewOutToBottom(getActivity(), ((SDIMusicReleaseActivity)getActivity()).getPlayerBar());
					} else {
						((SDIMusicReleaseActivity)getActivity()).getPlayerBar().setVisibility(View.VISIBLE);
                        SDIAnimationHelper.moveViewInFromBottom(getActivity(), ((SDIMusicReleaseActivity)getActivity()).getPlayerBar());
					}
				}
			}
			result = false;
		} else {
			result = false;
		}
		return result;
	}


	public SDIMusicItem getRelease() {
		return release;
	}

	/**
	 * May run before or after onActivityCreated: before, the stored release stops
	 * onActivityCreated from reading the intent extra; after, the views refresh at once. A null
	 * release is stored but never bound to the views.
	 */
	public void setRelease(SDIMusicItem release) {
		this.release = release;

		//if the fragment is already in play (the user selected a release)
		if (release != null && mHasInitialised)
		{
			updateViews();
		}
	}

	private void registerBroadcastReceiver()
    {
        // Builds and registers the receiver only on the first call; later calls leave the existing
        // registration alone.
        if (mBroadcastReceiver == null)
        {
			mBroadcastReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					String action = intent.getAction();
					// A broadcast without a track id yields -1, which is handed to the list
					// unchanged.
					long trackSdiId = intent.getLongExtra("uk.co.braratra.android.library.service.EXTRA_TRACK_SDIID", -1);
					
					if (action != null)
					{
						// Each playback broadcast updates the single affected row first, then
						// recomputes the buttons, because PLAY versus STOP depends on which track
						// the player is on.
						if (action.equals("uk.co.braratra.android.library.service.BROADCAST_START_PREPARE"))
						{
							//start loader!
							mTracksList.setTrackLoading(trackSdiId);
							configureButtons();
						}
						else if (action.equals("uk.co.braratra.android.library.service.BROADCAST_START_PLAY"))
						{
							//changing to reflect start play
							mTracksList.setTrackPlaying(trackSdiId);
							configureButtons();
						}
						else if (action.equals("uk.co.braratra.android.library.service.BROADCAST_PAUSE_PLAY"))
						{
							//changing to reflect paused state
							mTracksList.setTrackPaused(trackSdiId);
							configureButtons();
						}
						else if (action.equals("uk.co.braratra.android.library.service.BROADCAST_FINISH_PLAY"))
						{
							//changing to reflect stop play
							mTracksList.setTrackFinished(trackSdiId);
							configureButtons();
						}				
						else if (action.equals("uk.co.braratra.android.library.ui.custom.LOAD_TRACK_ACTION_FINISHED"))
						{
							// Fired when the list has loaded or updated its items; before that
							// getListItems may be empty or null and the button state stays
							// UNKNOWN.
							configureButtons();
						}				
						else if (action.equals("uk.co.braratra.android.library.ui.custom.UPDATE_TRACK_ACTION_FINISHED"))
						{
							configureButtons();
						}	
						else if (action.equals("uk.co.braratra.android.library.service.DOWNLOAD_ACTION_FINISHED")) {
							configureButtons();
						}
						else if (action.equals("uk.co.braratra.android.library.service.DOWNLOAD_ACTION_RELEASE_DOWNLOADED")) {
							// A missing sdiid extra gives 0; only a matching id marks this release
							// downloaded, which then reveals the queue and playlist buttons.
							if (release.getReleaseSdiId() == intent.getLongExtra("sdiid", 0)) {
								release.setDownloaded(true);
							}
							configureButtons();
						}
					}
				}
			};
			
			// Every action tested in onReceive must be listed here; an action left out of the
			// filter is never delivered.
			IntentFilter iFilter = new IntentFilter("uk.co.braratra.android.library.service.BROADCAST_START_PREPARE");
			iFilter.addAction("uk.co.braratra.android.library.service.BROADCAST_START_PLAY");
			iFilter.addAction("uk.co.braratra.android.library.service.BROADCAST_PAUSE_PLAY");
			iFilter.addAction("uk.co.braratra.android.library.service.BROADCAST_FINISH_PLAY");		
			iFilter.addAction("uk.co.braratra.android.library.service.DOWNLOAD_ACTION_FINISHED");	
			iFilter.addAction("uk.co.braratra.android.library.service.DOWNLOAD_ACTION_RELEASE_DOWNLOADED");
			iFilter.addAction("uk.co.braratra.android.library.ui.custom.LOAD_TRACK_ACTION_FINISHED");		
			iFilter.addAction("uk.co.braratra.android.library.ui.custom.UPDATE_TRACK_ACTION_FINISHED");
			SDIApplication.getApplication().getApplicationContext().registerReceiver(mBroadcastReceiver, iFilter);
        }
    }

	private void updateViews()
	{				
		//load the release into the track list
		mTracksList.setRelease(getRelease());
		// The list loads its rows through the activity's loader manager and is given this fragment
		// as a reference.
		mTracksList.initialise(((SDIApplication)getActivity().getApplication()), SDIApplication.getApplication().getApplicationContext(), this, getActivity().getSupportLoaderManager());
		
		// Routes long presses on the list to onCreateContextMenu in this fragment.
		registerForContextMenu(mTracksList);
		mTracksList.setOnCreateContextMenuListener(this);
	
		//if its from various artists then don't let people click to go see that artist
		if(209L == release.getArtistSdiId())
		{
			// Plain text with no click listener, since there is no single artist to open.
			mArtistNameTextView.setText(release.getArtistName());
		}
		else
		{
			// The underline spans the whole name to signal it is clickable.
			SpannableString content = new SpannableString(release.getArtistName());
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			mArtistNameTextView.setText(content);
			mArtistNameTextView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					//open the list of releases for this artist
					Intent i = new Intent(SDIApplication.getApplication().getApplicationContext(), SDIMusicReleaseListActivity.class);
					//add the artist detail to the intent
					i.putExtra("sdiartist", release.getArtistId());
					getActivity().startActivityForResult(i, 1);
				}
			});
		}

		if (mCoverImageView != null) {
			// screenSize is the smaller display side, e.g. 1280 by 800 gives 800, so the square
			// cover fits in either orientation.
			Display display = ((WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int screenSize = display.getWidth() > display.getHeight() ? display.getHeight() : display.getWidth();
			mCoverImageView.setMinimumHeight(screenSize);
			mCoverImageView.setMinimumWidth(screenSize);
			mCoverImageView.setMaxHeight(screenSize);
			mCoverImageView.setMaxWidth(screenSize);

			if (release.getReleaseImageUrl() != null) {
				// The helper picks a square size suited to the file type within the screen limit,
				// and the image URL is rewritten to request that size.
				int coverSize = SDICoverHelper.getMaxSquareSizeImageForTypeAndMaxSizeInPixels(release.getFileType(), screenSize);
				mCoverUrl = SDICoverHelper.getUrlSwappedForImageSize(release.getReleaseImageUrl(), coverSize);

				//hand the cover over to the image loader
				SDIApplication.getApplication().getImageLoader().displayImage(mCoverUrl, mCoverImageView, release.getReleaseSdiId(), release.getFileType(), coverSize, release.getEntityType());
			}
		}

		//if there isn't any release date then hide the date text view
		if (release.getReleaseDate() == null || release.getReleaseDate().length() == 0) {
			// Hidden when the date is null or empty, so no bare label is shown.
			mReleaseDateTextView.setVisibility(View.GONE);
		} else {
			//parse the YYYY-MM-DD date and show it in the locale's date format
			Calendar cal = Calendar.getInstance();
			// Reads fixed positions: characters 0-3 are the year, 5-6 the month and 8-9 the day; a
			// month of "07" becomes 6 because Calendar months start at 0. A string shorter than
			// ten characters makes substring throw.
			cal.set(Calendar.YEAR, Integer.valueOf(release.getReleaseDate().substring(0,4)));
			cal.set(Calendar.MONTH, Integer.valueOf(release.getReleaseDate().substring(5,7)) - 1);
			cal.set(Calendar.DAY_OF_MONTH, Integer.valueOf(release.getReleaseDate().substring(8,10)));

			String releasedLabel = getString(R.string.released);
			// Formats with the user's chosen short date format; the time fields left from
			// getInstance do not appear in it.
			String dateText = DateFormat.getDateFormat(SDIApplication.getApplication().getApplicationContext()).format(cal.getTime());
			mReleaseDateTextView.setText(releasedLabel + " " + dateText);

		}
		configureButtons();
	}

	private void configureButtons() {
		// Runs on every broadcast, so listeners are replaced on each call rather than stacked.
		mReleaseTitleButton.setText(release.getReleaseTitle());
		mReleaseTitleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(release.getReleaseTitle());

				// Three options when tracks remain to download (queue, playlist, download) and two
				// once the release is downloaded, so index 2 exists only when download is offered
				// and the switch cases match the array positions.
				int optionCount = 3;
				if (release.isDownloaded()) {
					optionCount--;
				}
				mOptions = new String[optionCount];
				mOptions[0] = getString(R.string.add_to_play_queue);
				mOptions[1] = getString(R.string.add_to_playlist);
				if (!release.isDownloaded()) {
					mOptions[2] = getString(R.string.download);
				}
				builder.setItems(mOptions, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						switch (item) {
							case 0:
								new SDIQueueAllSongsForPlayFromReleaseAsyncTask(release.getReleaseId(), SDIApplication.getApplication().getPlayerService(), SDIMusicReleaseXLargeFragment.this, false, 0, false).execute();
								break;
							case 1:
								// This fragment is the dialog listener, so the chosen playlist
								// arrives in onClick(DialogInterface, int).
								SDIPlaylistHelper.showSelectPlaylistsDialog(getActivity(), SDIMusicReleaseXLargeFragment.this);
								break;
							case 2:
								new SDIQueueAllSongsForDownloadFromReleaseAsyncTask(release.getReleaseId(), getActivity()).execute();
								break;
						}
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});

		mShopForArtistButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SDIHelper.updateCurrentAffinity("AFFINITY_SHOP", getActivity());
				Intent i = new Intent(getActivity(), SDIShopArtistXLargeActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (mSettings.getBoolean("HOME_RUNNING", true))
				{
					i.putExtra("EXTRAS_SWITCHING_BACK_TO_SHOP", true);
				}
				i.putExtra("ARTIST_NAME_EXTRA", release.getArtistName());
				i.putExtra("ARTIST_SDIID_EXTRA", release.getArtistSdiId());
				getActivity().startActivity(i);
			}
		});
		// Hidden for the same artist id that suppresses the artist link in updateViews.
		if (209L == release.getArtistSdiId()) {
			mShopForArtistButton.setVisibility(View.GONE);
		}

		// Queue and playlist buttons show only for a fully downloaded release; INVISIBLE keeps
		// their space in the layout.
		if (!release.isDownloaded()) {
			mAddToPlayQueueButton.setVisibility(View.INVISIBLE);
		} else {
			mAddToPlayQueueButton.setVisibility(View.VISIBLE);
			mAddToPlayQueueButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new SDIQueueAllSongsForPlayFromReleaseAsyncTask(release.getReleaseId(), SDIApplication.getApplication().getPlayerService(), SDIMusicReleaseXLargeFragment.this, false, 0, false).execute();
				}
			});
		}

		if (!release.isDownloaded()) {
			mAddToPlaylistButton.setVisibility(View.INVISIBLE);
		} else {
			mAddToPlaylistButton.setVisibility(View.VISIBLE);
			mAddToPlaylistButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SDIPlaylistHelper.showSelectPlaylistsDialog(getActivity(), SDIMusicReleaseXLargeFragment.this);
				}
			});
		}

		/*
		 * Check the state of the play all / download all button and work out which state it should be in
		 */
		mPlayOrDownloadButtonState = UNKNOWN;

		// Starts at DOWNLOADING for a non-empty list: a track neither downloaded nor queued makes
		// it DOWNLOAD and stops the scan, and a downloaded track makes it PLAY. For example
		// downloaded then queued gives PLAY, queued then queued stays DOWNLOADING, and downloaded
		// then absent gives DOWNLOAD.
		if (mTracksList.getListItems() != null && mTracksList.getListItems().size() > 0) {
			mPlayOrDownloadButtonState = DOWNLOADING;

			//check if all the tracks in the list are downloaded or in-queue
			for (SDITrackListItem item : mTracksList.getListItems()) {
				if (!item.isDownloaded() && !item.isInDownloadQueue()) {
					mPlayOrDownloadButtonState = DOWNLOAD;
					break;
				} else if (item.isDownloaded()) {
					mPlayOrDownloadButtonState = PLAY;
				}
			}

			//if they are all downloaded and the player is currently playing one of the items from the list then set it to Stop
			if (PLAY == mPlayOrDownloadButtonState && mPlayerService != null && mPlayerService.isPlaying() && mPlayerService.getCurrentTrackItem() != null) {
				Long currentTrackInPlayer = mPlayerService.getCurrentTrackItem().getTrackSdiId();
				for (SDITrackListItem item : mTracksList.getListItems()) {
					if (currentTrackInPlayer == item.getSdiId()) {
						//one of the tracks in the list is playing
						mPlayOrDownloadButtonState = STOP;
						break;
					} else {
						mPlayOrDownloadButtonState = PLAY;
					}
				}
			}
		}

		// A null or empty list never enters the block above, so it reaches the UNKNOWN case and
		// hides the button.
		switch (mPlayOrDownloadButtonState) {
			case PLAY:
				changeStateOfPlayAllButtonToPlay();
				break;
			case STOP:
				changeStateOfPlayAllButtonToStop();
				break;
			case DOWNLOAD:
				changeStateOfPlayAllButtonToDownload();
				break;
			case DOWNLOADING:
				changeStateOfPlayAllButtonToDownloading();
				break;
			case UNKNOWN:
				changeStateOfPlayAllButtonToUnknown();
				break;
		}
	}

	/**
	 * The positive button asks for a new playlist; any other value is passed as the chosen
	 * playlist to the append task. Both tasks fetch the whole release's tracks by release id.
	 */
	public void onClick(DialogInterface dialog, int which)
	{
		if(which == DialogInterface.BUTTON_POSITIVE)
		{
			//create a new playlist with all of the tracks from the release
			new SDIGetReleaseTracksToAppendToNewPlaylistAsyncTask(getActivity(), null, -1, progressDialog, release.getReleaseId()).execute();
		}
		else
		{
			new SDIGetReleaseTracksToAppendToPlaylistAsyncTask(getActivity(), which, -1, progressDialog, release.getReleaseId()).execute();
		}
		// Dismissed after the task starts, since the task does not use the dialog.
		dialog.dismiss();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{	
		// The cast holds because the context menu is registered only on the adapter-backed track
		// list.
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		populateTracksMenu(menu, v, acmi);
	}

	private void populateTracksMenu(ContextMenu menu, View view, AdapterView.AdapterContextMenuInfo acmi) {
		int position = acmi.position;
		// The long-pressed position indexes the list items; the details are stored now because the
		// menu choice arrives later through onContextItemSelected.
		mChosenTrackId = ((SDITrackListItem)mTracksList.getListItems().get(position)).getId();
		mChosenTrackSdiId = ((SDITrackListItem)mTracksList.getListItems().get(position)).getSdiId();
		mChosenTrackTitle = ((SDITrackListItem)mTracksList.getListItems().get(position)).getTitle();
		mChosenTrackVersion = ((SDITrackListItem)mTracksList.getListItems().get(position)).getVersion();
		mChosenTrackDownloadDate = ((SDITrackListItem)mTracksList.getListItems().get(position)).getDownloadDate();

		mChosenTrackType = release.getFileType();
		mChosenArtistSdiId = release.getArtistSdiId();

		menu.setHeaderTitle(mChosenTrackTitle);

		// A nonzero download date means the track is on the device: play, add to playlist, queue
		// and delete are offered. Otherwise only download and queue are; shop for artist is
		// offered either way.
		if(0 != mChosenTrackDownloadDate)
		{
			menu.add(Menu.NONE, PLAY_TRACK_MENU_ID, Menu.NONE, R.string.play);
			menu.add(Menu.NONE, ADD_TO_PLAYLIST, Menu.NONE, R.string.add_to_playlist);
			menu.add(Menu.NONE, QUEUE_TRACK_MENU_ID, Menu.NONE, R.string.add_to_play_queue);
			menu.add(Menu.NONE, DELETE_TRACK_MENU_ID, Menu.NONE, R.string.remove_from_phone);
		}
		else
		{
			menu.add(Menu.NONE, DOWNLOAD_TRACK_MENU_ID, Menu.NONE, R.string.download);
			menu.add(Menu.NONE, QUEUE_TRACK_MENU_ID, Menu.NONE, R.string.add_to_play_queue);
		}	
		menu.add(Menu.NONE, SHOP_FOR_ARTIST_MENU_ID, Menu.NONE, R.string.shop_for_artist);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Falls back to the superclass when the chosen item is not one of this fragment's ids.
		return applyMenuChoice(item) || super.onContextItemSelected(item);
	}

	private boolean applyMenuChoice(MenuItem item) {
		boolean result;
		// Opened for every choice although only the download and queue cases use it.
		SQLiteDatabase db = SDIApplication.getApplication().getDbHelper().getWritableDatabase();

		switch (item.getItemId()) {
			//PLAY
			case PLAY_TRACK_MENU_ID:
				// Queues the whole release like play-all, but passes the chosen track id where
				// play-all passes -1.
				new SDIQueueAllSongsForPlayFromReleaseAsyncTask(release.getReleaseId(), SDIApplication.getApplication().getPlayerService(), this, true, mChosenTrackId, true).execute();
				result = true;
				break;
			//ADD TO PLAYLIST
			case ADD_TO_PLAYLIST:
				// The playlist dialog ends in onClick, which adds the whole release's tracks, not
				// only the long-pressed one.
				SDIPlaylistHelper.showSelectPlaylistsDialog(getActivity(), this);
				result = true;
				break;
			//DOWNLOAD
			case DOWNLOAD_TRACK_MENU_ID:
				// Queues with the flag false and starts the download service so the queue gets
				// processed.
				SDIDownloadService.addTrackToQueueWithSdiId(mChosenTrackId, mChosenTrackSdiId, mChosenTrackTitle, mChosenTrackVersion, false, db);
				Intent i = new Intent(SDIApplication.getApplication().getApplicationContext(), SDIDownloadService.class);
				SDIApplication.getApplication().getApplicationContext().startService(i);
				result = true;
				break;
			//PLAY-LATER DOWNLOAD-LATER
			case QUEUE_TRACK_MENU_ID:
				// Downloaded tracks go to the player's queue; others go to the download queue with
				// the flag true, and unlike DOWNLOAD no service is started here.
				if(0 != mChosenTrackDownloadDate) {
					((SDIApplication)getActivity().getApplication()).getPlayerService().addTracksToQueue(new long[] { mChosenTrackId });
				} else {
					SDIDownloadService.addTrackToQueueWithSdiId(mChosenTrackId, mChosenTrackSdiId, mChosenTrackTitle, mChosenTrackVersion, true, db);
				}
				result = true;
				break;
			//DELETE
			case DELETE_TRACK_MENU_ID:
				// The list and buttons change before the async delete runs, so the row updates at
				// once; removing one track means the release no longer counts as fully downloaded.
				mTracksList.setTrackDeleted(mChosenTrackSdiId);
				release.setDownloaded(false);
				configureButtons();
				new SDIDeleteTrackAsyncTask(getActivity(), mChosenTrackTitle, mChosenTrackId, mChosenTrackSdiId, mChosenTrackType).execute();
				result = true;
				break;
			case SHOP_FOR_ARTIST_MENU_ID:
				// Uses the artist id and file type saved when the menu was built.
				SDIScreenSizeHelper.startShopForArtistActivity(SDIApplication.getApplication().getApplicationContext(), mChosenArtistSdiId, mChosenTrackType, mSettings, release.getArtistName());
				result = true;
				break;
			default:
				result = false;
		}
		return result;
	}

	/**
	 * Play/download button state management
	 */
	private void changeStateOfPlayAllButtonToPlay() {
		// Hides the progress view and shows the play icon; a click swaps to the stop icon at once
		// and queues the release with the same arguments as the shuffle option, but without
		// turning shuffle on.
		mPlayOrDownloadButtonState = PLAY;
		if (mDownloadAllOrPlayImageView != null) {
			mDownloadAllOrPlayImageView.setVisibility(View.GONE);
			mDownloadAllOrPlayImageView.setAnimation(null);
		}
		mDownloadAllOrPlayImageButton.setBackgroundResource(R.drawable.release_play_all_button);
		mDownloadAllOrPlayImageButton.setVisibility(View.VISIBLE);

		mDownloadAllOrPlayImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mDownloadAllOrPlayImageButton.setBackgroundResource(R.drawable.release_stop_button);
				new SDIQueueAllSongsForPlayFromReleaseAsyncTask(release.getReleaseId(), SDIApplication.getApplication().getPlayerService(), SDIMusicReleaseXLargeFragment.this, true, -1, true).execute();
			}
		});

	}

	/**
	 * A click hides the progress view, restores the play icon and sends the STOP_PLAYER action to
	 * the player service; the stored state changes only on the next configureButtons run.
	 */
	private void changeStateOfPlayAllButtonToStop() {
		mPlayOrDownloadButtonState = STOP;
		mDownloadAllOrPlayImageButton.setBackgroundResource(R.drawable.release_stop_button);
		mDownloadAllOrPlayImageButton.setVisibility(View.VISIBLE);
		mDownloadAllOrPlayImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mDownloadAllOrPlayImageView != null) {
					mDownloadAllOrPlayImageView.setVisibility(View.INVISIBLE);
					mDownloadAllOrPlayImageView.setAnimation(null);
				}
				mDownloadAllOrPlayImageButton.setBackgroundResource(R.drawable.release_play_all_button);
				Intent stopIntent = new Intent(SDIApplication.getApplication().getApplicationContext(), SDIPlayerService.class);
				stopIntent.setAction("uk.co.braratra.android.library.service.STOP_PLAYER");
				SDIApplication.getApplication().getApplicationContext().startService(stopIntent);
			}
		});
	}

	/**
	 * A click shows the pressed icon and queues every track of the release for download.
	 */
	private void changeStateOfPlayAllButtonToDownload() {
		if (mDownloadAllOrPlayImageView != null) {
			mDownloadAllOrPlayImageView.setVisibility(View.GONE);
			mDownloadAllOrPlayImageView.setAnimation(null);
		}
		mDownloadAllOrPlayImageButton.setBackgroundResource(R.drawable.download_button);
		mDownloadAllOrPlayImageButton.setVisibility(View.VISIBLE);
		mPlayOrDownloadButtonState = DOWNLOAD;
		mDownloadAllOrPlayImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The pressed icon stays until a later broadcast makes configureButtons pick a new
				// state.
				mDownloadAllOrPlayImageButton.setBackgroundResource(R.drawable.download_button_pressed);
				new SDIQueueAllSongsForDownloadFromReleaseAsyncTask(release.getReleaseId(), getActivity()).execute();
			}
		});
	}

	/**
	 * The listener is removed so taps do nothing while the remaining tracks are already queued;
	 * the progress view is left unchanged.
	 */
	private void changeStateOfPlayAllButtonToDownloading() {
		mDownloadAllOrPlayImageButton.setBackgroundResource(R.drawable.download_button_pressed);
		mDownloadAllOrPlayImageButton.setVisibility(View.VISIBLE);
		mPlayOrDownloadButtonState = DOWNLOADING;
		mDownloadAllOrPlayImageButton.setOnClickListener(null);
	}

	/**
	 * Hides both the button and the progress view and clears the listener, so there is nothing to
	 * tap while the track list is empty or not yet loaded.
	 */
	private void changeStateOfPlayAllButtonToUnknown() {
		if (mDownloadAllOrPlayImageView != null) {
			mDownloadAllOrPlayImageView.setVisibility(View.INVISIBLE);
			mDownloadAllOrPlayImageView.setAnimation(null);
		}
		mDownloadAllOrPlayImageButton.setVisibility(View.INVISIBLE);
		mPlayOrDownloadButtonState = UNKNOWN;
		mDownloadAllOrPlayImageButton.setOnClickListener(null);
	}
}
