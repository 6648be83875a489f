/*
 * Shows one release's track list inside a header (title, artist, formats, download button,
 * overflow menu) and a footer (release date, label), above a parallax cover image, and lets the
 * user play, queue, download and share tracks. The release id and display hints come from the host
 * activity's intent. LoadReleaseInfoAsyncTask reads the release and its artist from the database,
 * a SimpleReleaseTracksLoader reads the tracks, and onLoadFinished turns them into adapter rows
 * with disc headings. mFragmentState moves through UNINITIALISED, LOADING and LOADED or ERROR as
 * these finish, and updateView redraws the header, footer and loading overlay from it. Model
 * events and broadcasts received between onStart and onStop trigger row refreshes or track
 * reloads.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.broadcast.JSABroadcastHandler;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSAActivityUtil;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSALoaderUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.jallavia.android.pool.JRXSubscriptionPool;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.SDIPlaylistHelper;
import uk.co.braratra.android.library.SDIScreenSizeHelper;
import uk.co.braratra.android.library.SDITrackHelper;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.datahub.SDIDataHub;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.SDIGenre;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDIReleaseArtist;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.filesystem.util.SDIFileSystemJobUtil;
import uk.co.braratra.android.library.eo.server.util.SDIServerJobUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.model.SDIDownloadModel;
import uk.co.braratra.android.library.model.SDIGenreModel;
import uk.co.braratra.android.library.model.SDIStreamModel;
import uk.co.braratra.android.library.ui.SDIDownloadTrackListActivity;
import uk.co.braratra.android.library.ui.SDIMusicArtistDetailsActivity;
import uk.co.braratra.android.library.ui.SDISnackable;
import uk.co.braratra.android.library.ui.core.SDIActionModeBaseListFragment;
import uk.co.braratra.android.library.ui.custom.SDIShopReleaseFragmentHeaderOptions;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIMusicAddToDialogFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDINoRemainingDownloadsDialogFragment;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIShopReleaseTrackListAdapter;
import uk.co.braratra.android.library.ui.helper.SDITrackListTrackAdapter;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueAllSongsForPlayFromReleaseAsyncTask;
import uk.co.braratra.android.library.ui.widget.SDIDownloadButton;
import uk.co.braratra.android.library.util.SDIActionModeTrackUtil;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIDateUtil;
import uk.co.braratra.android.library.util.SDIDownloadUtil;
import uk.co.braratra.android.library.util.SDIParallaxHelper;
import uk.co.braratra.android.library.util.SDIPlayableUtil;
import uk.co.braratra.android.library.util.SDITintHelper;
import uk.co.braratra.android.library.util.SDITrackUtil;
import uk.co.braratra.android.library.util.SDIUiShareUtil;
import uk.co.braratra.android.library.util.SDIUiTrackUtil;

/**
 * Retained list fragment that also acts as the loader callback for its own track loader, a
 * listener for model property changes and local broadcasts, and the playlist dialog listener whose
 * callbacks close the action mode.
 */
public class SDIMusicReleaseDetailsFragment extends SDIActionModeBaseListFragment implements LoaderManager.LoaderCallbacks<List<SDITrack.TaggedTrack>>, SDIPlaylistHelper.PlaylistDialogListener, JSAOnEventListener<JSAPropertyChangeEvent>, JSABroadcastReceiver, SDISnackable {

    /**
     * Filled by JDHInjectUtil.inject in onActivityCreated, so none of these may be used before
     * then.
     */
    @Inject      SDIApplicationModel  mModel;
    @Inject      SDIDownloadQueue     mDownloadQueue;
    @Inject      SDIDbHelper          mDbHelper;
    @Inject      SDIRuntimeConfig     mRuntimeConfig;
    @Inject      SDIDataHub           mDataHub;
    /**
     * Bound by ButterKnife in onCreateView; mViewsInitialised records that the binding has
     * happened.
     */
    @BindView(R.id.loading_layout)             View                               mLoadingLayout;
    @BindView(R.id.fragment_layout)            CoordinatorLayout                  mFragmentLayout;
    @BindView(R.id.release_cover_imageview)    SDIVolleyNetworkImageView          mReleaseCoverImageView;

    private static final int                        TRACKS_LOADER_ID                    = 0;
    /**
     * Used both as the debug menu item's text and as the key that recognises the item when it is
     * selected.
     */
    private static final String                     SPRING_CLEAN_CACHE_TRACKS_OPTIONS_ITEM                 = "Spring clean cache tracks";
    /**
     * Reads a tagged track's cache state, treating a track without one as NO_TRACK_CACHED.
     */
    private static final JSAArrayUtil.MapFunction<SDITrack.TaggedTrack, SDITrack.CacheState> sTrackToCacheStateMap       = new JSAArrayUtil.MapFunction<SDITrack.TaggedTrack, SDITrack.CacheState>() {
        @Override
        public SDITrack.CacheState map(SDITrack.TaggedTrack item) {
            return item.getCacheState(SDITrack.CacheState.NO_TRACK_CACHED);
        }
    };
    /**
     * Tracks from the latest load after the on-device-only filter; final and refilled in place by
     * onLoadFinished and onLoaderReset.
     */
    private final   List<SDITrack.TaggedTrack>      mTracks                             = new ArrayList<>();
    /**
     * Adapter rows: one TrackAdapterItem per entry of mTracks plus any disc headings; this
     * instance is passed to the adapter's constructor and is refilled rather than replaced.
     */
    private final List<SDITrackListTrackAdapter.AdapterItem> mItems                     = new ArrayList<>();

    private FragmentListener            mFragmentListener;
    private SDITrackListTrackAdapter    mAdapter;
    /**
     * Track loader, kept so its release id can be changed and reloads requested; null until
     * initLoader returns in onActivityCreated.
     */
    private SimpleReleaseTracksLoader   mLoader;
    private PopupMenu                   mPopupMenu;
    /**
     * Release info task currently running, or null; onCancelled compares against it so that a
     * replaced task cannot reset the fragment's state.
     */
    private LoadReleaseInfoAsyncTask    mTask;
    /**
     * Release row from the database; null until LoadReleaseInfoAsyncTask succeeds, and reset to
     * null by initialiseWithNewIntent.
     */
    private SDIRelease                  mRelease;
    /**
     * Title from the intent, shown in the header only while mRelease is still null.
     */
    private String                      mReleaseTitle;
    private String                      mReleaseImageUrl;
    private String                      mArtistImageUrl;
    private String                      mArtistName;
    /**
     * Holds the formats subscription made in getTrackFormats.
     */
    private JRXSubscriptionPool         mSubscriptionPool       = new JRXSubscriptionPool();
    private View                        mListViewHeader;
    private JSABroadcastHandler         mBroadcastHandler;
    private Snackbar                    mSnackBar;
    /**
     * Set once ButterKnife has bound the fragment's views; the view-updating methods return early
     * while it is false.
     */
    private boolean                     mViewsInitialised;

    private FragmentState               mFragmentState          = FragmentState.UNINITIALISED;
    /**
     * Limits the release-unavailable snackbar to one showing per fragment instance; it is only
     * ever set to true.
     */
    private boolean                     mHasUnavailableSnackShown;

    /**
     * Overflow menu entries; each menu item's id is the enum ordinal, which the click listener
     * maps back to the entry.
     */
    private enum PopupMenuItems {
        ADD_TO(R.string.add_to),
        PLAY(R.string.play),
        SHUFFLE(R.string.shuffle),
        SHARE(R.string.share),
        SHOP_FOR_ARTIST(R.string.shop_for_artist);

        private final int mTitleRes;

        /**
         * Stores the string resource used as the menu item title.
         */
        PopupMenuItems(int titleRes) {
            mTitleRes = titleRes;
        }

        public int getTitleRes() {
            return mTitleRes;
        }
    }

    /**
     * Decides whether updateView shows the loading overlay.
     */
    private enum FragmentState {

        /** Show nothing. */
        UNINITIALISED,

        /** Show loading progress. */
        LOADING,

        /** Show list, error or empty data. */
        LOADED,

        /** Show error message. */
        ERROR
    }

