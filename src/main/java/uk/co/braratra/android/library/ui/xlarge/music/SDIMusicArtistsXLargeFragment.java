/*
 * Shows the user's artists as a grid of cover tiles, loaded from the database on a background
 * loader and reloaded when download or locker broadcasts arrive. onActivityCreated sizes the grid
 * for the screen, wires the adapter, registers the receiver and starts a loader whose id comes
 * from the stored sort. The sort dialog saves a sort string to private preferences and restarts
 * the loader under one of the ids 8 to 11, while onResume destroys those same ids when the
 * local-music flag changes. The loader ignores its id and reads both preferences on every load, so
 * preferences must be written before a loader starts. onCreateLoader hides the grid behind a
 * loading layout, and onLoadFinished shows either the grid or an empty message.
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
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.SDIMusicItem;
import uk.co.braratra.android.library.ui.SDIMusicMainActivity;
import uk.co.braratra.android.library.ui.helper.SDIMusicItemAdapter;

public class SDIMusicArtistsXLargeFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<SDIMusicItem>> {

    private GridView mGridView;
    /**
     * Decides which dialog entry is preselected; it is assigned only in the sort dialog's click
     * handler, so until the user picks a sort it stays A to Z whatever is stored.
     */
    private String artistsSortType = "ARTISTS_SORT_TYPE_ATOZ";
    /**
     * Private preferences hold the "ARTISTS_SORT" string that the loader reads.
     */
    private SharedPreferences mSettings;
    /**
     * Public preferences hold "show_local_music_preference", which onResume compares against
     * mShowLocalMusic.
     */
    private SharedPreferences mSharedPreferences;
    private SDIMusicItemAdapter mAdapter;
    /**
     * The same list instance is handed to the adapter in onActivityCreated.
     */
    private List<SDIMusicItem> mItems = new ArrayList<SDIMusicItem>();
    /**
     * Stays null until registerArtistUpdateReceiver runs, which is why onDestroy checks it before
     * unregistering.
     */
    private BroadcastReceiver mArtistsUpdateReceiver = null;
    // Local Music
    private boolean mShowLocalMusic = false;
    /**
     * Whatever loader was last started or restarted; the broadcast receiver signals content
     * changes to this one.
     */
    private Loader<List<SDIMusicItem>> mLoader;
    /**
     * Used both for cover sizing and, converted to pixels, for the grid's side margins.
     */
    private int mGridViewMarginInDips = 20;
    private RelativeLayout mLoadingRelativeLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View V = inflater.inflate(R.layout.music_artist_gridview_fragment, container, false);
        return V;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mGridView = (GridView) getView().findViewById(R.id.items_gridview);
        mLoadingRelativeLayout = (RelativeLayout) getView().findViewById(R.id.loading_layout);

        mSettings = SDIApplication.getApplication().getPrivateSharedPreferences();

        mSharedPreferences = SDIApplication.getApplication().getPublicSharedPreferences();

        // Registered on the application context, so it stays registered until onDestroy
        // unregisters it from that same context.
        registerArtistUpdateReceiver();

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;
        int columnWidth = 100;

        int numberOfColumnsPortrait = 5;
        int numberOfColumnsLandscape = 7;

        int numberOfColumns = numberOfColumnsLandscape;
        // A square screen counts as portrait and gets 5 columns; only a screen wider than tall
        // gets 7.
        if(height >= width) {
            numberOfColumns = numberOfColumnsPortrait;
        }

        columnWidth = SDICoverHelper.getCoverSizeForGridView(getActivity(), 2, numberOfColumns, columnWidth, mGridViewMarginInDips);

        int marginInPixels = JSADimensionUtil.getPixelsForDips(mGridViewMarginInDips, getActivity());

        mAdapter = new SDIMusicItemAdapter(getActivity(), mItems, mGridView, columnWidth, this);
        mGridView.setColumnWidth(columnWidth);
        mGridView.setNumColumns(numberOfColumns);
        mGridView.setHorizontalSpacing(3);


        // Example: width 1280 px, margin 20 dips at density 1.5 giving 30 px, 7 columns of 150 px:
        // 1280 - 150 - 1050 = 80, and 80 / 7 = 11 px by integer division.
        int verticalSpacing = width - marginInPixels*5 - numberOfColumns*columnWidth;
        verticalSpacing /= numberOfColumns;

        mGridView.setVerticalSpacing(verticalSpacing);

        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(mAdapter);
        mGridView.setFastScrollEnabled(true);

        RelativeLayout.LayoutParams mGridViewLayoutParams = (RelativeLayout.LayoutParams) mGridView
                .getLayoutParams();

        // The top margin of 30 is raw pixels, not dips, so it is not scaled by density.
        mGridViewLayoutParams.setMargins(marginInPixels, 30, marginInPixels, 0);

        // Without this the fragment's onPrepareOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);

        // initLoader reuses an existing loader with this id and its last result, so recreating the
        // fragment with the same sort does not force a new query.
        mLoader = getActivity().getSupportLoaderManager()
                .initLoader(SDIHelper.getSortType(SDIArtist.class, mSettings), null, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The analytics session is opened here and closed in onStop, so it covers exactly the
        // visible period.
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

        boolean showLocalmusic = mSharedPreferences.getBoolean("show_local_music_preference", false);
        // mShowLocalMusic starts false, so the first resume reloads only when the stored
        // preference is true.
        if (showLocalmusic != mShowLocalMusic) {
            mShowLocalMusic = showLocalmusic;
            // Ids 8 to 11 are the four ids the sort dialog uses; destroying all of them discards
            // any cached result so initLoader builds a fresh loader that reads the new flag.
            getActivity().getSupportLoaderManager().destroyLoader(8);
            getActivity().getSupportLoaderManager().destroyLoader(10);
            getActivity().getSupportLoaderManager().destroyLoader(11);
            getActivity().getSupportLoaderManager().destroyLoader(9);
            mLoader = getActivity().getSupportLoaderManager().initLoader(
                    SDIHelper.getSortType(SDIArtist.class, mSettings), null,
                    this);
        }
    }

    @Override
    public void onDestroy() {
        if (mArtistsUpdateReceiver != null)
            SDIApplication.getApplication().getApplicationContext()
                    .unregisterReceiver(mArtistsUpdateReceiver);

        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and inflated again on every prepare so the player-bar title and
        // shuffle visibility reflect the current state.
        menu.clear();

        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.my_music_menu, menu);

        // The cast requires the host to be SDIMusicMainActivity; any other host throws
        // ClassCastException.
        if (((SDIMusicMainActivity) getActivity()).getPlayerBar() != null) {
            if (((SDIMusicMainActivity) getActivity()).getPlayerBar().getVisibility() == View.VISIBLE)
                menu.findItem(R.id.shop_player_bar).setTitle(R.string.hide_player_bar);
            else
                menu.findItem(R.id.shop_player_bar).setTitle(R.string.show_player_bar);
        }

        // Shuffle is shown only while the grid has items and hidden while it is empty.
        if (mAdapter.getCount() != 0)
            menu.findItem(R.id.shuffle).setVisible(true);
        else
            menu.findItem(R.id.shuffle).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.sort) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.sort_by));

            // Labels are copied into a Vector only to find the current sort's position with
            // indexOf; a label that is not found leaves index at -1, and no entry is preselected.
            Vector<String> v = new Vector<String>();
            for (int x = 0; x < SDIHelper.getSortDialogItems(getActivity()).length; x++) {
                v.add(SDIHelper.getSortDialogItems(getActivity())[x]);
            }

            int index = -1;

            if (artistsSortType.equals("ARTISTS_SORT_TYPE_ATOZ"))
                index = v.indexOf(getResources().getString(R.string.atoz));
            else if (artistsSortType.equals("ARTISTS_SORT_TYPE_PURCHASE_DATE"))
                index = v.indexOf(getResources().getString(R.string.recently_purchased));
            else if (artistsSortType.equals("ARTISTS_SORT_TYPE_DOWNLOAD_DATE"))
                index = v.indexOf(getResources().getString(R.string.recently_downloaded));
            else if (artistsSortType.equals("ARTISTS_SORT_TYPE_DOWNLOAD_DATE_NAME")) {
                index = v.indexOf(getResources().getString(R.string.recently_downloaded_a_z));
            }

            builder.setSingleChoiceItems(SDIHelper.getSortDialogItems(getActivity()), index,
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {

                            // The chosen label is mapped back to a sort string and a loader id; a
                            // label that matches none keeps the old sort string and leaves the id
                            // at 0.
                            String orderBy = SDIHelper.getSortDialogItems(getActivity())[which];
                            int selectedArtistSortType = 0;
                            if (orderBy.equals(getString(R.string.atoz))) {
                                artistsSortType = "ARTISTS_SORT_TYPE_ATOZ";
                                selectedArtistSortType = 8;
                            } else if (orderBy.equals(getResources().getString(
                                    R.string.recently_downloaded))) {
                                artistsSortType = "ARTISTS_SORT_TYPE_DOWNLOAD_DATE";
                                selectedArtistSortType = 10;
                            } else if (orderBy.equals(getResources().getString(
                                    R.string.recently_downloaded_a_z))) {
                                artistsSortType = "ARTISTS_SORT_TYPE_DOWNLOAD_DATE_NAME";
                                selectedArtistSortType = 11;
                            } else if (orderBy.equals(getResources().getString(
                                    R.string.recently_purchased))) {
                                artistsSortType = "ARTISTS_SORT_TYPE_PURCHASE_DATE";
                                selectedArtistSortType = 9;
                            }
                            // commit writes synchronously, so the loader created by restartLoader
                            // below already reads the new "ARTISTS_SORT" value.
                            if (mSettings != null) {
                                SharedPreferences.Editor editor = mSettings.edit();
                                editor.putString("ARTISTS_SORT", artistsSortType);
                                editor.commit();
                            }
                            // restart the loader so it loads with the chosen sort
                            try {
                                // restartLoader discards an existing loader with this id, so a
                                // sort chosen earlier is loaded again.
                                mLoader = getActivity()
                                        .getSupportLoaderManager()
                                        .restartLoader(selectedArtistSortType, null,
                                                SDIMusicArtistsXLargeFragment.this);
                            } catch (IllegalStateException e) {
                                // The catch repeats the identical call once; if it throws
                                // IllegalStateException again, the exception leaves onClick.
                                mLoader = getActivity()
                                        .getSupportLoaderManager()
                                        .restartLoader(selectedArtistSortType, null,
                                                SDIMusicArtistsXLargeFragment.this);
                            }

                            // The dialog closes only after the reload has been requested.
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    /**
     * The null check covers calls arriving after the fragment's view has been destroyed.
     */
    private void populateEmptyLayout(int resourceId) {

        // SHOW A 'YOU HAVE NO MUSIC IN YOUR LIBRARY' MESSAGE
        if (getView() != null) {
            LinearLayout mErrorLayout = (LinearLayout) getView().findViewById(R.id.empty_layout);
            TextView errorTextView = (TextView) mErrorLayout.findViewById(R.id.error_textview);
            mErrorLayout.setVisibility(View.VISIBLE);
            errorTextView.setText(resourceId);
            errorTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Being static, the loader holds no implicit reference to the fragment.
     */
    public static class ArtistMusicItemListLoader extends AsyncTaskLoader<List<SDIMusicItem>> {

        Activity activity;

        public ArtistMusicItemListLoader(Activity activity) {
            super(activity);

            this.activity = activity;
        }

        @Override
        public List<SDIMusicItem> loadInBackground() {

            // Both preferences are read at load time, not when the loader is built, so every
            // reload picks up the latest values.
            boolean showLocalMusic = SDIApplication.getApplication().getPublicSharedPreferences().getBoolean("show_local_music_preference", false);

            String sortType = SDIApplication.getApplication().getPrivateSharedPreferences().getString("ARTISTS_SORT", "ARTISTS_SORT_TYPE_ATOZ");
            return SDIArtist.getAllArtistsAsMusicItems(SDIApplication.getApplication().getDbHelper().getReadableDatabase(), sortType, showLocalMusic);
        }

        @Override
        public void deliverResult(List<SDIMusicItem> data) {
            super.deliverResult(data);
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // forceLoad on every start means the loader always queries again rather than returning
            // a cached result.
            forceLoad();
        }

    }

    @Override
    public Loader<List<SDIMusicItem>> onCreateLoader(int id, Bundle args) {
        // This runs only when the LoaderManager creates a new loader, so the loading layout is
        // shown once per fresh load.
        getActivity().setProgressBarIndeterminateVisibility(true);
        mLoadingRelativeLayout.setVisibility(View.VISIBLE);
        mGridView.setVisibility(View.GONE);
        return new ArtistMusicItemListLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<SDIMusicItem>> loader, List<SDIMusicItem> data) {
        // On an empty result the grid stays hidden from onCreateLoader and the adapter is not
        // updated.
        if (loader != null) {
            if (data == null || data.size() == 0) {
                populateEmptyLayout(R.string.no_tracks_in_your_music_library);
            } else {
                if (getView() != null) {
                    LinearLayout mErrorLayout = (LinearLayout) getView().findViewById(R.id.empty_layout);
                    mErrorLayout.setVisibility(View.GONE);
                }

                mAdapter.setData(data, true);
                mGridView.setVisibility(View.VISIBLE);


            }

            // The progress indicators are cleared whether data arrived or not.
            getActivity().setProgressBarIndeterminateVisibility(false);
            mLoadingRelativeLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<SDIMusicItem>> loader) {
        // Clearing the adapter drops items that belonged to the discarded loader.
        mAdapter.setData(null, true);
    }

    private void registerArtistUpdateReceiver() {
        if (mArtistsUpdateReceiver == null) {
            mArtistsUpdateReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // onContentChanged makes a started loader load again, which refreshes the grid
                    // through onLoadFinished.
                    mLoader.onContentChanged();
                }
            };

            // Create the intent filter for download and locker updates
            final IntentFilter iFilter = new IntentFilter();
            // These are the four actions that trigger a reload.
            iFilter.addAction("uk.co.braratra.android.library.service.DOWNLOAD_ACTION_FINISHED");
            iFilter.addAction("uk.co.braratra.android.library.service.DOWNLOAD_ACTION_COMPLETE");
            iFilter.addAction("uk.co.braratra.android.library.service.LOCKER_ACTION_PAGE_PROCESSED");
            iFilter.addAction("uk.co.braratra.android.library.service.LOCKER_ACTION_FINISHED");

            SDIApplication.getApplication().getApplicationContext()
                    .registerReceiver(mArtistsUpdateReceiver, iFilter);
        }
    }

}
