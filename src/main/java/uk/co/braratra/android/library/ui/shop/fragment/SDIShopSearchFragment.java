/*
 * Shows shop search results for artists, tracks and releases as three sections in one
 * RecyclerView, each section being a header view followed by its own adapter inside a merge
 * adapter. Typed or submitted text is pushed into a PublishSubject. The subject is debounced for
 * 400 ms, and its latest value is delivered on the main thread, where any running search is
 * cancelled and startSearch is called. constructSearchObservables merges three background job
 * observables, one per result type, each limited to 4 results. The setXxxItems overrides store
 * each type's results and server total, and onSearchCompleted rebuilds the merge adapter from
 * those lists. onViewCreated must build the adapters, and onActivityCreated must create the
 * subject, before any query handling runs.
 */
package uk.co.braratra.android.library.ui.shop.fragment;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import butterknife.ButterKnife;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAKeyboardUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.JSAMergeRecyclerAdapter;
import nz.co.jallavia.android.observable.JRXBackgroundJobObservable;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.search.SDIArtistSearchResult;
import uk.co.braratra.android.library.eo.search.SDIReleaseSearchResult;
import uk.co.braratra.android.library.eo.search.SDITrackSearchResult;
import uk.co.braratra.android.library.eo.server.job.SDISearchShopJob;
import uk.co.braratra.android.library.eo.server.xml.SDISearchResult;
import uk.co.braratra.android.library.search.SDISearchSuggestionProviderImpl;
import uk.co.braratra.android.library.ui.helper.adapter.SDIStoreSearchResultRecyclerAdapter;
import uk.co.braratra.android.library.ui.shop.SDIShopSearchViewAllListActivity;
import uk.co.braratra.android.library.ui.widget.SectionHeaderViewHolder;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDISearchUtil;

