/*
 * Shows shop search results on tablets in three sections: releases and artists in grids, and
 * tracks in a list. All three are filled from the result lists held by the parent
 * SDIShopSearchActivity. onActivityCreated looks up the views, sizes the grids, copies the
 * activity's current results into each adapter, and registers three broadcast receivers once on
 * the application context. On each search-started broadcast a receiver clears its section and
 * shows a progress bar; on search-finished it refills the section or shows an error. Because the
 * instance is retained, the receivers outlive activity recreation and are unregistered only in
 * onDestroy.
 */
package uk.co.braratra.android.library.ui.xlarge.shop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.util.JSADimensionUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.eo.SDIShopItem;
import uk.co.braratra.android.library.ui.SDIShopSearchActivity;
import uk.co.braratra.android.library.ui.helper.SDISearchResultItem;
import uk.co.braratra.android.library.ui.helper.SDIShopItemAdapter;
import uk.co.braratra.android.library.ui.helper.SDIShopSearchTrackListAdapter;

/**
 * A {@link Fragment} that shows the artists, releases and tracks search results for Android
 * Tablets.
 */
public class SDIShopSearchResultsXLargeFragment extends Fragment implements AdapterView.OnItemClickListener {

    // Parent activity.
    private SDIShopSearchActivity mActivity;

    // Track search.
    private SDIShopSearchTrackListAdapter mTracksAdapter;
    private ProgressBar mTracksProgressBar;
    private BroadcastReceiver mTrackSearchReceiver;
    private ListView mTracksListView;
    /**
     * Reused buffer: fillTrackItems clears and refills it, then hands it to mTracksAdapter.
     */
    private List<SDISearchResultItem> mTrackResults = new ArrayList<SDISearchResultItem>();
    private TextView mMatchingTracksTextView;

    // Release search.
    private SDIShopItemAdapter mReleasesAdapter;
    private ProgressBar mReleasesProgressBar;
    private BroadcastReceiver mReleaseSearchReceiver;
    private GridView mReleasesGridview;
    private List<SDISearchResultItem> mReleaseResults = new ArrayList<SDISearchResultItem>();
    private TextView mMatchingReleasesTextView;
    /**
     * The initial value is overwritten in configureGridViews with 52 in landscape or 10 in
     * portrait before any release items are copied.
     */
    private int mReleaseItemCount = 52;

    // Artist search.
    private SDIShopItemAdapter mArtistsAdapter;
    private ProgressBar mArtistsProgressBar;
    private BroadcastReceiver mArtistSearchReceiver;
    private GridView mArtistsGridview;
    private List<SDISearchResultItem> mArtistResults = new ArrayList<SDISearchResultItem>();
    private TextView mMatchingArtistsTextView;
    /**
     * Overwritten in configureGridViews with 20 in landscape or 10 in portrait.
     */
    private int mArtistItemCount = 10;

    // Margin in dips used to calculate the gridview childs width.
    private int mGridViewMarginInDips = 20;


    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.shop_search_lists_fragment, container, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A retained instance keeps its fields across activity recreation, so the receivers
        // survive, but this method runs again and rebuilds views and adapters each time.
        setRetainInstance(true);
        // The fragment must be hosted by SDIShopSearchActivity; any other host makes this cast
        // throw ClassCastException.
        mActivity = (SDIShopSearchActivity) getActivity();
        // The adapter starts empty and gets its rows from fillTrackItems below.
        mTracksAdapter = new SDIShopSearchTrackListAdapter(this, R.layout.shop_short_search_track_row, new ArrayList<>());
        mTracksProgressBar = (ProgressBar) getView().findViewById(R.id.tracks_progressbar);
        mReleasesProgressBar = (ProgressBar) getView().findViewById(R.id.albums_progressbar);
        mArtistsProgressBar = (ProgressBar) getView().findViewById(R.id.artists_progressbar);
        mReleasesGridview = (GridView) getView().findViewById(R.id.albums_gridview);
        mArtistsGridview = (GridView) getView().findViewById(R.id.artists_gridview);

        // Must run after mActivity and both grid views are assigned, since it builds the adapters
        // and fills them from the activity's results.
        configureGridViews();

