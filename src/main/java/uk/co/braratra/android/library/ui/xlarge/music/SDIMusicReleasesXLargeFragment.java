/*
 * Shows the user's music releases in a grid on large screens, filled in the background through the
 * support LoaderManager. onActivityCreated sizes the grid from the display, builds the adapter,
 * registers a broadcast receiver and starts a loader whose id is the saved sort type. The sort
 * dialog saves the chosen sort string to private preferences and then restarts the loader. The
 * loader reads that string and the local-music flag from preferences each time it runs, rather
 * than being passed them. The loader callbacks switch between the loading layout, the grid and the
 * empty-state layout, and broadcasts about downloads or the locker make the current loader reload.
 */
package uk.co.braratra.android.library.ui.xlarge.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import nz.co.meldavia.android.util.JSADimensionUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.eo.SDIMusicItem;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.ui.SDIMusicMainActivity;
import uk.co.braratra.android.library.ui.helper.SDIMusicItemAdapter;

public class SDIMusicReleasesXLargeFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<SDIMusicItem>> {
	private GridView mGridView;
	private SDIMusicItemAdapter mAdapter;
	private RelativeLayout mLoadingRelativeLayout;
	private SharedPreferences mSettings;
	private SharedPreferences mSharedPreferences;
	/**
	 * Starts at purchase date and changes only in the sort dialog, where it decides which option
	 * is preselected.
	 */
	private String albumsSortType = "ALBUMS_SORT_TYPE_PURCHASE_DATE";
	/**
	 * The loader last returned by initLoader or restartLoader; the broadcast receiver calls
	 * onContentChanged on it.
	 */
	private Loader<List<SDIMusicItem>> mLoader;
	private List<SDIMusicItem> mItems = new ArrayList<SDIMusicItem>();
	private BroadcastReceiver mReleasesUpdateReceiver = null;
	/**
	 * Starts false, so on the first onResume with the preference set to true the value differs and
	 * the loaders are rebuilt.
	 */
	private boolean mShowLocalMusic = false;
	/**
	 * Converted to pixels in onActivityCreated and used for the side margins and the spacing
	 * calculation.
	 */
	private int mGridViewMarginInDips = 10;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.music_release_gridview_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		this.mGridView = (GridView) getView().findViewById(R.id.items_gridview);
		this.mLoadingRelativeLayout = (RelativeLayout) getView().findViewById(R.id.loading_layout);

		this.mSettings = SDIApplication.getApplication().getPrivateSharedPreferences();
		this.mSharedPreferences = SDIApplication.getApplication().getPublicSharedPreferences();

		registerReleaseUpdateReceiver();

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		// Six columns when the display is wider than tall, otherwise four; for example 1280x800
		// gives 6 and 800x1280 gives 4.
		int cols = (height < width) ? 6 : 4;

		// The cover size comes from the helper, is used as the column width and is passed to the
		// adapter, so the covers fit the chosen column count.
		int coverSize = SDICoverHelper.getCoverSizeForGridView(getActivity(), 1, cols, 100, this.mGridViewMarginInDips);
		int mGridViewMargin = JSADimensionUtil.getPixelsForDips(this.mGridViewMarginInDips, getActivity());

		this.mAdapter = new SDIMusicItemAdapter(getActivity(),  mItems, this.mGridView, coverSize, this);

		this.mGridView.setColumnWidth(coverSize);
		this.mGridView.setNumColumns(cols);
		this.mGridView.setHorizontalSpacing(3);

		// The leftover width is spread over the columns: width minus six margins minus all covers,
		// divided by cols. For example, 1280 - 6*15 - 6*180 = 110, and 110/6 = 18 by integer
		// division. The result is used as the vertical spacing, while the horizontal spacing is
		// fixed at 3.
		int availableWidth = width;
		int TotalAvailableMargin = 6 * mGridViewMargin;
		availableWidth -= TotalAvailableMargin;
		int totalCoverWidth = cols * coverSize;
		availableWidth -= totalCoverWidth;
		int calculatedGapBetweenColumns = availableWidth / cols;