public class SDIShopSearchFragment extends SDIBaseStoreSearchFragment implements
        JSAOnEventListener<JSAPropertyChangeEvent>,
        SearchView.OnQueryTextListener,
        SearchView.OnSuggestionListener,
        SDIBaseStoreSearchFragment.SearchDividerDecorator.DecoratorCallback {

    /**
     * Filled by SDIShopSearchFragment_ViewBinding from R.id.toolbar when onCreateView binds the
     * view; onViewCreated then adds the search view to it.
     */
    Toolbar mToolbar;

    /**
     * Stays null unless the hosting activity implements FragmentListener; onActivityCreated reads
     * the initial query from it.
     */
    @Nullable private FragmentListener mFragmentListener;
    /**
     * Each section adapter is constructed with the fragment's own list instance (mArtistItems
     * here), so the list is changed in place and the adapter is notified rather than replaced.
     */
    private SDIStoreSearchResultRecyclerAdapter mArtistAdapter;
    private SectionHeaderViewHolder mArtistHeader;
    private List<SDIArtistSearchResult> mArtistItems = new ArrayList<>();
    /**
     * Total count reported for this type, which can exceed the items held; for example a total of
     * 10 with 4 items shown makes the header's view-all button visible in onSearchCompleted.
     */
    private int mTotalArtistItems = 0;
    private SDIStoreSearchResultRecyclerAdapter mTracksAdapter;
    private SectionHeaderViewHolder mTracksHeader;
    private List<SDITrackSearchResult> mTrackItems = new ArrayList<>();
    private int mTotalTrackItems = 0;
    private SDIStoreSearchResultRecyclerAdapter mReleasesAdapter;
    private SectionHeaderViewHolder mReleaseHeader;
    private List<SDIReleaseSearchResult> mReleaseItems = new ArrayList<>();
    private int mTotalReleaseItems = 0;
    /**
     * Emptied and refilled with only the non-empty sections on every completed search; position
     * lookups for row clicks and dividers go through it.
     */
    private JSAMergeRecyclerAdapter mMergeAdapter;
    SearchView mSearchView;
    /**
     * Created lazily in onActivityCreated or startExternalSearch; onQueryTextChange and
     * onQueryTextSubmit call onNext on it, so it must exist before the user types.
     */
    @Nullable private PublishSubject<String> mSearchTextEmitterSubject;
    /**
     * Subscription to the debounced text pipeline; each bindSearchObservable call overwrites it,
     * so callers unbind first.
     */
    private Subscription mSubscription;

    public static SDIShopSearchFragment newInstance() {
        return new SDIShopSearchFragment();
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.store_search_fragment, container, false);
        // Populates mToolbar; this must run before onViewCreated, which uses the toolbar straight
        // away.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup toolbar
        mSearchView = new SearchView(mToolbar.getContext());
        mSearchView.setQueryHint(getSearchQueryHint());
        mToolbar.addView(mSearchView);
        mToolbar.setTitle("");

        // Setup the list view
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Setup the headers
        final LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        // Each section gets its own inflated header from the same layout, because a single view
        // can sit in only one place in the list.
        mTracksHeader = new SectionHeaderViewHolder(layoutInflater.inflate(R.layout.general_section_header_row, mRecyclerView, false));
        mArtistHeader = new SectionHeaderViewHolder(layoutInflater.inflate(R.layout.general_section_header_row, mRecyclerView, false));
        mReleaseHeader = new SectionHeaderViewHolder(layoutInflater.inflate(R.layout.general_section_header_row, mRecyclerView, false));

        mTracker.trackPageView("Search results");

        // Artists
        mMergeAdapter = new JSAMergeRecyclerAdapter(getActivity());

        // The fragment passes itself as the adapter callback and the "QUERY_TYPE_STORE" string as
        // it stands; all three adapters share the onRowClick listener.
        mArtistAdapter = new SDIStoreSearchResultRecyclerAdapter(getActivity(), mArtistItems, "QUERY_TYPE_STORE", this);
        mArtistAdapter.setOnListItemClickListener(onRowClick);
        setupHeader(mArtistHeader, R.string.artists, R.string.search_header_all_artists, onViewAllArtistsClick);

        // Tracks
        mTracksAdapter = new SDIStoreSearchResultRecyclerAdapter(getActivity(), mTrackItems, "QUERY_TYPE_STORE", this);
        mTracksAdapter.setOnListItemClickListener(onRowClick);
        setupHeader(mTracksHeader, R.string.tracks, R.string.search_header_all_tracks, onViewAllTracksClick);

        // Releases
        mReleasesAdapter = new SDIStoreSearchResultRecyclerAdapter(getActivity(), mReleaseItems, "QUERY_TYPE_STORE", this);
        mReleasesAdapter.setOnListItemClickListener(onRowClick);
        setupHeader(mReleaseHeader, R.string.albums, R.string.search_header_all_albums, onViewAllReleasesClick);

        // Set adapter
        mRecyclerView.setAdapter(mMergeAdapter);

        // The decorator asks shouldDrawDivider for each position, which keeps dividers off section
        // headers.
        mRecyclerView.addItemDecoration(new SearchDividerDecorator(getActivity(), this));
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // Any other host leaves mFragmentListener null.
        if (activity instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) activity;
        }
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Keeps the soft keyboard visible when the screen opens so the user can type at once.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // Looks up the searchable configuration for the host activity; when none is registered the
        // search view keeps its defaults.
        final SearchableInfo searchableInfo = ((SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE)).getSearchableInfo(getActivity().getComponentName());
        if (searchableInfo != null) {
            mSearchView.setSearchableInfo(searchableInfo);
        }

        // Prefills the query from the host; the false argument sets the text without submitting
        // it.
        if (!TextUtils.isEmpty(mFragmentListener.getQuery())) {
            mSearchView.setQuery(mFragmentListener.getQuery(), false);
        }

        SDISearchUtil.customiseSearchView(mSearchView, this, this);

        // Reuses an existing subject and creates one only when absent; bindSearchObservable below
        // dereferences it, so the creation must come first.
        if (mSearchTextEmitterSubject == null) {
            mSearchTextEmitterSubject = PublishSubject.create();
        }
        bindSearchObservable();
    }

    @Override
    public boolean shouldDrawDivider(final int position) {
        // Draw dividers for everything except section headers
        return !(mRecyclerView.findViewHolderForPosition(position) instanceof JSAMergeRecyclerAdapter.ViewsViewHolder);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops the debounced pipeline so a queued query cannot reach startSearch after the view
        // is gone.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Listens to the model only between onStart and onStop; onEvent below currently does
        // nothing with the events.
        mModel.registerListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        mModel.unregisterListener(this);
    }

    @Override
    protected synchronized void onSearchCompleted() {

        mMergeAdapter.clear();
        mMergeAdapter.notifyDataSetChanged();

        if (!JSAArrayUtil.isEmpty(mReleaseItems)) {
            // The view-all button shows only when the server total exceeds the items held, e.g.
            // total 4 with 4 items hides it and total 5 shows it.
            mReleaseHeader.getViewAllButton().setVisibility(mTotalReleaseItems > mReleaseItems.size() ? View.VISIBLE : View.GONE);
            mMergeAdapter.addView(mReleaseHeader.getView());
            mMergeAdapter.addAdapter(mReleasesAdapter);
        }

        if (!JSAArrayUtil.isEmpty(mArtistItems)) {
            mArtistHeader.getViewAllButton().setVisibility(mTotalArtistItems > mArtistItems.size() ? View.VISIBLE : View.GONE);
            mMergeAdapter.addView(mArtistHeader.getView());
            mMergeAdapter.addAdapter(mArtistAdapter);
        }

        if (!JSAArrayUtil.isEmpty(mTrackItems)) {
            mTracksHeader.getViewAllButton().setVisibility(mTotalTrackItems > mTrackItems.size() ? View.VISIBLE : View.GONE);
            mMergeAdapter.addView(mTracksHeader.getView());
            mMergeAdapter.addAdapter(mTracksAdapter);
        }

        mMergeAdapter.notifyDataSetChanged();

        // The count includes header rows, so it is zero only when all three lists are empty; the
        // no-results event is tracked with mSearchQuery.
        final boolean searchIsEmpty = mMergeAdapter.getItemCount() == 0;
        if (searchIsEmpty) {
            SDIAnalyticsUtil.trackEventSearchNoResults(mSearchQuery);
        }
        // INVISIBLE rather than GONE keeps the list's layout space while the empty view is shown.
        mRecyclerView.setVisibility(searchIsEmpty ? View.INVISIBLE : View.VISIBLE);
        mEmpty.setVisibility(searchIsEmpty ? View.VISIBLE : View.GONE);
    }

    // Event listeners ____________________________________________________

    @Override
    public void onEvent(final JSAPropertyChangeEvent event) {
    }

    /**
     * Opens the full list for one type using the search view's current text, not the query that
     * produced the shown results.
     */
    private View.OnClickListener onViewAllArtistsClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SDIShopSearchViewAllListActivity.startActivity(getActivity(), mSearchView.getQuery().toString(), SDISearchResult.SearchResultType.ARTIST);
        }
    };

    private View.OnClickListener onViewAllTracksClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SDIShopSearchViewAllListActivity.startActivity(getActivity(), mSearchView.getQuery().toString(), SDISearchResult.SearchResultType.TRACK);
        }
    };

    private View.OnClickListener onViewAllReleasesClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SDIShopSearchViewAllListActivity.startActivity(getActivity(), mSearchView.getQuery().toString(), SDISearchResult.SearchResultType.RELEASE);
        }
    };

    private JSACustomArrayRecyclerAdapter.OnListItemClickListener onRowClick = new JSACustomArrayRecyclerAdapter.OnListItemClickListener() {
        @Override
        public void onListItemClick(final View view, final int adapterPosition) {
            // Maps the merged position to the sub-adapter that owns it and the position inside it.
            // Clicks that land on an adapter other than a result adapter are ignored, as are
            // entity types other than the three handled.
            final JSAMergeRecyclerAdapter.LocalAdapter localAdapter = mMergeAdapter.getAdapterOffsetForItem(adapterPosition);
            if (localAdapter.mAdapter instanceof SDIStoreSearchResultRecyclerAdapter) {
                final SDISearchResult item = ((SDIStoreSearchResultRecyclerAdapter) localAdapter.mAdapter).getItem(localAdapter.mLocalPosition);
                switch (item.getEntityType()) {
                    case ARTIST:
                        onArtistResultClicked((SDIArtistSearchResult) item);
                        break;
                    case TRACK:
                        onTrackResultClicked((SDITrackSearchResult)item);
                        break;
                    case RELEASE:
                        onReleaseResultClicked((SDIReleaseSearchResult) item);
                        break;
                }
            }
        }
    };

    /**
     * Runs a query supplied from outside the search view. When the text differs, the pipeline is
     * unbound before setQuery. The second unbind then drops any debounced emission that the text
     * change may have queued through onQueryTextChange, and a fresh binding is made for later
     * typing.
     */
    public void startExternalSearch(final String query) {
        // Ensure we have a running subscription if when the user types the correct action is performed
        if (!mSearchView.getQuery().toString().equals(query)) {
            unbindSearchObservable();
            mSearchView.setQuery(query, false);
            unbindSearchObservable();
            if (mSearchTextEmitterSubject == null) {
                mSearchTextEmitterSubject = PublishSubject.create();
            }
            bindSearchObservable();
            mSearchView.setFocusable(false);
            mSearchView.setFocusableInTouchMode(false);
            mSearchView.clearFocus();
        }
        // Called whether or not the text changed, so the search starts immediately instead of
        // waiting for the debounce.
        startSearch(query);
    }

    @Override
    public boolean onQueryTextChange(final String newText) {

        // Each keystroke replaces the subscription, and only the newest one survives, so the
        // search fires 400 ms after the last change. The text is read from the search view rather
        // than from newText.
        unbindSearchObservable();
        bindSearchObservable();

        // Push the updated search text to the publisher
        mSearchTextEmitterSubject.onNext(mSearchView.getQuery().toString());

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(final String query) {

        // The submitted query also goes through the debounce, so startSearch runs about 400 ms
        // after submit, after the old results have been cleared.
        unbindSearchObservable();

        // Hide the keyboard
        JSAKeyboardUtil.hideKeyboard(getActivity(), mSearchView);

        clearSearchResults();
        bindSearchObservable();
        // Instead of triggering a search directly, push the submitted query through the search observable pipeline
        mSearchTextEmitterSubject.onNext(query);

        // Saving the recent query runs on a new thread, off the main thread; the context and query
        // are captured by the runnable.
        updateSearchHistory(getActivity(), query);

        // Request focus elsewhere
        mSearchView.setFocusable(false);
        mSearchView.setFocusableInTouchMode(false);
        mSearchView.clearFocus();

        // Let the default searchview behaviors proceed
        return false;
    }

    private void updateSearchHistory(final Context context, final String query) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // mRuntimeConfig is inherited; the second argument to saveRecentQuery is passed as
                // null.
                SDISearchSuggestionProviderImpl.getBridge(context, mRuntimeConfig).saveRecentQuery(query, null);
            }
        }).start();
    }

    @Override
    public boolean onSuggestionSelect(final int position) {
        // False leaves suggestion selection to the SearchView's default behaviour.
        return false;
    }

    @Override
    public boolean onSuggestionClick(final int position) {

        // Emulate searchview behaviour of opening an intent
        final Method getSearchableInfo = JSAObjectUtil.getDeclaredOrInheritedMethodNoException(SearchView.class, "createIntentFromSuggestion", Cursor.class, int.class, String.class);
        final Method launchIntent = JSAObjectUtil.getDeclaredOrInheritedMethodNoException(SearchView.class, "launchIntent", Intent.class);

        if (getSearchableInfo != null && launchIntent != null) {
            // Get the suggestions cursor
            final Cursor cursor = mSearchView.getSuggestionsAdapter().getCursor();
            try {
                getSearchableInfo.setAccessible(true);
                launchIntent.setAccessible(true);
                // Action key 0 and a null message are passed as the arguments; the cursor is first
                // moved to the clicked row.
                cursor.moveToPosition(position);
                // An empty Bundle is attached as SearchManager.APP_DATA before the intent is
                // launched.
                final Intent intent = (Intent) getSearchableInfo.invoke(mSearchView, cursor, 0, null);
                intent.putExtra(SearchManager.APP_DATA, new Bundle());
                launchIntent.invoke(mSearchView, intent);
                return true;
            } catch (final Exception e) {
                if (SDIApplication.isDebugging()) {
                    JSALogUtil.w("SearchView#createIntentFromSuggestion() or SearchView#launchIntent() may have been renamed", getClass());
                }
                return false;
            }
        } else {
            return false;
        }
    }

    private String getSearchQueryHint() {
        // Inserts the app brand string into the search_brand format string.
        return String.format(getString(R.string.search_brand), getString(R.string.app_brand));
    }

    /**
     * Implemented by the host activity to supply the query shown when the screen opens.
     */
    public interface FragmentListener {
        String getQuery();
    }

    /**
     * Sets a header's title, its view-all button text and the button's click listener.
     */
    private void setupHeader(final SectionHeaderViewHolder sectionHeader, final int textId, final int buttonTextId, final View.OnClickListener onClickListener) {
        sectionHeader.getTitleTextView().setText(textId);
        sectionHeader.getViewAllButton().setText(buttonTextId);
        sectionHeader.getViewAllButton().setOnClickListener(onClickListener);
    }

    @Override
    protected void clearSearchResults() {
        // Empties each list, resets its total and notifies its adapter, then empties the merge
        // adapter. The adapters must already exist, so this can only run after onViewCreated.
        clearTracks();
        clearArtists();
        clearReleases();

        mMergeAdapter.clear();
        mMergeAdapter.notifyDataSetChanged();
    }

    private void clearReleases() {
        mReleaseItems.clear();
        mTotalReleaseItems = 0;
        mReleasesAdapter.notifyDataSetChanged();
    }

    private void clearTracks() {
        mTotalTrackItems = 0;
        mTrackItems.clear();
        mTracksAdapter.notifyDataSetChanged();
    }

    private void clearArtists() {
        mTotalArtistItems = 0;
        mArtistItems.clear();
        mArtistAdapter.notifyDataSetChanged();
    }

    @Override
    protected void setReleaseItems(final int total, final List<SDIReleaseSearchResult> items) {
        // Replaces rather than appends. No notify follows the addAll, so the new rows are
        // announced by the merge adapter's notifyDataSetChanged in onSearchCompleted.
        clearReleases();
        mTotalReleaseItems = total;
        mReleaseItems.addAll(items);
    }

    @Override
    protected void setTrackItems(final int total, final List<SDITrackSearchResult> items) {
        clearTracks();
        mTotalTrackItems = total;
        mTrackItems.addAll(items);
    }

    @Override
    protected void setArtistItems(final int total, final List<SDIArtistSearchResult> items) {
        clearArtists();
        mTotalArtistItems = total;
        mArtistItems.addAll(items);
    }

    /**
     * Wraps one SDISearchShopJob, built from a bundle of type, query and limit, as an observable
     * that runs on the io scheduler. The doOn hooks only log, so errors still reach subscribers
     * after their stack trace is printed.
     */
    public Observable<SDISearchShopJob.Result> getSearchObservable(final SDISearchResult.SearchResultType type, final String searchQuery, final int limit) {
        final Bundle bundle = SDISearchShopJob.buildBundle(type, searchQuery, limit);
        return JRXBackgroundJobObservable.create(getActivity(), new SDISearchShopJob(getActivity()), new JRXBackgroundJobObservable.BundleOnExecute(bundle))
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        JSALogUtil.d("Search job onSubscribe: " + type.name());
                    }
                })
                .doOnCompleted(new Action0() {
                    @Override
                    public void call() {
                        JSALogUtil.d("Search job onComplete: " + type.name());
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        JSALogUtil.d("Search job onError: ");
                        throwable.printStackTrace();
                    }
                });
    }

    @Override
    protected Observable<SDISearchShopJob.Result> constructSearchObservables(final String query) {
        // merge subscribes to all three jobs at once and passes on results in arrival order; an
        // error from any one of them ends the merged stream.
        return Observable.merge(
                getSearchObservable(SDISearchResult.SearchResultType.TRACK,
                        query,
                        4
                ),
                getSearchObservable(SDISearchResult.SearchResultType.ARTIST,
                        query,
                        4
                ),
                getSearchObservable(SDISearchResult.SearchResultType.RELEASE,
                        query,
                        4
                )
        );
    }

    /**
     * onCompleted and onError are empty, so only onNext acts.
     */
    private Observer<String> getSearchObserver() {
        return new Observer<String>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(String query) {
                // Unsubscribe from any running search
                if (mSearchSubscription != null && !mSearchSubscription.isUnsubscribed()) {
                    mSearchSubscription.unsubscribe();
                }

                // Trigger the search
                startSearch(query);
            }
        };
    }

    private void bindSearchObservable() {
        // Trigger the search 400ms after typing ceases
        mSubscription = mSearchTextEmitterSubject.debounce(400L, TimeUnit.MILLISECONDS, Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getSearchObserver());
    }

    private void unbindSearchObservable() {
        // Only unsubscribes; the field keeps the old subscription until the next bind replaces it.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
    }
}