        mTracksListView = (ListView) getView().findViewById(R.id.tracks_listview);
        mTracksListView.setAdapter(mTracksAdapter);
        mTracksListView.setOnItemClickListener(this);
        // Filling from the activity's current results lets results that are already fetched
        // reappear after recreation without waiting for another broadcast.
        fillTrackItems();

        // Hack to don't get the listview focus when clicking on any of it's items.
        mTracksListView.setFocusableInTouchMode(false);

        // These header views are looked up on every call, so the receivers always update the views
        // of the current layout.
        mMatchingReleasesTextView = (TextView) getView().findViewById(R.id.matching_albums_textview);
        mMatchingArtistsTextView = (TextView) getView().findViewById(R.id.matching_artists_textview);
        mMatchingTracksTextView = (TextView) getView().findViewById(R.id.matching_tracks_textview);

        // The receivers are only registered once, as the fragment instance is retained.
        if (mArtistSearchReceiver == null) {
            // Only the artist receiver is checked here; registerReceivers also checks each
            // receiver on its own before creating it.
            registerReceivers();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {

        // Unregister the search receivers.
        if (mArtistSearchReceiver != null) {
            // Unregistering must use the same application context the receivers were registered
            // on; otherwise unregisterReceiver throws IllegalArgumentException.
            SDIApplication.getApplication().getApplicationContext().unregisterReceiver(mArtistSearchReceiver);
        }

        if (mReleaseSearchReceiver != null) {
            SDIApplication.getApplication().getApplicationContext().unregisterReceiver(mReleaseSearchReceiver);
        }

        if (mTrackSearchReceiver != null) {
            SDIApplication.getApplication().getApplicationContext().unregisterReceiver(mTrackSearchReceiver);
        }

        // The superclass call comes last, after all three receivers are detached.
        super.onDestroy();
    }

    /**
     * This method configures the releases and artists gridviews setting their column widths and the
     * number of columns they will have.
     */
    private void configureGridViews() {

        // We need to check if the device is in landscape or not to set the right item counts.
        DisplayMetrics metrics = new DisplayMetrics();
        // Orientation is judged from the raw pixel size of the default display; a square display
        // counts as portrait because the comparison is strict.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        boolean isInLandscape = height < width;

        // The dip margin becomes pixels here; it is used both for the grid side margins and in the
        // spacing formula.
        int margin = JSADimensionUtil.getPixelsForDips(mGridViewMarginInDips, getActivity());
        int releasesColumnsForDevice = 2;
        // Landscape shows up to 52 releases and 20 artists; portrait shows up to 10 of each.
        mReleaseItemCount = isInLandscape ? 52 : 10;
        int artistsColumnsForDevice = 2;
        mArtistItemCount = isInLandscape ? 20 : 10;

        // Releases gridview.
        int coverSize = SDICoverHelper.getCoverSizeForGridView(getActivity(), 1, releasesColumnsForDevice, 33, mGridViewMarginInDips);
        // The list only has its capacity preset to mReleaseItemCount; it starts empty until
        // fillReleaseItems runs.
        mReleasesAdapter = new SDIShopItemAdapter(mActivity, new ArrayList<>(mReleaseItemCount), mReleasesGridview, coverSize, this);
        mReleasesGridview.setColumnWidth(coverSize);
        mReleasesGridview.setNumColumns(releasesColumnsForDevice);
        mReleasesGridview.setHorizontalSpacing(3);
        // Takes a third of the screen width, subtracts both side margins and the covers, and
        // splits the remainder per column. For example, width 1280, margin 20 px and coverSize 150
        // give (426 - 40 - 300) / 2 = 43 with integer division.
        int vSpacing = ((width / 3) - (margin * 2) - (coverSize * releasesColumnsForDevice)) / releasesColumnsForDevice;
        mReleasesGridview.setVerticalSpacing(vSpacing);
        mReleasesGridview.setAdapter(mReleasesAdapter);
        // The grid uses the adapter as its click listener, whereas the track list uses this
        // fragment.
        mReleasesGridview.setOnItemClickListener(mReleasesAdapter);
        mReleasesGridview.setFastScrollEnabled(true);
        mReleasesGridview.setFocusableInTouchMode(false);

        // The cast expects the grid's parent to be a RelativeLayout; setMargins changes the
        // existing params object in place.
        RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) mReleasesGridview.getLayoutParams();
        layout.setMargins(margin, 0, margin, 0);

        // Filled only after the adapter is attached, so results already held by the activity show
        // at once.
        fillReleaseItems();

        // Artists gridview
        coverSize = SDICoverHelper.getCoverSizeForGridView(getActivity(), 2, artistsColumnsForDevice, 33, mGridViewMarginInDips);
        // Same setup as the releases grid, but sized with mArtistItemCount and the cover size
        // computed for artists.
        mArtistsAdapter = new SDIShopItemAdapter(mActivity, new ArrayList<>(mArtistItemCount), mArtistsGridview, coverSize, this);
        mArtistsGridview.setColumnWidth(coverSize);
        mArtistsGridview.setNumColumns(artistsColumnsForDevice);
        mArtistsGridview.setHorizontalSpacing(3);
        // Same spacing formula, recomputed with the artist cover size.
        vSpacing = ((width / 3) - (margin * 2) - (coverSize * artistsColumnsForDevice)) / artistsColumnsForDevice;
        mArtistsGridview.setVerticalSpacing(vSpacing);
        mArtistsGridview.setAdapter(mArtistsAdapter);
        mArtistsGridview.setOnItemClickListener(mArtistsAdapter);
        mArtistsGridview.setFastScrollEnabled(true);
        mArtistsGridview.setFocusableInTouchMode(false);

        layout = (RelativeLayout.LayoutParams) mArtistsGridview.getLayoutParams();
        layout.setMargins(margin, 0, margin, 0);

        fillArtistItems();
    }