		this.mGridView.setVerticalSpacing(calculatedGapBetweenColumns);	


		this.mGridView.setAdapter(this.mAdapter);
		this.mGridView.setOnItemClickListener(this.mAdapter);
		this.mGridView.setFastScrollEnabled(true);

		// The existing layout params are changed in place; the top margin of 30 is in pixels, not
		// dips.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.mGridView.getLayoutParams();
		layoutParams.setMargins(mGridViewMargin, 30, mGridViewMargin, 0);


		setHasOptionsMenu(true);

		// initLoader uses the sort type as the loader id and reuses a loader that already has that
		// id instead of creating a new one.
		int sortType = SDIHelper.getSortType(SDIRelease.class, this.mSettings);
		this.mLoader = getActivity().getSupportLoaderManager().initLoader(sortType, null, this);


	}

	@Override
	public void onStart() {
		super.onStart();

		// The Flurry session is tied to the fragment's start and stop, so each start is matched by
		// the end call in onStop.
		FlurryAgent.onStartSession(getActivity(), getString(R.string.flurry_key));
	}

	@Override
	public void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();

		SDIHelper.updateCurrentAffinity("AFFINITY_MUSIC", getActivity());

		// When the local-music flag changes, every sort id (4 to 7) is destroyed so that
		// initLoader creates a fresh loader that reads the new flag; otherwise initLoader would
		// reuse the existing loader and keep the old result.
		boolean showLocalmusic = mSharedPreferences.getBoolean("show_local_music_preference", false);
		if (showLocalmusic != this.mShowLocalMusic) {
			this.mShowLocalMusic = showLocalmusic;

			getActivity().getSupportLoaderManager().destroyLoader(4);
			getActivity().getSupportLoaderManager().destroyLoader(6);
			getActivity().getSupportLoaderManager().destroyLoader(7);
			getActivity().getSupportLoaderManager().destroyLoader(5);

			int sortType = SDIHelper.getSortType(SDIRelease.class, this.mSettings);

			this.mLoader = getActivity().getSupportLoaderManager().initLoader(sortType, null, this);
		}


	}

	@Override
	public void onDestroy() {

		// The receiver was registered on the application context, so it is unregistered there; it
		// stays active until this point.
		if (mReleasesUpdateReceiver != null) {
			SDIApplication.getApplication().getApplicationContext().unregisterReceiver(mReleasesUpdateReceiver);
		}

		super.onDestroy();
	}



	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and inflated again on each prepare so that the titles and visibility
		// reflect the current state.
		menu.clear();
		MenuInflater not_playing_menuInflater = getActivity().getMenuInflater();
		not_playing_menuInflater.inflate(R.menu.my_music_menu, menu);

		// The player bar item's title shows the opposite of the bar's current visibility; it is
		// left unchanged when the activity has no player bar.
		if (((SDIMusicMainActivity) getActivity()).getPlayerBar() != null) {
			if ((((SDIMusicMainActivity) getActivity()).getPlayerBar().getVisibility() == View.VISIBLE) == true) {
				menu.findItem(R.id.shop_player_bar).setTitle(R.string.hide_player_bar);
			} else {
				menu.findItem(R.id.shop_player_bar).setTitle(R.string.show_player_bar);
			}
		}

		// The shuffle item is shown only while the adapter has items.
		if (this.mAdapter.getCount() != 0) {
			menu.findItem(R.id.shuffle).setVisible(true);
		} else {
			menu.findItem(R.id.shuffle).setVisible(false);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.sort) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getResources().getString(R.string.sort_by));

			Vector<String> items = new Vector<String>();
			// Copies the dialog labels so the current sort can be found by its label text.
			for (int x = 0; x < SDIHelper.getSortDialogItems(getActivity()).length; x++) {
				items.add(SDIHelper.getSortDialogItems(getActivity())[x]);
			}

			// Stays -1, meaning no preselected option, if the label isn't found or albumsSortType
			// matches none of the four strings.
			int index = -1;

			if (this.albumsSortType.equals("ALBUMS_SORT_TYPE_ATOZ")) {
				index = items.indexOf(getResources().getString(R.string.atoz));
			} else if (this.albumsSortType.equals("ALBUMS_SORT_TYPE_PURCHASE_DATE")) {
				index = items.indexOf(getResources().getString(R.string.recently_purchased));
			} else if (this.albumsSortType.equals("ALBUMS_SORT_TYPE_DOWNLOAD_DATE")) {
				index = items.indexOf(getResources().getString(R.string.recently_downloaded));
			} else if (this.albumsSortType.equals("ALBUMS_SORT_TYPE_DOWNLOAD_DATE_NAME")) {
				index = items.indexOf(getResources().getString(R.string.recently_downloaded_a_z));
			}

			builder.setSingleChoiceItems(SDIHelper.getSortDialogItems(getActivity()), index, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					String orderBy = SDIHelper.getSortDialogItems(getActivity())[item];

					int selectedAlbumSortType = 0;
					// Maps the chosen label back to a sort string and a loader id from 4 to 7. A
					// label that matches none leaves the id at 0 and the sort string unchanged.
					if (orderBy.equals(getString(R.string.atoz))) {
						albumsSortType = "ALBUMS_SORT_TYPE_ATOZ";
						selectedAlbumSortType = 4;
					}
					else if (orderBy.equals(getResources().getString(R.string.recently_downloaded))) {
						albumsSortType = "ALBUMS_SORT_TYPE_DOWNLOAD_DATE";
						selectedAlbumSortType = 6;
					} else if (orderBy.equals(getResources().getString(R.string.recently_downloaded_a_z))) {
						albumsSortType = "ALBUMS_SORT_TYPE_DOWNLOAD_DATE_NAME";
						selectedAlbumSortType = 7;
					} else if (orderBy.equals(getResources().getString(R.string.recently_purchased))) {
						albumsSortType = "ALBUMS_SORT_TYPE_PURCHASE_DATE";
						selectedAlbumSortType = 5;
					}

					// The sort string is saved before the loader call. loadInBackground reads
					// ALBUMS_SORT from the preferences, so the sort a load uses depends on what is
					// stored at the time it runs, not on the loader id.
					if (mSettings != null) {
						SharedPreferences.Editor settingsEditor = mSettings.edit();
						settingsEditor.putString("ALBUMS_SORT", albumsSortType);
						settingsEditor.commit();
					}

					// restartLoader discards an existing loader with the same id, so a sort chosen
					// earlier is loaded again.
					try {
						mLoader = getActivity().getSupportLoaderManager().restartLoader(selectedAlbumSortType, null, SDIMusicReleasesXLargeFragment.this);
					} catch (IllegalStateException e) {
						mLoader = getActivity().getSupportLoaderManager().restartLoader(selectedAlbumSortType, null, SDIMusicReleasesXLargeFragment.this);
					}

					dialog.cancel();
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
			return true;
		} 
		else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * result is a string resource id; nothing is shown if the fragment has no view.
	 */
	private void populateEmptyLayout(int result) {
		if (getView() != null) {
			LinearLayout mErrorLayout = (LinearLayout) getView().findViewById(R.id.empty_layout);
			TextView t = (TextView) mErrorLayout.findViewById(R.id.error_textview);

			mErrorLayout.setVisibility(View.VISIBLE);

			t.setText(result);
			t.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Every id gets the same loader class, so the id only separates loader instances and the sort
	 * comes from preferences. The loading layout is shown and the grid hidden until
	 * onLoadFinished.
	 */
	public Loader<List<SDIMusicItem>> onCreateLoader(int id, Bundle args) {
		getActivity().setProgressBarIndeterminateVisibility(true);
		this.mLoadingRelativeLayout.setVisibility(View.VISIBLE);
		this.mGridView.setVisibility(View.GONE);
		return new ReleaseMusicItemListLoader(getActivity());
	}

	/**
	 * Non-empty data hides the empty layout, hands the items to the adapter and shows the grid.
	 * Null or empty data shows the no-tracks message and does not make the grid visible.
	 */
	public void onLoadFinished(Loader<List<SDIMusicItem>> loader, List<SDIMusicItem> data) {
		if (loader != null) {

			if ((data != null) && (data.size() != 0)) {
				if (getView() != null) {
					LinearLayout mErrorLayout = (LinearLayout) getView().findViewById(R.id.empty_layout);
					mErrorLayout.setVisibility(View.GONE);
				}
				this.mAdapter.setData(data, true);
				this.mGridView.setVisibility(View.VISIBLE);
			} else {
				populateEmptyLayout(R.string.no_tracks_in_your_music_library);
			}

			// The progress indicator and the loading layout are hidden in both branches.
			getActivity().setProgressBarIndeterminateVisibility(false);
			this.mLoadingRelativeLayout.setVisibility(View.GONE);

		}
	}

	/**
	 * Clears the adapter when the loader is destroyed, for example by destroyLoader in onResume.
	 */
	public void onLoaderReset(Loader<List<SDIMusicItem>> loader) {
		this.mAdapter.setData(null, true);
	}
	
	/**
	 * The null check makes sure only one receiver is registered per fragment instance.
	 */
	private void registerReleaseUpdateReceiver() {
		if (this.mReleasesUpdateReceiver == null) {
			this.mReleasesUpdateReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// For a started loader this forces a new load; for a stopped loader it marks
					// the content as changed so it reloads when started again.
					mLoader.onContentChanged();

				}
			};
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction("uk.co.braratra.android.library.service.DOWNLOAD_ACTION_FINISHED");
			iFilter.addAction("uk.co.braratra.android.library.service.DOWNLOAD_ACTION_COMPLETE");
			iFilter.addAction("uk.co.braratra.android.library.service.LOCKER_ACTION_PAGE_PROCESSED");
			iFilter.addAction("uk.co.braratra.android.library.service.LOCKER_ACTION_FINISHED");

			SDIApplication.getApplication().getApplicationContext().registerReceiver(this.mReleasesUpdateReceiver, iFilter);
		}
	}

	/**
	 * Static, so it holds no reference to the fragment and keeps only the activity it was created
	 * with.
	 */
	public static class ReleaseMusicItemListLoader extends AsyncTaskLoader<List<SDIMusicItem>> {
		Activity activity;

		public ReleaseMusicItemListLoader(Activity activityIn) {
			super(activityIn);
			this.activity = activityIn;
		}

		@Override
		public List<SDIMusicItem> loadInBackground() {
			// Both preferences are read on each load, which is how changes to the sort and the
			// local-music flag reach the query.
			boolean showLocalMusic = SDIApplication.getApplication().getPublicSharedPreferences().getBoolean("show_local_music_preference", false);

			List<SDIMusicItem> itemArray = new ArrayList<SDIMusicItem>();
			String sortType = SDIApplication.getApplication().getPrivateSharedPreferences().getString("ALBUMS_SORT", "ALBUMS_SORT_TYPE_PURCHASE_DATE");
			SQLiteDatabase db = SDIApplication.getApplication().getDbHelper().getReadableDatabase();
			// The query and its ordering for the sort string are done by SDIRelease.
			itemArray = SDIRelease.getAllReleasesAsMusicItems(db, sortType, showLocalMusic);

			return itemArray;
		}

		/**
		 * Called when there is new data to deliver to the client. The super
		 * class will take care of delivering it.
		 */
		@Override
		public void deliverResult(List<SDIMusicItem> listOfData) {

			super.deliverResult(listOfData);
		}

		/**
		 * Handles a request to start the Loader.
		 */
		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			// Every start forces a new query, because no earlier result is kept to deliver
			// instead.
			forceLoad();
		}
	}

}
