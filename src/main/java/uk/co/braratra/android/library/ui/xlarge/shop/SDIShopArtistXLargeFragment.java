/*
 * Fragment for an artist page on large screens, showing the artist's name and image, a grid of
 * releases, a grid of similar artists and a list of tracks. The host SDIShopArtistXLargeActivity
 * runs the searches and keeps their results. This fragment asks it to start each search and
 * listens for started and finished broadcasts on three receivers registered with the application
 * context. Each finished broadcast copies the activity's cached results into the matching adapter.
 * The instance is retained, so fields and receivers survive activity restarts, while views are
 * looked up again on each onActivityCreated. Clicking a track shows a release fragment, and the
 * two more buttons open a full grid activity.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.widget.JSANonScrollingGridView;
import nz.co.meldavia.android.widget.JSANonScrollingListView;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.eo.SDIShopItem;
import uk.co.braratra.android.library.ui.SDIShopArtistXLargeActivity;
import uk.co.braratra.android.library.ui.SDIShopItemGridViewXLargeActivity;
import uk.co.braratra.android.library.ui.helper.SDISearchResultItem;
import uk.co.braratra.android.library.ui.helper.SDIShopItemAdapter;
import uk.co.braratra.android.library.ui.helper.SDIShopSearchTrackListAdapter;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIFetchArtistImageAsyncTask;

/**
 * Implements OnItemClickListener only for the tracks list; both grids use their own
 * SDIShopItemAdapter as click listener.
 */
public class SDIShopArtistXLargeFragment extends Fragment implements AdapterView.OnItemClickListener {
    private TextView mTracksTextView;
    private TextView mReleasesTextView;
    private Button mMoreReleasesButton;

    private JSANonScrollingListView mTracksListView;
    private SDIShopSearchTrackListAdapter mTracksAdapter;
    private BroadcastReceiver mTrackSearchReceiver;
    private ProgressBar mTracksProgressBar;
    /**
     * Backs the tracks adapter; it is replaced by a fresh clone of the activity's track results on
     * each successful finished broadcast.
     */
    private List<SDISearchResultItem> mTrackItems;

    private JSANonScrollingGridView mArtistsGridView;
    private BroadcastReceiver mArtistSearchReceiver;
    private SDIShopItemAdapter mArtistsAdapter;
    private ProgressBar mArtistsProgressBar;
    /**
     * Replaced in configureGridViews by a list sized to mArtistItemCount before the artists
     * adapter is built, so the adapter and fillArtistItems share the same instance.
     */
    private List<SDIShopItem> mArtistItems;
    private Button mMoreArtistsButton;

    private JSANonScrollingGridView mReleasesGridView;
    private BroadcastReceiver mReleaseSearchReceiver;
    private SDIShopItemAdapter mReleasesAdapter;
    private ProgressBar mReleasesProgressBar;
    /**
     * Replaced in configureGridViews in the same way as mArtistItems, before the releases adapter
     * is built.
     */
    private List<SDIShopItem> mReleaseItems;

    private ImageView mArtistImageView;
    private TextView mArtistNameTextView;

    private SDIShopArtistXLargeActivity mActivity;

    /**
     * This flag and the next two are set true on a STARTED broadcast and false on the matching
     * FINISHED broadcast; fetchResults skips any search whose flag is true.
     */
    private boolean mIsFetchingReleases;
    private boolean mIsFetchingTracks;
    private boolean mIsFetchingSimilarArtists;
    private boolean mIsFetchingArtistImage;

    private RelativeLayout mRightRelativeLayout;

    /**
     * Page sizes passed to the activity's fetch calls and used to cap how many cached results are
     * copied in. The defaults of 6 and 9 are overwritten in configureGridViews: releases become 6
     * in landscape or 4 in portrait, and artists become 12 in either orientation.
     */
    private int mReleaseItemCount;
    private int mArtistItemCount;

    /**
     * Used as dips for the grid side margins, and also subtracted as a plain number in the spacing
     * arithmetic of configureGridViews.
     */
    private int mReleasesGridViewMarginInDips;
    private int mArtistsGridViewMarginInDips;