    /**
     * Method that fills the albums adapter with the data got from our search hit. It limits the
     * number of releases to mReleaseItemCount.
     */
    private void fillReleaseItems() {
        // Clearing first keeps repeated calls, such as one per finished search, from adding
        // duplicates.
        mReleaseResults.clear();
        // Copies min(mReleaseItemCount, available) items in order. With a limit of 52 and 30
        // results all 30 are copied; with a limit of 10 only the first 10 are.
        for (int i = 0; i < mReleaseItemCount; i++) {
            if (i < mActivity.getmReleaseResultItems().size()) {
                mReleaseResults.add(i, mActivity.getmReleaseResultItems().get(i));
            }
        }

        // When nothing was copied the adapter is left as it is, for example empty after a
        // search-started broadcast.
        if (mReleaseResults.size() != 0) {
            mReleasesAdapter.setResultsData(mReleaseResults, true);
        }
    }

    /**
     * Method that fills the artists adapter with the data got from our search hit. It limits the
     * number of artists to mArtistItemCount.
     */
    private void fillArtistItems() {
        // Same clamping as fillReleaseItems, limited to mArtistItemCount; for example, 20 in
        // landscape with 35 artists copies the first 20.
        mArtistResults.clear();
        for (int i = 0; i < mArtistItemCount; i++) {
            if (i < mActivity.getmArtistResultItems().size()) {
                mArtistResults.add(i, mActivity.getmArtistResultItems().get(i));
            }
        }

        // Skipped when empty, so the adapter keeps its current contents.
        if (mArtistResults.size() != 0) {
            mArtistsAdapter.setResultsData(mArtistResults, true);
        }
    }

    /**
     * Method that fills the tracks list adapter with the data got from our search hit. It leaves
     * out the last track of the results.
     */
    private void fillTrackItems() {
        // Unlike the grids there is no upper limit here; only the last result is dropped.
        mTrackResults.clear();
        ArrayList<SDISearchResultItem> tracks = mActivity.getmTrackResultItems();

        // We leave space for the full album text row.
        for (int i = 0; i < tracks.size(); i++) {
            // Keeps every index but the last. For example, 6 tracks give 5 rows, and a single
            // track gives 0 rows, so the adapter is not updated.
            if (i < tracks.size() - 1) {
                mTrackResults.add(i, mActivity.getmTrackResultItems().get(i));
            }
        }

        // With no rows, the adapter keeps whatever it held, such as the cleared state from the
        // started broadcast.
        if (mTrackResults.size() != 0) {
            mTracksAdapter.setData(mTrackResults, true);
        }
    }

