/*
 * Shows store search results of one kind (artist, track or release) in a vertical list, with the
 * host activity supplying both the query text and the result type through FragmentListener. When
 * the activity is created, the host's query is passed to the inherited startSearch.
 * constructSearchObservables builds a background shop-search job for that type and query. The
 * three item-setting overrides each clear and refill mSearchItems, which is the list the adapter
 * wraps. onSearchCompleted then redraws the adapter. The host's type is read again on every click,
 * so it has to match the kind of items currently held in the list.
 */
package uk.co.braratra.android.library.ui.shop.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.decorator.JSADividerDecoration;
import nz.co.jallavia.android.observable.JRXBackgroundJobObservable;

import rx.Observable;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.eo.search.SDIArtistSearchResult;
import uk.co.braratra.android.library.eo.search.SDIReleaseSearchResult;
import uk.co.braratra.android.library.eo.search.SDITrackSearchResult;
import uk.co.braratra.android.library.eo.server.job.SDISearchShopJob;
import uk.co.braratra.android.library.eo.server.xml.SDISearchResult;
import uk.co.braratra.android.library.ui.helper.adapter.SDIStoreSearchResultRecyclerAdapter;

public class SDIStoreSearchAllListFragment extends SDIBaseStoreSearchFragment implements JSAOnEventListener<JSAPropertyChangeEvent> {

    /**
     * Set only in onAttach, and only when the host activity implements FragmentListener.
     * onActivityCreated, the click handler and constructSearchObservables all dereference it
     * without a check, so such a host is a precondition.
     */
    private FragmentListener mFragmentListener;
    private SDIStoreSearchResultRecyclerAdapter mResultsAdapter;
    /**
     * This list is handed to the adapter and never reassigned, only cleared and refilled in place.
     * Because of that, a notifyDataSetChanged on the adapter is enough for it to show new
     * contents.
     */
    private List<SDISearchResult> mSearchItems = new ArrayList<SDISearchResult>();

    public static SDIStoreSearchAllListFragment newInstance() {
        return new SDIStoreSearchAllListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_all_list_fragment, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTracker.trackPageView("Search results");

        // Setup list
        mResultsAdapter = new SDIStoreSearchResultRecyclerAdapter(getActivity(), mSearchItems, "QUERY_TYPE_STORE", this);
        // The clicked item is cast according to the host's current type, so the list must hold
        // items of that type. For example, with type TRACK, position 3 is cast to
        // SDITrackSearchResult and passed to onTrackResultClicked. Any other enum value does
        // nothing.
        mResultsAdapter.setOnListItemClickListener(new JSACustomArrayRecyclerAdapter.OnListItemClickListener() {
            @Override
            public void onListItemClick(final View view, final int position) {
                SDISearchResult item = mResultsAdapter.getItem(position);
                switch (mFragmentListener.getType()) {
                    case ARTIST:
                        onArtistResultClicked((SDIArtistSearchResult)item);
                        break;
                    case TRACK:
                        onTrackResultClicked((SDITrackSearchResult)item);
                        break;
                    case RELEASE:
                        onReleaseResultClicked((SDIReleaseSearchResult)item);
                        break;

                }
            }
        });

        // Lays the results out in a single vertical column, with a divider decoration between
        // rows.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.addItemDecoration(new JSADividerDecoration(getActivity(), 1));
        mRecyclerView.setAdapter(mResultsAdapter);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that does not implement FragmentListener leaves mFragmentListener null.
        if (activity instanceof FragmentListener) {
            mFragmentListener = (FragmentListener)activity;
        }
    }

    /**
     * This runs after onAttach, so the listener is already set. Because the instance is retained,
     * this method runs again after a configuration change, and the search is started again with
     * the host's current query.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Keep this fragment instance across configuration changes
        setRetainInstance(true);

        // Start search query
        startSearch(mFragmentListener.getQuery());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration in onStart is paired with unregistration in onStop, so the model only holds
        // this fragment as a listener while it is started.
        mModel.registerListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        mModel.unregisterListener(this);
    }


    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
    }

    @Override
    protected void clearSearchResults() {
        // Only the backing list is emptied here. The adapter is not told until onSearchCompleted
        // calls notifyDataSetChanged.
        mSearchItems.clear();
    }

    @Override
    protected void setReleaseItems(int query, List<SDIReleaseSearchResult> items) {
        // Each setter replaces the results rather than adding to them. For example, 10 old results
        // followed by a call with 3 items leaves exactly 3 in the list.
        clearSearchResults();

        mSearchItems.addAll(items);
    }

    @Override
    protected void setTrackItems(int query, List<SDITrackSearchResult> items) {
        clearSearchResults();

        mSearchItems.addAll(items);
    }

    @Override
    protected void setArtistItems(int query,List<SDIArtistSearchResult> items) {
        clearSearchResults();

        mSearchItems.addAll(items);
    }

    @Override
    protected void onSearchCompleted() {
        // A full data-set notification, because the setters may have replaced every entry.
        mResultsAdapter.notifyDataSetChanged();
    }

    @Override
    protected Observable<SDISearchShopJob.Result> constructSearchObservables(final String query) {
        // The type is read from the host each time an observable is built, so a type change takes
        // effect on the next search. The job's work is subscribed on the io scheduler.
        Bundle bundle = SDISearchShopJob.buildBundle(mFragmentListener.getType(), query, 50);
        return JRXBackgroundJobObservable.create(
                getActivity(),
                new SDISearchShopJob(getActivity()),
                new JRXBackgroundJobObservable.BundleOnExecute(bundle))
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                    }
                })
                .doOnCompleted(new Action0() {
                    @Override
                    public void call() {
                    }
                });
    }

    /**
     * Contract the host activity must fulfil. getQuery seeds the search started in
     * onActivityCreated, and getType selects both the search type and the cast applied to clicked
     * items.
     */
    public static interface FragmentListener {
        public String getQuery();
        public SDISearchResult.SearchResultType getType();
    }
}
