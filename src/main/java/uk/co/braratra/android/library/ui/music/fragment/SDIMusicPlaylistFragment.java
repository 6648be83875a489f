/*
 * Shows the tracks of one playlist, chosen by the id and name extras of the host Activity's
 * intent, with the value -20 switching fetching, deletion, reordering and renaming to the
 * downloaded-tracks behaviour. Tracks are fetched through data hub observables that work on the io
 * scheduler and deliver on the main thread, and each result refills the single mTracks list that
 * the recycler adapter also holds. Deletions, swipe removals and several model property change
 * events lead back to fetchTracks, so the list on screen is rebuilt from the data hub instead of
 * being edited locally. The collapsing header shows up to four shuffled album art images, and
 * updateView sets the visibility of the shuffle and download-all buttons. The views must be bound
 * in onCreateView before onActivityCreated configures them, and the adapter must exist before the
 * first fetch result arrives.
 */
package uk.co.braratra.android.library.ui.music.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImagePackage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAKeyboardUtil;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDITrackHelper;
import uk.co.braratra.android.library.datahub.SDIDataHub;
import uk.co.braratra.android.library.datahub.SDIDatabaseHub;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.eo.SDIPlaylist;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.database.job.playlist.launcher.SDIDatabasePlaylistJobLauncher;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.model.SDIStreamModel;
import uk.co.braratra.android.library.playlist.SDIPlayableDataPlaylistTrack;
import uk.co.braratra.android.library.ui.core.SDIActionModeRecyclerBaseFragment;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.adapter.SDIPlaylistTrackRecyclerAdapter;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueTracksForPlayAsyncTask;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIDownloadUtil;
import uk.co.braratra.android.library.util.SDITrackUtil;
import uk.co.braratra.android.library.util.SDIUiTrackUtil;
import uk.co.braratra.android.library.util.recyclerutil.SimpleItemTouchHelperCallback;

/**
 * This Fragment displays all the tracks for a given playlist.
 * The playlist to view is specified by the EXTRA_PLAYLIST_ID and EXTRA_PLAYLIST_NAME extras of the
 * host Activity's <code>Intent</code>.
 */
