/*
 * Builds the shop home screen as one RecyclerView grid of sections. Editorial sections listed in
 * SDIRuntimeConfig take their releases from the SDIShopHomeModel, and merchandising lists fetched
 * from SDIDataHub follow them. Each section is a holder that pairs a header adapter with a card
 * adapter over one release list, and refreshSection rebuilds the merge adapter from the holders
 * that have items. onCreateView reads the arguments, onActivityCreated sets up the grid and
 * creates the editorial holders and the merge adapter, and onResume registers for model events and
 * starts loading. Model events and fetch callbacks then drive refreshSection, and updateViews
 * picks loading, error or list visibility from the state field.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.JSAMergeRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.decorator.JSAInsetDecoration;
import nz.co.jallavia.android.pool.JRXSubscriptionPool;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.datahub.SDIDataHub;
import uk.co.braratra.android.library.eo.SDIShopRelease;
import uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher;
import uk.co.braratra.android.library.eo.model.SDIJsonMerchandisingList;
import uk.co.braratra.android.library.model.SDIShopHomeModel;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;
import uk.co.braratra.android.library.ui.core.SDIBaseNavigationDrawerFragment;
import uk.co.braratra.android.library.ui.core.SDIResettableListFragment;
import uk.co.braratra.android.library.ui.helper.adapter.SDIHomeSectionAdapter;
import uk.co.braratra.android.library.ui.helper.adapter.SDIShopReleaseCardAdapter;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIRecyclerViewUtil;
import uk.co.braratra.android.library.util.SDIUiEditorialUtil;

/**
 * The host activity must implement FragmentListener and
 * SDIBaseNavigationDrawerFragment.DrawerFragmentListener, because onActivityCreated casts
 * getActivity() to both and a host lacking either fails there with a ClassCastException.
 */