    /**
     * Header views, bound in onActivityCreated once the header layout has been inflated.
     */
    private final HeaderViewHolder      mHeaderViewHolder = new HeaderViewHolder();
    static final class HeaderViewHolder {
        @BindView(R.id.spacer)                   View              mSpacer;
        @BindView(R.id.release_title_textview)   TextView          mReleaseTitleTextview;
        @BindView(R.id.release_artist_textview)  TextView          mReleaseArtistTextView;
        @BindView(R.id.formats_textview)         TextView          mFormatsTextView;
                                                 /**
                                                  * Has no BindView annotation, so ButterKnife leaves
                                                  * it null; each use checks for null first.
                                                  */
                                                 TextView          mReleaseTagsTextView;
        @BindView(R.id.download_button)          ImageButton       mDownloadButton;
        @BindView(R.id.more_items_button)         View          mMoreItemsButton;
                                                 /**
                                                  * Also left unbound; every listener and update that
                                                  * uses it checks for null first.
                                                  */
                                                 SDIShopReleaseFragmentHeaderOptions mHeaderOptions;
    }

    /**
     * Footer views, bound in onActivityCreated together with the header holder.
     */
    private final FooterViewHolder      mFooterViewHolder = new FooterViewHolder();
    static final class FooterViewHolder {
        @BindView(R.id.release_date_textview) TextView      mReleaseDateTextView;
        @BindView(R.id.label_textview) TextView             mLabelTextView;
    }