public class SDIMusicPlaylistFragment extends SDIActionModeRecyclerBaseFragment
    implements SDIPlaylistTrackRecyclerAdapter.PlaylistAdapterListener, JSAOnEventListener<JSAPropertyChangeEvent>,
    SDIRenamePlaylistDialogFragment.RenamePlaylistFragmentListener, AppBarLayout.OnOffsetChangedListener {

    /*
     *
     * ENUMS
     *
     */
    enum PLAYLIST_STATE {
        UNINITIALISED,
        LOADING,
        FINISHED,
        SAVING,
        ERROR
    }

    /*
     *
     * INTERFACES
     *
     */
    public interface FragmentListener {

        /**
         * Called when the user wants to expand the music player.
         */
        void onExpandMusicPlayer();
    }

    /*
     *
     * DICTIONARY
     *
     */
    private SDIPlaylistTrackRecyclerAdapter mAdapter;
    /**
     * Becomes true only after ButterKnife has bound the views; updateView returns early until
     * then, because fetch callbacks could otherwise reach views that are not yet bound.
     */
    private boolean mViewsInitialised;
    /**
     * Stays -1 when the host intent is null or has no id extra; -20 selects the downloaded tracks
     * playlist, and any other value is treated as a database playlist.
     */
    private long mPlaylistId = -1;
    /**
     * Starts as UNINITIALISED, becomes FINISHED when a fetch stream completes and ERROR when a
     * fetch fails.
     */
    PLAYLIST_STATE mState = PLAYLIST_STATE.UNINITIALISED;
    /**
     * The list object the adapter was constructed with; it is final and refilled in place so the
     * adapter keeps the same reference, and its indices are the adapter positions used by clicks,
     * selections and drags.
     */
    private final List<SDIPlayableItem> mTracks = new ArrayList<>();
    /**
     * Replaced by a new subscriber on every fetchTracks call, so onDestroy can unsubscribe only
     * the most recent fetch.
     */
    private Subscriber<List<? extends SDIPlayableItem>> mGetTracksSubscriber;
    /**
     * Shared by bulk deletion from action mode and single-row removal in onItemRemoved; whichever
     * ran last is the one held here.
     */
    private Subscriber<SDIPlaylist> mDeletePlaylistTracksSubscriber;
    /**
     * Unsubscribed in onDestroy, like the other two subscribers.
     */
    private Subscriber<Boolean> mDeleteDownloadedTracksSubscriber;
    /**
     * Source of property change events, received between onStart and onStop, and also queried for
     * stream, storage and sync settings.
     */
    @Inject
    SDIApplicationModel mModel;
    /**
     * Receives locker track ids for single-track, row-click and download-all requests.
     */
    @Inject
    SDIDownloadQueue mDownloadQueue;
    /**
     * Supplies every fetch and delete observable used in this fragment.
     */
    @Inject
    SDIDataHub mDataHub;
    /**
     * The host Activity cast in onActivityCreated; used to expand the player when a row click
     * resolves to NAVIGATE_TO_PLAYER.
     */
    private FragmentListener mFragmentListener;
    /**
     * Its bottom padding is driven by the app bar offset listener created in onActivityCreated.
     */
    @BindView(R.id.uber_listview)
    RecyclerView mRecyclerView;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.main_layout)
    ViewGroup mContentLayout;
    @BindView(R.id.download_all_button)
    ImageView mDownloadAllImageView;
    @BindView(R.id.edit_playlist_button)
    ImageView mEditImageView;
    @BindView(R.id.header_collapsing_toolbar)
    CollapsingToolbarLayout mCollapsingToolbarLayout;
    @BindView(R.id.header_appbar)
    AppBarLayout mAppBarLayout;
    /**
     * Persists drag-and-drop reordering through movePlaylistTrack.
     */
    @Inject
    SDIDatabasePlaylistJobLauncher mDatabasePlaylistJobLauncher;
    /**
     * Taken from the intent extra, then replaced by setPlaylistName after a rename.
     */
    private String mPlaylistName;
    /**
     * Created only when reordering is allowed, which means only when mPlaylistId is not -20.
     */
    private ItemTouchHelper mTouchHelper;
    /**
     * The four header art views; each is paired with the AlbumArtListener of the same number in
     * configureAlbumArt.
     */
    SDIVolleyNetworkImageView mAlbumArt1;
    SDIVolleyNetworkImageView mAlbumArt2;
    SDIVolleyNetworkImageView mAlbumArt3;
    SDIVolleyNetworkImageView mAlbumArt4;
    /**
     * Each listener wraps one header view and owns the image package that loadAlbumArtImages
     * passes to the loader.
     */
    private AlbumArtListener mAlbumArt1Listener;
    private AlbumArtListener mAlbumArt2Listener;
    private AlbumArtListener mAlbumArt3Listener;
    private AlbumArtListener mAlbumArt4Listener;
    @BindView(R.id.shuffle_fab)
    FloatingActionButton mShuffleFab;
    /**
     * Kept in a field so the padding listener added in onActivityCreated stays referenced for the
     * fragment's lifetime.
     */
    private AppBarLayout.OnOffsetChangedListener mOnOffsetChangedListener;


    /**
     * Android recreates fragments through a public no-argument constructor, so arguments arrive
     * through the host intent instead.
     */
    public SDIMusicPlaylistFragment() {

        // no-args constructor.
    }


    /*
     *
     * LIFECYCLE
     *
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstance) {

        // inflate views, populate the dynamic dictionary instance variables.
        final View view = inflater.inflate(R.layout.music_playlistview_fragment, container, false);
        // Fills every @BindView field from the inflated layout; nothing that touches those fields
        // may run before this.
        ButterKnife.bind(this, view);
        // Marks the views as bound, which lets updateView run.
        mViewsInitialised = true;
        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        // The host Activity must implement FragmentListener, otherwise this cast throws
        // ClassCastException.
        mFragmentListener = (FragmentListener) getActivity();
        ((SDIBaseActivity)getActivity()).setSupportActionBar(mToolbar);
        ((SDIBaseActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A retained instance survives configuration changes, so fields such as mTracks and
        // mPlaylistId keep their values while onCreateView inflates and binds fresh views.
        super.setRetainInstance(true);
        super.setHasOptionsMenu(true);
        // With a null intent the id falls back to -1 and the name to an empty string; with an
        // intent that lacks the name extra, getStringExtra returns null.
        final boolean isValidIntent = getActivity().getIntent() != null ? true : false;
        mPlaylistId = isValidIntent ? getActivity().getIntent().getLongExtra("EXTRA_PLAYLIST_ID", -1) : -1;
        mPlaylistName = isValidIntent ? getActivity().getIntent().getStringExtra("EXTRA_PLAYLIST_NAME"): "";

        // set the collapsing toolbar title, and pad the recycler view to match the header's
        // scroll offset.
        mCollapsingToolbarLayout.setTitle(mPlaylistName);
        // verticalOffset is 0 when the header is fully expanded and falls to minus the total
        // scroll range when it is collapsed, so the padding runs from the full range down to 0;
        // for example, a range of 300 and an offset of -100 give a bottom padding of 200.
        mOnOffsetChangedListener = new AppBarLayout.OnOffsetChangedListener() {

            @Override
            public void onOffsetChanged(final AppBarLayout appBarLayout, final int verticalOffset) {
                // The padding depends only on the current offset, so repeated callbacks with the
                // same offset give the same result.
                mRecyclerView.setPadding(0, 0, 0, verticalOffset + appBarLayout.getTotalScrollRange());
                mRecyclerView.requestLayout();
            }
        };
        // This listener only adjusts padding; configureAppBar adds the fragment itself as a second
        // listener, which handles toolbar tint.
        mAppBarLayout.addOnOffsetChangedListener(mOnOffsetChangedListener);

        // Must run after mPlaylistId is read, because it decides reordering, and before
        // fetchTracks, because fetch callbacks call mAdapter.notifyDataSetChanged.
        configureRecyclerView();
        // Creates the album art listeners that the Runnable posted by updateView later passes to
        // loadAlbumArtImages.
        configureAlbumArt();
        // Reads mPlaylistId to hide the rename button for the downloaded tracks playlist, so it
        // also depends on the intent being read first.
        configureButtons();

        // shuffle fab.
        mShuffleFab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onShuffleClick();
            }
        });

        // fetch the tracks in the playlist, configure the view with them.
        fetchTracks();
        // Registered after the first fetch has been started; the tint callback only changes
        // toolbar colours and does not depend on the track list.
        configureAppBar();
    }
    /**
     * Called when the Fragment is started.  Registers for model property change events.
     */
    @Override
    public void onStart() {
        // Listening only while started means that events arriving while the fragment is stopped
        // trigger no fetch; the next refresh comes from a later event.
        mModel.registerListener(this);
        super.onStart();
    }

    /**
     * Called when the Fragment is no longer started.  Unregisters from model property change events.
     */
    @Override
    public void onStop() {
        // Pairs with the registration in onStart.
        mModel.unregisterListener(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Unsubscribing all three pending streams stops late results from calling getActivity or
        // touching views after destruction; each is null-checked because it exists only after its
        // action has run once.
        super.onDestroy();
        if (mDeletePlaylistTracksSubscriber != null) {
            mDeletePlaylistTracksSubscriber.unsubscribe();
        }
        if (mGetTracksSubscriber != null) {
            mGetTracksSubscriber.unsubscribe();
        }
        if (mDeleteDownloadedTracksSubscriber != null) {
            mDeleteDownloadedTracksSubscriber.unsubscribe();
        }
    }
    /**
     * Enables fade-in on each header view and builds one listener per view with the host Activity
     * as context.
     */
    private void configureAlbumArt() {
        mAlbumArt1.setFadeIn(true);
        mAlbumArt1Listener = new AlbumArtListener(getActivity(), mAlbumArt1);
        mAlbumArt2.setFadeIn(true);
        mAlbumArt2Listener = new AlbumArtListener(getActivity(), mAlbumArt2);
        mAlbumArt3.setFadeIn(true);
        mAlbumArt3Listener = new AlbumArtListener(getActivity(), mAlbumArt3);
        mAlbumArt4.setFadeIn(true);
        mAlbumArt4Listener = new AlbumArtListener(getActivity(), mAlbumArt4);
    }
    /**
     * Wires the download-all and rename buttons to their handlers.
     */
    private void configureButtons() {

        // download button.
        mDownloadAllImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onDownloadAllClicked();
            }
        });

        // edit button.
        mEditImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onEditTitleClick();
            }
        });

        // disable playlist renaming for the downloaded tracks playlist.
        if (mPlaylistId == -20) {
            // The downloaded tracks playlist cannot be renamed, so its edit button is removed from
            // the layout.
            mEditImageView.setVisibility(View.GONE);
        }
    }
    /**
     * Adds the fragment itself as an offset listener so onOffsetChanged below can retint the
     * toolbar items.
     */
    private void configureAppBar() {
        mAppBarLayout.addOnOffsetChangedListener(this);
    }
    /**
     * Offsets from 0 to -4, which means the header is nearly fully expanded, select the store icon
     * tint; for example -3 picks sdi_toolbar_store_icon_tint, while -10 picks
     * sdi_toolbar_music_cast_tint.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        if (verticalOffset > -5) {
            ((SDIBaseActivity)getActivity()).getTintHelper().setToolbarItemColor(
                getResources().getColor(R.color.sdi_toolbar_store_icon_tint));
        } else {
            ((SDIBaseActivity)getActivity()).getTintHelper().setToolbarItemColor(
                getResources().getColor(R.color.sdi_toolbar_music_cast_tint));
        }
    }
    /**
     * Sets up a vertical linear list backed by mTracks and attaches drag support only when the
     * playlist can be reordered.
     */
    private void configureRecyclerView() {

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);  // linear layout is vertical by default
        // Asks the parent views not to intercept the current touch gesture.
        mRecyclerView.requestDisallowInterceptTouchEvent(true);

        // create an adapter for this list which is told when the user has clicked it.
        // tracks can be re-arranged unless this is the downloaded tracks playlist.
        final boolean canReorderTracks = mPlaylistId == -20 ? false : true;
        // The adapter gets the mTracks reference, so it sees every later in-place refill, and it
        // calls back into this fragment for clicks, drags, removals and downloads.
        mAdapter = new SDIPlaylistTrackRecyclerAdapter(getActivity(), mTracks, this, canReorderTracks);
        mRecyclerView.setAdapter(mAdapter);

        // configure the recycler view.
        if (canReorderTracks) {
            // The callback wraps the adapter; a drag is started explicitly from onDragClicked
            // through mTouchHelper.
            final SimpleItemTouchHelperCallback touchHelperCallback = new SimpleItemTouchHelperCallback(mAdapter);
            mTouchHelper = new ItemTouchHelper(touchHelperCallback);
            mTouchHelper.attachToRecyclerView(mRecyclerView);
        }
    }

    /*
     *
     *
     * FETCH TRACKS FOR THIS PLAYLIST.
     *
     *
     */
    private void fetchTracks() {

        // Each fetch builds a fresh subscriber: onNext replaces the list, onError sets ERROR, and
        // onCompleted marks FINISHED.
        mGetTracksSubscriber = new Subscriber<List<? extends SDIPlayableItem>>() {

            @Override
            public void onError(Throwable e) {
                onFetchTracksError(e);
            }

            @Override
            public void onNext(List<? extends SDIPlayableItem> onDeviceSdiPlayableItems) {
                onFetchTracksComplete(onDeviceSdiPlayableItems);
            }

            @Override
            public void onCompleted() {
                mState = PLAYLIST_STATE.FINISHED;
            }
        };

        // fetch downloaded tracks (mPlaylistId == -20).
        // fetch playlist tracks.
        if (mPlaylistId == -20) {
            // For the downloaded tracks playlist the list comes from the recently downloaded
            // tracks query instead of a playlist lookup.
            fetchDownloadedTracks();
        } else {
            fetchPlaylistTracks();
        }
    }
    /**
     * Loads the tracks of mPlaylistId using the current preferences and your-music models; the
     * query runs on the io scheduler and results are delivered on the main thread, where views may
     * be changed.
     */
    private void fetchPlaylistTracks() {
        mDataHub.getPlaylistTracks(mPlaylistId, SDIApplication.getApplicationModel().getPreferencesModel(),
            SDIApplication.getApplicationModel().getYourMusicModel()).subscribeOn(Schedulers.io()).observeOn(
            AndroidSchedulers.mainThread()).subscribe(mGetTracksSubscriber);
    }
    /**
     * Uses the same subscriber, so both sources feed the same onNext and onError handlers.
     */
    private void fetchDownloadedTracks() {
        mDataHub.getRecentlyDownloadedTracks().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(mGetTracksSubscriber);
    }
    /**
     * A snackbar is shown only for PlaylistDatabaseException; every error sets ERROR, refreshes
     * the view from whatever mTracks still holds and rebuilds the options menu.
     */
    private void onFetchTracksError(final Throwable error) {
        if (error instanceof SDIDatabaseHub.PlaylistDatabaseException) {
            SDIUiTrackUtil.snackNegativeUserMessage(
                getActivity(), mContentLayout, getString(R.string.unexpected_problem));
        }
        mState = PLAYLIST_STATE.ERROR;
        updateView();
        getActivity().invalidateOptionsMenu();
    }
    /**
     * Clearing and refilling mTracks in place keeps the adapter's reference valid; the adapter is
     * notified before updateView so the rows and header match the new list.
     */
    private void onFetchTracksComplete(final List<? extends SDIPlayableItem> onDeviceSdiPlayableItems) {

        // the tracks in the playlist have loaded.
        // add them to the appropriate adapter.
        // invalidate the options menu.
        mTracks.clear();
        mTracks.addAll(onDeviceSdiPlayableItems);
        mAdapter.notifyDataSetChanged();
        updateView();
        getActivity().invalidateOptionsMenu();
    }
    /**
     * Refreshes the header art, the shuffle button and the download-all button from mTracks; it is
     * called after fetches, after errors and on sync events.
     */
    public void updateView() {

        // we are not yet added to an Activity or views have not yet been initialised.
        if (!isAdded() || !mViewsInitialised) {
            return;
        }

        // track art.
        updateAlbumArtVisibility(mAlbumArt2, mAlbumArt3, mAlbumArt4, mTracks);
        // The load is posted to mAlbumArt1's message queue, so it runs later on the UI thread; the
        // display width in pixels is looked up inside the Runnable and passed for both size
        // arguments.
        mAlbumArt1.post(new Runnable() {
            @Override
            public void run() {
                loadAlbumArtImages(mAlbumArt1Listener, mAlbumArt2Listener, mAlbumArt3Listener,
                    mAlbumArt4Listener, JSADimensionUtil.getDefaultDisplayWidth(SDIApplication.getApplication()
                    .getApplicationContext()), JSADimensionUtil.getDefaultDisplayWidth(
                    SDIApplication.getApplication().getApplicationContext()), mTracks);
            }
        });

        // only show the shuffle button when there are tracks.
        if (mShuffleFab != null) {
            // An empty list hides the shuffle button, so it cannot be used to queue nothing.
            if (!JSAArrayUtil.isEmpty(mTracks)) {
                mShuffleFab.setVisibility(View.VISIBLE);
            } else {
                mShuffleFab.setVisibility(View.GONE);
            }
        }

        // download all button.
        final int allPlaylistTracksDownloaded = allPlaylistTracksDownloaded() ? View.GONE : View.VISIBLE;
        // allPlaylistTracksDownloaded returns true for an empty list, so the button is also hidden
        // when there are no tracks.
        mDownloadAllImageView.setVisibility(allPlaylistTracksDownloaded);
    }
    /**
     * Counts tracks with a non-empty raw cover url, stopping at four, and shows art views 2 to 4
     * only for as many covers as exist; view 1 is never hidden. For example, two tracks with
     * covers leave view 2 visible and views 3 and 4 gone.
     */
    public static void updateAlbumArtVisibility(View imageView2, View imageView3, View imageView4,
                                                List<? extends SDIPlayableItem> tracks) {
        int cachedArts = 0;
        for (SDIPlayableItem track : tracks) {
            if (!TextUtils.isEmpty(track.getRawCoverUrl())) {
                cachedArts++;
            }

            // at most four album art images are shown.
            if (cachedArts == 4) {
                // Reaching four ends the scan early, since more covers would change no visibility.
                break;
            }
        }

        // hide sequential image views.
        imageView2.setVisibility(cachedArts > 1 ? View.VISIBLE : View.GONE);
        // A count of 3 shows view 3; a count of 2 or fewer hides it.
        imageView3.setVisibility(cachedArts > 2 ? View.VISIBLE : View.GONE);
        imageView4.setVisibility(cachedArts > 3 ? View.VISIBLE : View.GONE);
    }
    /**
     * Takes up to four (release id, cover url) pairs from a shuffled copy of tracks, preferring
     * the url sized to widthPx over the raw url. Pair i is loaded into the view of listener i+1,
     * and with no pairs only listener1's view gets the default background.
     */
    public static void loadAlbumArtImages(AlbumArtListener listener1, AlbumArtListener listener2,
                                          AlbumArtListener listener3, AlbumArtListener listener4,
                                          int widthPx, int heightPx, List<? extends SDIPlayableItem> tracks) {

        // collect the release id and cover url of up to four shuffled tracks.
        // throw this album art on screen.
        List<JSATuple<Long, String>> albumArtTuples = new ArrayList<>();
        // Shuffling a copy leaves the caller's list untouched; shuffling mTracks itself would
        // reorder the adapter's rows.
        final List<SDIPlayableItem> playableTracks = new ArrayList<>(tracks);
        Collections.shuffle(playableTracks);  // pick different album art each time.
        for (SDIPlayableItem track : playableTracks) {

            // use the sized cover art if possible, non-dimensioned if not.
            if (!TextUtils.isEmpty(track.getCoverUrl(widthPx))) {
                // Each pair stores the release id as A and the url as B, the order later read by
                // getA and getB.
                albumArtTuples.add(new JSATuple<>(track.getExternalReleaseId(), track.getCoverUrl(widthPx)));
            } else if (!TextUtils.isEmpty(track.getRawCoverUrl())) {
                albumArtTuples.add(new JSATuple<>(track.getExternalReleaseId(), track.getRawCoverUrl()));
            }

            // stop when we've got 4 art strings.
            if (albumArtTuples.size() == 4) {
                // Four pairs fill every header view, so the scan ends there.
                break;
            }
        }

        // default background.
        if (albumArtTuples.size() == 0) {
            // Only the first view gets the fallback image; views 2 to 4 keep whatever visibility
            // updateAlbumArtVisibility gave them.
            listener1.getImageView().setImageResource(R.drawable.img_player_background_large);
            return;
        }

        // load the album artwork into up to 4 image views.
        for (int i = 0 ; i < 4; i++) {

            // no more album art strings?
            if (i == albumArtTuples.size()) {
                // Stops at the number of pairs found; with two pairs, views 1 and 2 are loaded and
                // the loop ends at i equal to 2.
                break;
            }

            // load the album art for this image view.
            final JSATuple<Long, String> artPair = albumArtTuples.get(i);
            // Maps the index to the listener of the same position; each call passes that
            // listener's image package, the listener itself, the url and the release id along with
            // the requested size.
            switch(i) {
                case(0): {
                    SDIVolleyImageLoaderUtil.loadReleaseImage(listener1.getNetworkImagePackage(),
                        listener1, artPair.getB(), 0, artPair.getA(), false, widthPx, heightPx);
                }
                break;
                case(1): {
                    SDIVolleyImageLoaderUtil.loadReleaseImage(listener2.getNetworkImagePackage(),
                        listener2, artPair.getB(), 0, artPair.getA(), false, widthPx, heightPx);
                }
                break;
                case(2): {
                    SDIVolleyImageLoaderUtil.loadReleaseImage(listener3.getNetworkImagePackage(),
                        listener3, artPair.getB(), 0, artPair.getA(), false, widthPx, heightPx);
                }
                break;
                case(3): {
                    SDIVolleyImageLoaderUtil.loadReleaseImage(listener4.getNetworkImagePackage(),
                        listener4, artPair.getB(), 0, artPair.getA(), false, widthPx, heightPx);
                }
                break;
            }
        }
    }

    /**
     * Queues every listed track as a new, shuffled queue and starts playback, showing a dialog
     * while the task works.
     */
    private void onShuffleClick() {

        // we should not react to button presses when we are detached from our host Activity.
        if (!isAdded()) {
            return;
        }

        // shuffle the tracks list this fragment is currently displaying.
        // exit action mode.
        SDIAnalyticsUtil.trackEventPlayShufflePlaylistsFabPressed();
        // Ends any row selection before the queue is replaced.
        finishActionMode();
        // The builder is given mTracks itself; the list must not change while the task is being
        // set up.
        final SDIQueueTracksForPlayAsyncTask.Builder builder = new SDIQueueTracksForPlayAsyncTask.Builder(mTracks);
        builder.setNewQueue(true);
        builder.setStartPlaying(true);
        builder.setShowDialog(true, getActivity());
        builder.setShuffle(true);
        new SDIQueueTracksForPlayAsyncTask(getActivity(), builder).execute();
    }


    /*
     *
     * ACTION MODE (LONGCLICK DELETE)
     *
     */
    @Override
    protected RecyclerView.Adapter getAdapter() {
        // Supplies the adapter to the action mode base class for selection handling.
        return mAdapter;
    }
    @Override
    protected Toolbar getToolbar() {
        return mToolbar;
    }
    @Override
    protected int[] getActionModeMenuResourceIds() {
        return new int[]{R.menu.playlist_action_mode_menu};
    }
    @Override
    protected CharSequence getActionModeTitle() {
        // The action mode title is the selection count as text, for example "3" when three rows
        // are selected.
        return String.valueOf(getSelectedCount());
    }
    /**
     * Handles the delete action from the long-press action mode; other menu items go to the base
     * class.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

        // nothing selected.
        if (getSelectedCount() == 0) {
            // Returning false here leaves the action mode open without acting.
            return false;
        }

        // delete playlist tracks.
        if (item.getItemId() == R.id.delete) {

            // delete the on-disk files if this is the downloaded tracks playlist, otherwise
            // remove the tracks from the playlist.
            if (mPlaylistId == -20) {
                // For the downloaded tracks playlist, delete removes the selected tracks from the
                // device instead of from a playlist.
                deleteDownloadedTracks(getSelectedPositions());
            } else {
                deletePlaylistTracks(getSelectedPositions());
            }

            // exit action mode.
            mode.finish();
            // The action mode is finished before the asynchronous deletion reports back; the list
            // is refreshed later by fetchTracks.
            return true;
        }

        // Lets the base class handle any action item other than delete.
        return super.onActionItemClicked(mode, item);
    }
    /**
     * Builds one removePlaylistTrack observable per selected row and merges them into one stream.
     * Each item the merged stream emits shows a snackbar, sends a broadcast and refetches, and
     * completion notifies the adapter.
     */
    private void deletePlaylistTracks(final SparseBooleanArray selectedPositions) {

        SDIAnalyticsUtil.trackEventPlaylistsRemoveTracks(selectedPositions.size());
        List<Observable<SDIPlaylist>> deletionObservables = new ArrayList<>();

        // create a list of observables, fire all of them.
        for (int i = 0; i < mTracks.size(); i++) {

            // SparseBooleanArray.get returns false for positions that were never stored, so
            // unselected rows are skipped.
            if (!selectedPositions.get(i)) {
                continue;
            }

            // In a regular playlist every row is expected to be an SDIPlayableDataPlaylistTrack;
            // any other item type makes this cast throw ClassCastException.
            final SDIPlayableDataPlaylistTrack playlistTrack = (SDIPlayableDataPlaylistTrack) mTracks.get(i);
            deletionObservables.add(mDataHub.removePlaylistTrack(mPlaylistId, playlistTrack.getDatabaseId()));
        }

        // 'merge' the array, fire merged observable, handle the operations merged completion.
        final Observable<SDIPlaylist> mergedObservables = Observable.merge(deletionObservables)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        // Stored in the shared field so onDestroy can unsubscribe it while removals are still
        // pending.
        mDeletePlaylistTracksSubscriber = new Subscriber<SDIPlaylist>() {

            @Override
            public void onError(Throwable throwable) {
                // Only database exceptions produce a message; other errors end the stream without
                // telling the user.
                if (throwable instanceof SDIDatabaseHub.PlaylistDatabaseException) {
                    SDIUiTrackUtil.snackNegativeUserMessage(getActivity(), mContentLayout,
                        getString(R.string.unexpected_problem));
                }
            }

            @Override
            public void onNext(SDIPlaylist playlist) {

                // let the user know that the tracks were removed from the playlist.
                SDIUiTrackUtil.snackPositiveUserMessage(getActivity(), mContentLayout, selectedPositions.size() == 1 ?
                    getString(R.string.track_removed_from_playlist) :
                    getString(R.string.tracks_removed_from_playlist));

                // broadcast to any clients observing.
                JSABroadcastSender.sendBroadcast(getActivity(), "playlist_track_deleted_by_user_in_database");
                // The list is reloaded from the data hub rather than edited locally, so row
                // positions again match storage.
                fetchTracks();
            }

            @Override
            public void onCompleted() {
                // Runs once when every merged removal has finished.
                mAdapter.notifyDataSetChanged();
            }
        };

        // The merged observable already carries io and main-thread schedulers; the subscriber's
        // callbacks run on the main thread.
        mergedObservables.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(mDeletePlaylistTracksSubscriber);
    }
    /**
     * Collects the locker track ids of the selected rows in list order and deletes them from the
     * device in one data hub call; for example, selected rows 1 and 4 give the array [id of row 1,
     * id of row 4].
     */
    private void deleteDownloadedTracks(final SparseBooleanArray selectedPositions) {

        // The array is sized by the number of entries in the selection array, and listIndex fills
        // it from the front.
        long[] lockerTrackIds = new long[selectedPositions.size()];
        int listIndex = 0;
        for (int positionIndex = 0; positionIndex < mTracks.size(); positionIndex++) {
            if (!selectedPositions.get(positionIndex)) {
                continue;
            }
            lockerTrackIds[listIndex] = mTracks.get(positionIndex).getLockerTrackId();
            listIndex++;
        }

        // One observable covers every selected id.
        final Observable<Boolean> observable = mDataHub.deleteTracks(lockerTrackIds);
        List<Subscription> subscriptions = new ArrayList<>();
        // Kept in a field so onDestroy can unsubscribe it.
        mDeleteDownloadedTracksSubscriber = new Subscriber<Boolean>() {

            @Override
            public void onError(Throwable throwable) {
                // As with playlist removal, only database exceptions are reported to the user.
                if (throwable instanceof SDIDatabaseHub.PlaylistDatabaseException) {
                    SDIUiTrackUtil.snackNegativeUserMessage(getActivity(), mContentLayout,
                        getString(R.string.unexpected_problem));
                }
            }

            @Override
            public void onNext(Boolean onSuccess) {

                // The singular message is used when the selection array holds exactly one entry.
                SDIUiTrackUtil.snackPositiveUserMessage(getActivity(), mContentLayout, selectedPositions.size() == 1 ?
                    getString(R.string.track_removed_from_device) : getString(R.string.tracks_removed_from_device));
                // update the 'on disk' playlist in the UI if there are listeners.
                JSABroadcastSender.sendBroadcast(getActivity(), "local_tracks_deleted");
                // The broadcast lets other screens refresh, and fetchTracks reloads this list.
                fetchTracks();
            }

            @Override
            public void onCompleted() {
                // Redraws the rows once the deletion stream completes.
                mAdapter.notifyDataSetChanged();
            }
        };
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(mDeleteDownloadedTracksSubscriber);
    }


    /*
     *
     * RENAME PLAYLIST.
     *
     */
    public void processIntent(Intent intent) {

        // no-op.
    }
    /**
     * Called when the user has chosen to rename the title of this playlist.  A dialog is opened
     * from which the user chooses the new playlist name.
     */
    public void onEditTitleClick() {
        // The dialog receives the current name and id and calls setPlaylistName on this fragment
        // when the user confirms a new name.
        SDIRenamePlaylistDialogFragment.newInstance(mPlaylistName, mPlaylistId, this)
                .show(getFragmentManager().beginTransaction(), "RENAME_PLAYLIST_DIALOG");
    }
    /**
     * Applies a new name from the rename dialog to the field and the collapsing title.
     */
    @Override
    public void setPlaylistName(String playlistName) {

        // show the new name.
        mPlaylistName = playlistName;
        mCollapsingToolbarLayout.setTitle(playlistName);
        // Redraws the first adapter row after the rename.
        mAdapter.notifyItemChanged(0);
        // Closes the soft keyboard that the rename dialog used.
        JSAKeyboardUtil.hideKeyboard(getActivity());
    }


    /*
     *
     * DOWNLOADS.
     *
     */
    /**
     * Called when the 'Download' button beside a playlist track has been pressed, trigger
     * functionality to download the track.
     */
    @Override
    public void onDownloadItemButtonClick(int adapterPosition) {

        // adding to download queue.
        if (!isAdded()) {
            // Ignores clicks that arrive after the fragment has left its Activity.
            return;
        }
        // A negative position is rejected with an exception, while a position at or past the item
        // count is silently ignored below.
        if (adapterPosition < 0) {
            throw new IllegalArgumentException();
        }
        if (mAdapter != null && adapterPosition < mAdapter.getItemCount()) {
            // Adapter positions index mTracks directly because the adapter has no header or footer
            // rows.
            final SDIPlayableItem sdiPlayableItem = mTracks.get(adapterPosition);
            if (sdiPlayableItem == null) {
                return;
            }
            SDIAnalyticsUtil.trackEventDownloadTrackPressed();
            downloadItem(sdiPlayableItem);
        }
    }
    /**
     * Reads the current network and Wi-Fi state, shows a toast explaining why the item cannot be
     * downloaded when isDownloadable says no, then adds the item's locker id to the download
     * queue.
     */
    private void downloadItem(SDIPlayableItem sdiPlayableItem) {

        final boolean isNetworkConnected = SDIApplication.getDeviceState().isNetworkConnected();
        final boolean isWifiConnected = SDIApplication.getDeviceState().isWifiConnected();

        // let the user know when the download is not currently possible.
        if (!sdiPlayableItem.isDownloadable(isNetworkConnected, isWifiConnected, mModel)) {
            // The final argument 1 is the number of tracks the message refers to.
            SDIDownloadUtil.toastUserDownloadImpossible(getActivity(), isNetworkConnected,
                    isWifiConnected, mModel, 1);
        }

        // add item to queue.
        mDownloadQueue.addTrackWithId(sdiPlayableItem.getLockerTrackId());
    }


    /*
     *
     * REORDER OR REMOVE TRACKS
     *
     */
    @Override
    public void onDragClicked(RecyclerView.ViewHolder viewHolder) {
        // Starts a drag of the given row through the touch helper created in
        // configureRecyclerView.
        mTouchHelper.startDrag(viewHolder);
    }
    /**
     * Removes the row's track from the playlist in the database; on success it shows a snackbar,
     * broadcasts the change and refetches, so the visible list is rebuilt from storage.
     */
    @Override
    public void onItemRemoved(int position) {
        // update playlist.
        SDIPlayableItem sdiDataPlaylistTrack = mTracks.get(position);
        // Like bulk deletion, this requires the row to be an SDIPlayableDataPlaylistTrack.
        Observable<SDIPlaylist> removePlaylistTrackObservable = mDataHub.removePlaylistTrack(mPlaylistId,
            ((SDIPlayableDataPlaylistTrack) sdiDataPlaylistTrack).getDatabaseId());
        // Overwrites any earlier deletion subscriber, so onDestroy unsubscribes only this newest
        // one.
        mDeletePlaylistTracksSubscriber = new Subscriber<SDIPlaylist>() {

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable error) {
                if (error instanceof SDIDatabaseHub.PlaylistDatabaseException) {
                    SDIUiTrackUtil.snackNegativeUserMessage(getActivity(), mContentLayout,
                        getString(R.string.unexpected_problem));
                }
            }

            @Override
            public void onNext(SDIPlaylist playlist) {

                // let the user know that the track was removed from the playlist.
                SDIUiTrackUtil.snackPositiveUserMessage(getActivity(), mContentLayout,
                    getString(R.string.track_removed_from_playlist));
                // broadcast to any clients observing.
                JSABroadcastSender.sendBroadcast(getActivity(), "playlist_track_deleted_by_user_in_database");
                // Refetching restores the list to what the database holds after the removal.
                fetchTracks();
            }
        };
        removePlaylistTrackObservable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(mDeletePlaylistTracksSubscriber);
    }
    /**
     * Passes the adapter positions of the move straight to the job launcher, which reorders the
     * stored playlist, then records the reorder for analytics.
     */
    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        // reorder playlist database.
        mDatabasePlaylistJobLauncher.movePlaylistTrack(mPlaylistId, fromPosition, toPosition);
        SDIAnalyticsUtil.trackEventPlaylistsReorderTracks();
    }


    /*
     *
     * IMPLEMENTS JSAOnEventListener<JSAPropertyChangeEvent>
     *
     */
    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        // Download queue, download completion and local-music visibility events all refetch the
        // list.
        if (event.equals("download_queue_tracks")) {
            fetchTracks();
        }
        else if (event.equals("track_download_complete")) {
            fetchTracks();
        }
        else if (event.equals("show_on_device_only")) {
            fetchTracks();
        }
        else if (event.equals("show_local_music")) {
            fetchTracks();
        }
        else if (event.equals("sync_playlists_running")) {
            // A sync event refetches only while a playlist sync is running, but refreshes the
            // header and buttons in every case.
            if (mModel.isSyncPlaylistsRunning()) {
                fetchTracks();
            }
            updateView();
        }
        else if (event.equals("current_track_item")) {
            // Current track and player state changes only redraw the rows; the list contents stay
            // the same.
            mAdapter.notifyDataSetChanged();
        }
        else if (event.equals("player_state")) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Called when the user clicks on a row.  Play or add to queue the track.
     */
    @Override
    public boolean onItemClick(View view, int position) {

        // The base class returns true while action mode is active, where a click toggles the row's
        // selection instead of playing it.
        final boolean isActionMode = super.onItemClick(view, position);
        if (isActionMode) {
            return false;
        }
        final FragmentActivity activity = getActivity();
        // The clicked position indexes mTracks directly, as with download clicks.
        final SDIPlayableItem sdiPlayableItem = mTracks.get(position);
        // The adapter item count is passed to the unplayable-track message as the number of queue
        // items.
        final int numberOfQueueItems = mAdapter.getItemCount();
        final long lockerTrackId = sdiPlayableItem.getLockerTrackId();
        final SDIStreamModel streamModel = mModel.getStreamModel();
        final boolean isNetworkConnected = SDIApplication.getDeviceState().isNetworkConnected();
        final boolean isWifiConnected = SDIApplication.getDeviceState().isWifiConnected();
        final boolean doesStreamOverMobile = streamModel.isStreamOverMobileNetworkEnabled();
        // Falls back to NO_TRACK_CACHED when the item has no locker cache state of its own.
        final SDITrack.CacheState lockerCacheState = sdiPlayableItem.getLockerTrackCacheState(
            SDITrack.CacheState.NO_TRACK_CACHED);

        // The track decides the action from connectivity and the model; every handled branch
        // consumes the click by returning true.
        final SDITrackUtil.TrackRowClickAction trackRowClickAction = sdiPlayableItem.getTrackRowClickAction(
            activity, isNetworkConnected, isWifiConnected, mModel);
        if (trackRowClickAction.equals(SDITrackUtil.TrackRowClickAction.TOAST_TRACK_NOT_RELEASED)) {

            SDIUiTrackUtil.snackUserTrackNotReleased(sdiPlayableItem.getReleaseDateDate(), activity, mContentLayout);
            return true;
        }
        else if (trackRowClickAction.equals(SDITrackUtil.TrackRowClickAction.TOAST_TRACK_UNPLAYABLE)) {

            // A null cache state counts as not cached.
            final boolean isTrackCachedOrBetter = lockerCacheState != null && (lockerCacheState.isStreamTrackCachedOrHigher());
            SDITrackUtil.toastUserTrackUnplayable(activity, isTrackCachedOrBetter, isNetworkConnected, isWifiConnected,
                mModel.isPrimaryExternalStorageMounted(), doesStreamOverMobile, numberOfQueueItems);
            return true;
        }
        else if (trackRowClickAction.equals(SDITrackUtil.TrackRowClickAction.TOAST_AND_DOWNLOAD_NON_AUDIO)) {

            // download the non-audio track ...
            mDownloadQueue.addTrackWithId(lockerTrackId);
            // Non-audio tracks are queued for download and the user is told.
            SDIUiTrackUtil.snackUserTrackAddedToDownloadQueue(activity, mContentLayout);
            return true;
        }
        else if (trackRowClickAction.equals(SDITrackUtil.TrackRowClickAction.TOAST_AND_DOWNLOAD_AUDIO)) {

            // Audio tracks that need downloading take the same path as non-audio ones.
            mDownloadQueue.addTrackWithId(lockerTrackId);
            SDIUiTrackUtil.snackUserTrackAddedToDownloadQueue(activity, mContentLayout);
            return true;
        }
        else if (trackRowClickAction.equals(SDITrackUtil.TrackRowClickAction.NAVIGATE_TO_PLAYER)) {

            // navigate to player.
            mFragmentListener.onExpandMusicPlayer();
            // The host Activity opens the player.
            return true;
        }
        else if (trackRowClickAction.equals(SDITrackUtil.TrackRowClickAction.PLAY_TRACK)) {

            // Replaces the queue with all listed tracks and starts playback at the clicked track.
            SDIQueueTracksForPlayAsyncTask.Builder builder = new SDIQueueTracksForPlayAsyncTask.Builder(mTracks);
            builder.setNewQueue(true);
            builder.setStartPlaying(true, sdiPlayableItem);
            builder.setShowDialog(true, getActivity());
            SDIQueueTracksForPlayAsyncTask task = new SDIQueueTracksForPlayAsyncTask(getActivity(), builder);
            task.execute();
            return true;
        }
        else if (trackRowClickAction.equals(SDITrackUtil.TrackRowClickAction.NAVIGATE_TO_NON_AUDIO)) {

            // Bundles the title, ids, type and media type so a non-audio track can be opened
            // through an intent.
            SDITrackHelper.TrackFile trackFile = new SDITrackHelper.TrackFile(sdiPlayableItem.getTrackTitle(),
                lockerTrackId, sdiPlayableItem.getExternalTrackId(), sdiPlayableItem.getTrackType(),
                sdiPlayableItem.getTrackMediaType());
            SDITrackUtil.startIntentForNonAudioTrack(getActivity(), trackFile);
            return true;
        }
        else {

            // Any action not listed above throws, so a new action value must get its own branch
            // here.
            throw new IllegalArgumentException("unhandled track row click action: " + trackRowClickAction);
        }
    }

    /**
     * Called on long click.  Defers to the base class.
     */
    @Override
    public boolean onItemLongClick(View view, int position) {

        // Long clicks are handled entirely by the base class, which drives selection.
        return super.onItemLongClick(view, position);
    }


    /*
     *
     * DOWNLOAD ALL BUTTON.
     *
     */
    public boolean allPlaylistTracksDownloaded() {

        // Returns false at the first track not cached on the device; an empty list returns true.
        for (SDIPlayableItem playableTrack : mTracks) {
            if (!playableTrack.isCachedOnDevice()) {
                return false;
            }
        }

        return true;
    }
    /**
     * Queues every track that is not cached through downloadItem, so each one gets the same
     * downloadability check and message.
     */
    public void onDownloadAllClicked() {

        if (!isAdded()) {
            return;
        }
        SDIAnalyticsUtil.trackEventDownloadAllPressed();
        for (SDIPlayableItem playableTrack : mTracks) {
            if (!playableTrack.isCachedOnDevice()) {
                downloadItem(playableTrack);
            }
        }
    }

    /**
     * No row is a header or footer, so every adapter position can be selected and maps to mTracks.
     */
    @Override
    protected boolean isHeaderOrFooter(int position) {
        return false;
    }

    /**
     * Image listener that shows the loaded album art bitmap in its image view.
     */
    public static class AlbumArtListener implements ImageLoader.ImageListener {

        /**
         * The header view this listener updates.
         */
        private SDIVolleyNetworkImageView mImageView;
        private NetworkImagePackage mNetworkImagePackage;

        /**
         * Builds a listener for one header view; the context given is used only to create its
         * image package.
         */
        public AlbumArtListener(Context context, SDIVolleyNetworkImageView imageView) {

            mImageView = imageView;
            // Each listener owns its own package, passed with it to the image loader.
            mNetworkImagePackage = new NetworkImagePackage(context);
        }

        @Override
        public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isRequestSynchronously) {
            // Volley can call this first with a null bitmap when the image is not cached yet,
            // which clears the view until the real bitmap arrives.
            mImageView.setImageBitmap(imageContainer.getBitmap());
        }
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // A failed load leaves the view empty.
            mImageView.setImageBitmap(null);
        }

        /**
         * Used by loadAlbumArtImages to set the fallback background on the first view.
         */
        public SDIVolleyNetworkImageView getImageView() {
            return mImageView;
        }

        /**
         * Handed to the image loader with this listener for each album art request.
         */
        public NetworkImagePackage getNetworkImagePackage() {
            return mNetworkImagePackage;
        }
    }
}