public class SDIShopHomeSectionedListFragment extends SDIBaseDaggerFragment
    implements JSAOnEventListener<JSAPropertyChangeEvent>, JSACustomArrayRecyclerAdapter.OnListItemClickListener,
               SDIResettableListFragment,
               SDIHomeSectionAdapter.OnViewAllClickListener,
               SDIShopReleaseCardAdapter.RowClickListener<SDIShopRelease> {

    /* Inner Classes */
    private static class MergeAdapter extends JSAMergeRecyclerAdapter {

        private MergeAdapter(Context context) {
            super(context);
        }

        @Override
        public void a(RecyclerView.ViewHolder holder, int position) {
            super.a(holder, position);
        }
    }

    /**
     * Callbacks into the host activity for opening a release and for a section's view-all link.
     * onViewAllClick picks the editorial or the merchandising method from the view id the section
     * header was built with.
     */
    public interface FragmentListener {
        void onReleaseSelected(SDIShopReleaseActivity.ActivityExtras activityExtras, String animationType);
        void onEditorialViewAllSelected(String id, String title, String promoLabel);
        void onMerchandisingViewAllSelected(String id, String title);
    }

    /**
     * Common view of both section kinds, used by updateHolderItems. getItems returns the list
     * object that was also passed to the card adapter's constructor, and updateHolderItems edits
     * that list in place rather than replacing it.
     */
    interface Holder {
        SDIShopReleaseCardAdapter getCardAdapter();
        List<SDIShopRelease> getItems();
        SDIRuntimeConfig.SpanConfig getSpanConfig();
    }

    /**
     * Holder for dynamic editorial releases fragment
     */
    private static class EditorialHolder implements Holder {


        /**
         * createEditorialHolders is the only place that builds an EditorialHolder, and it always
         * passes a card adapter, so this is set for every editorial section.
         */
        private @Nullable
        SDIShopReleaseCardAdapter cardAdapter;
        private final @NonNull List<SDIShopRelease> items;
        private final @NonNull
        SDIHomeSectionAdapter sectionAdapter;
        /**
         * Config entry for this section. Its key is both the map key in editorialHolders and the
         * key used to read releases from the shop home model.
         */
        private final @NonNull SDIRuntimeConfig.DynamicEditorialInfo info;

        private EditorialHolder(@NonNull SDIRuntimeConfig.DynamicEditorialInfo info, @NonNull SDIHomeSectionAdapter sectionAdapter, @Nullable SDIShopReleaseCardAdapter cardAdapter,
                                @NonNull List<SDIShopRelease> items) {
            this.info = info;
            this.cardAdapter = cardAdapter;
            this.items = items;
            this.sectionAdapter = sectionAdapter;
        }

        @Override
        public @Nullable SDIShopReleaseCardAdapter getCardAdapter() {
            return cardAdapter;
        }

        @Override
        public List<SDIShopRelease> getItems() {
            return items;
        }

        public @NonNull SDIRuntimeConfig.DynamicEditorialInfo getInfo() {
            return info;
        }

        public @NonNull SDIHomeSectionAdapter getSectionAdapter() {
            return sectionAdapter;
        }

        @Override
        public SDIRuntimeConfig.SpanConfig getSpanConfig() {
            return info.getSpanConfig();
        }
    }


    /**
     * Holder for dynamic merchandising releases fragment
     */
    private static class MerchandisingHolder implements Holder {

        private final @NonNull List<SDIShopRelease> items;
        /**
         * This is null, like cardAdapter, when addMerchandising got no list because the fetch
         * failed. Such a holder keeps an empty item list, so refreshSection never adds its
         * adapters.
         */
        private final @Nullable SDIHomeSectionAdapter sectionAdapter;
        private final @NonNull SDIRuntimeConfig.DynamicMerchandisingFragmentContainer container;
        private @Nullable SDIShopReleaseCardAdapter cardAdapter;

        private MerchandisingHolder(@NonNull SDIRuntimeConfig.DynamicMerchandisingFragmentContainer container, @Nullable SDIHomeSectionAdapter sectionAdapter, @Nullable SDIShopReleaseCardAdapter cardAdapter,
                                    @NonNull List<SDIShopRelease> items) {
            this.container = container;
            this.cardAdapter = cardAdapter;
            this.items = items;
            this.sectionAdapter = sectionAdapter;
        }

        @Override
        public @Nullable
        SDIShopReleaseCardAdapter getCardAdapter() {
            return cardAdapter;
        }

        @Override
        public List<SDIShopRelease> getItems() {
            return items;
        }

        public @Nullable SDIHomeSectionAdapter getSectionAdapter() {
            return sectionAdapter;
        }

        @Override
        public SDIRuntimeConfig.SpanConfig getSpanConfig() {
            return container.spanConfig;
        }
    }


    /* Constants */
    private static final String ARGUMENT_PAGE_VIEW = "page_view";
    /**
     * readArguments tests only for this key. onSaveInstanceState writes both keys to the saved
     * state under the same names.
     */
    private static final String ARGUMENT_TITLE = "title_analytics";

    /* Static Methods */
    public static SDIShopHomeSectionedListFragment newInstance(@NonNull String pageView, String analyticsTitle) {
        // The values travel through setArguments so the framework keeps them across recreation,
        // and readArguments reads them back in onCreateView.
        SDIShopHomeSectionedListFragment fragment = new SDIShopHomeSectionedListFragment();
        Bundle args = createArguments(pageView, analyticsTitle);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A null analyticsTitle is still stored under its key, so readArguments accepts the bundle and
     * analyticsTitle reads back as null.
     */
    protected static Bundle createArguments(@NonNull String pageView, String analyticsTitle) {
        Bundle arguments = new Bundle();

        arguments.putString(ARGUMENT_PAGE_VIEW, pageView);
        arguments.putString(ARGUMENT_TITLE, analyticsTitle);

        return arguments;
    }

    /**
     * mRuntimeConfig must already be injected, because both config lists are copied from it here.
     * A null editorial list is replaced by an empty one, while merchandisingContainers may stay
     * null. With null arguments or no title key, nothing changes and false is returned; both
     * callers ignore the result.
     */
    protected boolean readArguments(Bundle arguments) {
        if (arguments != null && arguments.containsKey(ARGUMENT_TITLE)) {
            pageView = arguments.getString(ARGUMENT_PAGE_VIEW);
            analyticsTitle = arguments.getString(ARGUMENT_TITLE);
            editorialInfos = mRuntimeConfig.getDynamicEditorialInfos() == null ? new ArrayList<>() : mRuntimeConfig.getDynamicEditorialInfos();
            merchandisingContainers = mRuntimeConfig.getDynamicMerchandisingContainers();
            return true;
        }

        return false;
    }

    /* Views */
    @InjectView
    protected RecyclerView mRecyclerView;
    /**
     * onActivityCreated looks up the loading layout again by the same id after ButterKnife has
     * already set it.
     */
    @InjectView
    protected View mLoadingLayout;
    @InjectView
    protected View mErrorLayout;

    /* Members */
    @Inject
    SDIAnalyticsUtil.AnalyticsTracker mAnalyticsTracker;
    @Inject
    SDIApplicationModel mModel;
    @Inject
    SDIRuntimeConfig mRuntimeConfig;
    @Inject
    SDIDataHub mDataHub;

    /**
     * Stays null until readArguments succeeds. Several methods treat null as nothing configured
     * and skip their work, and onSaveInstanceState uses it to decide whether to read the
     * arguments.
     */
    private @Nullable
    List<SDIRuntimeConfig.DynamicEditorialInfo> editorialInfos;
    /**
     * Created only in onActivityCreated, and only when a view exists. refreshSection,
     * loadMerchandising, onEvent and the grid callbacks use it without a null check, so they
     * depend on that step having run.
     */
    private JSAMergeRecyclerAdapter mergeAdapter;
    private @Nullable
    List<SDIRuntimeConfig.DynamicMerchandisingFragmentContainer> merchandisingContainers;

    /**
     * Both maps keep insertion order, which is the order refreshSection adds sections. Editorials
     * come in config order keyed by their key, then merchandising keyed by container id in the
     * order addMerchandising stored them.
     */
    private @NonNull Map<String, EditorialHolder> editorialHolders;
    private @NonNull Map<String, MerchandisingHolder> merchandisingHolders;

    private JRXSubscriptionPool subscriptions;
    private FragmentListener listener;
    /**
     * Set once the view is inflated and never cleared; updateViews does nothing until it is set.
     */
    private boolean mViewCreated;

    /**
     * state holds one of the three values below. It starts at loading and becomes loaded when
     * there are no merchandising containers or when refreshSection rebuilds the sections. It
     * becomes error in addMerchandising once every container has answered and nothing has set it
     * to loaded.
     */
    private int state;
    private int loadingState;
    private int loadedState;
    private int errorState;

    private String analyticsTitle;
    private String pageView;
    private long timestamp;

    /* Constructors */
    public SDIShopHomeSectionedListFragment() {
        // The public no-argument constructor is what the framework and the injection adapter call,
        // so each instance gets its input only from its arguments and from injection.
        editorialHolders = new LinkedHashMap<>();
        merchandisingHolders = new LinkedHashMap<>();

        subscriptions = new JRXSubscriptionPool();

        loadingState = 0;
        loadedState = 1;
        errorState = 2;

        state = loadingState;
    }


    /* Event Handlers */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Arguments are read before inflation so that editorialInfos exists when onActivityCreated
        // builds the holders. This relies on mRuntimeConfig being injected by this point.
        readArguments(getArguments());
        View view = inflater.inflate(R.layout.shop_home_list_fragment, container, false);
        // Fills the three @InjectView fields; a layout missing one of their ids makes ButterKnife
        // throw here.
        ButterKnife.inject(this, view);
        mViewCreated = true;
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (SDIApplication.isDebugMode())
            JSALogUtil.a();

        SDIBaseNavigationDrawerFragment.DrawerFragmentListener drawerFragmentListener = (SDIBaseNavigationDrawerFragment.DrawerFragmentListener) getActivity();
        listener = (FragmentListener) getActivity();

        // Grid, adapter and error view setup all need a view, so without one mergeAdapter stays
        // null.
        if (getView() != null) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.c(true);
                actionBar.e(true);
                actionBar.b(R.string.store);
            }
            drawerFragmentListener.onDrawerFragmentCreated();

            // With no item animator, rebuilding the merge adapter in refreshSection replaces items
            // without change animations.
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setItemAnimator(null);

            // The total span count comes from a resource, and each row item takes the span its
            // adapter reports. For example, with a total of 6, a card reporting 2 shares its row
            // with two others, while a header takes all 6.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(),
                                                                        getResources().getInteger(R.integer.card_span_size_total));
            // This lookup and the inset lookup below read mergeAdapter when the grid lays out, not
            // at this point. The field is assigned before setAdapter further down, so it exists
            // before any item is measured.
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // The section's own adapter decides the span. Adapters without a span rule,
                    // such as headers, take the full width.
                    JSAMergeRecyclerAdapter.LocalAdapter adapter = mergeAdapter.f(position);
                    return !(adapter.a instanceof SDIRecyclerViewUtil.SpanSizeAdapter) ? getResources().getInteger(R.integer.card_span_size_total)
                        : ((SDIRecyclerViewUtil.SpanSizeAdapter) adapter.a).getSpanSize(adapter.b);
                }
            });
            mRecyclerView.setLayoutManager(gridLayoutManager);
            mRecyclerView.addItemDecoration(new JSAInsetDecoration(new JSAInsetDecoration.InsetLookup() {
                @Override
                public Rect a(int position) {
                    JSAMergeRecyclerAdapter.LocalAdapter adapter = mergeAdapter.f(position);

                    // Section headers get no inset. Every other item gets shop_home_grid_spacing
                    // on all four sides, cut to whole pixels by the int cast, so 8.5 becomes 8.
                    return adapter.a instanceof SDIHomeSectionAdapter ? null : new Rect(
                        (int)getResources().getDimension(R.dimen.shop_home_grid_spacing),
                        (int)getResources().getDimension(R.dimen.shop_home_grid_spacing),
                        (int)getResources().getDimension(R.dimen.shop_home_grid_spacing),
                        (int)getResources().getDimension(R.dimen.shop_home_grid_spacing));
                }
            }));

            // Holders are built before the merge adapter exists, and their adapters reach it only
            // later through refreshSection.
            createEditorialHolders();

            mergeAdapter = new MergeAdapter(getActivity().getApplicationContext());
            // Merchandising holders from an earlier view are dropped, and loadMerchandising in
            // onResume fetches the lists again.
            merchandisingHolders.clear();

            mRecyclerView.setAdapter(mergeAdapter);

            mLoadingLayout = getView().findViewById(R.id.loading_layout);

            setupErrorView();
        }
    }



    /**
     * Sets the visibility of the three layouts from the model and from state. With state error, no
     * editorial releases, every key retrieved and none being retrieved, the error is shown and
     * both the loading layout and the list are hidden. At start, with state loading and nothing
     * fetched, the loading layout is shown and the list hidden. Does nothing before the view
     * exists or when no editorial config was read.
     */
    public void updateViews() {
        if (isAdded() && mViewCreated) {
            if (editorialInfos != null) {

                SDIShopHomeModel homeModel = mModel.getShopHomeModel();
                boolean hasEditorials = homeModel.getReleases(getEditorialKeys().toArray(new String[getEditorialKeys().size()])).size() != 0;
                // Starts true, so with no editorial keys every key counts as retrieved.
                boolean allPreviouslyFetched = true;
                for (String editorialKey : getEditorialKeys()) {
                    allPreviouslyFetched = allPreviouslyFetched && homeModel.hasRetrievedReleases(editorialKey);
                }
                boolean oneUpdated = false;
                for (String editorialKey : getEditorialKeys()) {
                    oneUpdated = oneUpdated || homeModel.isRetrievingReleases(editorialKey);
                }

                boolean showError = state == errorState;
                // While any editorial is being retrieved or state is still loading, the loading
                // layout stays visible unless editorial releases are already present.
                boolean showContent = oneUpdated || state == loadingState;

                mErrorLayout.setVisibility(showError ? View.VISIBLE : View.GONE);
                mLoadingLayout.setVisibility((hasEditorials || (!showContent && allPreviouslyFetched)) ? View.GONE : View.VISIBLE);
                // The list shows as soon as any editorial has releases, even while merchandising
                // is still loading.
                mRecyclerView.setVisibility((hasEditorials || state == loadedState) ? View.VISIBLE : View.GONE);
            }
        }
    }



    /**
     * Shows the error text and wires the retry button; onActivityCreated calls it once for each
     * view.
     */
    private void setupErrorView() {

        // "Error" text
        TextView textView = (TextView)mErrorLayout.findViewById(R.id.error_textview);
        textView.setVisibility(View.VISIBLE);
        textView.setText(R.string.network_error_please_reconnect_and_try_again);

        // "Retry" button
        Button button = (Button)mErrorLayout.findViewById(R.id.retry_button);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry restarts editorials first, then merchandising. When containers exist,
                // loadMerchandising puts state back to loading, so the next updateViews hides the
                // error.
                fetchEditorials();
                loadMerchandising();
                updateViews();
            }
        });
    }

    /**
     * Builds one holder per configured editorial, in config order. A duplicate key replaces the
     * earlier holder but keeps its first position in the map. Each release list starts empty and
     * is shared by the holder and its card adapter until updateHolderItems fills it.
     */
    private void createEditorialHolders() {
        editorialHolders.clear();

        for (SDIRuntimeConfig.DynamicEditorialInfo info : editorialInfos) {
            List<SDIShopRelease> releases = new ArrayList<>();
            // The 1 is the view id that onViewAllClick maps to an editorial view-all;
            // merchandising headers use 0.
            SDIHomeSectionAdapter sectionAdapter = new SDIHomeSectionAdapter(
                getActivity(),
                SDIUiEditorialUtil.getEditorialTitle(info.getKey(), false, getActivity()),
                info.getKey(), 1,
                info.getPromoLabel(),
                this);
            SDIShopReleaseCardAdapter cardAdapter = new SDIShopReleaseCardAdapter<>(getActivity(), releases, R.layout.shop_release_card_row, this, info.getSpanConfig());
            cardAdapter.setTimestamp(timestamp);
            cardAdapter.a(this);
            EditorialHolder holder = new EditorialHolder(info, sectionAdapter, cardAdapter, releases);
            editorialHolders.put(info.getKey(), holder);
        }

    }

    /**
     * For each editorial key, releases already in the model are shown at once through
     * refreshSection. Otherwise an update service is started for that key, and the section is
     * refreshed when onEvent receives editorial_releases for it.
     */
    public void fetchEditorials() {
        if (editorialInfos != null) {
            // check to see if there is cached data
            for (String key : getEditorialKeys()) {
                if (!mModel.getShopHomeModel().getReleases(new String[]{key}).isEmpty()) {
                    // there is data already
                    refreshSection(key);

                } else {
                    // fetch new data
                    SDIApplicationJobLauncher.UpdateEditorialListIntentService.start(getActivity().getApplicationContext(), key);
                }
            }
        }

    }

    /**
     * With no containers, state goes straight to loaded. Otherwise state returns to loading and
     * only the first container is requested here. Its callback starts loadMerchandisingAt(1) when
     * there are more, so the lists are fetched one after another in config order. A null first
     * entry means nothing is requested and state stays loading.
     */
    private void loadMerchandising() {
        if (JSAArrayUtil.isEmpty(merchandisingContainers)) {
            state = loadedState;
        } else {

            // Earlier holders are dropped because addMerchandising ignores ids it already holds;
            // clearing lets it accept the new results.
            merchandisingHolders.clear();
            mergeAdapter.b();

            state = loadingState;
            updateViews();

            if (merchandisingContainers.get(0) != null) {
                // The loop runs only for position 0; later positions come from the
                // loadMerchandisingAt chain.
                for (int position = 0; position < 1; position++) {
                    final int finalPosition = position;
                    final SDIRuntimeConfig.DynamicMerchandisingFragmentContainer container = merchandisingContainers.get(finalPosition);

                    Observable<SDIJsonMerchandisingList> observable =
                        mDataHub.getMerchandisingList(container.id)
                            .b(Schedulers.d())
                            .a(AndroidSchedulers.mainThread());


                    subscriptions.a(observable,
                        new Action1<SDIJsonMerchandisingList>() {
                            @Override
                            public void call(SDIJsonMerchandisingList merchandisingList) {
                                addMerchandising(merchandisingList, container);
                                updateViews();
                                // The chain continues from both the success callback and the
                                // failure callback, so one failed list does not stop the lists
                                // after it.
                                if (finalPosition == 0 && merchandisingContainers.size() > 1) {
                                    loadMerchandisingAt(1);
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {

                                // A failure still stores an empty holder for this id, so
                                // allMerchandisingLoaded can become true and the error state can
                                // be reached.
                                addMerchandising(null, container);
                                if (finalPosition == 0 && merchandisingContainers.size() > 1) {
                                    loadMerchandisingAt(1);
                                }
                                if (SDIApplication.isDebugMode()) {
                                    throwable.printStackTrace();
                                }
                            }
                        });
                }

            }

        }
    }

    // loads the merchandising lists one after another, starting at the given position
    private void loadMerchandisingAt(final int position) {
        // Example with three containers: loadMerchandising requests 0, its callback calls this
        // with 1, and that callback calls it with 2. At 2 the check position + 1 < 3 is false, so
        // the chain stops.
        final SDIRuntimeConfig.DynamicMerchandisingFragmentContainer container = merchandisingContainers.get(position);

        Observable<SDIJsonMerchandisingList> observable =
            mDataHub.getMerchandisingList(container.id)
                .b(Schedulers.d())
                .a(AndroidSchedulers.mainThread());

        subscriptions.a(observable, new Action1<SDIJsonMerchandisingList>() {
                            @Override
                            public void call(SDIJsonMerchandisingList merchandisingList) {
                                // The next request starts before this result is stored, on both
                                // the success path and the failure path.
                                if (position + 1 < merchandisingContainers.size()) {
                                    loadMerchandisingAt(position + 1);
                                }
                                addMerchandising(merchandisingList, container);
                                updateViews();
                            }
                        },
            new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    if (SDIApplication.isDebugMode()) {
                        throwable.printStackTrace();
                    }
                    if (position + 1 < merchandisingContainers.size()) {
                        loadMerchandisingAt(position + 1);
                    }

                    addMerchandising(null, container);
                    updateViews();
                }
            });
    }

    /**
     * Stores at most one holder per container id; later calls for an id already held are ignored
     * until the holders are cleared. A null list gives a holder with no items and no adapters,
     * which refreshSection counts as empty.
     */
    public void addMerchandising(@Nullable SDIJsonMerchandisingList merchandisingList, SDIRuntimeConfig.DynamicMerchandisingFragmentContainer container) {
        if (merchandisingHolders.get(container.id) == null) {
            List<SDIShopRelease> releases = new ArrayList<>();

            SDIShopReleaseCardAdapter cardAdapter = null;
            SDIHomeSectionAdapter sectionAdapter = null;

            if (merchandisingList != null) {
                releases.addAll(merchandisingList.getReleases());
                // The title is parsed as HTML and flattened to plain text. The 0 view id routes
                // view-all clicks to onMerchandisingViewAllSelected.
                sectionAdapter = new SDIHomeSectionAdapter(getActivity(), android.text.Html.fromHtml(merchandisingList.getTitle()).toString(), container.id, 0, null, this);
                cardAdapter = new SDIShopReleaseCardAdapter<>(getActivity(), releases, R.layout.shop_release_card_row, this, container.spanConfig);
                cardAdapter.a(this);
            }
            MerchandisingHolder holder = new MerchandisingHolder(container, sectionAdapter, cardAdapter, releases);
            merchandisingHolders.put(container.id, holder);
            refreshSection(container.id);
            // Error is chosen only after every configured container has a holder and no refresh
            // along the way has moved state to loaded.
            if (state != loadedState && allMerchandisingLoaded()) {
                state = errorState;
            }
            updateViews();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // If the view was never created, the arguments may not have been read yet. They are read
        // here so pageView and analyticsTitle can be saved, which again needs mRuntimeConfig to be
        // injected.
        if (editorialInfos == null) {
            readArguments(getArguments());
        }

        outState.putString(ARGUMENT_PAGE_VIEW, pageView);
        outState.putString(ARGUMENT_TITLE, analyticsTitle);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener added here is removed in onDestroy.
        mModel.addEventListener(this);

        // Only the new-albums key decides the path. If it has no releases in the model, all
        // editorials go through fetchEditorials; otherwise every holder is refreshed from the
        // model as it stands.
        List<SDIShopRelease> itemsInModel = mModel.getShopHomeModel().getReleases(new String[]{"new-albums"});
        if (itemsInModel.isEmpty()) {
            fetchEditorials();
        } else {
            for (Map.Entry<String, EditorialHolder> entry : editorialHolders.entrySet()) {
                refreshSection(entry.getValue().getInfo().getKey());
            }
        }

        // Every resume restarts the merchandising chain from the first container.
        loadMerchandising();
        updateViews();

        trackPageView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        subscriptions.a();
        // Pairs with addEventListener in onResume.
        mModel.removeEventListener(this);
    }

    /**
     * Track the page view of the fragment.
     */
    public void trackPageView() {
        // Sends nothing when no page view name was read from the arguments.
        if (pageView != null) {
            mAnalyticsTracker.trackPageView(pageView);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Update one section if it has updated product.
     *
     * @param key to update.
     */
    private void refreshSection(String key) {
        // Refreshes one holder's items, then rebuilds the merge adapter only when the number of
        // holders with items no longer matches what is shown. Does nothing when neither config
        // list was read or when the fragment is not added.
        if (editorialInfos != null || merchandisingContainers != null) {
            if (isAdded()) {
                updateHolderItems(key);
                if (SDIApplication.isDebugMode()) {
                    JSALogUtil.f("Updating adapter: " + key);
                }

                int adapterCount = mergeAdapter.c();
                int holdersWithData = 0;

                for (EditorialHolder holder : editorialHolders.values()) {
                    holdersWithData = !JSAArrayUtil.isEmpty(holder.getItems()) ? holdersWithData + 1 : holdersWithData;
                }

                for (MerchandisingHolder holder : merchandisingHolders.values()) {
                    holdersWithData = !JSAArrayUtil.isEmpty(holder.getItems()) ? holdersWithData + 1 : holdersWithData;
                }

                // Each shown section adds two adapters below, its header and its cards. So the
                // rebuild runs when the number of holders with items differs from half of
                // adapterCount; for example, three filled holders against an adapterCount of 4
                // gives 3 != 2 and a rebuild. Item changes that keep the count reach the screen
                // only through updateHolderItems.
                if (holdersWithData != adapterCount / 2) {
                    mergeAdapter.b();

                    for (EditorialHolder holder : editorialHolders.values()) {
                        EditorialHolder firstHolder = editorialHolders.get(editorialInfos.get(0).getKey());
                        // The loop stops as soon as the first configured editorial has no items
                        // and the key being refreshed is not that first editorial. Sections then
                        // never appear above the first editorial, and a later refresh of the first
                        // key adds them all. The list was just cleared, so its items are checked.
                        if (JSAArrayUtil.isEmpty(firstHolder.getItems()) && !key.equals(editorialInfos.get(0).getKey())) {
                            // other sections are only added once the first section has items
                            return;
                        }

                        if (!JSAArrayUtil.isEmpty(holder.getItems())) {
                            // The contains checks keep an adapter from being added twice.
                            if (!mergeAdapter.g().contains(holder.getSectionAdapter())) {
                                mergeAdapter.a(holder.getSectionAdapter());
                            }
                            if (!mergeAdapter.g().contains(holder.getCardAdapter())) {
                                mergeAdapter.a(holder.getCardAdapter());
                            }
                        }
                    }

                    // Merchandising sections always come after every editorial section.
                    for (MerchandisingHolder holder : merchandisingHolders.values()) {
                        if (!JSAArrayUtil.isEmpty(holder.getItems())) {
                            if (!mergeAdapter.g().contains(holder.getSectionAdapter())) {
                                mergeAdapter.a(holder.getSectionAdapter());
                            }
                            if (!mergeAdapter.g().contains(holder.getCardAdapter())) {
                                mergeAdapter.a(holder.getCardAdapter());
                            }
                        }
                    }
                    // Reached only when the loop above did not return early.
                    state = loadedState;
                    updateViews();
                }
            }
        }
    }


    /**
     * True when there are no containers, or when every container id has a holder. Two containers
     * sharing an id yield one holder, so the sizes would then never match.
     */
    private boolean allMerchandisingLoaded() {
        return merchandisingContainers == null || merchandisingHolders.size() == merchandisingContainers.size();
    }


    private void updateHolderItems(String key) {
        if (editorialHolders.containsKey(key) || merchandisingHolders.containsKey(key)) {
            // Editorial holders are looked up first, so a key present in both maps resolves to the
            // editorial holder.
            Holder holder = editorialHolders.get(key);
            if (holder == null) {
                holder = merchandisingHolders.get(key);
            }

            if (holder != null) {
                // Merchandising holders refill from a copy of their own list. Without the copy,
                // the subList and the clear and addAll below would work on the same list, and
                // clearing it would empty the items being added back.
                List<SDIShopRelease> updatedItems = new ArrayList<>(holder.getItems());

                if (holder instanceof EditorialHolder) {
                    // Editorial items come from the model instead, replacing the copy.
                    updatedItems = mModel.getShopHomeModel().getReleases(new String[]{key});
                }

                if (!JSAArrayUtil.isEmpty(updatedItems)) {
                    int columnCount = 0;

                    // Each span config caps how many releases the section shows, read from a
                    // resource. For example, 10 releases with a LARGE count of 4 keep only the
                    // first 4.
                    switch (holder.getSpanConfig()) {
                        case FEATURED:
                            columnCount = getResources().getInteger(R.integer.card_adapter_item_count_featured);
                            break;
                        case LARGE:
                            columnCount = getResources().getInteger(R.integer.card_adapter_item_count_large);
                            break;
                        case SMALL:
                            columnCount = getResources().getInteger(R.integer.card_adapter_item_count_small);
                            break;
                        case TINY:
                            columnCount = getResources().getInteger(R.integer.card_adapter_item_count_tiny);
                            break;
                    }

                    if (updatedItems.size() > columnCount) {
                        updatedItems = updatedItems.subList(0, columnCount);
                    }

                    if (SDIApplication.isDebugMode()) {
                        JSALogUtil.c(key + " " + columnCount);
                    }

                    // The holder list is changed in place, and only when it differs, so the card
                    // adapter that was given that list sees the new items.
                    if (!JSAObjectUtil.equals(updatedItems, holder.getItems())) {
                        if (holder.getItems() != null) {
                            holder.getItems().clear();
                        }
                        if (holder.getItems() != null) {
                            holder.getItems().addAll(updatedItems);
                        }

                        if (SDIApplication.isDebugMode()) {
                            JSALogUtil.c(key + " " + updatedItems.size());
                        }
                    }
                } else {
                    // An empty result empties the section, so its adapters are dropped on the next
                    // rebuild in refreshSection.
                    if (holder.getItems() != null) {
                        holder.getItems().clear();
                    }
                }

                if (holder.getCardAdapter() != null) {
                    holder.getCardAdapter().f();
                }
            }
        }
    }


    @Override
    public void a(View view, int position) {
        JSAMergeRecyclerAdapter.LocalAdapter localAdapter = mergeAdapter.f(position);
        SDIShopRelease shopRelease = ((SDIShopReleaseCardAdapter)localAdapter.a).g(localAdapter.b);

        openRelease(shopRelease, mRecyclerView.c(position));

        for (Map.Entry<String, EditorialHolder> entry : editorialHolders.entrySet()) {
            // The clicked section is found by comparing card adapters by reference.
            if (entry.getValue().getCardAdapter() == localAdapter.a) {
                switch (entry.getKey()) {
                    case "new-albums":
                        SDIAnalyticsUtil.trackNewAlbumsClick(shopRelease.getId(), shopRelease.getTitle());
                        break;
                    case "new-tracks":
                        SDIAnalyticsUtil.trackNewTracksClick(shopRelease.getId(), shopRelease.getTitle());
                        break;
                    case "featured-products-last-week":
                        SDIAnalyticsUtil.trackFeaturedProductsClick(shopRelease.getId(), shopRelease.getTitle());
                        break;
                    case "new-preorders":
                        SDIAnalyticsUtil.trackNewPreordersClick(shopRelease.getId(), shopRelease.getTitle());
                        break;
                    case "new-hd":
                        SDIAnalyticsUtil.trackNewHdClick(shopRelease.getId(), shopRelease.getTitle());
                        break;
                }
            }
        }
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void openRelease(SDIShopRelease shopRelease, RecyclerView.ViewHolder viewHolder) {
        onReleaseOpened(shopRelease);
        // The release goes to the host as activity extras, with up_home_finish passed as the
        // animation type.
        listener.onReleaseSelected(new SDIShopReleaseActivity.ActivityExtras(shopRelease), "up_home_finish");
    }

    private void onReleaseOpened(SDIShopRelease shopRelease) {

    }

    public @NonNull List<String> getEditorialKeys() {
        // Returns a new list of the editorial keys in config order on every call, or an empty list
        // when no config was read.
        return JSAArrayUtil.isEmpty(editorialInfos) ? new ArrayList<String>() : JSAArrayUtil.map(editorialInfos, new JSAArrayUtil.MapFunction<SDIRuntimeConfig.DynamicEditorialInfo, String>() {
            @Override
            public String a(SDIRuntimeConfig.DynamicEditorialInfo dynamicEditorialInfo) {
                return dynamicEditorialInfo.getKey();
            }
        });
    }

    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        // Each branch compares the event with one property name. A cleared shop cache resets all
        // holders and the merge adapter, returns state to loading, and rebuilds and refetches the
        // editorials. Merchandising comes back only through the next loadMerchandising, from
        // onResume or from retry.
        if (event.equals("shop_cache_cleared")) {
            mergeAdapter.b();
            mergeAdapter.f();
            merchandisingHolders.clear();
            editorialHolders.clear();

            state = loadingState;

            createEditorialHolders();
            fetchEditorials();
        }

        if (event.equals("is_retrieving_editorial_release_key")) {
            updateViews();
        }

        if (event.equals("editorial_releases")) {
            if (editorialInfos != null) {
                String key = (String) event.b();
                // Keys outside this fragment's config are ignored.
                if (getEditorialKeys().contains(key)) {
                    refreshSection(key);
                    updateViews();
                    // After refreshing, a new update is started unless one is already running or
                    // the last retrieval failed, so a failed key is not retried from here.
                    if (!mModel.getShopHomeModel().isRetrievingReleases(key) && !mModel.getShopHomeModel().hasRetrievalFailed(key)) {
                        SDIApplicationJobLauncher.UpdateEditorialListIntentService.start(getActivity().getApplicationContext(), key);
                    }
                }
            }

        }
    }



    @Override
    public void onViewAllClick(View view, int positionInRow, String moreKey, int viewId, String moreTitle, String promoLabel) {

        // viewId is the number the section header was built with: 0 in addMerchandising and 1 in
        // createEditorialHolders. Any other value does nothing.
        switch (viewId) {
            case 0:
                listener.onMerchandisingViewAllSelected(moreKey, moreTitle);
                break;
            case 1:
                listener.onEditorialViewAllSelected(moreKey, moreTitle, promoLabel);
                break;
            default:
                break;
        }
    }
}
