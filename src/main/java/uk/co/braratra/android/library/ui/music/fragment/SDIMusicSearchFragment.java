/*
 * Searches the user's music library for albums, artists and tracks as the query is typed, and
 * shows the matches as up to three sections, each with a header, in one RecyclerView. Each text
 * change goes into a PublishSubject that waits 400 ms for typing to pause; its observer cancels
 * the previous search and calls startSearch. constructSearchObservables runs three database
 * queries on the io scheduler, each with a limit of four, and onSearchCompleted rebuilds the
 * merged adapter from whichever section adapters hold rows. mSelectionType is shared by the click
 * listeners, selection delegates and action mode callbacks, so that a multi-selection stays inside
 * one section. The host activity must implement FragmentListener before onViewCreated runs,
 * because the query and the snackbar root are read from it without a null check.
 */
package uk.co.braratra.android.library.ui.music.fragment;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import butterknife.ButterKnife;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import nz.co.meldavia.android.database.JSACursorProxy;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAKeyboardUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.widget.adapter.JSAMergeRecyclerAdapter;
import nz.co.meldavia.android.widget.dialog.JSADialog;
import nz.co.meldavia.android.widget.dialog.JSATextDialog;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.server.xml.SDISearchResult;
import uk.co.braratra.android.library.model.SDIPreferencesModel;
import uk.co.braratra.android.library.model.SDIYourMusicModel;
import uk.co.braratra.android.library.search.SDISearchSuggestionProviderImpl;
import uk.co.braratra.android.library.ui.SDISnackable;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIMusicAddToDialogFragment;
import uk.co.braratra.android.library.ui.helper.SDIDeleteTracksAsyncTask;
import uk.co.braratra.android.library.ui.helper.SDIMusicArtistRecyclerAdapter;
import uk.co.braratra.android.library.ui.helper.SDIMusicReleaseRecyclerAdapter;
import uk.co.braratra.android.library.ui.helper.SDIMusicTrackRecyclerAdapter;
import uk.co.braratra.android.library.ui.helper.SDIRecyclerItemClickListener;
import uk.co.braratra.android.library.ui.helper.SDIShopReleaseTrackListAdapter;
import uk.co.braratra.android.library.ui.helper.adapter.SelectionDelegate;
import uk.co.braratra.android.library.ui.shop.SDIShopSearchViewAllListActivity;
import uk.co.braratra.android.library.ui.shop.fragment.SDIBaseStoreSearchFragment;
import uk.co.braratra.android.library.ui.widget.SDIDownloadButton;
import uk.co.braratra.android.library.ui.widget.SectionHeaderViewHolder;
import uk.co.braratra.android.library.util.SDIActionModeArtistUtil;
import uk.co.braratra.android.library.util.SDIActionModeReleaseUtil;
import uk.co.braratra.android.library.util.SDIActionModeTrackUtil;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDISearchUtil;

