/*
 * Shows an artist's releases from the local database in a recycler list below a header
 * placeholder, and offers overflow-menu, download-all and multi-select actions on them.
 * onActivityCreated reads the artist ids from the host activity's intent, starts a cursor loader
 * (SimpleLoader) and a background task that fetches the SDIArtist, then wires broadcasts, the
 * recycler and the host's buttons. The loader's query depends on the artist id and three model
 * settings; onStart, broadcasts and property events push the current values into the loader and
 * reload it. Each loaded cursor is kept in mCloneableCursorProxy for whole-list actions and handed
 * to the adapter wrapped in a background proxy. List scroll is shared with the host activity
 * through a BehaviorSubject, and the host must implement FragmentListener.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.broadcast.JSABroadcastHandler;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.meldavia.android.database.JSACursorProxy;
import nz.co.meldavia.android.database.JSASQLiteDatabaseCursorLoader;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSALoaderUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomCursorRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.JSAMergeRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.decorator.JSADividerDecoration;

import rx.Subscription;
import rx.functions.Action1;
import rx.subjects.BehaviorSubject;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.SDIPlaylistHelper;
import uk.co.braratra.android.library.SDIScreenSizeHelper;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.server.job.SDIGetArtistDetailsJob;
import uk.co.braratra.android.library.model.SDIPreferencesModel;
import uk.co.braratra.android.library.model.SDIYourMusicModel;
import uk.co.braratra.android.library.ui.SDIMusicReleaseDetailsActivity;
import uk.co.braratra.android.library.ui.core.SDIActionModeRecyclerCursorBaseFragment;
import uk.co.braratra.android.library.ui.helper.SDIMusicArtistDetailsCursorRecyclerAdapter;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueAllSongsForPlayFromReleaseAsyncTask;
import uk.co.braratra.android.library.util.SDIActionModeReleaseUtil;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIDialogUtil;
import uk.co.braratra.android.library.util.SDIDownloadUtil;
import uk.co.braratra.android.library.util.SDIPlayableUtil;
import uk.co.braratra.android.library.util.SDIUiShareUtil;

/**
 * Acts as its own loader callback, model listener, playlist dialog listener, broadcast receiver
 * and adapter click listener; each of these registrations points back at this instance.
 */