    /**
     * Runs once per retained lifetime. Later activity restarts reuse these lists, counts and flags
     * instead of starting over.
     */
    public SDIShopArtistXLargeFragment() {
        super();
        mReleaseItems = new ArrayList<SDIShopItem>();
        mArtistItems = new ArrayList<SDIShopItem>();
        mTrackItems = new ArrayList<SDISearchResultItem>();
        mIsFetchingReleases = false;
        mIsFetchingTracks = false;
        mIsFetchingSimilarArtists = false;
        mIsFetchingArtistImage = false;
        mReleaseItemCount = 6;
        mArtistItemCount = 9;
        mReleasesGridViewMarginInDips = 25;
        mArtistsGridViewMarginInDips = 25;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {  // Inflate the layout for this fragment.
        return inflater.inflate(R.layout.shop_artist_releases_tracks_lists_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This will ensure that our fragment instance does not get destroyed on
        // activity restart and destroy.
        setRetainInstance(true);

        mActivity = (SDIShopArtistXLargeActivity) getActivity();

        // Create the track list view.
        mTracksAdapter = new SDIShopSearchTrackListAdapter(this, R.layout.shop_search_track_row, mTrackItems);
        mTracksProgressBar = (ProgressBar) getView().findViewById(R.id.tracks_progressbar);
        mReleasesProgressBar = (ProgressBar) getView().findViewById(R.id.albums_progressbar);
        mArtistsProgressBar = (ProgressBar) getView().findViewById(R.id.artists_progressbar);

        // Grab the gridviews and configure.
        mReleasesGridView = (JSANonScrollingGridView) getView().findViewById(R.id.albums_gridview);
        mRightRelativeLayout = (RelativeLayout) getView().findViewById(R.id.right_relativelayout);
        mArtistsGridView = (JSANonScrollingGridView) getView().findViewById(R.id.artists_gridview);
        this.configureGridViews();

        // Continue with listview config.
        mTracksListView = (JSANonScrollingListView) getView().findViewById(R.id.tracks_listview);
        mTracksListView.setAdapter(mTracksAdapter);
        mTracksListView.setOnItemClickListener(this);
        mTracksListView.setFocusableInTouchMode(false);

        // Grab these reference pointers.
        mArtistNameTextView = (TextView) getView().findViewById(R.id.artist_name_textview);
        mArtistNameTextView.setText(mActivity.getArtistName());
        mReleasesTextView = (TextView) getView().findViewById(R.id.albums_textview);
        mTracksTextView = (TextView) getView().findViewById(R.id.tracks_textview);

        // Register our receievers and grab a hold of our image view.
        if (mArtistSearchReceiver == null) {
            this.registerReceivers();
        }

        mArtistImageView = (ImageView) getView().findViewById(R.id.artist_imageview);
        // The artist image is requested at 300 pixels, both for the URL and for the loader task
        // that fills mArtistImageView.
        if (!mIsFetchingArtistImage) {
            // Need to fetch the artist image.
            final String imageUrl = SDICoverHelper.getArtistImageUrl(this.getActivity(), 300, mActivity.getArtistSdiId());
            final SDIFetchArtistImageAsyncTask imageTask = new SDIFetchArtistImageAsyncTask(mActivity, imageUrl, mArtistImageView, SDIApplication.getApplication().getImageLoader(), 300);
            imageTask.execute();
        }

        // Fetch our items.
        this.fetchResults();

        // Finally, configure our buttons.
        mMoreArtistsButton = (Button) getView().findViewById(R.id.more_artists_button);
        mMoreReleasesButton = (Button) getView().findViewById(R.id.more_releases_button);
        this.configureMoreButtons();
    }

    @Override
    public void onDestroy() {
        if (mArtistSearchReceiver != null) {
            SDIApplication.getApplication().getApplicationContext().unregisterReceiver(mArtistSearchReceiver);
        }
        if (mReleaseSearchReceiver != null) {
            SDIApplication.getApplication().getApplicationContext().unregisterReceiver(mReleaseSearchReceiver);
        }
        if (mTrackSearchReceiver != null) {
            SDIApplication.getApplication().getApplicationContext().unregisterReceiver(mTrackSearchReceiver);
        }
        super.onDestroy();
    }

    /**
     * The display counts as landscape only when height is less than width, so a square screen
     * takes the portrait branch. In landscape the releases get 3 columns; in portrait they get 2
     * columns and 4 items. The computed gap is applied as vertical spacing, while horizontal
     * spacing is fixed at 3 pixels.
     */
    private void configureGridViews() {
        // Configure the releases grid view.
        boolean isLandscape;
        DisplayMetrics metrics = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        if (height < width) isLandscape = true; else isLandscape = false;
        int columns = 3;
        if (!isLandscape) {
            columns = 2; // Display 2 columns in portrait mode.
            mReleaseItemCount = 4;
        }
        int coverSizeInPx = SDICoverHelper.getCoverSizeForGridView(getActivity(), 1, columns, 59, 20);
        int marginForLeftInPx = JSADimensionUtil.getPixelsForDips(mReleasesGridViewMarginInDips, getActivity());
        // Must precede the adapter construction below, and fillReleaseItems needs mReleasesAdapter
        // to exist.
        mReleaseItems = new ArrayList<SDIShopItem>(mReleaseItemCount);
        mReleasesAdapter = new SDIShopItemAdapter(this.getActivity(), mReleaseItems, mReleasesGridView, coverSizeInPx, this);
        mReleasesGridView.setColumnWidth(coverSizeInPx);
        mReleasesGridView.setNumColumns(columns);
        mReleasesGridView.setHorizontalSpacing(3);
        // Example: width 1280, cover 200, 3 columns gives 1280 × 0.59 = 755.2, minus 2 × 25 =
        // 705.2, minus 600 = 105.2, divided by 3 = 35.07, which rounds to 35 pixels.
        double workingWidth = width * 0.59; // 59% of the screen width.
        double theRest = workingWidth - (mReleasesGridViewMarginInDips * 2) - (columns * coverSizeInPx);
        theRest /= columns;
        int horizontalSpacing = (int) Math.round(theRest);
        mReleasesGridView.setVerticalSpacing(horizontalSpacing);
        mReleasesGridView.setAdapter(mReleasesAdapter);
        mReleasesGridView.setOnItemClickListener(mReleasesAdapter);
        mReleasesGridView.setFocusableInTouchMode(false);
        // Assumes the releases grid's parent is a LinearLayout; the same pixel margin is set on
        // the left and right.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mReleasesGridView.getLayoutParams();
        params.setMargins(marginForLeftInPx, 0, marginForLeftInPx, 0);
        // Shows any results the activity already holds, for example after a restart, before the
        // new fetch reports back.
        this.fillReleaseItems();

        // Configure the artists grid view.
        columns = 3;
        if (!isLandscape) {
            columns = 2;
            mArtistItemCount = 12;
        } else {
            mArtistItemCount = 12;
        }
        coverSizeInPx = SDICoverHelper.getCoverSizeForGridView(getActivity(), 2, columns, 39, 20);
        marginForLeftInPx = JSADimensionUtil.getPixelsForDips(mArtistsGridViewMarginInDips, getActivity());
        mArtistItems = new ArrayList<SDIShopItem>(mArtistItemCount);
        mArtistsAdapter = new SDIShopItemAdapter(this.getActivity(), mArtistItems, mArtistsGridView, coverSizeInPx, this);
        mArtistsGridView.setColumnWidth(coverSizeInPx);
        mArtistsGridView.setNumColumns(columns);
        mArtistsGridView.setHorizontalSpacing(3);
        workingWidth = width * 0.39; // 39% of the screen width.
        // Example: width 1280, cover 120, 3 columns gives 499.2 − 50 − 360 = 89.2, divided by 3 =
        // 29.73, which rounds to 30 pixels of vertical spacing.
        theRest = workingWidth - (mArtistsGridViewMarginInDips * 2) - (columns * coverSizeInPx);
        theRest /= columns;
        horizontalSpacing = (int) Math.round(theRest);
        mArtistsGridView.setVerticalSpacing(horizontalSpacing);
        mArtistsGridView.setAdapter(mArtistsAdapter);
        mArtistsGridView.setOnItemClickListener(mArtistsAdapter);
        mArtistsGridView.setFocusableInTouchMode(false);
        // Here the parent is assumed to be a RelativeLayout, unlike the releases grid.
        RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams) mArtistsGridView.getLayoutParams();
        rParams.setMargins(marginForLeftInPx, 0, marginForLeftInPx, 0);
        this.fillArtistItems();
    }

    /**
     * Both buttons start SDIShopItemGridViewXLargeActivity with the artist's id and name. Only
     * EXTRA_SHOP_ITEM_TYPE differs: 2 for the artists button, 0 for the releases button. Each
     * click reads the values from the activity at that moment.
     */
    private void configureMoreButtons() {
        // Configure the more artists button.
        mMoreArtistsButton.setFocusableInTouchMode(false);
        mMoreArtistsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View s) {
                // Open the full grid of similar artists.
                final Intent i = new Intent(mActivity, SDIShopItemGridViewXLargeActivity.class);
                i.putExtra("EXTRA_SHOP_ITEM_TYPE", 2);
                i.putExtra("EXTRA_ARTIST_SDIID", mActivity.getArtistSdiId());
                i.putExtra("EXTRA_ARTIST_NAME", mActivity.getArtistName());
                mActivity.startActivity(i);
            }
        });

        // Configure the more releases button.
        mMoreReleasesButton.setFocusableInTouchMode(false);
        mMoreReleasesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View s) {
                // Open the full grid of the artist's releases.
                final Intent i = new Intent(mActivity, SDIShopItemGridViewXLargeActivity.class);
                i.putExtra("EXTRA_SHOP_ITEM_TYPE", 0);
                i.putExtra("EXTRA_ARTIST_SDIID", mActivity.getArtistSdiId());
                i.putExtra("EXTRA_ARTIST_NAME", mActivity.getArtistName());
                mActivity.startActivity(i);
            }
        });
    }

    /**
     * Results do not come back from these calls; they arrive through the broadcasts handled in
     * registerReceivers. Tracks are always requested 50 at a time, while releases and artists use
     * the orientation-dependent page sizes.
     */
    public void fetchResults() {
        if (!mIsFetchingReleases) {
            mActivity.startArtistReleaseFetch(mReleaseItemCount);
        }
        if (!mIsFetchingTracks) {
            mActivity.startArtistTrackFetch(50);
        }
        if (!mIsFetchingSimilarArtists) {
            mActivity.startSimilarArtistFetch(mArtistItemCount);
        }
    }

    /**
     * Copies at most mReleaseItemCount entries from the front of the activity's release cache. For
     * example, with a count of 4 and 10 cached, the first 4 are copied; with 2 cached, both are.
     * When nothing is cached, the adapter is left untouched.
     */
    private void fillReleaseItems() {
        // Fill our release adapter.
        mReleaseItems.clear();
        int i = 0;
        while (i < mReleaseItemCount) {
            if (i >= mActivity.getReleaseResultItems().size()) break;
            mReleaseItems.add(i, mActivity.getReleaseResultItems().get(i));
            i++;
        }
        if (mReleaseItems.size() != 0) {
            mReleasesAdapter.setData(mReleaseItems, true);
        }
    }

    /**
     * Same capping rule as fillReleaseItems, using mArtistItemCount and the activity's
     * similar-artist cache.
     */
    private void fillArtistItems() {
        // Fill our artist adapter.
        mArtistItems.clear();
        int i = 0;
        while (i < mArtistItemCount) {
            if (i >= mActivity.getArtistResultItems().size()) break;
            mArtistItems.add(i, mActivity.getArtistResultItems().get(i));
            i++;
        }
        if (mArtistItems.size() != 0) {
            mArtistsAdapter.setData(mArtistItems, true);
        }
    }

    /**
     * Each receiver is built and registered only while its field is null. Registration on the
     * application context lets the receivers outlive the activity across restarts, matching the
     * retained instance.
     */
    private void registerReceivers() {
        if (mReleaseSearchReceiver == null) {
            // Create the release search receiver.
            mReleaseSearchReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context localContext, Intent intent) {
                    // Clears the grid and shows the spinner so stale releases are not shown while
                    // the search runs.
                    if (intent.getAction().equals("ARTIST_RELEASE_SEARCH_STARTED")) {
                        mIsFetchingReleases = true;
                        mReleasesAdapter.clear();
                        mReleasesAdapter.notifyDataSetChanged();
                        mReleasesProgressBar.setVisibility(View.VISIBLE);
                    } else if (intent.getAction().equals("ARTIST_RELEASE_SEARCH_FINISHED")) {
                        mIsFetchingReleases = false;
                        mReleasesProgressBar.setVisibility(View.GONE);
                        // An error value of 0, which is also the default when the extra is absent,
                        // means success; any other value is a string resource id shown as the
                        // header text.
                        int errorResourceId = intent.getIntExtra("ARTIST_RELEASE_SEARCH_ERROR", 0);
                        if (errorResourceId == 0) {
                            // No error, process the response.
                            if (mActivity.getReleaseResultItems().size() != 0) {
                                // The adapter gets a clone of the whole cached list, not one
                                // capped at mReleaseItemCount, so later changes to the activity's
                                // list do not reach the grid.
                                mReleasesAdapter.setData((List<SDIShopItem>) mActivity.getReleaseResultItems().clone(), true);
                                mReleasesAdapter.notifyDataSetChanged();
                                // This compares against mReleaseItemCount, so a full page in
                                // either orientation keeps the button shown.
                                if (mActivity.getReleaseResultItems().size() < mReleaseItemCount) { // Fewer than a full page, so no more releases are available.
                                    mMoreReleasesButton.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            // There was an error, lets tell the user what's wrong.
                            if (!mTracksTextView.getText().toString().equals(getString(R.string.sorry_your_search_returned_no_results))) {
                                mReleasesTextView.setText(errorResourceId);
                            } else {
                                // Currently shown message is the no results message.  Don't show tracks header.
                                mTracksTextView.setVisibility(View.GONE);
                            }
                            // Hidden on every error, whichever header branch ran above.
                            mMoreReleasesButton.setVisibility(View.GONE);
                        }
                    } else if (intent.getAction().equals("ACTION_CLOSE_SHOP_HOME_RELEASE_FRAGMENT")) {
                        mReleasesAdapter.unselectAll();
                    }
                }
            };

            // Add the various intents to the filter.
            final IntentFilter iFilter = new IntentFilter();
            iFilter.addAction("ARTIST_RELEASE_SEARCH_STARTED");
            iFilter.addAction("ARTIST_RELEASE_SEARCH_FINISHED");
            iFilter.addAction("ACTION_CLOSE_SHOP_HOME_RELEASE_FRAGMENT");
            SDIApplication.getApplication().getApplicationContext().registerReceiver(mReleaseSearchReceiver, iFilter);
        }

        if (mArtistSearchReceiver == null) {
            // Create the similar artists search receiver.
            mArtistSearchReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context localContext, Intent intent) {
                    // Mirrors the release receiver's STARTED handling for the similar artists
                    // grid.
                    if (intent.getAction().equals("ARTIST_SIMILAR_SEARCH_STARTED")) {
                        mIsFetchingSimilarArtists = true;
                        mArtistsAdapter.clear();
                        mArtistsAdapter.notifyDataSetChanged();
                        mArtistsProgressBar.setVisibility(View.VISIBLE);
                    } else if (intent.getAction().equals("ARTIST_SIMILAR_SEARCH_FINISHED")) {
                        mIsFetchingSimilarArtists = false;
                        mArtistsProgressBar.setVisibility(View.GONE);
                        int errorResourceId = intent.getIntExtra("ARTIST_SIMILAR_SEARCH_ERROR", 0);
                        if (errorResourceId == 0) {
                            // No error, process the response.
                            if (mActivity.getArtistResultItems().size() == 0) {
                                mRightRelativeLayout.setVisibility(View.GONE);
                            } else {
                                mRightRelativeLayout.setVisibility(View.VISIBLE);
                                mArtistsAdapter.setData((List<SDIShopItem>) mActivity.getArtistResultItems().clone(), true);
                                mArtistsAdapter.notifyDataSetChanged();
                            }
                        } else {
                            mRightRelativeLayout.setVisibility(View.GONE);
                        }
                    }
                }
            };

            // Add the various intents to the filter.
            final IntentFilter iFilter = new IntentFilter();
            iFilter.addAction("ARTIST_SIMILAR_SEARCH_STARTED");
            iFilter.addAction("ARTIST_SIMILAR_SEARCH_FINISHED");
            SDIApplication.getApplication().getApplicationContext().registerReceiver(mArtistSearchReceiver, iFilter);
        }

        if (mTrackSearchReceiver == null) {
            // Create receiver for the track search.
            mTrackSearchReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context localContext, Intent intent) {
                    // Mirrors the release receiver's STARTED handling for the tracks list.
                    if (intent.getAction().equals("ARTIST_TRACK_SEARCH_STARTED")) {
                        mIsFetchingTracks = true;
                        mTracksAdapter.clear();
                        mTracksAdapter.notifyDataSetChanged();
                        mTracksProgressBar.setVisibility(View.VISIBLE);
                    } else if (intent.getAction().equals("ARTIST_TRACK_SEARCH_FINISHED")) {
                        mIsFetchingTracks = false;
                        mTracksProgressBar.setVisibility(View.GONE);
                        int errorResourceId = intent.getIntExtra("ARTIST_TRACK_SEARCH_ERROR", 0);
                        if (errorResourceId == 0) {
                            // No error, process the response.
                            if (mActivity.getTrackResultItems().size() != 0) {
                                // mTrackItems is reassigned to the clone so that a later
                                // onActivityCreated builds its new adapter around the latest
                                // results.
                                mTrackItems = (ArrayList<SDISearchResultItem>) mActivity.getTrackResultItems().clone();
                                mTracksAdapter.setData(mTrackItems, true);
                                mTracksAdapter.notifyDataSetChanged();
                            }
                        } else {
                            // There was an error, lets tell the user what's wrong.
                            if (!mReleasesTextView.getText().toString().equals(getString(R.string.sorry_your_search_returned_no_results))) {
                                mTracksTextView.setText(errorResourceId);
                            } else {
                                // Currently shown message is the no results message.  Don't show tracks header.
                                mTracksTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            };
            final IntentFilter iFilter = new IntentFilter();
            iFilter.addAction("ARTIST_TRACK_SEARCH_STARTED");
            iFilter.addAction("ARTIST_TRACK_SEARCH_FINISHED");
            SDIApplication.getApplication().getApplicationContext().registerReceiver(mTrackSearchReceiver, iFilter);
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int pos, final long id) {
        // Show the release fragment for the selected track.
        SDISearchResultItem result = mTracksAdapter.getItem(pos);
        SDIShopItem item = new SDIShopItem();
        item.setType(SDIShopItemAdapter.getShopItemTypeForEntityType(0));
        item.setArtistImageUrl(result.getArtistImageUrl());
        item.setArtistName(result.getArtistName());
        item.setArtistSdiId(result.getArtistSdiId());
        item.setDuration(result.getDuration());
        item.setFormattedPrice(result.getFormattedPrice());
        item.setPrice(result.getPrice());
        item.setReleaseDate(result.getReleaseDate());
        item.setReleaseImageUrl(result.getReleaseImageUrl());
        item.setReleaseSdiId(result.getReleaseSdiId());
        item.setReleaseTitle(result.getReleaseTitleOrArtistName());
        item.setReleaseVersion(result.getReleaseVersion());
        item.setTrackSdiId(result.getSdiId());
        item.setTrackTitle(result.getTitleOrName());
        item.setShareUrl(result.getShareUrl());
        SDIShopItemAdapter.showReleaseFragment(item, this);
    }
}