public class SDIMusicSearchFragment extends SDIBaseMusicSearchFragment implements JSAOnEventListener<JSAPropertyChangeEvent>, SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, SDIActionModeArtistUtil.ActionModeArtistListener, SDIActionModeTrackUtil.ActionModeTrackListener,
        SDIActionModeReleaseUtil.ActionModeReleaseListener, SDIBaseStoreSearchFragment.SearchDividerDecorator.DecoratorCallback, SDISnackable {


    /**
     * Records which section owns the current multi-selection. A long click sets it only while it
     * is NONE, and onDestroyActionMode resets it to NONE. It must never be null, because the
     * switch statements on it would throw a NullPointerException.
     */
    private enum SelectionType {
        NONE,
        ARTIST,
        TRACK,
        RELEASE
    }


    /**
     * These ids go with the delete confirmation dialogs built in deleteTracks, deleteReleaseTracks
     * and deleteArtistTracks, so that the three kinds of dialog can be told apart.
     */
    private static final int DELETE_TRACK_DIALOG_ID = 1;
    private static final int DELETE_RELEASE_DIALOG_ID = 2;
    private static final int DELETE_ARTIST_DIALOG_ID = 3;

    /**
     * Row counts reported by the cursor proxies passed to the setXItems methods. onSearchCompleted
     * shows a section's view-all button only when this count exceeds the count of the cursor the
     * adapter displays. The clear methods reset them to 0.
     */
    private int mTotalArtistItems = 0;
    private int mTotalTrackItems = 0;
    private int mTotalReleaseItems = 0;
    /**
     * The raw proxies are kept alongside the BackgroundCursorProxy wrappers the adapters hold, so
     * that the clear methods can close them when results are replaced or cleared.
     */
    private JSACursorProxy.CloneableCursorProxy mArtistCloneableCursorProxy;
    /**
     * Created lazily, once, and reused across rebinds. Only mSubscription changes, and a new
     * subscriber never sees text emitted before it subscribed.
     */
    private PublishSubject<String> mSearchTextEmitterSubject;
    /**
     * Subscription to the debounced query pipeline. Each bindSearchObservable call replaces it;
     * unbindSearchObservable and onDestroyView unsubscribe it.
     */
    private Subscription mSubscription;
    private JSACursorProxy.CloneableCursorProxy mTrackCloneableCursorProxy;
    private JSACursorProxy.CloneableCursorProxy mReleaseCloneableCursorProxy;

    /**
     * Built once in onViewCreated and added to the merge adapter as plain views above their
     * section in onSearchCompleted.
     */
    private SectionHeaderViewHolder mTracksHeader;
    private SectionHeaderViewHolder mArtistHeader;
    private SectionHeaderViewHolder mReleaseHeader;

    private SDIMusicTrackRecyclerAdapter mTracksAdapter;
    private SDIMusicArtistRecyclerAdapter mArtistAdapter;
    private SDIMusicReleaseRecyclerAdapter mReleasesAdapter;

    private FragmentListener mFragmentListener;
    /**
     * The only adapter set on the RecyclerView. Its contents are cleared and rebuilt on every
     * completed search, in the order albums, artists, tracks.
     */
    private JSAMergeRecyclerAdapter<RecyclerView.Adapter> mMergeAdapter;

    /**
     * Created in code and added to the toolbar rather than inflated from the layout.
     */
    SearchView mSearchView;

    private SelectionType mSelectionType;


    public static SDIMusicSearchFragment newInstance() {
        return new SDIMusicSearchFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The selection must start as NONE, because the switches in the action mode callbacks
        // cannot take a null value.
        mSelectionType = SelectionType.NONE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.music_search_fragment, container, false);
        // Binds this fragment's annotated view fields to the inflated layout. Everything in
        // onViewCreated relies on that binding having happened.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((AppCompatActivity)getActivity()).setSupportActionBar(mToolbar);
        mSearchView = new SearchView(mToolbar.getContext());
        mToolbar.addView(mSearchView);
        mToolbar.setTitle("");

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // Each header is inflated separately because a view can have only one parent. Passing the
        // RecyclerView with attachToRoot false gives the row the RecyclerView's layout params
        // without adding it.
        mTracksHeader = new SectionHeaderViewHolder(
                inflater.inflate(R.layout.general_section_header_row, mRecyclerView, false)
        );

        mArtistHeader = new SectionHeaderViewHolder(
                inflater.inflate(R.layout.general_section_header_row, mRecyclerView, false)
        );
        mReleaseHeader = new SectionHeaderViewHolder(
                inflater.inflate(R.layout.general_section_header_row, mRecyclerView, false)
        );

        mTracker.trackPageView("Your music search results");

        mMergeAdapter = new JSAMergeRecyclerAdapter<>(getActivity());

        // The adapters start with no cursor. setArtistItems, setTrackItems and setReleaseItems
        // give them cursors once a search returns.
        mArtistAdapter = new SDIMusicArtistRecyclerAdapter(getActivity(), null);
        mArtistAdapter.setOnClickListener(mArtistOnClickListener);
        mArtistAdapter.setSelectionDelegate(mArtistDelegate);

        setupHeader(
                mArtistHeader,
                R.string.artists,
                R.string.search_header_all_artists,
                onViewAllArtistsClick
        );

        mTracksAdapter = new SDIMusicTrackRecyclerAdapter(getActivity(), null, mModel);
        // A download button whose track is already queued opens the downloads view. Any other
        // button starts a download of that button's track id.
        mTracksAdapter.setOnDownloadButtonAdapterClickListener(new SDIShopReleaseTrackListAdapter.OnDownloadButtonAdapterClickListener<SDIMusicTrackRecyclerAdapter>() {
            @Override
            public void onDownloadButtonClick(SDIDownloadButton button, SDIMusicTrackRecyclerAdapter adapter, int position) {
                if (button.isContainedInQueue()) {
                    onViewDownloadsClick(false);
                } else {
                    onDownloadItemClick(button, button.getTrackId());
                }
            }
        });

        mTracksAdapter.setOnClickListener(mTrackOnClickListener);
        mTracksAdapter.setSelectionDelegate(mTrackDelegate);

        setupHeader(
                mTracksHeader,
                R.string.tracks,
                R.string.search_header_all_tracks,
                onViewAllTracksClick
        );

        mReleasesAdapter = new SDIMusicReleaseRecyclerAdapter(getActivity(), null);
        mReleasesAdapter.setOnClickListener(mReleaseOnClickListener);
        mReleasesAdapter.setSelectionDelegate(mReleaseDelegate);

        setupHeader(
                mReleaseHeader,
                R.string.albums,
                R.string.search_header_all_albums,
                onViewAllReleasesClick
        );

        mRecyclerView.setAdapter(mMergeAdapter);
        // The divider decoration calls back into shouldDrawDivider for each position.
        mRecyclerView.addItemDecoration(new SDIBaseStoreSearchFragment.SearchDividerDecorator(getActivity(), this));

        // The searchable configuration comes from the host activity's component. When the activity
        // declares none, info is null and the SearchView keeps its defaults.
        SearchManager manager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchableInfo info = manager.getSearchableInfo(getActivity().getComponentName());

        if (info != null) {
            mSearchView.setSearchableInfo(info);
        }

        // Pre-fills any query held by the host without submitting it.
        if (!TextUtils.isEmpty(mFragmentListener.getQuery())) {
            mSearchView.setQuery(mFragmentListener.getQuery(), false);
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // mFragmentListener stays null when the activity does not implement FragmentListener.
        // onViewCreated and getSnackBarRootView would then throw.
        if (activity instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) activity;
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Asks the window to keep the soft keyboard shown, so the user can type straight into the
        // search box.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        SDISearchUtil.customiseSearchView(
                mSearchView,
                this,
                this
        );

        // Subscribes the debounced query pipeline once the SearchView is configured. onDestroyView
        // unsubscribes it.
        bindSearchObservable();
    }

    @Override
    public View getSnackBarRootView() {
        return mFragmentListener.getSnackBarRootView();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels any pending debounced text, so that startSearch is not called after the view is
        // gone.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // The model notifies this fragment only between onStart and onStop.
        mModel.registerListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        mModel.unregisterListener(this);
    }

    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        if (event.equals("download_queue_tracks")) {
            startSearch(mSearchQuery);
        }
    }



    /**
     * Rebuilds the merged list from scratch, so that sections from an earlier query do not remain.
     * A section is added only when its adapter has a non-null cursor with rows. For example, a
     * total of 10 against a displayed count of 4 shows that section's view-all button, while 3
     * against 3 hides it.
     */
    @Override
    protected synchronized void onSearchCompleted() {
        mMergeAdapter.clear();
        mMergeAdapter.notifyDataSetChanged();

        boolean empty = true;

        if (mReleasesAdapter.getCursor() != null
                && mReleasesAdapter.getCursor().getCount() > 0) {
            mReleaseHeader.getViewAllButton().setVisibility(mTotalReleaseItems > mReleasesAdapter.getCursor().getCount() ? View.VISIBLE : View.GONE);
            mMergeAdapter.addView(mReleaseHeader.getView());
            mMergeAdapter.addAdapter(mReleasesAdapter);
            empty = false;
        }

        if (mArtistAdapter.getCursor() != null
                && mArtistAdapter.getCursor().getCount() > 0) {
            mArtistHeader.getViewAllButton().setVisibility(mTotalArtistItems > mArtistAdapter.getCursor().getCount() ? View.VISIBLE : View.GONE);
            mMergeAdapter.addView(mArtistHeader.getView());
            mMergeAdapter.addAdapter(mArtistAdapter);
            empty = false;
        }

        if (mTracksAdapter.getCursor() != null && mTracksAdapter.getCursor().getCount() > 0) {
            mTracksHeader.getViewAllButton().setVisibility(mTotalTrackItems > mTracksAdapter.getCursor().getCount() ? View.VISIBLE : View.GONE);
            mMergeAdapter.addView(mTracksHeader.getView());
            mMergeAdapter.addAdapter(mTracksAdapter);
            empty = false;
        }

        mMergeAdapter.notifyDataSetChanged();

        // Records the no-results event only when none of the three sections was added.
        if (empty) {
            SDIAnalyticsUtil.trackEventSearchNoResults(mSearchQuery);
        }

        // INVISIBLE hides the list but keeps its layout space, while the empty view is shown in
        // its place.
        mRecyclerView.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
        mEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
    }



    /**
     * Runs a query coming from outside the search box. setQuery can fire onQueryTextChange, which
     * rebinds and emits that text. Unbinding and binding again afterwards drops that pending
     * debounced emission, because a PublishSubject gives a new subscriber no earlier items. That
     * leaves the direct startSearch call below as the only search. Focus is cleared so that the
     * keyboard does not open for a query the user did not type.
     */
    public void startExternalSearch(String query) {
        if (!mSearchView.getQuery().toString().equals(query)) {
            unbindSearchObservable();
            mSearchView.setQuery(query, false);
            unbindSearchObservable();
            bindSearchObservable();
            mSearchView.setFocusable(false);
            mSearchView.setFocusableInTouchMode(false);
            mSearchView.clearFocus();
        }
        startSearch(query);
    }


    /**
     * Rebinds before emitting, so each keystroke starts a fresh subscription and any older text
     * still waiting out the 400 ms debounce is dropped. The search therefore runs only after
     * typing pauses. Returning true marks the change as handled.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        unbindSearchObservable();
        bindSearchObservable();
        mSearchTextEmitterSubject.onNext(mSearchView.getQuery().toString());

        return true;
    }

    /**
     * Clears old results at once and rebinds, so that text pending from typing is discarded. The
     * submitted query then passes through the same 400 ms debounce. Returning false lets the
     * SearchView also perform its default submit action.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        unbindSearchObservable();
        JSAKeyboardUtil.hideKeyboard(getActivity(), mSearchView);
        clearSearchResults();
        bindSearchObservable();
        mSearchTextEmitterSubject.onNext(query);
        updateSearchHistory(getActivity(), query);
        mSearchView.setFocusable(false);
        mSearchView.setFocusableInTouchMode(false);
        mSearchView.clearFocus();
        return false;
    }

    /**
     * Saves the query to recent search suggestions on a new background thread, so the database
     * write does not block the UI thread.
     */
    private void updateSearchHistory(final Context context, final String query) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SDISearchSuggestionProviderImpl.getBridge(context, mRuntimeConfig).saveRecentQuery(query, null);
            }
        }).start();
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        // Returning false leaves suggestion selection to the SearchView's default handling.
        return false;
    }

    /**
     * Builds and launches the suggestion intent through non-public SearchView methods found by
     * reflection, so that an empty APP_DATA bundle can be attached first. If either method is not
     * found, or any step throws, it returns false and the SearchView handles the click itself. A
     * failure is logged only in debug builds.
     */
    @Override
    public boolean onSuggestionClick(int position) {
        //Submit manually created query
        Method createIntentFromSuggestion = JSAObjectUtil.getDeclaredOrInheritedMethodNoException(SearchView.class, "createIntentFromSuggestion", Cursor.class, int.class, String.class);
        Method launchIntent = JSAObjectUtil.getDeclaredOrInheritedMethodNoException(SearchView.class, "launchIntent", Intent.class);

        if (createIntentFromSuggestion != null && launchIntent != null) {
            // The suggestions cursor is positioned on the clicked row before the intent is built
            // from it.
            Cursor cursor = mSearchView.getSuggestionsAdapter().getCursor();
            try {
                cursor.moveToPosition(position);
                createIntentFromSuggestion.setAccessible(true);
                launchIntent.setAccessible(true);
                // The arguments follow the (Cursor, int, String) signature looked up above. The
                // intent is built from the clicked row, which the cursor was moved to above.
                Intent intent = (Intent) createIntentFromSuggestion.invoke(mSearchView, cursor, 0, null);
                // An empty bundle is attached as the search app data.
                Bundle bundle = new Bundle();
                intent.putExtra(SearchManager.APP_DATA, bundle);
                launchIntent.invoke(mSearchView, intent);
                return true;
            } catch (Exception e) {
                if (SDIApplication.isDebugging()) {
                    JSALogUtil.w("SearchView#createIntentFromSuggestion() or SearchView#launchIntent() may have been renamed", getClass());
                }
                return false;
            }
        }
        return false;
    }


    /**
     * Header rows are wrapped by the merge adapter in ViewsViewHolder, so no divider is drawn
     * under them. For a position that is not laid out, findViewHolderForPosition returns null,
     * instanceof is false, and a divider is drawn.
     */
    @Override
    public boolean shouldDrawDivider(int position) {
        return !(mRecyclerView.findViewHolderForPosition(position) instanceof JSAMergeRecyclerAdapter.ViewsViewHolder);
    }

    /**
     * Hands menu preparation to the utility for the section that owns the selection, passing its
     * adapter and the selected positions. The result is OR-ed with the base result. Without an
     * owning section, or once the fragment is detached, only the base result is returned.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        boolean handledEvent = super.onPrepareActionMode(mode, menu);

        if (!isAdded()) {
            return handledEvent;
        }

        switch (mSelectionType) {
            case ARTIST:
                SDIActionModeArtistUtil.ActionModeArtistRecyclerCursorContainer artistContainer = new SDIActionModeArtistUtil.ActionModeArtistRecyclerCursorContainer(
                        mArtistAdapter,
                        getSelectedPositions()
                );

                return
                        SDIActionModeArtistUtil.onPrepareArtistListActionMode(getActivity(), mModel, mode, menu, artistContainer) || handledEvent;

            case TRACK:
                SDIActionModeTrackUtil.ActionModeTrackRecyclerCursorContainer trackContainer = new SDIActionModeTrackUtil.ActionModeTrackRecyclerCursorContainer(
                        mTracksAdapter,
                        getSelectedPositions()
                );

                return
                        SDIActionModeTrackUtil.onPrepareTrackListActionMode(getActivity(), mModel, mode, menu, trackContainer) || handledEvent;

            case RELEASE:
                SDIActionModeReleaseUtil.ActionModeReleaseRecyclerCursorContainer releaseContainer = new SDIActionModeReleaseUtil.ActionModeReleaseRecyclerCursorContainer(
                        mReleasesAdapter,
                        getSelectedPositions()
                );

                return

                        SDIActionModeReleaseUtil.onPrepareReleaseListActionMode(getActivity(), mModel, mode, menu, releaseContainer) || handledEvent;

        }

        return handledEvent;
    }

    /**
     * Returns false when the fragment is detached or nothing is selected. Otherwise the owning
     * section's utility gets the first chance at the item. When it does not handle it, or no
     * section owns the selection, the base class handles it.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

        if (!isAdded()) {
            return false;
        }

        if (getSelectedCount() == 0) {
            return false;
        }

        switch (mSelectionType) {
            case ARTIST:
                SDIActionModeArtistUtil.ActionModeArtistRecyclerCursorContainer artistContainer = new SDIActionModeArtistUtil.ActionModeArtistRecyclerCursorContainer(
                        mArtistAdapter,
                        getSelectedPositions()
                );

                if (SDIActionModeArtistUtil.onArtistListActionItemClicked(getActivity(), mModel, mode, item, artistContainer, this)) {
                    return true;
                }
                break;

            case TRACK:
                SDIActionModeTrackUtil.ActionModeTrackRecyclerCursorContainer trackContainer = new SDIActionModeTrackUtil.ActionModeTrackRecyclerCursorContainer(
                        mTracksAdapter,
                        getSelectedPositions()
                );

                if (SDIActionModeTrackUtil.onTrackListActionItemClicked(getActivity(), mModel, mode, item, trackContainer, this)) {
                    return true;
                }
                break;

            case RELEASE:
                SDIActionModeReleaseUtil.ActionModeReleaseRecyclerCursorContainer releaseContainer = new SDIActionModeReleaseUtil.ActionModeReleaseRecyclerCursorContainer(
                        mReleasesAdapter,
                        getSelectedPositions()
                );

                if (SDIActionModeReleaseUtil.onReleaseListActionItemClicked(getActivity(), mModel, mode, item, releaseContainer, this)) {
                    return true;
                }
                break;
        }

        return super.onActionItemClicked(mode, item);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        super.onDestroyActionMode(mode);

        // Clearing the owner lets a long click in any section start the next selection.
        mSelectionType = SelectionType.NONE;
    }

    @Override
    protected RecyclerView.Adapter getAdapter() {
        return mMergeAdapter;
    }

    @Override
    protected Toolbar getToolbar() {
        return mToolbar;
    }


    /**
     * For example, three selected tracks give the count 3, a space and the tracks string. With no
     * owning section, the title is null.
     */
    @Override
    protected CharSequence getActionModeTitle() {
        switch (mSelectionType) {
            case ARTIST:
                return String.valueOf(getSelectedCount()) + " " + getString(R.string.artists);
            case TRACK:
                return String.valueOf(getSelectedCount()) + " " + getString(R.string.tracks);
            case RELEASE:
                return String.valueOf(getSelectedCount()) + " " + getString(R.string.albums);
        }
        return null;
    }

    @Override
    public void showAddTracksToDialog(long[] trackIds, boolean synced) {
        // Passes this fragment's tag along with the ids and synced flag to the add-to dialog.
        SDIMusicAddToDialogFragment.newInstance(new SDIMusicAddToDialogFragment.TrackConfig(trackIds, synced), getTag()).show(getFragmentManager(), SDIMusicAddToDialogFragment.TAG);
    }

    @Override
    public void showAddReleasesToDialog(long[] releaseIds, boolean synced) {
        SDIMusicAddToDialogFragment.newInstance(new SDIMusicAddToDialogFragment.ReleaseConfig(releaseIds, synced), getTag()).show(getFragmentManager(), SDIMusicAddToDialogFragment.TAG);
    }

    @Override
    public void showAddArtistsToDialog(long[] artistIds, boolean synced) {
        SDIMusicAddToDialogFragment.newInstance(new SDIMusicAddToDialogFragment.ArtistConfig(artistIds, synced), getTag()).show(getFragmentManager(), SDIMusicAddToDialogFragment.TAG);
    }

    /**
     * Only asks for confirmation. The plural message is chosen by the number of ids, so one id and
     * five ids give different wording. The ids travel with the dialog as DeleteTrackDetails,
     * tagged with DELETE_TRACK_DIALOG_ID.
     */
    @Override
    public void deleteTracks(long[] trackIds) {
        JSADialog.DecisionDialogConfigurator configurator = new JSADialog.DecisionDialogConfigurator(getActivity(), R.string.delete, R.string.cancel);
        String title = getString(R.string.remove_from_phone);
        String message = getResources().getQuantityString(R.plurals.are_you_sure_you_want_to_delete_this_track, trackIds.length);
        JSATextDialog.DialogFragment
                .create(title, message, configurator)
                .setId(DELETE_TRACK_DIALOG_ID)
                .setData(new SDIDeleteTracksAsyncTask.DeleteTrackDetails(trackIds))
                .show(getFragmentManager(), null);
    }

    /**
     * Same as deleteTracks, but for album ids, using the album plural and
     * DELETE_RELEASE_DIALOG_ID.
     */
    @Override
    public void deleteReleaseTracks(long[] releaseIds) {
        JSADialog.DecisionDialogConfigurator configurator = new JSADialog.DecisionDialogConfigurator(getActivity(), R.string.delete, R.string.cancel);
        String title = getString(R.string.remove_from_phone);
        String message = getResources().getQuantityString(R.plurals.are_you_sure_you_want_to_delete_this_album, releaseIds.length);
        JSATextDialog.DialogFragment.create(title, message, configurator)
                .setId(DELETE_RELEASE_DIALOG_ID)
                .setData(new SDIDeleteTracksAsyncTask.DeleteReleaseDetails(releaseIds))
                .show(getFragmentManager(), null);
    }

    /**
     * Same as deleteTracks, but for artist ids, using the artist plural and
     * DELETE_ARTIST_DIALOG_ID.
     */
    @Override
    public void deleteArtistTracks(long[] artistIds) {
        JSADialog.DecisionDialogConfigurator configurator = new JSADialog.DecisionDialogConfigurator(getActivity(), R.string.delete, R.string.cancel);
        String title = getString(R.string.remove_from_phone);
        String message = getResources().getQuantityString(R.plurals.are_you_sure_you_want_to_delete_this_artist, artistIds.length);
        JSATextDialog.DialogFragment.create(title, message, configurator)
                .setId(DELETE_ARTIST_DIALOG_ID)
                .setData(new SDIDeleteTracksAsyncTask.DeleteArtistDetails(artistIds))
                .show(getFragmentManager(), null);
    }

    /**
     * On View All Artist Tracks Click
     */
    private View.OnClickListener onViewAllArtistsClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the text currently in the SearchView, so the full list follows what is typed
            // now, which may differ from the last query that ran.
            SDIShopSearchViewAllListActivity.startActivity(getActivity(), mSearchView.getQuery().toString(), SDISearchResult.SearchResultType.ARTIST);
        }
    };

    /**
     * On View All Tracks Click
     */
    private View.OnClickListener onViewAllTracksClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SDIShopSearchViewAllListActivity.startActivity(getActivity(), mSearchView.getQuery().toString(), SDISearchResult.SearchResultType.TRACK);
        }
    };


    /**
     * On View All Release Click
     */
    private View.OnClickListener onViewAllReleasesClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SDIShopSearchViewAllListActivity.startActivity(getActivity(), mSearchView.getQuery().toString(), SDISearchResult.SearchResultType.RELEASE);
        }
    };


    /**
     * Setup My Music header
     *
     * @param viewHolder    The SectionHeaderViewHolder to populate.
     * @param headerString  Resource id for the header title.
     * @param viewAllString Resource id for the "view all" button title.
     * @param onClick       The {@link android.view.View.OnClickListener} to attach to the "view all" button.
     */
    private void setupHeader(SectionHeaderViewHolder viewHolder,
                             int headerString,
                             int viewAllString,
                             View.OnClickListener onClick) {
        viewHolder.getTitleTextView().setText(headerString);
        viewHolder.getViewAllButton().setText(viewAllString);
        viewHolder.getViewAllButton().setOnClickListener(onClick);
    }


    /**
     * Artist item on click listener.
     */
    private SDIRecyclerItemClickListener.OnItemClickListener mArtistOnClickListener = new SDIRecyclerItemClickListener.OnItemClickListener() {
        @Override
        public boolean onItemClick(View view, int position) {

            if (mSelectionType != SelectionType.NONE && mSelectionType != SelectionType.ARTIST) {
                return false;
            }

            if (SDIMusicSearchFragment.this.onItemClick(view, position)) {
                return false;
            }

            SDIMusicSearchFragment.this.onArtistResultClicked(
                    mArtistAdapter.getCursor(),
                    position
            );
            return true;
        }

        @Override
        public boolean onItemLongClick(View view, int position) {
            if (mSelectionType != SelectionType.NONE) {
                return false;
            }
            mSelectionType = SelectionType.ARTIST;
            SDIMusicSearchFragment.this.onItemLongClick(view, position);
            return true;
        }
    };

    /**
     * Track item on click listener.
     */
    private SDIRecyclerItemClickListener.OnItemClickListener mTrackOnClickListener = new SDIRecyclerItemClickListener.OnItemClickListener() {
        @Override
        public boolean onItemClick(View view, int position) {

            if (mSelectionType != SelectionType.NONE && mSelectionType != SelectionType.TRACK) {
                return false;
            }

            if (SDIMusicSearchFragment.this.onItemClick(view, position)) {
                return false;
            }

            // Unlike the artist and album listeners, this passes the raw track proxy rather than
            // the adapter's background wrapper.
            SDIMusicSearchFragment.this.onTrackResultClicked(
                    mTrackCloneableCursorProxy,
                    position
            );
            return true;
        }

        @Override
        public boolean onItemLongClick(View view, int position) {
            if (mSelectionType != SelectionType.NONE) {
                return false;
            }
            mSelectionType = SelectionType.TRACK;
            SDIMusicSearchFragment.this.onItemLongClick(view, position);
            return true;
        }
    };

    /**
     * Release item on click listener.
     */
    private SDIRecyclerItemClickListener.OnItemClickListener mReleaseOnClickListener = new SDIRecyclerItemClickListener.OnItemClickListener() {
        @Override
        public boolean onItemClick(View view, int position) {

            if (mSelectionType != SelectionType.NONE && mSelectionType != SelectionType.RELEASE) {
                return false;
            }

            if (SDIMusicSearchFragment.this.onItemClick(view, position)) {
                return false;
            }

            SDIMusicSearchFragment.this.onReleaseResultClicked(
                    mReleasesAdapter.getCursor(),
                    position
            );
            return true;
        }

        @Override
        public boolean onItemLongClick(View view, int position) {
            if (mSelectionType != SelectionType.NONE) {
                return false;
            }
            mSelectionType = SelectionType.RELEASE;
            SDIMusicSearchFragment.this.onItemLongClick(view, position);
            return true;
        }
    };

    /**
     * Reports a row as selected only while the artist section owns the selection. A row at the
     * same position in another section is then not drawn as selected.
     */
    private SelectionDelegate mArtistDelegate = new SelectionDelegate() {
        @Override
        public boolean isItemSelected(int position) {
            if (mSelectionType == SelectionType.ARTIST) {
                return SDIMusicSearchFragment.this.isItemSelected(position);
            }
            return false;
        }
    };

    private SelectionDelegate mTrackDelegate = new SelectionDelegate() {
        @Override
        public boolean isItemSelected(int position) {
            if (mSelectionType == SelectionType.TRACK) {
                return SDIMusicSearchFragment.this.isItemSelected(position);
            }
            return false;
        }
    };

    private SelectionDelegate mReleaseDelegate = new SelectionDelegate() {
        @Override
        public boolean isItemSelected(int position) {
            if (mSelectionType == SelectionType.RELEASE) {
                return SDIMusicSearchFragment.this.isItemSelected(position);
            }
            return false;
        }
    };


    /**
     * Empties every section and the merged list. It closes the cursors the previous search
     * produced.
     */
    @Override
    protected void clearSearchResults() {
        clearTracks();
        clearArtists();
        clearReleases();
        mMergeAdapter.clear();
        mMergeAdapter.notifyDataSetChanged();
    }

    /**
     * Detaches the cursor from the adapter before closing the proxy, so the adapter no longer
     * holds the closed cursor. The proxy field keeps its old reference after closing.
     */
    private void clearReleases() {
        mReleasesAdapter.changeCursor(null);
        if (mReleaseCloneableCursorProxy != null) {
            mReleaseCloneableCursorProxy.close();
        }
        mTotalReleaseItems = 0;
        mReleasesAdapter.notifyDataSetChanged();
    }

    private void clearTracks() {
        mTracksAdapter.changeCursor(null);
        if (mTrackCloneableCursorProxy != null) {
            mTrackCloneableCursorProxy.close();
        }
        mTotalTrackItems = 0;
        mTracksAdapter.notifyDataSetChanged();
    }

    private void clearArtists() {
        mArtistAdapter.changeCursor(null);
        if (mArtistCloneableCursorProxy != null) {
            mArtistCloneableCursorProxy.close();
        }
        mTotalArtistItems = 0;
        mArtistAdapter.notifyDataSetChanged();
    }


    /**
     * Closes the previous album results first. The incoming cursor must be a CloneableCursorProxy
     * or null, because the cast would throw otherwise. The adapter receives a
     * BackgroundCursorProxy wrapping it. A null cursor leaves the adapter empty, so
     * onSearchCompleted omits the section.
     */
    @Override
    protected void setReleaseItems(Cursor items) {
        clearReleases();
        mReleaseCloneableCursorProxy = (JSACursorProxy.CloneableCursorProxy) items;
        mTotalReleaseItems = items != null ? items.getCount() : 0;
        items = items != null ? new JSACursorProxy.BackgroundCursorProxy(items) : null;
        if (items != null) {
            mReleasesAdapter.changeCursor(items);
        }
    }

    /**
     * Same steps as setReleaseItems, for the track section.
     */
    @Override
    protected void setTrackItems(Cursor items) {
        clearTracks();
        mTrackCloneableCursorProxy = (JSACursorProxy.CloneableCursorProxy) items;
        mTotalTrackItems = items != null ? items.getCount() : 0;
        items = items != null ? new JSACursorProxy.BackgroundCursorProxy(items) : null;
        if (items != null) {
            mTracksAdapter.changeCursor(items);
        }

    }

    /**
     * Same steps as setReleaseItems, for the artist section.
     */
    @Override
    protected void setArtistItems(Cursor items) {
        clearArtists();
        mArtistCloneableCursorProxy = (JSACursorProxy.CloneableCursorProxy) items;
        mTotalArtistItems = items != null ? items.getCount() : 0;
        items = items != null ? new JSACursorProxy.BackgroundCursorProxy(items) : null;
        if (items != null) {
            mArtistAdapter.changeCursor(items);
        }
    }


    /**
     * Builds the SQL and arguments on the calling thread from the show-local-music and
     * on-device-only preferences. The query itself runs on the io scheduler when subscribed. Each
     * subscription emits exactly one CursorResult tagged with the type, then completes. An empty
     * query, an unknown type or a zero-row result gives a null cursor. Otherwise the cursor is
     * wrapped with the SQL, the arguments and the limit.
     */
    public Observable<SDIBaseMusicSearchFragment.CursorResult> getSearchObservable(final SDISearchResult.SearchResultType type, final String query, int limit) {
        final JSATuple selectionTuple;
        SDIPreferencesModel preferencesModel = mModel.getPreferencesModel();
        SDIYourMusicModel yourMusicModel = mModel.getYourMusicModel();

        boolean showLocalMusic = preferencesModel.getShowLocalMusic();
        boolean showOnDeviceOnly = yourMusicModel.isShowOnDeviceOnly();

        switch (type) {
            case TRACK:
                selectionTuple = SDITrack.getSearchAllTracksQueryString(query, showLocalMusic, showOnDeviceOnly);
                break;
            case RELEASE:
                selectionTuple = SDIRelease.getSearchAllReleasesQueryString(query, showLocalMusic, showOnDeviceOnly);
                break;
            case ARTIST:
                selectionTuple = SDIArtist.getSearchDisplayableArtistsQueryString(query, showLocalMusic, showOnDeviceOnly);
                break;
            default:
                selectionTuple = null;
                break;
        }

        return Observable
                .create(new Observable.OnSubscribe<CursorResult>() {
                    @Override
                    public void call(Subscriber<? super CursorResult> subscriber) {

                        if (TextUtils.isEmpty(query)) {
                            subscriber.onNext(new CursorResult((JSACursorProxy.CloneableCursorProxy) null, type));
                        } else {
                            SQLiteDatabase database = mDbHelper.getReadableDatabase();
                            Cursor cursor = selectionTuple != null ? database.rawQuery((String) selectionTuple.getA(), (String[]) selectionTuple.getB()) : null;
                            // A cursor with no rows is treated as no result, so the section is
                            // left out rather than shown empty.
                            if (cursor != null && cursor.getCount() <= 0) {
                                cursor = null;
                            }
                            subscriber.onNext(new CursorResult(cursor != null ? new JSACursorProxy.CloneableCursorProxy(cursor, (String) selectionTuple.getA(), (String[]) selectionTuple.getB(), limit) : null, type));
                        }

                        subscriber.onCompleted();
                    }
                })
                .subscribeOn(Schedulers.io());
    }


    /**
     * The three queries run concurrently and their results arrive in any order, each tagged with
     * its type. The limit of four is passed to every cursor proxy.
     */
    @Override
    protected Observable<SDIBaseMusicSearchFragment.CursorResult> constructSearchObservables(String query) {
        return Observable.merge(
                getSearchObservable(SDISearchResult.SearchResultType.TRACK, query, 4),
                getSearchObservable(SDISearchResult.SearchResultType.ARTIST, query, 4),
                getSearchObservable(SDISearchResult.SearchResultType.RELEASE, query, 4)
        );
    }

    private Observer<String> getSearchObserver() {
        return new Observer<String>() {
            @Override
            public void onCompleted() {
                // Do nothing.
            }

            @Override
            public void onError(Throwable e) {
                // Do nothing.
            }

            @Override
            public void onNext(String s) {

                // Cancels the search still running for older text before starting the new one, so
                // results for a stale query cannot arrive after newer ones.
                if (mSearchSubscription != null && !mSearchSubscription.isUnsubscribed()) {
                    mSearchSubscription.unsubscribe();
                }

                startSearch(s);
            }
        };
    }


    /**
     * Delivers text only after it has stayed unchanged for 400 ms. Typing "ab" then "abc" within
     * that time yields only "abc". The timing runs on the io scheduler, and delivery moves to the
     * main thread, where startSearch is called.
     */
    private void bindSearchObservable() {

        if (mSearchTextEmitterSubject == null) {
            mSearchTextEmitterSubject = PublishSubject.create();
        }

        mSubscription = mSearchTextEmitterSubject
                .debounce(400, TimeUnit.MILLISECONDS, Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getSearchObserver());
    }


    /**
     * Leaves mSubscription set. The next bindSearchObservable call replaces it.
     */
    private void unbindSearchObservable() {
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
    }


    @Override
    protected int[] getActionModeMenuResourceIds() {
        return new int[]{
                R.menu.music_action_mode_menu,
        };
    }

    @Override
    protected boolean isHeaderOrFooter(int position) {
        return false;
    }


    /**
     * Must be implemented by the host activity. It supplies the initial query shown in
     * onViewCreated and the root view used for snackbars.
     */
    public interface FragmentListener {
        String getQuery();
        View getSnackBarRootView();
    }


}