    /**
     * Method that registers the needed BroadcastReceivers.
     */
    private void registerReceivers() {

        // Instantiate the Broadcast Receiver for the releases search.
        if (mReleaseSearchReceiver == null) {
            // The anonymous receiver reads the fragment's fields when each broadcast arrives, so
            // after recreation it updates the newly built adapter and views.
            mReleaseSearchReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The action is compared against the literal strings that are also registered
                    // in the filter below; both places must be changed together.
                    if (intent.getAction().equals("uk.co.braratra.android.intent.action.RELEASE_SEARCH_STARTED")) {

                        // We clear the previous releases.
                        mReleasesAdapter.clear();
                        // Redraws the grid empty while the new search runs.
                        mReleasesAdapter.notifyDataSetChanged();

                        mReleasesProgressBar.setVisibility(View.VISIBLE);
                    } else if (intent.getAction().equals("uk.co.braratra.android.intent.action.RELEASE_SEARCH_FINISHED")) {

                        // Hidden on every finished broadcast, whether the search succeeded or
                        // failed.
                        mReleasesProgressBar.setVisibility(View.GONE);

                        // The extra holds a string resource id for the error message; when it is
                        // absent the default 0 means success.
                        int errorResId = intent.getIntExtra("EXTRA_SEARCH_ERROR", 0);

                        if (errorResId == 0) {

                            // Tests the activity's full result list, not the copied
                            // mReleaseResults buffer.
                            if (mActivity.getmReleaseResultItems().size() == 0) {

                                // The header becomes the section title, then a colon, then the
                                // no-results message.
                                mMatchingReleasesTextView.setText(getResources().getString(R.string.album_results) + ": " + getResources().getString(R.string.sorry_your_search_returned_no_results));
                            } else {

                                mMatchingReleasesTextView.setText(getResources().getString(R.string.album_results));

                                // Refill from the activity, then notify so the grid redraws with
                                // the copied items.
                                fillReleaseItems();
                                mReleasesAdapter.notifyDataSetChanged();
                            }
                        } else {

                            // errorResId is passed to getString, so it must be a valid string
                            // resource id.
                            mMatchingReleasesTextView.setText(getResources().getString(R.string.album_results) + ": " + getResources().getString(errorResId));
                        }
                    } else if (intent.getAction().equals("ACTION_CLOSE_SHOP_HOME_RELEASE_FRAGMENT")) {

                        // We unselect any already selected album.
                        mReleasesAdapter.unselectAll();
                    }
                }
            };

            // The filter lists the two search actions plus the close action, which deselects any
            // selected release.
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction("uk.co.braratra.android.intent.action.RELEASE_SEARCH_STARTED");
            iFilter.addAction("uk.co.braratra.android.intent.action.RELEASE_SEARCH_FINISHED");
            iFilter.addAction("ACTION_CLOSE_SHOP_HOME_RELEASE_FRAGMENT");