public class SDIMusicArtistDetailsFragment

        extends SDIActionModeRecyclerCursorBaseFragment

        implements LoaderManager.LoaderCallbacks<Cursor>, JSAOnEventListener<JSAPropertyChangeEvent>,
                   SDIPlaylistHelper.PlaylistDialogListener, JSABroadcastReceiver, SDIMusicArtistDetailsCursorRecyclerAdapter
        .OnItemClickListener {

    /**
     * Entries of the overflow popup. Each menu item's id is the entry's ordinal, and the click
     * handler maps the id back through values(), so ids and entries always match within one popup.
     */
    private enum PopupMenuItems {
        ADD_TO(R.string.add_to),
        PLAY(R.string.play),
        SHUFFLE(R.string.shuffle),
        SHARE(R.string.share),
        SHOP_FOR_ARTIST(R.string.shop_for_artist);

        /**
         * String resource used as the menu item's title.
         */
        private final int mTitleRes;

        PopupMenuItems(int titleRes) {
            mTitleRes = titleRes;
        }

        public int getTitleRes() {
            return mTitleRes;
        }
    }


    /**
     * Contract the host activity must implement; onAttach casts the activity to it, so any other
     * host fails there with ClassCastException. It also supplies the release dialogs inherited
     * from ActionModeReleaseListener.
     */
    public interface FragmentListener extends SDIActionModeReleaseUtil.ActionModeReleaseListener {

        Toolbar getToolbar();

        /**
         * Receives the values computed in updateDownloadButton; queued is only ever true when
         * enabled is true.
         */
        void updateDownloadButton(boolean enabled, boolean queued);

        ImageView getMoreItemsButton();

        ImageButton getDownloadButton();

        /**
         * Starting offset that setUpRecyclerView applies so the list lines up with the host's
         * current scroll.
         */
        int getCurrentScrollY();

        /**
         * Shared subject: this fragment both publishes the header's top offset to it and scrolls
         * its own list by each value it emits.
         */
        BehaviorSubject getScrollSubject();
    }


    /**
     * Host activity as its listener, assigned in onAttach and used for buttons, dialogs and scroll
     * sync.
     */
    private FragmentListener mFragmentListener;

    /**
     * Filled by Dagger member injection; onCreateLoader takes a readable database from it and
     * LoadArtistAsyncTask a writable one.
     */
    @Inject
    SDIDbHelper mDbHelper;

    @Inject
    Context mContext;

    @Inject
    SDIApplicationModel mModel;

    @Inject
    SDIDownloadQueue mDownloadQueue;

    @Inject
    SDIRuntimeConfig mRuntimeConfig;

    /**
     * Artist id read from the "sdiid" extra, -1 when absent; passed to the shop screen and the
     * server details job.
     */
    private long mArtistSdiId = -1;
    /**
     * Artist id read from the "sdiartist" extra, -1 when absent; selects the releases in the
     * loader query and is checked against the download queue.
     */
    private long mArtistId = -1;

    /**
     * Name from the extras, used as a fallback while mArtist has not been loaded.
     */
    private String mArtistName;
    /**
     * Set on the main thread by LoadArtistAsyncTask; while null, sharing is hidden and item clicks
     * do not open release details.
     */
    private SDIArtist mArtist;
    private JSABroadcastHandler mBroadcastHandler;
    /**
     * Loader found or created in onActivityCreated; the notify methods do nothing while it is
     * null.
     */
    private SimpleLoader mLoader;

    /**
     * Bound by ButterKnife in onCreateView and released by the Unbinder in onDestroyView.
     */
    @BindView(R.id.recycler_view) RecyclerView mRecyclerView;
    @BindView(R.id.loading_layout) View mLoadingLayout;

    private LinearLayoutManager mLayoutManager;

    private SDIMusicArtistDetailsCursorRecyclerAdapter mArtistCursorAdapter;
    private JSAMergeRecyclerAdapter mMergeAdapter;
    /**
     * Latest cursor delivered by the loader, read directly by the whole-list helpers (play,
     * download, add to); the adapter gets a separate BackgroundCursorProxy that wraps the same
     * cursor.
     */
    private JSACursorProxy.CloneableCursorProxy mCloneableCursorProxy;
    private Unbinder mViewUnbinder;
    private PopupMenu mPopupMenu;

    /**
     * The host's subject, obtained in setUpRecyclerView.
     */
    private BehaviorSubject mScrollSubject;
    private Subscription mScrollSubscription;

    /**
     * True from onCreateLoader until onLoadFinished; while true updateView hides the list and may
     * show the loading layout.
     */
    private boolean mLoaderLoading;
    /**
     * Set once the views are bound; updateView returns early while it is false.
     */
    private boolean mViewsInitialised;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Requires the host activity to implement FragmentListener.
        mFragmentListener = (FragmentListener) getActivity();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.music_artist_details_fragment, container, false);
        // Keeps the Unbinder so onDestroyView can release the bound views.
        mViewUnbinder = ButterKnife.bind(this, view);
        mViewsInitialised = true;
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retaining the instance keeps fields such as mLoader, mArtist and the cursor across
        // activity recreation.
        setRetainInstance(true);

        if (SDIApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        // Load the artistId from the extras object.
        Bundle extras = getActivity().getIntent().getExtras();
        // Without extras there is no artist to show, so setup stops here with an exception.
        if (extras == null) {
            throw new IllegalArgumentException();
        }
        // Keys of the launching intent; each id defaults to -1 and the name to null when missing.
        mArtistId = extras.getLong("sdiartist", -1);
        mArtistSdiId = extras.getLong("sdiid", -1);
        mArtistName = extras.getString("name");

        // Store references to any existing loaders.
        Loader loader = getActivity().getSupportLoaderManager().getLoader(JSALoaderUtil.getLoaderId(
                getClass()));

        // Start the loader
        if (mLoader != null && mLoader.isStarted()) {
            // Reuses the loader already registered under this class's loader id.
            mLoader = (SimpleLoader) loader;
        } else {
            // initLoader returns the existing loader with this id or calls onCreateLoader to build
            // one; the id is computed from the fragment class.
            mLoader = (SimpleLoader) getActivity().getSupportLoaderManager().initLoader(JSALoaderUtil
                                                                                                .getLoaderId(getClass()), null, this);
        }

        // Start loading the artist and initialising the UI.
        new LoadArtistAsyncTask(getActivity(), mArtistId, mArtistSdiId).execute();

        // Set up broadcast handler.
        mBroadcastHandler = new JSABroadcastHandler(getActivity(), this);
        // Only the actions added here are delivered to onReceiveBroadcast, and only while handling
        // runs between onStart and onStop.
        mBroadcastHandler.addAction("track_cache_state_updated");
        mBroadcastHandler.addAction("release_cache_state_updated");
        mBroadcastHandler.addAction("network_state_changed");
        mBroadcastHandler.addAction("uk.co.braratra.android.library.service.LOCKER_ACTION_FINISHED");
        mBroadcastHandler.addAction("uk.co.braratra.android.library.service.LOCKER_ACTION_PAGE_PROCESSED");

        // Set up the recycler view.
        setUpRecyclerView();

        // The host's overflow button opens the popup built in onMoreItemsClick.
        mFragmentListener.getMoreItemsButton().setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onMoreItemsClick();
                    }
                }
        );

        // Download-all takes every release id from the loaded cursor; getAllReleaseIds needs that
        // cursor, and updateDownloadButton enables the button only when it is present and open.
        mFragmentListener.getDownloadButton().setOnClickListener(
                new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        SDIAnalyticsUtil.trackEventDownloadAllPressed();
                        onDownloadReleasesClick(getAllReleaseIds(mCloneableCursorProxy));
                    }
                }
        );
    }


    @Override
    public void onStart() {
        // Registrations made here are undone in onStop, so events are only handled while the
        // fragment is visible.
        super.onStart();

        // Register broadcast handler.
        mBroadcastHandler.startHandling();

        // Register model listener.
        mModel.registerListener(this);

        // Notify content changed.
        if (isLoaderNotifyRequired()) {
            // Settings changed while stopped make the loader's query stale, so it is updated and
            // reloaded; otherwise rows are only rebound to redraw their state.
            notifyLoaderContentChanged();
        } else {
            notifyAdapterDataSetChanged();
        }

        // Send tracking data.
        SDIApplication.getAnalyticsTracker().trackPageView("Your music artist albums");

        // Check for a token and finish the activity if there is none.
        SDIHelper.checkForTokenAndFinish(getActivity());

        // Refreshes the download button and the loading state after any change above.
        updateView();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops applying host scroll offsets once the list view is gone.
        if (mScrollSubscription != null && !mScrollSubscription.isUnsubscribed()) {
            mScrollSubscription.unsubscribe();
        }
        // Dismissed so the popup does not outlive its anchor view.
        if (mPopupMenu != null) {
            mPopupMenu.dismiss();
        }
        // Releases the ButterKnife-bound views.
        if (mViewUnbinder != null) {
            mViewUnbinder.unbind();
        }
    }


    @Override
    public void onStop() {
        // Mirrors onStart so no broadcasts or model events arrive while stopped.
        super.onStop();

        // Unregister broadcast handler.
        mBroadcastHandler.stopHandling();

        // Unregister model listener.
        mModel.unregisterListener(this);
    }


    /**
     * Item positions come from the merged adapter, where the header takes position 0, so the
     * cursor row is position minus getSelectionOffset(); e.g. position 3 reads cursor row 2.
     * Returns false when the base class consumed the click or the artist is not loaded, true once
     * the details activity is started.
     */
    @Override
    public boolean onItemClick(View view, int position) {
        // If the default behaviour handled the click, return.
        if (super.onItemClick(view, position)) {
            return false;
        }

        // Get cursor.
        Cursor cursor = mArtistCursorAdapter.getCursor();

        // Move to position
        cursor.moveToPosition(position - getSelectionOffset());

        // Get release id
        long sdiid = cursor.getLong(cursor.getColumnIndex("_id"));

        // Get artist name
        String artistName = mArtist != null ? mArtist.getName() : mArtistName;
        // Both the loaded artist and a name are required; while mArtist is null the extras name is
        // computed but the click is still refused.
        if (mArtist == null || artistName == null) {
            return false;
        }

        // Get release name
        String releaseName = cursor.getString(cursor.getColumnIndex("title"));

        // Get art url
        String artUrl = cursor.getString(cursor.getColumnIndex("image"));

        // Start the details activity.
        SDIMusicReleaseDetailsActivity.startActivity(getActivity(), sdiid, releaseName, mArtistId, artistName, SDIRelease.hasVariousArtists
                (cursor), artUrl);
        return true;
    }


    private void setUpRecyclerView() {
        // Tells RecyclerView that adapter changes never alter its own size, so it skips a full
        // relayout on each change.
        mRecyclerView.setHasFixedSize(true);

        // Set up item decoration
        mRecyclerView.addItemDecoration(new JSADividerDecoration(getActivity(), 1));
        // Must run before the scroll code below, since it creates mLayoutManager, which the scroll
        // listener and updateScrollPosition use.
        initialiseAdapters();
        // Publishes the first row's top offset only while the header row at position 0 is the
        // first visible item; after it scrolls away, nothing more is published.
        mRecyclerView.addOnScrollListener(
                new RecyclerView.OnScrollListener() {

                    @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                    }


                    @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);

                        // Once a later row is first, the header offset no longer tracks the
                        // scroll, so no value is sent.
                        if (mLayoutManager.findFirstVisibleItemPosition() > 0) {
                            return;
                        }

                        View itemView = mLayoutManager.getChildAt(0);
                        // The top is relative to the list, so a header scrolled 40px up publishes
                        // -40.
                        mScrollSubject.onNext(itemView.getTop());
                    }
                }
        );

        // Every value on the subject scrolls this list, including values this fragment published
        // and, since it is a BehaviorSubject, its latest value replayed at subscription.
        mScrollSubject = mFragmentListener.getScrollSubject();
        mScrollSubscription = mScrollSubject.subscribe(
                new Action1<Integer>() {
                    @Override public void call(Integer topPixels) {
                        updateScrollPosition(topPixels);
                    }
                });

        // Applies the host's current offset at once; e.g. -40 places the header 40px above the
        // list top.
        updateScrollPosition(mFragmentListener.getCurrentScrollY());
    }


    private void initialiseAdapters() {
        // Kept in a field because scroll sync reads positions and children from it.
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Create artist adapter.
        mArtistCursorAdapter = new SDIMusicArtistDetailsCursorRecyclerAdapter(getActivity(), mCloneableCursorProxy, this, mModel);
        mArtistCursorAdapter.setOnItemClickListener(this);

        // Create merged adapter and add artist adapter.
        mMergeAdapter = new JSAMergeRecyclerAdapter<>(getActivity());
        // The header placeholder fills merged position 0, which is why getSelectionOffset returns
        // 1 and item positions are shifted by one into the cursor.
        mMergeAdapter.addView(
                LayoutInflater.from(getActivity())
                              .inflate(R.layout.shop_artist_details_header_placeholder, mRecyclerView, false)
        );
        mMergeAdapter.addAdapter(mArtistCursorAdapter);

        // Add the merge adapter to the recycler view.
        mRecyclerView.setAdapter(mMergeAdapter);
    }


    private void updateView() {
        // Called from many callbacks; returns early when the fragment is detached or its views are
        // not bound yet.
        if (!isAdded() || !mViewsInitialised) {
            return;
        }

        // Update the download button.
        updateDownloadButton();

        // Update the recycler view.
        mRecyclerView.setVisibility(mLoaderLoading ? View.INVISIBLE : View.VISIBLE);

        // Update the offset of the loading layout.
        ViewGroup.MarginLayoutParams loadingLayoutLayoutParams = (ViewGroup.MarginLayoutParams) mLoadingLayout.getLayoutParams();
        // Setting the top margin to the list height moves the loading layout below the list area;
        // e.g. a list 800px tall pushes it 800px down.
        if (loadingLayoutLayoutParams != null) {
            loadingLayoutLayoutParams.topMargin = mRecyclerView.getHeight();
        }
        // requestLayout applies the new margin; the loading layout is then shown only while
        // loading and after the list has a measured, non-zero height.
        mLoadingLayout.requestLayout();

        // Update the loading layout.
        mLoadingLayout.setVisibility(!mLoaderLoading || mRecyclerView.getHeight() == 0 ? View.GONE : View.VISIBLE);
    }


    private void onMoreItemsClick() {
        // The popup needs an attached activity and the host's anchor button.
        if (!isAdded()) {
            return;
        }

        FragmentActivity context = getActivity();
        boolean shopAvailable = mRuntimeConfig.isShopAccessible();
        // Sharing needs the loaded artist, which must be shareable, with sharing enabled in
        // runtime config.
        boolean shareAvailable = mArtist != null && mArtist.isShareable() && mRuntimeConfig.isShareShown();

        List<PopupMenuItems> popupMenuItemsList = new ArrayList<>();

        // Play-related entries appear only when at least one release row is playable and not
        // marked unavailable; isReleasePlayable walks the cursor from its first row to decide.
        if (mCloneableCursorProxy != null && isReleasePlayable(context, mCloneableCursorProxy)) {
            popupMenuItemsList.add(PopupMenuItems.ADD_TO);
            popupMenuItemsList.add(PopupMenuItems.PLAY);
            popupMenuItemsList.add(PopupMenuItems.SHUFFLE);
        }

        if (shareAvailable) {
            popupMenuItemsList.add(PopupMenuItems.SHARE);
        }

        if (shopAvailable) {
            popupMenuItemsList.add(PopupMenuItems.SHOP_FOR_ARTIST);
        }

        // A new popup is built on each click; the field keeps the latest so onDestroyView can
        // dismiss it.
        mPopupMenu = new PopupMenu(getActivity(), mFragmentListener.getMoreItemsButton());
        for (PopupMenuItems popupMenuItems : popupMenuItemsList) {
            // Item id is the enum ordinal, e.g. SHARE gets 3; every item has order 0, so they
            // appear in insertion order.
            mPopupMenu.getMenu().add(0, popupMenuItems.ordinal(), 0, popupMenuItems.getTitleRes());
        }
        mPopupMenu.setOnMenuItemClickListener(
                new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Maps the id back to its entry, e.g. id 3 gives SHARE.
                        switch (PopupMenuItems.values()[item.getItemId()]) {

                            case ADD_TO:
                                SDIAnalyticsUtil.trackEventAddToOverflowMenuPressed();
                                onAddToPlaylistClick();
                                return true;

                            case PLAY:
                                SDIAnalyticsUtil.trackEventPlayOverflowMenuPressed();
                                onPlayClick();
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
                }
        );
        // The negative anchor height shifts the popup up over the button, e.g. a 48px button gives
        // -48. The popup is shown only inside this call.
        setPopupMenuVerticalOffset(mPopupMenu, -mFragmentListener.getMoreItemsButton().getHeight());
    }


    /**
     * Sets the vertical offset of a popup menu by way of reflection and shows it.
     *
     * @return If operation was successful.
     */
    public static boolean setPopupMenuVerticalOffset(PopupMenu popupMenu, int verticalOffset) {
        // show() runs only after every reflective step succeeds; for each caught exception type
        // the stack trace is printed and false is returned without showing the menu.
        try {
            // Reads PopupMenu's "mPopup" field, calls getPopup on the object it holds, then calls
            // setVerticalOffset(int) on the result.
            Field mPopupField = JSAObjectUtil.getDeclaredOrInheritedField(PopupMenu.class, "mPopup", true);
            Object menuPopupHelper = mPopupField.get(popupMenu);
            Method popupMethod = JSAObjectUtil.getDeclaredOrInheritedMethod(menuPopupHelper.getClass(), "getPopup");
            Object menuPopup = popupMethod.invoke(menuPopupHelper);
            Method setVerticalMethod = JSAObjectUtil.getDeclaredOrInheritedMethod(menuPopup.getClass(), "setVerticalOffset", Integer.TYPE);
            setVerticalMethod.invoke(menuPopup, verticalOffset);
            popupMenu.show();
            return true;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Acts on every row of the loaded cursor rather than on a selection.
     */
    private void onAddToPlaylistClick() {
        if (!isAdded()) {
            return;
        }
        if (mCloneableCursorProxy == null) {
            return;
        }
        long[] releaseIds = getAllReleaseIds(mCloneableCursorProxy);
        mFragmentListener.showAddReleasesToDialog(releaseIds, false);
        // The count sent is the array length, which equals the cursor's row count.
        SDIAnalyticsUtil.trackEventPlaylistAddArtistsToPlaylist(releaseIds.length);
        SDIAnalyticsUtil.trackEventYourMusicOtherLongPressRow("Release", "Add to", releaseIds
                .length);
    }


    /**
     * Uses the same queue settings as onPlayClick plus shuffle, and first requires at least one
     * playable release in the cursor.
     */
    private void onShuffleClick() {
        if (!isAdded()) {
            return;
        }
        if (!isReleasePlayable(getActivity(), mCloneableCursorProxy)) {
            return;
        }

        SDIAnalyticsUtil.trackEventPlayShuffleArtistFabPressed();

        if (mCloneableCursorProxy == null) {
            return;
        }

        // Include local music according to the user's preference.
        boolean enableLocalMusic = mModel.getPreferencesModel().getShowLocalMusic();

        // Create builder.
        SDIQueueAllSongsForPlayFromReleaseAsyncTask.Builder builder = new SDIQueueAllSongsForPlayFromReleaseAsyncTask.Builder
                (getAllReleaseIds(mCloneableCursorProxy), enableLocalMusic);
        // Same settings as onPlayClick, with shuffle enabled.
        builder.setNewQueue(true);
        builder.setShowDialog(true, getActivity());
        builder.setStartPlaying(true);
        builder.setShuffle(true);

        // Execute the async task.
        new SDIQueueAllSongsForPlayFromReleaseAsyncTask(getActivity(), builder).execute();
    }


    /**
     * Queues the songs of every release in the cursor and starts playback, including local music
     * when the preference allows it.
     */
    private void onPlayClick() {
        if (!isAdded()) {
            return;
        }
        if (mCloneableCursorProxy == null) {
            return;
        }

        // Include local music according to the user's preference.
        boolean enableLocalMusic = mModel.getPreferencesModel().getShowLocalMusic();

        // Create builder.
        SDIQueueAllSongsForPlayFromReleaseAsyncTask.Builder builder = new SDIQueueAllSongsForPlayFromReleaseAsyncTask.Builder
                (getAllReleaseIds(mCloneableCursorProxy), enableLocalMusic);
        // New queue, progress dialog on this activity, and playback starting once queued.
        builder.setNewQueue(true);
        builder.setShowDialog(true, getActivity());
        builder.setStartPlaying(true);

        // Execute the async task.
        new SDIQueueAllSongsForPlayFromReleaseAsyncTask(getActivity(), builder).execute();
    }


    /**
     * Sharing needs the loaded artist; the menu only offers it when mArtist is set.
     */
    private void onShareClick() {
        if (mArtist == null) {
            return;
        }
        SDIUiShareUtil.shareWithTwitterOrFacebook(getActivity(), mArtist);
    }


    /**
     * Before the artist loads, falls back to the extras name and artist type 1.
     */
    private void onShopForArtistClick() {
        String artistName = mArtist != null ? mArtist.getName() : mArtistName;
        int artistType = mArtist != null ? mArtist.getArtistType() : 1;
        SDIScreenSizeHelper.startShopForArtistActivity(getActivity(), mArtistSdiId, artistType, artistName);
    }


    /**
     * Tracks are queued first whatever the device state; the toast only reports that downloading
     * cannot start now, and the queued tracks remain.
     */
    private void onDownloadReleasesClick(long[] releaseIds) {
        mDownloadQueue.addTracksInReleasesWithIds(releaseIds);
        boolean networkConnected = SDIApplication.getDeviceState().isNetworkConnected();
        boolean wifiConnected = SDIApplication.getDeviceState().isWifiConnected();
        boolean storageReady = mModel.isStreamAndDownloadStorageFoldersWritable();
        // Download is possible only when the network check passes and the storage folders are
        // writable.
        boolean downloadPossible = SDIDownloadUtil.isNetworkDownloadPossible(
                networkConnected,
                wifiConnected)
                && storageReady;
        // Give feedback if download not possible.
        if (!downloadPossible) {
            SDIDownloadUtil.toastUserDownloadImpossiblePlural(mContext);
        }

        // Refreshes the button so it can show the artist as queued.
        updateDownloadButton();
    }


    /**
     * The loader's cursor is stale when any of its stored query values differs from the fragment's
     * artist id or the model's sort type, local-music or on-device setting. Returns false when
     * there is no loader.
     */
    protected boolean isLoaderNotifyRequired() {
        if (mLoader == null) {
            return false;
        }

        // Get model data.
        SDIPreferencesModel preferencesModel = mModel.getPreferencesModel();
        SDIYourMusicModel yourMusicModel = mModel.getYourMusicModel();
        int sortType = yourMusicModel.getSortType();
        boolean showLocalMusic = preferencesModel.getShowLocalMusic();
        boolean showOnDeviceOnly = yourMusicModel.isShowOnDeviceOnly();

        return mLoader.getArtistId() != mArtistId || mLoader.getSortType() != sortType || mLoader.isShowLocalMusic() != showLocalMusic ||
                mLoader.isShowOnDeviceOnly() != showOnDeviceOnly;
    }


    /**
     * Pushes the current values into the loader; each setter rebuilds the query only when its
     * value differs. onContentChanged then reloads a started loader, or flags the change for when
     * it next starts.
     */
    protected void notifyLoaderContentChanged() {
        if (mLoader == null) {
            return;
        }

        // Get model data.
        SDIPreferencesModel preferencesModel = mModel.getPreferencesModel();
        SDIYourMusicModel yourMusicModel = mModel.getYourMusicModel();
        int sortType = yourMusicModel.getSortType();
        boolean showLocalMusic = preferencesModel.getShowLocalMusic();
        boolean showOnDeviceOnly = yourMusicModel.isShowOnDeviceOnly();

        // Set data.
        mLoader.setArtistId(mArtistId);
        mLoader.setSortType(sortType);
        mLoader.setShowLocalMusic(showLocalMusic);
        mLoader.setShowOnDeviceOnly(showOnDeviceOnly);

        // Notify content changed.
        mLoader.onContentChanged();
    }


    /**
     * Handles only this class's loader id and returns null for any other.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // If loader id doesn't match, bail.
        if (id != JSALoaderUtil.getLoaderId(getClass())) {
            return null;
        }

        // Marks loading before the query runs so updateView hides the list.
        mLoaderLoading = true;
        updateView();

        // Get model data.
        int sortType = mModel.getYourMusicModel().getSortType();
        boolean showLocalMusic = mModel.getPreferencesModel().getShowLocalMusic();
        boolean showOnDeviceOnly = mModel.getYourMusicModel().isShowOnDeviceOnly();

        // Create the loader.
        SQLiteDatabase database = mDbHelper.getReadableDatabase();
        return new SimpleLoader(getActivity(), database, mArtistId, sortType, showLocalMusic, showOnDeviceOnly);
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Ignores results from any other loader.
        if (loader.getId() != JSALoaderUtil.getLoaderId(getClass())) {
            return;
        }

        // Identity comparison: the same cursor object means the adapter already has it.
        boolean cursorChanged = cursor != mCloneableCursorProxy;

        // Stored even when null, which disables the whole-list actions.
        mCloneableCursorProxy = (JSACursorProxy.CloneableCursorProxy) cursor;

        // If the cursor has changed.
        if (cursor != null && (mArtistCursorAdapter.getCursor() == null || cursorChanged)) {
            // Create a background cursor proxy and give it to the adapter.
            JSACursorProxy.BackgroundCursorProxy backgroundCursorProxy = new JSACursorProxy.BackgroundCursorProxy(cursor);
            // The adapter gets a background proxy around the cursor, while the whole-list helpers
            // keep using the raw proxy.
            getAdapter().changeCursor(backgroundCursorProxy);

            // Notify adapter data set changed.
            notifyAdapterDataSetChanged();

            if (mArtist != null) {
                updateView();
            }
        }

        // Cleared after the cursor is in place so the final updateView shows the list.
        mLoaderLoading = false;

        updateView();
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Ignores any other loader.
        if (loader.getId() != JSALoaderUtil.getLoaderId(getClass())) {
            return;
        }

        // The adapter drops its cursor so no rows are bound while the loader releases its data.
        mArtistCursorAdapter.changeCursor(null);
        mArtistCursorAdapter.notifyDataSetChanged();
    }


    /**
     * Rebinds the rows without a new query; does nothing before the adapter exists.
     */
    protected void notifyAdapterDataSetChanged() {
        if (mArtistCursorAdapter != null) {
            mArtistCursorAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Locker and release-cache actions re-run the query; a network change only rebinds the rows.
     */
    @Override
    public void onReceiveBroadcast(String type, Intent intent) {
        if (type.equals("uk.co.braratra.android.library.service.LOCKER_ACTION_FINISHED")) {
            notifyLoaderContentChanged();
        } else if (type.equals("uk.co.braratra.android.library.service.LOCKER_ACTION_PAGE_PROCESSED")) {
            notifyLoaderContentChanged();
        } else if (type.equals("network_state_changed")) {
            notifyAdapterDataSetChanged();
        } else if (type.equals("release_cache_state_updated")) {
            notifyLoaderContentChanged();
        }
    }


    /**
     * Sort and filter property changes re-run the query, matching the values
     * isLoaderNotifyRequired compares; a storage change rebinds rows; a download queue change
     * refreshes the button.
     */
    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        if (event.equals("sort_type")) {
            notifyLoaderContentChanged();
        } else if (event.equals("show_on_device_only")) {
            notifyLoaderContentChanged();
        } else if (event.equals("show_local_music")) {
            notifyLoaderContentChanged();
        } else if (event.equals("storage_folder_state")) {
            notifyAdapterDataSetChanged();
        } else if (event.equals("download_queue_tracks")) {
            updateDownloadButton();
        }
    }


    /**
     * Enabled needs an open cursor with at least one downloadable release; queued is checked only
     * then, so a missing or closed cursor gives (false, false).
     */
    private void updateDownloadButton() {
        boolean enabled = mCloneableCursorProxy != null && !mCloneableCursorProxy.isClosed() && isReleaseDownloadable();
        boolean queued = enabled && mDownloadQueue.isArtistQueuedWithId(mArtistId);
        mFragmentListener.updateDownloadButton(enabled, queued);
    }


    /**
     * Nothing selected or a detached fragment leaves the action unhandled; otherwise release
     * actions run first and the base class gets the rest.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (getSelectedCount() == 0) {
            return false;
        }
        if (!isAdded()) {
            return false;
        }
        return onReleaseActionItemClicked(mode, item) || super.onActionItemClicked(mode, item);
    }


    /**
     * Returns true for each handled action; download without a preferred format shows the format
     * dialog and returns false, leaving action mode open.
     */
    public boolean onReleaseActionItemClicked(ActionMode mode, MenuItem item) {
        // Get releases to which the action is applied.
        long[] releaseIds = getSelectedReleaseIds(mCloneableCursorProxy);

        // If there are no such releases or the listener has been removed, bail.
        if (releaseIds == null || releaseIds.length == 0 || mFragmentListener == null) {
            // Returning true still marks the action as handled when there is nothing to act on.
            // getSelectedReleaseIds returns only the selected available ids, so the length is 0
            // when none of those exist.
            return true;
        }

        // If the selected actionmode action is delete, call the UI delegate.
        if (item.getItemId() == R.id.delete) {
            // Action mode is finished before the host deletes the tracks.
            SDIAnalyticsUtil.trackEventDeleteLongPressRelease(releaseIds.length);
            mode.finish();
            mFragmentListener.deleteReleaseTracks(releaseIds);
            return true;
        }

        // Otherwise, if the selected actionmode action is add to, call the UI delegate.
        if (item.getItemId() == R.id.add_to) {
            SDIAnalyticsUtil.trackEventAddToLongPress(releaseIds.length);
            mode.finish();
            mFragmentListener.showAddReleasesToDialog(releaseIds, false);
            SDIAnalyticsUtil.trackEventYourMusicOtherLongPressRow("Release",
                                                                  "Add to",
                                                                  releaseIds.length);
            return true;
        }

        // Otherwise, if the selected actionmode action is play, play all songs in the selected releases.
        if (item.getItemId() == R.id.play) {
            // Ends the selection before the queue task runs.
            mode.finish();

            // Include local music according to the user's preference.
            boolean enableLocalMusic = mModel.getPreferencesModel().getShowLocalMusic();

            // Create builder.
            SDIQueueAllSongsForPlayFromReleaseAsyncTask.Builder builder = new SDIQueueAllSongsForPlayFromReleaseAsyncTask.Builder
                    (releaseIds, enableLocalMusic);
            builder.setNewQueue(true);
            builder.setStartPlaying(true);
            // Same settings as onPlayClick, but the task gets the injected context instead of the
            // activity.
            builder.setShowDialog(true, getActivity());

            // Execute the async task.
            new SDIQueueAllSongsForPlayFromReleaseAsyncTask(mContext, builder).execute();

            // Send analytics data.
            SDIAnalyticsUtil.trackEventPlayLongPressRelease(releaseIds.length);
            return true;
        }

        // Otherwise, if the selected actionmode action is download, download all tracks in these releases
        // if a preferred format has been set, otherwise request one.
        if (item.getItemId() == R.id.download) {
            SDIAnalyticsUtil.trackEventDownloadLongPressRelease(releaseIds.length);
            // Downloading proceeds only after a preferred format is set.
            if (mModel.getPreferencesModel().hasSetPreferredDownloadFormat()) {
                mode.finish();
                onDownloadReleasesClick(releaseIds);
                return true;
            }

            // Show preferred format dialog if user selection is unset.
            SDIDialogUtil.showPreferredDownloadFormatDialog(getActivity(), mModel);
        }

        return false;
    }


    /**
     * Playlist dialog callbacks need no work here.
     */
    @Override
    public void onPlaylistCreated() {
        // Ignore
    }


    @Override
    public void onTracksAddedToPlaylist() {
        // Ignore
    }


    /**
     * Menu shown when rows are selected; its item ids are handled in onReleaseActionItemClicked.
     */
    @Override
    protected int[] getActionModeMenuResourceIds() {
        return new int[]{R.menu.music_action_mode_menu};
    }


    /**
     * One header row precedes the cursor rows in the merged adapter.
     */
    @Override
    protected int getSelectionOffset() {
        return 1;
    }


    /**
     * Reads the adapter's cursor at the given position; a row is clickable only when the
     * availability column exists and is non-zero, whereas the helpers below treat a missing column
     * as available.
     */
    @Override
    protected boolean isOnItemClickable(int position) {
        Cursor cursor = getAdapter().getCursor();
        cursor.moveToPosition(position);
        int columnIndex = cursor.getColumnIndex("sdirelease_available");
        return columnIndex != -1 && cursor.getInt(columnIndex) != 0;
    }


    @Override
    protected JSACustomCursorRecyclerAdapter getAdapter() {
        return mArtistCursorAdapter;
    }


    /**
     * The constructor and updateSelection both build the query through these two helpers, so the
     * query always matches the stored values.
     */
    private static String getSimpleLoaderSelection(int sortType, boolean showLocalMusic, boolean showOnDeviceOnly) {
        return SDIRelease.getDirectAndProxyReleasesForArtistQueryString(sortType, showLocalMusic, showOnDeviceOnly);
    }


    private static String[] getSimpleLoaderSelectionArgs(long artistId) {
        return SDIRelease.getDirectAndProxyReleasesForArtistQueryStringArgs(artistId);
    }


    /**
     * Scans from the first row and returns true at the first row that is playable and not flagged
     * unavailable; a missing availability column counts as available and an unparsable cache state
     * as NO_STREAM_OR_DOWNLOAD_TRACKS_CACHED. An empty cursor gives false; null throws.
     */
    private static boolean isReleasePlayable(Context context, Cursor cursor) {
        if (cursor == null) {
            throw new IllegalArgumentException();
        }

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int releaseType = cursor.getInt(cursor.getColumnIndex("releasetype"));
            SDIRelease.CacheState cacheState = SDIRelease.CacheState.parse(cursor.getString(cursor.getColumnIndex("sdirelease_cachestate")), SDIRelease.CacheState
                    .NO_STREAM_OR_DOWNLOAD_TRACKS_CACHED);
            boolean sdiReleaseAvailable = SDIPlayableUtil.isReleasePlayable(context,
                                                                            releaseType,
                                                                            SDIRelease.isReleased(cursor.getString(cursor.getColumnIndex
                                                                                                                           ("releaseddate"))),
                                                                            cacheState);
            int columnIndex = cursor.getColumnIndex("sdirelease_available");
            boolean available = columnIndex == -1 || cursor.getInt(columnIndex) != 0;
            if (sdiReleaseAvailable && available) {
                return true;
            }

            cursor.moveToNext();
        }

        return false;
    }


    /**
     * True when some row is released, has release type 0, is not flagged unavailable and is not
     * yet fully cached; e.g. a released type-0 row whose cache is complete is skipped. Throws when
     * no cursor is loaded.
     */
    public boolean isReleaseDownloadable() {
        if (mCloneableCursorProxy == null) {
            throw new IllegalArgumentException();
        }

        if (mCloneableCursorProxy.isClosed()) {
            return true;
        }

        // Moves the shared cursor; it is left on the matching row or after the last one.
        mCloneableCursorProxy.moveToFirst();
        while (!mCloneableCursorProxy.isAfterLast()) {
            int releaseType = mCloneableCursorProxy.getInt(mCloneableCursorProxy.getColumnIndex("releasetype"));
            boolean sdiReleaseAvailable = SDIRelease.isReleased(mCloneableCursorProxy.getString(mCloneableCursorProxy.getColumnIndex("releaseddate"))) && releaseType == 0;
            int columnIndex = mCloneableCursorProxy.getColumnIndex("sdirelease_available");
            boolean available = columnIndex == -1 || mCloneableCursorProxy.getInt(columnIndex) != 0;
            if (sdiReleaseAvailable && available) {
                boolean incompleteCache = !SDIRelease.CacheState.parse(mCloneableCursorProxy.getString(mCloneableCursorProxy.getColumnIndex
                                                                                                               ("sdirelease_cachestate")),
                                                                       SDIRelease.CacheState.NO_STREAM_OR_DOWNLOAD_TRACKS_CACHED)
                        .isAllStreamOrDownloadTracksCachedOrHigher();
                if (incompleteCache) {
                    return true;
                }
            }

            mCloneableCursorProxy.moveToNext();
        }

        return false;
    }


    private long[] getAllReleaseIds(Cursor cursor) {
        if (cursor == null) {
            throw new IllegalArgumentException();
        }

        // Sized to the row count and indexed by cursor position; rows flagged unavailable leave
        // their slot 0. E.g. three rows with the middle one unavailable give [id0, 0, id2].
        long[] selectedReleaseIds = new long[cursor.getCount()];
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int columnIndex = cursor.getColumnIndex("sdirelease_available");
            boolean available = columnIndex == -1 || cursor.getInt(columnIndex) != 0;
            if (available) {
                selectedReleaseIds[cursor.getPosition()] = cursor.getLong(cursor.getColumnIndex("sdirelease_id"));
            }
            cursor.moveToNext();
        }
        return selectedReleaseIds;
    }


    /**
     * Selection positions are read as cursor positions here.
     */
    private long[] getSelectedReleaseIds(Cursor cursor) {
        if (cursor == null) {
            throw new IllegalArgumentException();
        }

        // Collects selected, available ids in cursor order, then trims to the count; e.g. five
        // rows with 1 and 3 selected and row 3 unavailable give [id1].
        long[] selectedReleaseIds = new long[cursor.getCount()];
        int count = 0;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Selection positions are assumed to match cursor positions. Unselected rows are
            // skipped.
            if (getSelectedPositions().get(cursor.getPosition())) {
                int columnIndex = cursor.getColumnIndex("sdirelease_available");
                boolean available = columnIndex == -1 || cursor.getInt(columnIndex) != 0;
                if (available) {
                    selectedReleaseIds[count++] = cursor.getLong(cursor.getColumnIndex("sdirelease_id"));
                }
            }
            cursor.moveToNext();
        }
        return Arrays.copyOf(selectedReleaseIds, count);
    }


    /**
     * Keeps position 0 at offset y, e.g. -40 puts the header 40px above the top; skipped once
     * ButterKnife has cleared the view.
     */
    private void updateScrollPosition(final int y) {
        if (mRecyclerView != null) {
            mLayoutManager.scrollToPositionWithOffset(0, y);
        }
    }


    /**
     * Cursor loader that stores its query values so the fragment can compare them; setters rebuild
     * the query only on change, and a reload still needs onContentChanged.
     */
    private static class SimpleLoader extends JSASQLiteDatabaseCursorLoader.CloneableCursorLoader {

        private long mArtistId;
        private boolean mShowOnDeviceOnly;
        private boolean mShowLocalMusic;
        private int mSortType;


        private SimpleLoader(Context context, SQLiteDatabase database, long artistId, int sortType, boolean showLocalMusic, boolean
                showOnDeviceOnly) {
            // The selection depends on sort type and the two filters; the arguments depend only on
            // the artist id.
            super(context, getSimpleLoaderSelection(sortType, showLocalMusic, showOnDeviceOnly), getSimpleLoaderSelectionArgs(artistId),
                  database);
            mShowOnDeviceOnly = showOnDeviceOnly;
            mShowLocalMusic = showLocalMusic;
            mSortType = sortType;
            mArtistId = artistId;
        }


        private long getArtistId() {
            return mArtistId;
        }


        /**
         * An unchanged value returns early, so the query is not rebuilt.
         */
        private void setArtistId(long artistId) {
            if (artistId == mArtistId) {
                return;
            }
            mArtistId = artistId;
            updateSelection();
        }


        private int getSortType() {
            return mSortType;
        }


        private void setSortType(int sortType) {
            if (sortType == mSortType) {
                return;
            }
            mSortType = sortType;
            updateSelection();
        }


        private boolean isShowLocalMusic() {
            return mShowLocalMusic;
        }


        private void setShowLocalMusic(boolean showLocalMusic) {
            if (showLocalMusic == mShowLocalMusic) {
                return;
            }
            mShowLocalMusic = showLocalMusic;
            updateSelection();
        }


        private boolean isShowOnDeviceOnly() {
            return mShowOnDeviceOnly;
        }


        private void setShowOnDeviceOnly(boolean showOnDeviceOnly) {
            if (showOnDeviceOnly == mShowOnDeviceOnly) {
                return;
            }
            mShowOnDeviceOnly = showOnDeviceOnly;
            updateSelection();
        }


        /**
         * Rebuilds both parts together; the new query takes effect on the next load.
         */
        private void updateSelection() {
            setSelection(getSimpleLoaderSelection(mSortType, mShowLocalMusic, mShowOnDeviceOnly));
            setSelectionArgs(getSimpleLoaderSelectionArgs(mArtistId));
        }
    }


    /**
     * Inner class, so it can write the fragment's mArtist and call updateView; its own mContext
     * and id fields shadow the fragment's.
     */
    private class LoadArtistAsyncTask extends AsyncTask<Void, Void, SDIArtist> {

        private final Context mContext;
        private final Handler mHandler;
        private final long mArtistId;
        private final long mArtistSdiId;


        private LoadArtistAsyncTask(Context context, long artistId, long artistSdiIdSdiId) {
            mContext = context;
            // The Handler is bound to the thread that creates the task, here the main thread from
            // onActivityCreated, and is passed to the job.
            mHandler = new Handler();
            mArtistId = artistId;
            mArtistSdiId = artistSdiIdSdiId;
        }


        @Override
        protected SDIArtist doInBackground(Void... params) {
            // Get the artist.
            SDIArtist artist = SDIArtist.getById(mDbHelper.getWritableDatabase(), mArtistId);
            if (artist == null) {
                return null;
            }

            // If the artist is not shareable and its type is not 1, load the full details via the server.
            if (!artist.isShareable() && artist.getArtistType() != 1) {
                // Load the artist details from the server using a background job.
                Bundle bundle = SDIGetArtistDetailsJob.buildBundle(mArtistSdiId, true);
                // The job returns its result here, so this background thread waits for it; a null
                // result keeps the local artist.
                SDIArtist loadedArtist = JSABackgroundJob.Helper.execute(new SDIGetArtistDetailsJob(), mContext, bundle, mHandler,
                                                                         null);
                if (loadedArtist != null) {
                    artist = loadedArtist;
                }
            }

            return artist;
        }


        @Override
        protected void onPostExecute(SDIArtist artist) {
            super.onPostExecute(artist);
            // onPostExecute runs on the main thread; a null result leaves mArtist unchanged.
            if (artist == null) {
                return;
            }
            // Setting the artist enables sharing and item clicks, and updateView refreshes the
            // screen.
            mArtist = artist;
            updateView();
        }
    }
}
