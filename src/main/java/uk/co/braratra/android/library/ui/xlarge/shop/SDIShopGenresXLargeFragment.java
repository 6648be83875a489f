/*
 * Displays a shop screen with a genre list, a spinner choosing top albums or top artists, and a
 * grid of shop items for the chosen genre. Genres come from GenreListLoader, which is started in
 * onActivityCreated and reloaded whenever a genres-update broadcast reports success. If the loaded
 * list is empty, SDIGenresUpdateService is asked to fetch genres, at most twice per retry cycle.
 * Picking a genre or spinner option runs SDIFetchGenreResultsAsyncTask, which is given the shared
 * mResults list and mResultsAdapter. Two broadcast receivers are registered on the application
 * context and drive loading, error and grid visibility until onDestroy unregisters them.
 */
package uk.co.braratra.android.library.ui.xlarge.shop;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nz.co.meldavia.android.util.JSADimensionUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.eo.SDIGenre;
import uk.co.braratra.android.library.eo.SDIShopItem;
import uk.co.braratra.android.library.service.SDIGenresUpdateService;
import uk.co.braratra.android.library.ui.helper.SDIGenreListAdapter;
import uk.co.braratra.android.library.ui.helper.SDIShopItemAdapter;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIFetchGenreResultsAsyncTask;

public class SDIShopGenresXLargeFragment extends Fragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemSelectedListener, LoaderManager.LoaderCallbacks<List<SDIGenre>> {

	/**
	 * Result kind passed to the fetch task and the cover-size helper; onItemSelected sets it to 0
	 * for spinner position 0 and 2 for position 1.
	 */
	private int mShopItemType = 0;

	/**
	 * Currently chosen genre; while null, refreshResults does nothing.
	 */
	private SDIGenre mGenre = null;

	/**
	 * Spinner labels, indexed by spinner position: 0 is top albums and 1 is top artists.
	 */
	private String[] mOptions = null;

	private List<SDIGenre> mGenreListItems = new ArrayList<SDIGenre>();
	private List<SDIShopItem> mResults = new ArrayList<SDIShopItem>();

	/**
	 * Counts spinner selection callbacks so onItemSelected can ignore the first one.
	 */
	private int mSelectionCount = 0;
	/**
	 * Number of service fetches requested after empty loads; reset to 0 by the retry button.
	 */
	private int retryCount = 0;

	private ArrayAdapter<String> mFilterAdapter;
	private SDIShopItemAdapter mResultsAdapter;
	private SDIGenreListAdapter mGenresAdapter;

	private GridView mFilteredGridView;
	ListView mGenresList;

	private BroadcastReceiver mGenresUpdateReceiver = null;
	private BroadcastReceiver mGenresItemsUpdateReceiver = null;

	private RelativeLayout mGenreItemLoadingRelativeLayout;
	private RelativeLayout mGenreListLoadingRelativeLayout;
	private RelativeLayout mGenreResults;
	private int mImageSize = 0;
	/**
	 * Left and right grid margin in dips, converted to pixels in configureGridView.
	 */
	private int mGridViewMarginInDips = 7;
	/**
	 * Share of screen width, in percent, used for the results grid when sizing columns and covers.
	 */
	private int mResultsGridViewRatioAsPercent = 80;

	private Spinner mFilterSpinner;
	private LinearLayout mErrorLinearLayout;
	private LinearLayout mGenresSpinnerAndListLinearlayout;

	private int mColumnCount;
	private int mWidth;

	private Loader<List<SDIGenre>> mLoader;