            // Registered on the application context so it does not depend on any one activity;
            // onDestroy removes it.
            SDIApplication.getApplication().getApplicationContext().registerReceiver(mReleaseSearchReceiver, iFilter);
        }

        // Instantiate the Broadcast Receiver for the artists search.
        if (mArtistSearchReceiver == null) {
            // Unlike the releases receiver, this one also hides the artists grid when there are no
            // results or an error, and shows it again when there are results.
            mArtistSearchReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals("uk.co.braratra.android.intent.action.ARTIST_SEARCH_STARTED")) {

                        // We clear the previous artists.
                        mArtistsAdapter.clear();
                        mArtistsAdapter.notifyDataSetChanged();

                        // Shown until the matching finished broadcast arrives.
                        mArtistsProgressBar.setVisibility(View.VISIBLE);
                    } else if (intent.getAction().equals("uk.co.braratra.android.intent.action.ARTIST_SEARCH_FINISHED")) {

                        mArtistsProgressBar.setVisibility(View.GONE);

                        int errorResId = intent.getIntExtra("EXTRA_SEARCH_ERROR", 0);

                        if (errorResId == 0) {

                            if (mActivity.getmArtistResultItems().size() == 0) {

                                mMatchingArtistsTextView.setText(getResources().getString(R.string.artist_results) + ": " + getResources().getString(R.string.sorry_your_search_returned_no_results));
                                // With no artists, the grid is hidden and only the header message
                                // remains.
                                mArtistsGridview.setVisibility(View.GONE);

                            } else {

                                mMatchingArtistsTextView.setText(R.string.artist_results);
                                // Made visible again, since an earlier empty or failed search may
                                // have hidden it.
                                mArtistsGridview.setVisibility(View.VISIBLE);

                                fillArtistItems();
                                mArtistsAdapter.notifyDataSetChanged();
                            }
                        } else {

                            mMatchingArtistsTextView.setText(getResources().getString(R.string.artist_results) + ": " + getResources().getString(errorResId));
                            // On error the grid is hidden, as in the no-results case.
                            mArtistsGridview.setVisibility(View.GONE);
                        }
                    }
                }
            };

            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction("uk.co.braratra.android.intent.action.ARTIST_SEARCH_STARTED");
            iFilter.addAction("uk.co.braratra.android.intent.action.ARTIST_SEARCH_FINISHED");

            SDIApplication.getApplication().getApplicationContext().registerReceiver(mArtistSearchReceiver, iFilter);
        }


        // Instantiate the Broadcast Receiver for the tracks search.
        if (mTrackSearchReceiver == null) {
            // Same started and finished handling as the releases receiver, applied to the track
            // list and its header.
            mTrackSearchReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals("uk.co.braratra.android.intent.action.TRACK_SEARCH_STARTED")) {

                        // We clear the previous tracks.
                        mTracksAdapter.clear();
                        mTracksAdapter.notifyDataSetChanged();

                        mTracksProgressBar.setVisibility(View.VISIBLE);
                    } else if (intent.getAction().equals("uk.co.braratra.android.intent.action.TRACK_SEARCH_FINISHED")) {

                        mTracksProgressBar.setVisibility(View.GONE);

                        int errorResId = intent.getIntExtra("EXTRA_SEARCH_ERROR", 0);

                        if (errorResId == 0) {

                            if (mActivity.getmTrackResultItems().size() == 0) {

                                mMatchingTracksTextView.setText(getResources().getString(R.string.track_results) + ": " + getResources().getString(R.string.sorry_your_search_returned_no_results));
                            } else {

                                mMatchingTracksTextView.setText(R.string.track_results);

                                // fillTrackItems drops the last result, so the list shows one row
                                // fewer than the activity holds.
                                fillTrackItems();
                                mTracksAdapter.notifyDataSetChanged();
                            }
                        } else {

                            mMatchingTracksTextView.setText(getResources().getString(R.string.track_results) + ": " + getResources().getString(errorResId));
                        }
                    }
                }
            };

            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction("uk.co.braratra.android.intent.action.TRACK_SEARCH_STARTED");
            iFilter.addAction("uk.co.braratra.android.intent.action.TRACK_SEARCH_FINISHED");

            SDIApplication.getApplication().getApplicationContext().registerReceiver(mTrackSearchReceiver, iFilter);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        // Handles taps on the track list only; the grids route their clicks to their own adapters.
        SDISearchResultItem item = mTracksAdapter.getItem(position);
        SDIShopItem shopItem = new SDIShopItem();
        // The item type comes from the adapter's mapping for entity type 0; every other field
        // below is copied from the tapped search result.
        shopItem.setType(SDIShopItemAdapter.getShopItemTypeForEntityType(0));
        shopItem.setArtistImageUrl(item.getArtistImageUrl());
        shopItem.setArtistName(item.getArtistName());
        shopItem.setArtistSdiId(item.getArtistSdiId());
        shopItem.setDuration(item.getDuration());
        shopItem.setFormattedPrice(item.getFormattedPrice());
        shopItem.setPrice(item.getPrice());
        shopItem.setReleaseDate(item.getReleaseDate());
        shopItem.setReleaseImageUrl(item.getReleaseImageUrl());
        shopItem.setReleaseSdiId(item.getReleaseSdiId());
        // The release title gets getReleaseTitleOrArtistName, and the track title below gets
        // getTitleOrName.
        shopItem.setReleaseTitle(item.getReleaseTitleOrArtistName());
        shopItem.setReleaseVersion(item.getReleaseVersion());
        shopItem.setTrackSdiId(item.getSdiId());
        shopItem.setTrackTitle(item.getTitleOrName());
        shopItem.setShareUrl(item.getShareUrl());

        // This fragment is passed along with the item, so the release view is opened on its
        // behalf.
        SDIShopItemAdapter.showReleaseFragment(shopItem, this);
    }
}