    /**
     * -1 means no id; the release id comes from the intent, and the artist ids come from the
     * intent or from the release info task.
     */
    private long                            mReleaseId              = -1L;
    private long                            mArtistId               = -1L;
    private long                            mArtistSdiId            = -1L;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException unless the host activity implements FragmentListener, which
        // supplies the tint helper, player expansion and action-mode callbacks.
        mFragmentListener = (FragmentListener)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.music_release_details_fragment, container, false);

        ButterKnife.bind(this, view);

        mViewsInitialised = true;

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (SDIApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        // Retained across configuration changes, so mTracks and the other fields persist and
        // initialiseWithIntent can skip the reload when tracks are already present.
        setRetainInstance(true);

        setHasOptionsMenu(true);


        // Must run before anything reads mModel, mDbHelper or the other injected fields, including
        // the loader creation further down.
        JDHInjectUtil.inject(getActivity(), this);

			/* inflating the header view needs the ListView instance */
        LayoutInflater inflater = getActivity().getLayoutInflater();
        mListViewHeader = inflater.inflate(R.layout.music_release_details_fragment_header, getListView(), false);
        getListView().requestDisallowInterceptTouchEvent(true);
        // Header and footers are added as not selectable with null data, so the list's adapter
        // returns null at their positions and getAdapterTrack returns null there.
        getListView().addHeaderView(mListViewHeader, null, false);

        View footerView = inflater.inflate(R.layout.music_release_fragment_footer, getListView(), false);
        getListView().addFooterView(footerView, null, false);

			/* add a translucent spacer for the parallax effect */
        View spacerView = new View(getListView().getContext());
        spacerView.setBackgroundColor(0x880000FF);
        getListView().addFooterView(spacerView, null, false);


        // Binding must follow the inflation of both layouts and precede initialiseWithIntent,
        // whose updateView path reads these holders.
        ButterKnife.bind(mHeaderViewHolder, mListViewHeader);
        ButterKnife.bind(mFooterViewHolder, footerView);

        // Sets the adapter after the header and footers are added, since older ListView versions
        // accept headers and footers only before setAdapter; it also starts the release info task.
        initialiseWithIntent();

        // Created only for its effect; the instance is not kept.
        new SDIParallaxHelper(((AppCompatActivity) getActivity()), mFragmentListener.getTintHelper(), getListView(), mReleaseCoverImageView, mHeaderViewHolder.mSpacer, spacerView, null);

        // link release artist to artist activity
        mHeaderViewHolder.mReleaseArtistTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onReleaseArtistClick();
            }
        });

        mHeaderViewHolder.mDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A release counts as entirely queued only when it is downloadable, not yet
                // downloaded and all of its downloadable tracks are queued; then the button opens
                // the download list, otherwise it queues the release.
                boolean isDownloaded     = mRelease != null && mRelease.isDownloaded();
                boolean isDownloadable   = mRelease != null && mRelease.isDownloadable();
                boolean isEntireInQueue  = !isDownloaded && isDownloadable && mModel.getDownloadModel().isEntireFuzzyDownloadableReleaseInDownloadQueue(mReleaseId);
                if (isEntireInQueue) {
                    onViewDownloadsClick(true);
                } else {
                    onDownloadTracksClick();
                }
            }
        });

        if (mHeaderViewHolder.mMoreItemsButton != null) {
            mHeaderViewHolder.mMoreItemsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onMoreItemsClick();
                }
            });
        }

        if (mHeaderViewHolder.mHeaderOptions != null) {
            mHeaderViewHolder.mHeaderOptions.setOnArtistClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onShopForArtistClick();
                }
            });
        }

        if (mHeaderViewHolder.mHeaderOptions != null) {
            mHeaderViewHolder.mHeaderOptions.setOnPlayQueueClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onAddToPlaylistClick();
                }
            });
        }

        if (mHeaderViewHolder.mHeaderOptions != null) {
            mHeaderViewHolder.mHeaderOptions.setOnShareClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onShareClick();
                }
            });
        }

        // register for broadcasts
        mBroadcastHandler = new JSABroadcastHandler(getActivity(), this);
        // Actions are delivered only between startHandling in onStart and stopHandling in onStop;
        // onReceiveBroadcast handles each one.
        mBroadcastHandler.addAction("track_cache_state_updated");
        mBroadcastHandler.addAction("release_cache_state_updated");
        mBroadcastHandler.addAction("network_state_changed");
        mBroadcastHandler.addAction("uk.co.braratra.android.library.service.LOCKER_ACTION_FINISHED");
        mBroadcastHandler.addAction("uk.co.braratra.android.library.service.LOCKER_ACTION_PAGE_PROCESSED");
        mBroadcastHandler.addAction("local_releases_deleted");
        mBroadcastHandler.addAction("local_tracks_deleted");

        // initLoader reuses an existing loader with this id on the activity's LoaderManager, so
        // after a retained restart onCreateLoader is not called again and the old loader keeps its
        // release id.
        int loaderId = JSALoaderUtil.getLoaderId(SDIMusicReleaseDetailsFragment.class, TRACKS_LOADER_ID);
        mLoader = (SimpleReleaseTracksLoader)getActivity().getSupportLoaderManager().initLoader(loaderId, null, this);

        // load the release cover image
        updateReleaseCoverImage();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with onStop, so broadcasts and model events are received only while the fragment
        // is started.
        mBroadcastHandler.startHandling();

        mModel.registerListener(this);

        // analytics
        logPageView();

        // Redraws rows and forces a track reload in case data changed while stopped; the reload
        // sets the state to LOADING before updateView runs.
        notifyAdapterDataSetChanged();
        notifyLoaderContentChange();

        updateView();
    }

    @Override
    public void onResume() {
        super.onResume();
        SDIHelper.checkForTokenAndFinish(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Undoes the registrations made in onStart.
        mBroadcastHandler.stopHandling();

        mModel.unregisterListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The popup is anchored to a header view from the view hierarchy being destroyed, so it is
        // dismissed here.
        if (mPopupMenu != null) {
            mPopupMenu.dismiss();
        }
    }

    /**
     * Initialises the fragment with data from the activity's current intent.
     */
    public void initialiseWithNewIntent() {

        // Clearing mTracks makes initialiseWithIntent reload instead of returning early; mRelease
        // and mArtistSdiId are reset so the header and the artist and shop actions do not use the
        // previous release.
        mTracks.clear();
        mItems.clear();

        mRelease      = null;
        mArtistSdiId  = -1L;

        initialiseWithIntent();
    }

    private void initialiseWithIntent() {

        // Missing extras give -1 ids and null strings; a -1 release id makes the info task's
        // constructor throw when a reload starts below.
        mReleaseId    = getActivity().getIntent().getLongExtra("extra_release_id", -1L);
        mReleaseTitle = getActivity().getIntent().getStringExtra("title");
        mArtistId     = getActivity().getIntent().getLongExtra("sdiartist", -1L);
        mArtistName   = getActivity().getIntent().getStringExtra("name");

        // An int extra in which only the value 1 means multiple artists.
        boolean hasMultipleArtists = getActivity().getIntent().getIntExtra("hasmultipleartistsflag", 0) == 1;

        mReleaseImageUrl = getActivity().getIntent().getStringExtra("image");

        // A new adapter over mItems is built and set on every call, including when the method
        // returns early because tracks are already loaded.
        mAdapter = new SDITrackListTrackAdapter(getActivity(), mItems, hasMultipleArtists);

        mAdapter.setOnDownloadButtonAdapterClickListener(new SDIShopReleaseTrackListAdapter.OnDownloadButtonAdapterClickListener<ListAdapter>() {
            @Override
            public void onDownloadButtonClick(SDIDownloadButton button, ListAdapter adapter, int adapterPosition) {

                // Tracks already in the queue open the download list instead of being queued
                // again.
                if (button.isContainedInQueue()) {
                    onViewDownloadsClick(false);
                } else {
                    onDownloadItemClick(button, adapter, adapterPosition);
                }
            }
        });

        getListView().setAdapter(mAdapter);
        // Tracks already present, as in a retained instance, skip the release info reload.
        if (mTracks.size() != 0) {
            return;
        }

        updateReleaseInformation(true);
    }

    /**
     * Reads the release and its artist off the main thread and stores them in the fragment's
     * fields; onPreExecute, onCancelled and onPostExecute change fragment state on the main
     * thread.
     */
    private class LoadReleaseInfoAsyncTask extends AsyncTask<Void, Void, LoadReleaseInfoResult> {

        private final Context mContext;
        private final long    mReleaseId;
        /**
         * -1 means the artist is looked up from the release's artist links in doInBackground.
         */
        private final long    mSuppliedArtistId;
        private final boolean mLoadTracks;

        private LoadReleaseInfoAsyncTask(Context context, long releaseId, long artistId, boolean loadTracks) {
            super();
            // -1 marks an absent release id, so a task cannot start without a release.
            if (releaseId == -1L) {
                throw new IllegalStateException("release id must be supplied");
            }
            mContext          = context;
            mReleaseId        = releaseId;
            mSuppliedArtistId = artistId;
            mLoadTracks       = loadTracks;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // onPreExecute runs synchronously inside execute, so updateView runs before execute
            // returns and shows the loading overlay when no tracks are listed yet.
            mFragmentState = FragmentState.LOADING;
            updateView();
        }

        @Override
        protected LoadReleaseInfoResult doInBackground(Void... params) {
            Thread.currentThread().setName("SDIMusicReleaseTrackListFragment LoadReleaseInfoAsyncTask");
            LoadReleaseInfoResult result = new LoadReleaseInfoResult();

            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            result.mRelease = SDIRelease.getById(db, mReleaseId);

            List<Long> artistIds = null;
            // Artist resolution uses the supplied id first, then the first artist linked to the
            // release, and otherwise -1, which means no artist row; for example, supplied -1 with
            // links [42, 7] picks 42.
            if (mSuppliedArtistId == -1L) {
                artistIds = SDIReleaseArtist.getArtistIdsForRelease(db, mReleaseId);
            }

            long artistId = mSuppliedArtistId;
            if (artistId == -1L) {
                artistId = (artistIds == null || artistIds.size() == 0) ? -1L : artistIds.get(0);
            }

            SDIArtist artist = artistId != -1L ? SDIArtist.getById(db, artistId) : null;

            result.mArtistId        = artistId;
            // Falls back to the unknown-artist string when no artist row is found; the service id
            // and image url then become -1 and null.
            result.mArtistName      = artist != null ? artist.getName() : mContext.getString(R.string.unknown_artist_name);
            result.mArtistSdiId     = artist != null ? artist.getSdiId() : -1L;
            result.mArtistImageUrl  = artist != null ? artist.getImageUrl() : null;

            // request a genre update for the release
            long sdiId = (result.mRelease != null && result.mRelease.getReleaseType() == 0) ? result.mRelease.getSdiId() : -1L;
            if (sdiId != -1L) {
                SDIServerJobUtil.UpdateReleaseGenresIntentService.startService(mContext, sdiId);
            }

            return result;
        }

        @Override
        protected void onCancelled(LoadReleaseInfoResult result) {
            super.onCancelled();

            // A task replaced by updateReleaseInformation is no longer mTask, so its cancellation
            // must not clear the newer task or reset the state.
            if (mTask != this) {
                return;
            }

            mFragmentState = FragmentState.UNINITIALISED;
            mTask          = null;
        }

        @Override
        protected void onPostExecute(LoadReleaseInfoResult result) {
            super.onPostExecute(result);

            // AsyncTask normally calls onCancelled instead of this method for a cancelled task;
            // this check drops a result from a task cancelled late.
            if (isCancelled()) {
                return;
            }

            mTask = null;

            // A detached fragment cannot draw, so the state returns to UNINITIALISED and the
            // result is dropped.
            if (!isAdded()) {
                mFragmentState = FragmentState.UNINITIALISED;
            }

            if (!isAdded()) {
                return;
            }

            // A missing release row or artist name counts as failure; ERROR keeps the loading
            // overlay up in updateView and the fields keep their previous values.
            boolean failure = result == null || result.mRelease == null || result.mArtistName == null;

            if (failure) {
                mFragmentState = FragmentState.ERROR;
            }

            if (failure) {
                updateView();
            }

            if (failure) {
                return;
            }

            mRelease          = result.mRelease;
            mArtistName       = result.mArtistName;
            mArtistSdiId      = result.mArtistSdiId;
            mArtistId         = result.mArtistId;
            mArtistImageUrl   = result.mArtistImageUrl;

            // The loader was created with the release id current in onCreateLoader. When that id
            // differs, or there is no loader, the new id is written into the loader and a reload
            // is forced; with loadTracks false and an unchanged id, as after a release cache
            // broadcast, only the views are refreshed.
            boolean hasReleaseChanged = mLoader == null || mLoader.mReleaseId != mReleaseId;

            if (mLoader != null) {
                mLoader.mReleaseId = mReleaseId;
            }

            if (hasReleaseChanged || mLoadTracks) {
                // notifyLoaderContentChange then sets LOADING again when a loader exists, so
                // LOADED only persists here without a loader; onLoadFinished sets LOADED once the
                // tracks arrive.
                mFragmentState = FragmentState.LOADED;
            }

            if (hasReleaseChanged || mLoadTracks) {
                notifyLoaderContentChange();
            }

            // update UI
            updateView();
        }
    }

    /**
     * Cancels any running task, with interruption, so only the newest result is applied, then
     * starts a new one with the application context, which outlives the activity. Throws if
     * mReleaseId is -1.
     */
    private void updateReleaseInformation(boolean loadTracks) {

        // cancel any current task
        if (mTask != null) {
            mTask.cancel(true);
        }

        mTask = new LoadReleaseInfoAsyncTask(getActivity().getApplicationContext(), mReleaseId, mArtistId, loadTracks);
        mTask.execute();
    }

    /**
     * Values computed in doInBackground and copied into the fragment in onPostExecute; -1 ids and
     * a null image url mean no artist row was found.
     */
    private static class LoadReleaseInfoResult {

        private long    mArtistId;
        private long    mArtistSdiId;
        private SDIRelease mRelease;
        private String  mArtistName;
        private String  mArtistImageUrl;
    }

    /**
     * Loads a release's tracks from the database on a background thread. It is static and holds
     * only a context and the injected helpers; the fragment writes mReleaseId when release info
     * arrives, so the next load uses the new id.
     */
    private static class SimpleReleaseTracksLoader extends AsyncTaskLoader<List<SDITrack.TaggedTrack>> {

        private long                        mReleaseId;
        private final SDIApplicationModel   mModel;
        private final SDIDbHelper           mDbHelper;

        public SimpleReleaseTracksLoader(Context context, SDIApplicationModel model, SDIDbHelper dbHelper, long releaseId) {
            super(context);

            mReleaseId = releaseId;
            mModel     = model;
            mDbHelper  = dbHelper;
        }

        @Override
        public List<SDITrack.TaggedTrack> loadInBackground() {
            // A loader created before any release id was known returns an empty list instead of
            // querying.
            if (mReleaseId == -1L) {
                return new ArrayList<>();
            }


            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            boolean showLocal = mModel.getPreferencesModel().getShowLocalMusic();

            // With local music shown, proxy tracks are read together with direct tracks; otherwise
            // only direct tracks are read.
            return showLocal ? SDITrack.getDirectAndProxyTracksForRelease(db, mReleaseId) : SDITrack.getDirectTracksForRelease(db, mReleaseId);
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();

            // Forces a fresh load on every start and delivers no cached result first, so each
            // start of the activity rereads the tracks.
            forceLoad();
        }
    }

    private void logPageView() {
        // analytics
        SDIApplication.getAnalyticsTracker().trackPageView("Your music album tracks");
    }

    @Override
    protected boolean onItemClick(ListView listView, View clickedView, int position, long id) {
        if (!isAdded()) {
            return false;
        }

        // When the base class reports that it handled the click, this method returns false without
        // acting.
        if (super.onItemClick(listView, clickedView, position, id)) {
            return false;
        }

        // Positions of the header, the footers or a disc heading give null, and the click is
        // ignored.
        SDITrack.TaggedTrack    track            = getAdapterTrack(listView.getAdapter(), position);

        if (track == null) {
            return false;
        }

        SDIStreamModel          streamModel      = mModel.getStreamModel();
        SDIPlayableItem currentTrackItem = mModel.getPlayerModel().getCurrentTrackItem();


        // determine whether we are already playing this track
        boolean isAlreadyPlayingThisTrack = currentTrackItem != null && SDIPlayableUtil.isPlaybackEquivalent(currentTrackItem, track.getTrackType(), track.getSdiId(), false);
        boolean isGlobalNetworkConnected  = SDIApplication.getDeviceState().isNetworkConnected();
        boolean isWifiConnected           = SDIApplication.getDeviceState().isWifiConnected();
        boolean isAllowedOverMobileNetwork= streamModel.isStreamOverMobileNetworkEnabled();
        boolean isTrackAudio              = SDITrackUtil.isAudioTrack(track.getTrackMediaType());
        boolean isTrackReleased           = SDIRelease.isReleased(track.getReleaseDate());
        SDITrack.CacheState cacheState          = track.getCacheState(SDITrack.CacheState.NO_TRACK_CACHED);
        boolean isTrackPlayable           = SDIPlayableUtil.isTrackPlayable(track.getTrackType(),
                isTrackReleased,
                isTrackAudio,
                cacheState,
                isGlobalNetworkConnected,
                isWifiConnected,
                mModel,
                isAllowedOverMobileNetwork,
                track.isAvailable());
        boolean downloadsRemainingZero    = track.getRemainingDownloads() <= 0;
        Context context                   = SDIApplication.getApplication().getApplicationContext();

        // determine what a click on this row should do
        SDITrackUtil.TrackRowClickAction action = SDITrackUtil.getTrackRowClickAction(context,
                isTrackReleased,
                isTrackAudio,
                track.isStreamable(),
                isTrackPlayable,
                cacheState,
                isAlreadyPlayingThisTrack,
                downloadsRemainingZero);


        if (action.equals(SDITrackUtil.TrackRowClickAction.TOAST_TRACK_NOT_RELEASED)) {
            showAlbumNotReleasedSnackBar();
            return true;
        } else if (action.equals(SDITrackUtil.TrackRowClickAction.TOAST_TRACK_UNPLAYABLE)) {
            // The toast explains the reason from the same connectivity, storage, count and
            // availability values used to choose the action.
            boolean isPrimaryStorageWritable = mModel.isPrimaryExternalStorageMounted();
            SDITrackUtil.toastUserTrackUnplayable(context, cacheState,
                    isGlobalNetworkConnected,
                    isWifiConnected,
                    isPrimaryStorageWritable,
                    isAllowedOverMobileNetwork,
                    mTracks.size(),
                    track.isAvailable());
            return true;
        } else if (action.equals(SDITrackUtil.TrackRowClickAction.TOAST_AND_DOWNLOAD_NON_AUDIO)) {
            // force download of non-audio track and return
            mDownloadQueue.addTrackWithId(track.get_id());
            SDIUiTrackUtil.snackUserTrackAddedToDownloadQueue(context, mFragmentLayout);
            return true;
        } else if (action.equals(SDITrackUtil.TrackRowClickAction.TOAST_AND_DOWNLOAD_AUDIO)) {
            mDownloadQueue.addTrackWithId(track.get_id());
            SDIUiTrackUtil.snackUserTrackAddedToDownloadQueue(context, mFragmentLayout);
            return true;
        } else if (action.equals(SDITrackUtil.TrackRowClickAction.NAVIGATE_TO_PLAYER)) {

            // go to the player
            mFragmentListener.onExpandMusicPlayer();
            return true;
        } else if (action.equals(SDITrackUtil.TrackRowClickAction.PLAY_TRACK)) {

            // Queues every track of the release as a new queue and starts playback at the clicked
            // track's row id; showLocal decides whether local proxy tracks are included, as in the
            // loader.
            boolean showLocal = mModel.getPreferencesModel().getShowLocalMusic();

            SDIQueueAllSongsForPlayFromReleaseAsyncTask.Builder builder = new SDIQueueAllSongsForPlayFromReleaseAsyncTask.Builder(new long[]{mReleaseId}, showLocal);
            builder.setNewQueue(true);
            builder.setStartPlaying(true, track.get_id());
            builder.setShowDialog(true, getActivity());
            builder.setShowToast(false, getSnackBarRootView(), getActivity());

            new SDIQueueAllSongsForPlayFromReleaseAsyncTask(getActivity(), builder).execute();

            return true;
        } else if (action.equals(SDITrackUtil.TrackRowClickAction.NAVIGATE_TO_NON_AUDIO)) {
            // This branch and the dialog branch below fall through to the final return true.
            SDITrackHelper.TrackFile file = new SDITrackHelper.TrackFile(track);
            SDITrackUtil.startIntentForNonAudioTrack(getActivity(), file);
        } else if (action.equals(SDITrackUtil.TrackRowClickAction.SHOW_NO_REMAINING_DOWNLOADS_DIALOG)) {
            // An existing dialog with the same tag is removed in the same transaction, so only one
            // is shown; show commits the transaction, which is added to the back stack.
            FragmentTransaction    ft     = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment previous             = getActivity().getSupportFragmentManager().findFragmentByTag("NO_DOWNLOADS_DIALOG");
            if (previous != null) {
                ft.remove(previous);
            }
            ft.addToBackStack(null);

            SDINoRemainingDownloadsDialogFragment remainingDownloadsDialog = SDINoRemainingDownloadsDialogFragment.newInstance();
            remainingDownloadsDialog.show(ft, "NO_DOWNLOADS_DIALOG");
        } else {
            throw new IllegalArgumentException("unhandled track row click action: " + action);
        }

        return true;
    }

    protected void onDownloadItemClick(SDIDownloadButton button, ListAdapter listAdapter, int position) {

        // Ignored when no adapter has been set or the fragment is detached.
        if (mAdapter == null || !isAdded()) {
            return;
        }

        SDITrack.TaggedTrack track = getAdapterTrack(listAdapter, position);

        if (track == null) {
            return;
        }

        // track "queue one track" event
        SDIAnalyticsUtil.trackEventDownloadTrackPressed();

        // check if already queued, go to download queue if so
        if (track.isDownloadable() && mDownloadQueue.isTrackQueuedWithId(track.get_id())) {
            SDIDownloadTrackListActivity.startActivity(getActivity());
            return;
        }

        // warn user that no downloads possible
        boolean isGlobalNetworkConnected    = SDIApplication.getDeviceState().isNetworkConnected();
        boolean isWifiConnected             = SDIApplication.getDeviceState().isWifiConnected();
        boolean isNetworkDownloadPossible   = SDIDownloadUtil.isNetworkDownloadPossible(isGlobalNetworkConnected, isWifiConnected);
        boolean isPrimaryStorageWritable    = mModel.isStreamAndDownloadStorageFoldersWritable();
        // The toast only warns; execution continues and the track may still be queued below.
        if (!isNetworkDownloadPossible || !isPrimaryStorageWritable) {
            SDIDownloadUtil.toastUserDownloadImpossible(getActivity(), isGlobalNetworkConnected, isWifiConnected, mModel, 1);
        }

        // warn user that no remaining downloads avail
        if (track.getRemainingDownloads() <= 0) {
            showNoLicensesDialog();
            return;
        }

        // queue!
        button.setState(SDIDownloadButton.State.QUEUED);

        mDownloadQueue.addTrackWithId(track.get_id());
    }

    private void showNoLicensesDialog() {
        if (!isAdded()) {
            return;
        }

        // Uses this fragment's FragmentManager, whereas the row-click path shows the same dialog
        // through the activity's manager.
        SDINoRemainingDownloadsDialogFragment dialog = SDINoRemainingDownloadsDialogFragment.newInstance();
        dialog.show(getFragmentManager(), "NO_DOWNLOADS_DIALOG");
    }

    private void onMoreItemsClick() {

        if (!isAdded()) {
            return;
        }

        // ADD_TO needs a loaded release with tracks; PLAY and SHUFFLE also need it released and
        // available; SHARE needs the runtime config flag and a shareable release; SHOP_FOR_ARTIST
        // needs only the runtime config.
        boolean isAvailable = mRelease != null && mTracks.size() != 0;

        List<PopupMenuItems>                items = new ArrayList<>();

        if (isAvailable) {
            items.add(PopupMenuItems.ADD_TO);
        }

        if (isAvailable && mRelease.isReleased() && mRelease.isAvailable()) {
            items.add(PopupMenuItems.PLAY);
        }

        if (isAvailable && mRelease.isReleased() && mRelease.isAvailable()) {
            items.add(PopupMenuItems.SHUFFLE);
        }

        if (mRuntimeConfig.isShareShown() && mRelease != null && mRelease.isShareable()) {
            items.add(PopupMenuItems.SHARE);
        }

        if (mRuntimeConfig.isShopAccessible()) {
            items.add(PopupMenuItems.SHOP_FOR_ARTIST);
        }

        // Each click builds a new popup; the field lets onDestroyView dismiss the latest one.
        mPopupMenu = new PopupMenu(getActivity(), mHeaderViewHolder.mMoreItemsButton);

        for (PopupMenuItems item : items) {
            // Menu order follows the list above, and values() turns the ordinal id back into the
            // entry.
            mPopupMenu.getMenu().add(Menu.NONE, item.ordinal(), Menu.NONE, item.getTitleRes());
        }

        mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                PopupMenuItems item = PopupMenuItems.values()[menuItem.getItemId()];
                switch (item) {
                    case ADD_TO:
                        SDIAnalyticsUtil.trackEventAddToOverflowMenuPressed();
                        onAddToPlaylistClick();
                        return true;
                    case PLAY:
                        SDIAnalyticsUtil.trackEventPlayOverflowMenuPressed();
                        onPlayReleaseClick();
                        return true;
                    case SHUFFLE:
                        SDIAnalyticsUtil.trackEventPlayShuffleOverflowMenuPressed();
                        onShuffleClick();
                        return true;
                    case SHARE:
                        SDIAnalyticsUtil.trackEventOtherMenuActionsShareOverflowMenuPressed();
                        onShareClick();
                        return true;
                    case SHOP_FOR_ARTIST:
                        SDIAnalyticsUtil.trackEventOtherMenuActionsShopForArtistOverflowMenuPressed();
                        onShopForArtistClick();
                        return true;
                    default:
                        return false;
                }
            }
        });

        // Passes the negative height of the anchor button as the vertical offset.
        SDIMusicArtistDetailsFragment.setPopupMenuVerticalOffset(mPopupMenu, -mHeaderViewHolder.mMoreItemsButton.getHeight());
    }

    private void onPlayReleaseClick() {
        onPlayRelease(false);
    }

    private void onShuffleClick() {
        onPlayRelease(true);
    }

    /**
     * Does nothing when no tracks are loaded; otherwise queues the whole release as a new queue
     * and starts playing it, shuffled when asked, without naming a start track as a row click
     * does.
     */
    private void onPlayRelease(boolean isShuffle) {
        if (!isAdded() || mTracks.size() == 0) {
            return;
        }


        boolean showLocal = mModel.getPreferencesModel().getShowLocalMusic();

        SDIQueueAllSongsForPlayFromReleaseAsyncTask.Builder builder = new SDIQueueAllSongsForPlayFromReleaseAsyncTask.Builder(new long[]{mReleaseId}, showLocal);
        builder.setNewQueue(true);
        builder.setStartPlaying(true);
        builder.setShowDialog(true, getActivity());
        builder.setShowToast(false, getSnackBarRootView(), getActivity());
        builder.setShuffle(isShuffle);

        new SDIQueueAllSongsForPlayFromReleaseAsyncTask(getActivity(), builder).execute();
    }

    private void onAddToPlaylistClick() {
        if (!isAdded()) {
            return;
        }

        // Offers the whole release, by its row id, to the add-to dialog together with this
        // fragment's tag.
        SDIMusicAddToDialogFragment dialogFragment = SDIMusicAddToDialogFragment.newInstance(new SDIMusicAddToDialogFragment.ReleaseConfig(new long[]{mRelease.get_id()}, false), getTag());
        dialogFragment.show(getActivity().getSupportFragmentManager(), SDIMusicAddToDialogFragment.TAG);
    }

    private void onShareClick() {
        if (!isAdded()) {
            return;
        }

        // mArtistSdiId stays -1 until the release info task finishes.
        SDIUiShareUtil.shareWithTwitterOrFacebook(getActivity(), mRelease, mArtistSdiId, mArtistName);
    }

    private void onShopForArtistClick() {
        // mRelease and mArtistSdiId come from the release info task, so the shop action does
        // nothing until it has succeeded.
        if (!isAdded() || mRelease == null || mArtistName == null || mArtistSdiId == -1L) {
            return;
        }

        SDIScreenSizeHelper.startShopForArtistActivity(getActivity(), mArtistSdiId, mRelease.getReleaseType(), mArtistName);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // debug item to spring clean cached tracks
        if (SDIApplication.isDebuggingMenuItems()) {
            JSAActivityUtil.addDebugMenuItem(getActivity(), menu, SPRING_CLEAN_CACHE_TRACKS_OPTIONS_ITEM);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // debug item to spring clean cached tracks
        if (JSAActivityUtil.isDebugMenuItem(getActivity(), item, SPRING_CLEAN_CACHE_TRACKS_OPTIONS_ITEM)) {
            SDIFileSystemJobUtil.SpringCleanCacheTracksIntentService.startService(getActivity());
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTracksAddedToPlaylist() {
        // Both playlist dialog callbacks close the action mode, ending the track selection.
        finishActionMode();
    }

    @Override
    public void onPlaylistCreated() {
        finishActionMode();
    }

    /**
     * Returns null for any position whose item is not a TrackAdapterItem, including disc headings,
     * the header and the footers.
     */
    private SDITrack.TaggedTrack getAdapterTrack(ListAdapter adapter, int position) {

        SDITrackListTrackAdapter.AdapterItem item = getAdapterItem(adapter, position);
        if (!(item instanceof SDITrackListTrackAdapter.TrackAdapterItem)) {
            return null;
        }

        return ((SDITrackListTrackAdapter.TrackAdapterItem)item).getTrack();
    }

    /**
     * Works on whatever adapter it is given, usually the list's own, where position 0 is the
     * header; header and footer entries hold null data and fail the instanceof check.
     */
    private SDITrackListTrackAdapter.AdapterItem getAdapterItem(ListAdapter adapter, int position) {
        Object item = adapter.getItem(position);
        if (!(item instanceof SDITrackListTrackAdapter.AdapterItem)) {
            return null;
        }

        return (SDITrackListTrackAdapter.AdapterItem)item;
    }

    @Override
    public Loader<List<SDITrack.TaggedTrack>> onCreateLoader(int id, Bundle args) {

        // Returns null for ids other than this fragment's track loader id or when the fragment is
        // detached.
        if (!JSALoaderUtil.getLoaderIds(this.getClass(), TRACKS_LOADER_ID).contains(id)) {
            return null;
        }

        if (!isAdded()) {
            return null;
        }

        Context context = getActivity().getApplicationContext();

        // The loader takes the current mReleaseId; later changes reach it through
        // mLoader.mReleaseId.
        return new SimpleReleaseTracksLoader(context, mModel, mDbHelper, mReleaseId);
    }

    @Override
    public void onLoadFinished(Loader<List<SDITrack.TaggedTrack>> loader, List<SDITrack.TaggedTrack> data) {
        // Results from other loaders, or arriving while detached, are ignored.
        if (!JSALoaderUtil.getLoaderIds(this.getClass(), TRACKS_LOADER_ID).contains(loader.getId())) {
            return;
        }

        if (!isAdded()) {
            return;
        }


        // A null result is treated as a release with no tracks.
        if (data == null) {
            data = new ArrayList<>();
        }

        // Filtered before storing, so mTracks and the adapter rows hold only tracks that pass the
        // on-device-only setting.
        filterDeviceOnly(data);

        mTracks.clear();
        mTracks.addAll(data);

        mItems.clear();
        mItems.addAll(getAdapterItems(data));

        // Starts an asynchronous lookup of the formats text for the new tracks.
        getTrackFormats();

        notifyAdapterDataSetChanged();
        notifyInvalidateOptionsMenu();
        notifyInvalidateActionMode();

        // LOADED is set only after both lists are refilled, so updateView sees consistent data.
        mFragmentState = FragmentState.LOADED;

        updateView();
    }

    @Override
    public void onLoaderReset(Loader<List<SDITrack.TaggedTrack>> loader) {

        // Clears both lists so the adapter holds no tracks from a loader that is going away.
        mTracks.clear();
        mItems.clear();

        notifyAdapterDataSetChanged();
        notifyInvalidateOptionsMenu();
        notifyInvalidateActionMode();
    }

    /**
     * Builds one TrackAdapterItem per track, then, for multi-disc releases, inserts a heading
     * before each disc's first track. Tracks must be grouped by disc, because only changes between
     * neighbouring tracks are detected; a null track throws.
     */
    private List<? extends SDITrackListTrackAdapter.AdapterItem> getAdapterItems(List<? extends SDITrack.TaggedTrack> tracks) {

        // map tracks to items
        ArrayList<SDITrackListTrackAdapter.AdapterItem> items = JSAArrayUtil.map(tracks, new JSAArrayUtil.MapFunction<SDITrack.TaggedTrack, SDITrackListTrackAdapter.AdapterItem>() {
            @Override
            public SDITrackListTrackAdapter.AdapterItem map(SDITrack.TaggedTrack track) {

                if (track == null) {
                    throw new NullPointerException("item cannot be null");
                }

                return new SDITrackListTrackAdapter.TrackAdapterItem(track);
            }
        });

        // no tracks, so no disc headings
        if (tracks.isEmpty()) {
            return items;
        }

        // With all tracks on disc 2, the first disc is above 1, so the release still counts as
        // multi-disc and gets a single disc 2 heading.
        int startDiscNumber = tracks.get(0).getDiscNumber();
        int endDiscNumber = tracks.get(tracks.size() - 1).getDiscNumber();

        // check if there are more than 1 disc - number > 1 or start disc number != end disc number
        boolean isMultiDisc = startDiscNumber != endDiscNumber || startDiscNumber > 1;

        if (!isMultiDisc) {
            return items;
        }

        boolean areTracksOnSequentialDiscs = SDITrackUtil.areSequentialDiscs(tracks).getA();

        // Walks backwards so that each insertion lands after the indexes still to be visited,
        // keeping items aligned with tracks below that point. For discs [1,1,2,2,2], the change at
        // index 1 inserts a disc 2 heading at items index 2, and after the loop a disc 1 heading
        // goes in at 0, giving H1,t0,t1,H2,t2,t3,t4.
        int endOfDiscIndex = tracks.size() - 1;
        int currentDiscNumber = endDiscNumber; // starting on disc n
        while (endOfDiscIndex >= 0) {
            boolean isTrackOnDisc = tracks.get(endOfDiscIndex).getDiscNumber() == currentDiscNumber;

            if (!isTrackOnDisc) {

                String labelForTitle = formatHeadingTrackLabel(areTracksOnSequentialDiscs, currentDiscNumber, endDiscNumber);
                SDITrackListTrackAdapter.HeadingAdapterItem headingAdapterItem = new SDITrackListTrackAdapter.HeadingAdapterItem(labelForTitle);
                items.add(endOfDiscIndex +1, headingAdapterItem);

                currentDiscNumber = tracks.get(endOfDiscIndex).getDiscNumber();
            }

            endOfDiscIndex --;
        }

        String labelForTitle = formatHeadingTrackLabel(areTracksOnSequentialDiscs, startDiscNumber, endDiscNumber);
        SDITrackListTrackAdapter.HeadingAdapterItem headingAdapterItem = new SDITrackListTrackAdapter.HeadingAdapterItem(labelForTitle);
        // For discs [0,1] this gives t0,H1,t1: the disc 1 heading comes from the loop and disc 0
        // gets none.
        if (startDiscNumber != 0) {  // don't insert heading on disc 0
            items.add(0, headingAdapterItem);
        }

        return items;
    }

    /**
     * Uses the disc-n-of-m template only when the utility reports sequential discs; both numbers
     * are always passed as strings, and String.format ignores any argument the template does not
     * use.
     */
    private String formatHeadingTrackLabel(boolean areTracksOnSequentialDiscs, int discNumber, int endDiscNumber) {
        int titleRes = areTracksOnSequentialDiscs ? R.string._disc_n_of_m : R.string._disc_n;
        String labelForTitle = getString(titleRes);
        labelForTitle = String.format(labelForTitle, Integer.toString(discNumber), Integer.toString(endDiscNumber));
        return labelForTitle;
    }

    /**
     * When the on-device-only preference is set, modifies the given list in place and keeps only
     * tracks whose cache state is at least a cached stream track; a missing cache state counts as
     * NO_TRACK_CACHED.
     */
    private void filterDeviceOnly(List<SDITrack.TaggedTrack> tracks) {
		/* check device only */
        boolean filterDeviceOnly = mModel.getYourMusicModel().isShowOnDeviceOnly();

        if (!filterDeviceOnly) {
            return;
        }

        for (int i = 0 ; i < tracks.size() ; i++) {
            SDITrack.TaggedTrack track = tracks.get(i);

            boolean isCached = track.getCacheState(SDITrack.CacheState.NO_TRACK_CACHED).isStreamTrackCachedOrHigher();
            if (!isCached) {
                tracks.remove(i);
                // Steps back after a removal so the element shifted into index i is checked; for
                // example, removing index 2 of 5 then examines the old index 3.
                i --;
            }
        }
    }

    @Override
    public View getSnackBarRootView() {
        // Null until onCreateView binds the views.
        return mFragmentLayout;
    }

    private void updateView() {

        // Returns early when detached or before views are bound, so any state callback may call
        // it.
        if (!isAdded() || !mViewsInitialised) {
            return;
        }

        if (getListView().getEmptyView() != null) {
            getListView().getEmptyView().setVisibility(View.GONE);
        }

        // The overlay shows in UNINITIALISED and ERROR, and in LOADING only while no tracks are
        // listed, so reloading an already shown list keeps its rows visible.
        boolean showLoadingProgress = (mFragmentState == FragmentState.UNINITIALISED || mFragmentState == FragmentState.ERROR ||
                (mFragmentState == FragmentState.LOADING && mTracks.size() == 0));


        // place the loading view below the list header
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mLoadingLayout.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.topMargin = mListViewHeader.getHeight();
        }
        mLoadingLayout.requestLayout();

        // hide loading layout if needed
        mLoadingLayout.setVisibility((showLoadingProgress && mListViewHeader.getHeight() != 0)  ? View.VISIBLE : View.GONE);

        updateHeaderDownloadButton();
        updateViewReleaseDateReleaseLabel();
        updateViewArtistName();
        // Titles are parsed as HTML; the intent title is used until mRelease arrives, and with
        // neither the title is empty.
        mHeaderViewHolder.mReleaseTitleTextview.setText(mRelease != null ? Html.fromHtml(mRelease.getTitle()) : (mReleaseTitle != null ? Html.fromHtml(mReleaseTitle) : ""));

        SDIGenreModel genreModel = mModel.getGenreModel();
        // Genres are looked up only for a release of type 0, matching the genre refresh requested
        // in the info task, and are joined with commas into the tags view when that view exists.
        List<SDIGenre> releaseGenres = (mRelease != null && mRelease.getReleaseType() == 0) ? genreModel.getReleaseGenres(mRelease.getSdiId()) : null;
        boolean hasGenres = releaseGenres != null && releaseGenres.size() != 0;
        if (mHeaderViewHolder.mReleaseTagsTextView != null) {
            mHeaderViewHolder.mReleaseTagsTextView.setVisibility(hasGenres ? View.VISIBLE : View.GONE);
        }
        if (hasGenres && mHeaderViewHolder.mReleaseTagsTextView != null) {
            mHeaderViewHolder.mReleaseTagsTextView.setText(JSAArrayUtil.join(releaseGenres, ", "));
        }

        updateViewHeaderOptions();
        updateViewFooter();
        releaseUnavailableSnack();
    }

    private void releaseUnavailableSnack() {

        // A loaded release counts as unavailable when it has no tracks or its first track is
        // unavailable; the indefinite snackbar then offers a contact action that opens a URL from
        // resources.
        boolean isReleaseAvailable = (!JSAArrayUtil.isEmpty(mTracks) && mTracks.get(0).isAvailable());

        if (mFragmentState == FragmentState.LOADED && !isReleaseAvailable && !mHasUnavailableSnackShown) {
            mSnackBar = SDIUiTrackUtil.snackUserMessageAction(getActivity(),
                    getSnackBarRootView(),
                    getString(R.string.release_unavailable_msg),
                    R.color.sdi_release_status_negative,
                    getString(R.string.contact_us),
                    R.color.white_65,
                    Snackbar.LENGTH_INDEFINITE,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String releaseUnavailableUrl = getString(R.string.release_unavailable_url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(releaseUnavailableUrl));
                            startActivity(intent);
                        }
                    });
            mHasUnavailableSnackShown = true;
        }
    }

    private void updateHeaderDownloadButton() {
        // Unlike the click handler, downloaded and downloadable here also require the release to
        // be released; the button is visible only for an available, downloadable release that is
        // not yet downloaded.
        boolean                     isDownloaded                = mRelease != null && mRelease.isDownloaded() && mRelease.isReleased();
        boolean                     isDownloadable              = mRelease != null && mRelease.isDownloadable() && mRelease.isReleased();
        boolean                     isAvailable                 = mRelease != null && mRelease.isAvailable();
        boolean                     buttonVisible               = isDownloadable && !isDownloaded && isAvailable;
        mHeaderViewHolder.mDownloadButton.setVisibility(buttonVisible ? View.VISIBLE : View.GONE);
        SDIDownloadModel            model                       = mModel.getDownloadModel();
        boolean                     isEntireInQueue             = isDownloadable && !isDownloaded && model.isEntireFuzzyDownloadableReleaseInDownloadQueue(mReleaseId);
        // The _60 icon variant marks a release whose downloadable tracks are all queued.
        if (isEntireInQueue) {
            mHeaderViewHolder.mDownloadButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_download_white_60));
        } else {
            mHeaderViewHolder.mDownloadButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_download_white));
        }
    }

    private void updateViewArtistName() {
        if (!isAdded() || !mViewsInitialised) {
            return;
        }
        mHeaderViewHolder.mReleaseArtistTextView.setText(mArtistName);
    }

    private void updateViewHeaderOptions() {

        if (mHeaderViewHolder.mHeaderOptions == null) {
            return;
        }

        // Hides the wishlist entry and relabels the play-queue option as add-to, matching its
        // listener, which calls onAddToPlaylistClick.
        mHeaderViewHolder.mHeaderOptions.setWishlistVisibility(View.GONE);
        mHeaderViewHolder.mHeaderOptions.setPlayQueueText(getString(R.string.add_to));
    }

    private void updateViewFooter() {
        // Does nothing until the release row has loaded; the label comes only from mRelease.
        if (!isAdded() || !mViewsInitialised || mRelease == null) {
            return;
        }

        updateViewReleaseDateReleaseLabel();

        mFooterViewHolder.mLabelTextView.setText(mRelease.getLabel());
    }

    private void updateViewReleaseDateReleaseLabel() {
        if (!isAdded() || !mViewsInitialised) {
            return;
        }

        // The date row is hidden unless both the raw and the parsed release dates exist.
        boolean hasReleaseDate = mRelease != null && mRelease.getReleaseDate() != null && mRelease.getReleaseDateDate() != null;

        mFooterViewHolder.mReleaseDateTextView.setVisibility(hasReleaseDate ? View.VISIBLE : View.GONE);

        if (!hasReleaseDate) {
            return;
        }

        String formattedDate = SDIDateUtil.formatReleaseDate(mRelease.getReleaseDateDate());

        mFooterViewHolder.mReleaseDateTextView.setText(formattedDate);

        boolean isReleased = mRelease.isReleased();

        // warn user if not released
        if (mSnackBar == null && !isReleased) {
            showAlbumNotReleasedSnackBar();
        }
    }

    private void showAlbumNotReleasedSnackBar() {
        // Stores the snackbar in mSnackBar, which also keeps the date-based warning from appearing
        // afterwards.
        mSnackBar = SDIUiTrackUtil.snackUserTrackNotReleased(mRelease.getReleaseDateDate(), getActivity(), mFragmentLayout);
    }

    private boolean updateReleaseCoverImage() {

        return updateReleaseCoverImageSmall();
    }

    private boolean updateReleaseCoverImageSmall() {
        if (!isAdded() || !mViewsInitialised) {
            return false;
        }

        // update cover
        int dimensionsPx = SDICoverHelper.getReleaseImageSize(JSADimensionUtil.getDefaultDisplayWidth(SDIApplication.getApplication().getApplicationContext()));
        SDIVolleyImageLoaderUtil.loadReleaseImage(mReleaseCoverImageView, mReleaseImageUrl, 0, mReleaseId, true, dimensionsPx, dimensionsPx, true);
        return true;
    }

    /**
     * Queues every track of the release by release id; a release whose downloadable tracks are all
     * queued opens the download list instead.
     */
    private void onDownloadTracksClick() {
        boolean isGlobalNetworkConnected = SDIApplication.getDeviceState().isNetworkConnected();
        boolean isWifiConnected = SDIApplication.getDeviceState().isWifiConnected();

        boolean isEntireInQueue = mModel.getDownloadModel().isEntireFuzzyDownloadableReleaseInDownloadQueue(mReleaseId);
        if (isEntireInQueue) {
            SDIDownloadTrackListActivity.startActivity(getActivity());
            return;
        }

        boolean isNetworkDownloadPossible = SDIDownloadUtil.isNetworkDownloadPossible(isGlobalNetworkConnected, isWifiConnected);
        boolean isPrimaryStorageWritable = mModel.isStreamAndDownloadStorageFoldersWritable();
        // The toast only warns; the analytics event and the queueing still follow.
        if (!isNetworkDownloadPossible || !isPrimaryStorageWritable) {
            SDIDownloadUtil.toastUserDownloadImpossiblePlural(getActivity());
        }

        // track get all tracks from release event
        SDIAnalyticsUtil.trackEventDownloadAllPressed();

        mDownloadQueue.addTracksInReleaseWithId(mReleaseId);
    }

    private void onViewDownloadsClick(boolean isViewAll) {

        SDIDownloadTrackListActivity.startActivity(getActivity());
    }

    private void onReleaseArtistClick() {
        // Needs both artist ids and a name; mArtistSdiId is set only by the info task, so clicks
        // before it finishes do nothing.
        boolean isArtistAvailable = mArtistSdiId != -1L && mArtistId != -1L && mArtistName != null;

        if (!isArtistAvailable) {
            return;
        }

        SDIMusicArtistDetailsActivity.startActivityForResult(getActivity(), mArtistId, mArtistSdiId, mArtistName, mArtistImageUrl, mRelease.getReleaseType(), 1);
    }

    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        // Player changes redraw the rows; genre and whole-release download changes redraw the
        // header; queue changes also refresh the header button and the action mode.
        if (event.equals("current_track_item")) {
            notifyAdapterDataSetChanged();
        } else if (event.equals("player_state")) {
            notifyAdapterDataSetChanged();
        } else if (event.equals("release_genres")) {
            updateView();
        } else if (event.equals("download_queue_tracks")) {
            updateHeaderDownloadButton();
            notifyAdapterDataSetChanged();
            notifyInvalidateActionMode();
        } else if (event.equals("storage_folder_state")) {
            notifyAdapterDataSetChanged();
            notifyInvalidateActionMode();
        } else if (event.equals("show_on_device_only")) {
            // it's fine to just notify the loader of this change, as when it has finished fetching new data, if the
            // on device only option has been set, then it will only include tracks where there's a valid device file
            notifyLoaderContentChange();
        } else if (event.equals("entire_downloadable_releases")) {
            updateView();
        }
    }

    @Override
    protected BaseAdapter getActionModeAdapter() {
        return mAdapter;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {

        boolean result = super.onPrepareActionMode(actionMode, menu);
        if (!isAdded()) {
            return result;
        }

        // Track lookups go through the list's own adapter, so header, footer and heading positions
        // give null; the release's availability is passed along.
        SDIActionModeTrackUtil.TrackActionModeTrackTaggedListContainer actionModeTracks = new SDIActionModeTrackUtil.TrackActionModeTrackTaggedListContainer(getListView(), mRelease.isAvailable(), new SDIActionModeTrackUtil.TaggedTrackItemRetriever() {
            @Override
            public SDITrack.TaggedTrack getItemAtPosition(int position) {
                return getAdapterTrack(getListView().getAdapter(), position);
            }
        });
        // Returns true if either the base class or the track utility reported a change.
        return SDIActionModeTrackUtil.onPrepareTrackListActionMode(getActivity(), mModel, actionMode, menu, actionModeTracks) || result;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {

        // check has selected any tracks
        if (getCheckedItemCountCompat() == 0) {
            return false;
        }

        if (!isAdded()) {
            return false;
        }

        // check primary action items
        SDIActionModeTrackUtil.TrackActionModeTrackTaggedListContainer actionModeTracks = new SDIActionModeTrackUtil.TrackActionModeTrackTaggedListContainer(getListView(), mRelease.isAvailable(), new SDIActionModeTrackUtil.TaggedTrackItemRetriever() {
            @Override
            public SDITrack.TaggedTrack getItemAtPosition(int position) {
                return getAdapterTrack(getListView().getAdapter(), position);
            }
        });
        // The track utility handles the item first; items it does not handle fall back to the base
        // class.
        boolean actionResult = SDIActionModeTrackUtil.onTrackListActionItemClicked(getActivity(), mModel, actionMode, menuItem, actionModeTracks, mFragmentListener);
        if (actionResult) {
            return true;
        }

        return super.onActionItemClicked(actionMode, menuItem);
    }

    @Override
    protected boolean isOnItemClickable(int position) {
        // Throws for a position without an adapter item; a heading row reports its own enabled
        // flag.
        SDITrackListTrackAdapter.AdapterItem item = getAdapterItem(getListView().getAdapter(), position);
        if (item == null) {
            throw new NullPointerException("adapter item cannot be null");
        }

        return item.isEnabled();
    }

    @Override
    protected int[] getActionModeMenuResourceIds() {
        return new int[]{R.menu.music_action_mode_menu};
    }

    private void notifyLoaderContentChange() {
        if (mLoader == null) {
            return;
        }

        // Reloads at once if the loader is started, or on its next start otherwise, and marks the
        // fragment LOADING; does nothing before the loader exists.
        mLoader.onContentChanged();

        mFragmentState = FragmentState.LOADING;
    }

    private void notifyAdapterDataSetChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void notifyInvalidateOptionsMenu() {
        if (isAdded()) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    private void notifyInvalidateActionMode() {
        invalidateActionMode();
    }

    @Override
    public void onReceiveBroadcast(String action, Intent intent) {
        // Locker progress and local track deletion reload the tracks; network changes redraw rows
        // and the action mode; the two cache broadcasts apply only when their release id equals
        // this release.
        switch (action) {
            case "uk.co.braratra.android.library.service.LOCKER_ACTION_FINISHED":
                notifyLoaderContentChange();
                break;
            case "uk.co.braratra.android.library.service.LOCKER_ACTION_PAGE_PROCESSED":
                notifyLoaderContentChange();
                break;
            case "network_state_changed":
                notifyAdapterDataSetChanged();
                notifyInvalidateActionMode();
                break;
            case "track_cache_state_updated": {
                long releaseId = intent.getLongExtra("broadcast_extra_release_id", -1L);
                if (releaseId == mReleaseId) {
                    notifyLoaderContentChange();
                }
                break;
            }
            case "release_cache_state_updated": {
                final long releaseId = intent.getLongExtra("broadcast_extra_release_id", -1L);
                if (releaseId == mReleaseId) {
                    // A release-level change refreshes the release info without forcing a track
                    // reload, unless the loader's release id differs.
                    updateReleaseInformation(false);
                }
                break;
            }
            case "local_releases_deleted": {

                long[] releaseIds = intent.getLongArrayExtra("broadcast_extra_release_ids");
                // Deleting this release locally closes the host activity.
                if (JSAArrayUtil.contains(releaseIds, mReleaseId) && isAdded()) {
                    getActivity().finish();
                }
                break;
            }
            case "local_tracks_deleted":
                notifyLoaderContentChange();
                break;
        }
    }

    /**
     * Fetches formats for the current mTracks on an IO thread and applies the text on the main
     * thread, keeping the subscription in mSubscriptionPool. Errors are ignored, and an empty
     * result leaves the formats view as it was.
     */
    public void getTrackFormats() {
        mSubscriptionPool.subscribe(mDataHub.getTrackFormatsForTracks(mTracks).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()),
                new Action1<List<SDIFormat>>() {
                    @Override
                    public void call(List<SDIFormat> formats) {
                        String headerText = getHeaderTextForFormats(formats);

                        // show formats text
                        if (!TextUtils.isEmpty(headerText)) {
                            mHeaderViewHolder.mFormatsTextView.setVisibility(View.VISIBLE);
                            mHeaderViewHolder.mFormatsTextView.setText(headerText);
                        }
                    }

                    // Joins the non-empty long descriptions with bullet separators, skipping any
                    // already present as a substring of the text built so far, and appends the
                    // explicit label if anything was written; for example, FLAC, MP3, FLAC gives
                    // "FLAC • MP3".
                    public String getHeaderTextForFormats(List<SDIFormat> formats) {

                        StringBuilder formatBuilder = new StringBuilder();
                        for (int i = 0; i < formats.size(); i++) {
                            String string = formats.get(i).getLongDescription();
                            if (!TextUtils.isEmpty(string) && !formatBuilder.toString().contains(string)) {
                                if (i != 0) {
                                    formatBuilder.append(" \u2022 ");
                                }
                                formatBuilder.append(string);
                            }
                        }
                        if (formatBuilder.length() > 0 && mRelease.isExplicit()) {
                            formatBuilder.append(" \u2022 ");
                            formatBuilder.append(getString(R.string.explicit));
                        }

                        return formatBuilder.toString();
                    }
                },
                new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // errors are ignored
                    }
                });
    }

    /**
     * Implemented by the host activity, which onAttach casts to this type; it also carries the
     * action-mode track callbacks passed to SDIActionModeTrackUtil.
     */
    public interface FragmentListener extends SDIActionModeTrackUtil.ActionModeTrackListener {

        /**
         * @return Get a root view which can host a snack.
         */
        View getSnackBarRootView();

        /**
         * @return Get the helper which can help with tinting components.
         */
        SDITintHelper getTintHelper();

        /**
         * Called when the music player view should be expanded.
         */
        void onExpandMusicPlayer();

    }

}