	@Override public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
		return pInflater.inflate(R.layout.shop_home_genres_fragment, pContainer, false);
	}

	@Override public void onActivityCreated(Bundle pSavedInstanceState) {
		super.onActivityCreated(pSavedInstanceState);

		// Keeps this fragment instance across activity recreation; the null checks in the register
		// methods then prevent a second registration of the receivers.
		setRetainInstance(true);

		mGenresList = (ListView) getView().findViewById(R.id.genres_list);
		mFilterSpinner = (Spinner) getView().findViewById(R.id.genre_filter_spinner);
		mFilterSpinner.setOnItemSelectedListener(this);
		mGenreListLoadingRelativeLayout = (RelativeLayout) getView().findViewById(R.id.loading_layout);
		mGenreResults = (RelativeLayout) getView().findViewById(R.id.genre_results);
		mFilteredGridView = (GridView) mGenreResults.findViewById(R.id.items_gridview);
		mGenreItemLoadingRelativeLayout = (RelativeLayout) mGenreResults.findViewById(R.id.loading_layout);
		mGenresSpinnerAndListLinearlayout = (LinearLayout) getView().findViewById(R.id.genres_spinner_and_list_linearlayout);
		mErrorLinearLayout = (LinearLayout) getView().findViewById(R.id.empty_layout);

		mGenresAdapter = new SDIGenreListAdapter(getActivity(), android.R.id.list, mGenreListItems);
		mGenresList.setAdapter(mGenresAdapter);

		// Set options for the genre panel
		mGenresList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		mGenresList.setFastScrollEnabled(true);
		mGenresList.setOnItemClickListener(this);

		mOptions = new String[2];
		mOptions[0] = getString(R.string.top_albums);
		mOptions[1] = getString(R.string.top_artists);

		mFilterAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_blue_spinner_item, mOptions);
		mFilterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mFilterSpinner.setAdapter(mFilterAdapter);

		// Order matters: createAdapter reads mImageSize, and configureGridView attaches the
		// adapter that createAdapter just built.
		configureImageSize();
		createAdapter();
		configureGridView();

		// Register all our receivers
		registerGenresUpdateReceiver();
		registerGenresItemsUpdateReceiver();

		mLoader = getActivity().getSupportLoaderManager().initLoader(0, null, this);

		initialiseView();
	}

	/**
	 * Hides the genre panel and both loading views and shows the error panel; pResult is used as a
	 * string resource id for the message text.
	 */
	private void populateEmptyLayout(int pResult) {
		mGenresSpinnerAndListLinearlayout.setVisibility(View.GONE);
		mGenreItemLoadingRelativeLayout.setVisibility(View.GONE);
		mGenreListLoadingRelativeLayout.setVisibility(View.GONE);
		mErrorLinearLayout.setVisibility(View.VISIBLE);

		final TextView t = ((TextView) mErrorLinearLayout.findViewById(R.id.error_textview));
		t.setText(pResult);
		t.setVisibility(View.VISIBLE);

		// set up retry button
		final Button b = ((Button) mErrorLinearLayout.findViewById(R.id.retry_button));
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mGenresSpinnerAndListLinearlayout.setVisibility(View.VISIBLE);
				mFilteredGridView.setVisibility(View.VISIBLE);
				mErrorLinearLayout.setVisibility(View.GONE);
				// A manual retry restarts the two-attempt budget checked in onLoadFinished.
				retryCount = 0;

				Intent i = new Intent(getActivity(), SDIGenresUpdateService.class);
				i.putExtra("uk.co.braratra.android.library.service.UPDATE_TYPE",
						"uk.co.braratra.android.library.service.UPDATE_TYPE_GENRES");
				getActivity().startService(i);

				refreshResults();

				t.setVisibility(View.INVISIBLE);
				b.setVisibility(View.INVISIBLE);
			}
		});

		b.setVisibility(View.VISIBLE);
	}

	/**
	 * Unregisters from the application context, matching where the receivers were registered.
	 */
	@Override public void onDestroy() {

		if (mGenresUpdateReceiver != null) {
			SDIApplication.getApplication().getApplicationContext().unregisterReceiver(mGenresUpdateReceiver);
		}

		if (mGenresItemsUpdateReceiver != null) {
			SDIApplication.getApplication().getApplicationContext().unregisterReceiver(mGenresItemsUpdateReceiver);
		}

		super.onDestroy();
	}

	/**
	 * Resets both spinner labels, notifies the spinner adapter, then fetches results for the
	 * current genre.
	 */
	private void initialiseView() {
		// Create the labels for the shop home lists
		if (getGenre() != null) {
			StringBuilder sb = new StringBuilder();

			sb.append(getString(R.string.top_albums));
			mOptions[0] = sb.toString();
			sb.delete(0, sb.length());

			sb.append(getString(R.string.top_artists));
			mOptions[1] = sb.toString();

			mFilterAdapter.notifyDataSetChanged();
		}

		refreshResults();
	}

	/**
	 * Sets mWidth, mColumnCount and mImageSize from the display metrics. With int arithmetic, a
	 * 1280-pixel-wide screen gives mWidth = 1280 * 80 / 100 = 1024; Math.round receives an int
	 * that has already been truncated. If the height exceeds mWidth, 3 columns are used. Otherwise
	 * type 0 uses 5 columns and type 2 uses 6. Any other type keeps 6 columns and leaves
	 * mImageSize unchanged.
	 */
	private void configureImageSize() {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		mWidth = Math.round(metrics.widthPixels * mResultsGridViewRatioAsPercent / 100);
		int height = metrics.heightPixels;

		// go bigger for bigger screens
		mColumnCount = 6;

		switch (mShopItemType) {
			case 0:

				mColumnCount = 5;

				if (height > mWidth) {
					mColumnCount = 3;
				}

				mImageSize = SDICoverHelper.getCoverSizeForGridView(getActivity(), 1, mColumnCount,
						mResultsGridViewRatioAsPercent, mGridViewMarginInDips);
				break;

			case 2:

				if (height > mWidth) {
					mColumnCount = 3;
				}

				mImageSize = SDICoverHelper.getCoverSizeForGridView(getActivity(), 2, mColumnCount,
						mResultsGridViewRatioAsPercent, mGridViewMarginInDips);
				break;

			default:
				break;
		}
	}

	/**
	 * Builds a new results adapter around mResults at the current mImageSize; configureGridView
	 * must run afterwards to attach it.
	 */
	private void createAdapter() {
		mResultsAdapter = new SDIShopItemAdapter(getActivity(), mResults,
				mFilteredGridView, mImageSize, this);
	}

	/**
	 * Lays the grid out from the values set by configureImageSize. For example, mWidth 1024, a
	 * 10-pixel margin, 5 columns and 180-pixel covers give a vertical spacing of (1024 - 20 - 900)
	 * / 5 = 20 pixels, with integer division.
	 */
	private void configureGridView() {
		// get margin in pixels
		int margin = JSADimensionUtil.getPixelsForDips(mGridViewMarginInDips, getActivity());

		mFilteredGridView.setColumnWidth(mImageSize);
		mFilteredGridView.setNumColumns(mColumnCount);
		mFilteredGridView.setHorizontalSpacing(3);

		int verticalSpacing = (mWidth - 2 * margin - mColumnCount * mImageSize) / mColumnCount;

		mFilteredGridView.setVerticalSpacing(verticalSpacing);

		mFilteredGridView.setAdapter(mResultsAdapter);
		mFilteredGridView.setOnItemClickListener(mResultsAdapter);

		mFilteredGridView.setFastScrollEnabled(true);

		// set margin
		((RelativeLayout.LayoutParams) mFilteredGridView.getLayoutParams()).setMargins(margin, 2, margin, 0);
	}

	public SDIGenre getGenre() {
		return this.mGenre;
	}

	/**
	 * Every call reloads results, including setting the same genre again.
	 */
	public void setGenre(SDIGenre pGenre) {
		this.mGenre = pGenre;
		initialiseView();
	}

	/**
	 * Marks the tapped row in the single-choice list, then loads results for the genre at that
	 * position in mGenreListItems.
	 */
	@Override public void onItemClick(AdapterView<?> pParent, View pView, int pPosition, long pID) {
		ListView lv = (ListView) pParent;
		lv.setItemChecked(pPosition, true);
		setGenre(mGenreListItems.get(pPosition));
	}

	private void registerGenresUpdateReceiver() {
		if (mGenresUpdateReceiver == null) {
			// Create a BroadcastReceiver designed to listen to the completion/starting of
			// a genres list update
			mGenresUpdateReceiver = new BroadcastReceiver() {
				@Override public void onReceive(Context pContext, Intent pIntent) {
					String action = pIntent.getAction();
					// On success (no error id, so the default -1 is returned), onContentChanged
					// makes the loader reload genres; any other value is shown as an error
					// message.
					if (action.equals("uk.co.braratra.android.library.shop.COMPLETED_FETCH_GENRES")) {
						Integer result = pIntent.getIntExtra("EXTRA_ERROR_ID", -1);
						if (-1 == result) {
							mLoader.onContentChanged();
						} else {
							populateEmptyLayout(result);
						}
					} else if (action.equals("uk.co.braratra.android.library.shop.STARTED_FETCH_GENRES")) {
						// nothing to do when a fetch starts
					} else if (action.equals("uk.co.braratra.android.library.service.FAILED_FETCH_GENRES")) {
						Integer result = pIntent.getIntExtra("EXTRA_ERROR_ID", -1);
						populateEmptyLayout(result);
					}
				}
			};

			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction("uk.co.braratra.android.library.shop.COMPLETED_FETCH_GENRES");
			iFilter.addAction("uk.co.braratra.android.library.shop.STARTED_FETCH_GENRES");
			iFilter.addAction("uk.co.braratra.android.library.service.FAILED_FETCH_GENRES");
			SDIApplication.getApplication().getApplicationContext().registerReceiver(mGenresUpdateReceiver, iFilter);
		}
	}

	private void registerGenresItemsUpdateReceiver() {
		if (mGenresItemsUpdateReceiver == null) {
			// Create a BroadcastReceiver designed to listen to the completion/starting of
			// a genre results update
			mGenresItemsUpdateReceiver = new BroadcastReceiver() {
				@Override public void onReceive(Context pContext, Intent pIntent) {
					String action = pIntent.getAction();
					// Finished hides the loading view and shows the grid; started does the
					// reverse.
					if (action.equals("uk.co.braratra.android.intent.action.FETCH_GENRE_RESULTS_FINISHED")) {
						mGenreItemLoadingRelativeLayout.setVisibility(View.GONE);
						mFilteredGridView.setVisibility(View.VISIBLE);
					} else if (action.equals("uk.co.braratra.android.intent.action.FETCH_GENRE_RESULTS_STARTED")) {
						// show loading
						mGenreItemLoadingRelativeLayout.setVisibility(View.VISIBLE);
						mFilteredGridView.setVisibility(View.GONE);
					} else if (action.equals("uk.co.braratra.android.intent.action.FETCH_GENRE_RESULTS_FAILED")) {
						Integer result = pIntent.getIntExtra("EXTRA_FETCH_GENRE_RESULTS_ERROR", -1);
						// show the error message, or reload when there is none
						if (-1 == result) {
							mLoader.onContentChanged();
						} else {
							populateEmptyLayout(result);
						}
					} else if (action.equals("ACTION_CLOSE_SHOP_HOME_RELEASE_FRAGMENT")) {
						mResultsAdapter.unselectAll();
					}
				}
			};

			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction("uk.co.braratra.android.intent.action.FETCH_GENRE_RESULTS_FINISHED");
			iFilter.addAction("uk.co.braratra.android.intent.action.FETCH_GENRE_RESULTS_STARTED");
			iFilter.addAction("uk.co.braratra.android.intent.action.FETCH_GENRE_RESULTS_FAILED");
			iFilter.addAction("ACTION_CLOSE_SHOP_HOME_RELEASE_FRAGMENT");
			SDIApplication.getApplication().getApplicationContext()
					.registerReceiver(mGenresItemsUpdateReceiver, iFilter);
		}
	}

	/**
	 * Rebuilds sizing, adapter and grid for the new item type before refetching, because the
	 * column count and cover size depend on mShopItemType.
	 */
	@Override public void onItemSelected(AdapterView<?> pParent, View pView, int pPosition, long pID) {

		// ignore the first selection event
		if (mSelectionCount != 0) {
			switch (pPosition) {
				case 0:
					mShopItemType = 0;

					// recalculate everything for new view
					configureImageSize();
					createAdapter();
					configureGridView();

					refreshResults();
					break;
				case 1:
					mShopItemType = 2;

					// recalculate everything for new view
					configureImageSize();
					createAdapter();
					configureGridView();

					refreshResults();
					break;
				default:
					break;
			}
		}

		mSelectionCount++;
	}

	@Override public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * Builds a fresh task on each call and passes it the genre, the type, the shared mResults list
	 * and the current results adapter.
	 */
	private void refreshResults() {
		// Lets execute an AsyncTask to get all the results

		if (getGenre() != null) {
			SDIFetchGenreResultsAsyncTask task = new SDIFetchGenreResultsAsyncTask(getGenre(), mShopItemType,
					getActivity(), mResults, mResultsAdapter);
			task.execute();
		}
	}

	/**
	 * Hides the list, spinner and grid and shows the list loading view until onLoadFinished runs.
	 */
	@Override public Loader<List<SDIGenre>> onCreateLoader(int id, Bundle args) {
		mGenreListLoadingRelativeLayout.setVisibility(View.VISIBLE);
		mGenresList.setVisibility(View.GONE);
		mFilterSpinner.setVisibility(View.GONE);
		mFilteredGridView.setVisibility(View.GONE);
		return new GenreListLoader(getActivity());
	}

	/**
	 * On an empty or null result, the first two times it increments retryCount and asks the
	 * service to fetch genres; a successful completion broadcast then reloads the loader. On the
	 * third empty result, the loading view is hidden and the empty list is shown. On data, the
	 * genres are sorted and shown, and either the first genre is selected or the stored genre's
	 * row is re-checked.
	 */
	@Override public void onLoadFinished(Loader<List<SDIGenre>> loader, List<SDIGenre> data) {

		if (data == null || data.size() == 0) {
			if (retryCount >= 2) {
				mGenreListLoadingRelativeLayout.setVisibility(View.GONE);
				mGenresList.setVisibility(View.VISIBLE);
				mFilterSpinner.setVisibility(View.VISIBLE);
				mFilteredGridView.setVisibility(View.VISIBLE);
			} else {
				retryCount++;

				Intent i = new Intent(getActivity(), SDIGenresUpdateService.class);
				i.putExtra("uk.co.braratra.android.library.service.UPDATE_TYPE",
						"uk.co.braratra.android.library.service.UPDATE_TYPE_GENRES");
				getActivity().startService(i);
			}
		} else {

			List<SDIGenre> sortedGenres = sortGenres(data);

			mGenresAdapter.setData(sortedGenres);

			mGenreListLoadingRelativeLayout.setVisibility(View.GONE);
			mGenresList.setVisibility(View.VISIBLE);
			mFilterSpinner.setVisibility(View.VISIBLE);
			mFilteredGridView.setVisibility(View.VISIBLE);

			if (mGenre == null) {
				mGenresList.setItemChecked(0, true);
				// Reads from mGenreListItems, the list handed to the genre adapter at
				// construction.
				setGenre(mGenreListItems.get(0));
			} else {
				mGenresList.setItemChecked(mGenreListItems.indexOf(mGenre), true);
			}
		}
	}

	/**
	 * Returns the genres whose id appears in the top_genres array, in that array's order, followed
	 * by all other genres sorted by name ignoring case. For example, with ids A and B in the array
	 * and data holding B, x, A and c, the result is A, B, c, x. If two genres share a top id, the
	 * later one overwrites the slot.
	 */
	private List<SDIGenre> sortGenres(List<SDIGenre> data) {
		// Slots are indexed by position in the top_genres array, so top genres come out in that
		// array's order regardless of the order in data. A slot with no matching genre stays null
		// and is left out of the returned list.
		SDIGenre[] topListArray = new SDIGenre[getResources().getStringArray(R.array.top_genres).length];
		List<SDIGenre> topList = new ArrayList<SDIGenre>();
		List<SDIGenre> aToZList = new ArrayList<SDIGenre>();

		// iterate through list
		// if genre is in top list, place in top list, else stick it
		// on the alphabetical list

		for (SDIGenre genre : data) {
			String genreSdiId = genre.getSdiId();
			boolean inTopGenres = false;

			for (int i = 0; i < getResources().getStringArray(R.array.top_genres).length; i++) {
				if (getResources().getStringArray(R.array.top_genres)[i].equals(genreSdiId)) {
					topListArray[i] = genre;
					inTopGenres = true;
				}
			}

			if (!inTopGenres) {
				aToZList.add(genre);
			}
		}

		// order top list
		for (int i = 0; i < getResources().getStringArray(R.array.top_genres).length; i++) {
			if (topListArray[i] != null) {
				topList.add(topListArray[i]);
			}
		}

		Collections.sort(aToZList, new Comparator<SDIGenre>() {
			@Override
			public int compare(SDIGenre lhs, SDIGenre rhs) {
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		});

		// add to top list
		for (SDIGenre genre : aToZList) {
			topList.add(genre);
		}

		return topList;
	}

	/**
	 * Clears the genre adapter when the loader is reset, so the list drops its data.
	 */
	@Override public void onLoaderReset(Loader<List<SDIGenre>> loader) {
		mGenresAdapter.setData(null);
	}

	//
	// genre list loader
	//
	public static class GenreListLoader extends AsyncTaskLoader<List<SDIGenre>> {

		Activity activity;

		public GenreListLoader(Activity activity) {
			super(activity);
			this.activity = activity;
		}

		@Override
		public List<SDIGenre> loadInBackground() {
			return SDIGenre.getAllGenres();
		}

		@Override
		public void deliverResult(List<SDIGenre> data) {
			super.deliverResult(data);
		}

		/**
		 * Handles a request to start the Loader.
		 */
		@Override protected void onStartLoading() {
			super.onStartLoading();
			forceLoad();
		}

	}

}
