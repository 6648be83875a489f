/*
 * Shows one shop release as a scrolling grid list: a collapsing cover image sits above a merged
 * adapter that stacks the track list, an optional "also by" section and an optional "you might
 * also like" section. onActivityCreated reads the release identity from the launching intent,
 * builds the grid layout manager and merge adapter, and starts two loads. One AsyncTask chains the
 * release, track and artist jobs through a blocking Observable. A multi-job task fetches tags,
 * review, recommended releases and other releases by the artist. Both tasks write the shared
 * mFragmentState, mErrorResId and list fields on the main thread and then call updateView. Player,
 * wishlist, download and purchase changes arrive by event bus, model listener and broadcast, all
 * registered only between onStart and onStop; a purchase passes through package selection into the
 * basket model.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;

import de.greenrobot.event.EventBus;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import nz.co.braranex.android.daggerdrawer.app.JDDActivityContainer;
import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.background.JSABackgroundJobMultiAsyncTask;
import nz.co.meldavia.android.broadcast.JSABroadcastHandler;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.text.style.JSATypefaceTextAppearanceSpan;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.util.JSAStatusBarUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.JSAMergeRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.decorator.JSAInsetDecoration;

import rx.Observable;
import rx.exceptions.Exceptions;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIUiApplication;
import uk.co.braratra.android.library.SDIUiHelper;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.SDIGenre;
import uk.co.braratra.android.library.eo.SDIShopItem;
import uk.co.braratra.android.library.eo.SDIShopRelease;
import uk.co.braratra.android.library.eo.SDIWishlistProduct;
import uk.co.braratra.android.library.eo.database.job.SDIAddOrRemoveProductsWishlistJob;
import uk.co.braratra.android.library.eo.database.launcher.SDIDatabaseJobLauncher;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.server.job.SDIGetArtistDetailsJob;
import uk.co.braratra.android.library.eo.server.job.SDIGetArtistReleasesJob;
import uk.co.braratra.android.library.eo.server.job.SDIGetRecommendedReleasesJob;
import uk.co.braratra.android.library.eo.server.job.SDIGetReleaseGenresJob;
import uk.co.braratra.android.library.eo.server.job.SDIGetReleaseReviewsJob;
import uk.co.braratra.android.library.eo.server.job.SDIGetSupplementedReleaseInformationJob;
import uk.co.braratra.android.library.eo.server.job.SDIGetSupplementedReleaseTracksJob;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.model.SDIBasketModel;
import uk.co.braratra.android.library.model.SDIPlayerModel;
import uk.co.braratra.android.library.model.SDIShopHomeModel;
import uk.co.braratra.android.library.model.SDIWishlistModel;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.android.library.shop.SDIUiShopHelper;
import uk.co.braratra.android.library.ui.SDIDownloadTrackListActivity;
import uk.co.braratra.android.library.ui.SDIShopArtistDetailsActivity;
import uk.co.braratra.android.library.ui.SDIShopRecommendedReleaseListActivity;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.android.library.ui.core.SDIActionModeRecyclerBaseFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIShopPackageSelectionDialogFragment;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableRelease;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableTrack;
import uk.co.braratra.android.library.ui.helper.SDIRecyclerItemClickListener;
import uk.co.braratra.android.library.ui.helper.SDIShopReleaseTrackListAdapter;
import uk.co.braratra.android.library.ui.helper.adapter.SDIReleasesSectionAdapter;
import uk.co.braratra.android.library.ui.helper.adapter.SDIShopReleaseCardAdapter;
import uk.co.braratra.android.library.ui.widget.SDIDownloadButton;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIDialogUtil;
import uk.co.braratra.android.library.util.SDIDownloadUtil;
import uk.co.braratra.android.library.util.SDIPackageUtil;
import uk.co.braratra.android.library.util.SDIShopReleaseTrackListAdapterUtil;
import uk.co.braratra.android.library.util.SDITintHelper;
import uk.co.braratra.android.library.util.SDIUiShareUtil;
import uk.co.braratra.android.library.util.SDIUiTrackUtil;
import uk.co.braratra.android.library.util.SDIUiUtil;

/**
 * Shop release view: shows a release with its track list, and below it releases by the same
 * artist and recommended releases.
 *
 * Release information, tracks and artist are retrieved via {@link RetrieveReleaseInformationAsyncTask};
 * tags, review, recommended and artist releases via {@link RetrieveReleaseSecondaryInformationAsyncTask}.
 */
public class SDIShopReleaseFragment extends SDIActionModeRecyclerBaseFragment implements JSABroadcastReceiver, JSAOnEventListener<JSAPropertyChangeEvent>, SDIRecyclerItemClickListener.OnItemClickListener, SDIShopReleaseTrackListAdapter.AdapterListener,
        SDIShopPackageSelectionDialogFragment.FragmentListener {

    /**
     * Log tag used when the primary load task reports a failure.
     */
    private static final String TAG = "SDIShopReleaseFragment";

    /**
     * Intent extra keys read in onActivityCreated. Each is consulted only when the intent carries
     * no serialized shop item under "extra_shop_item", because a shop item takes precedence for
     * every field it supplies.
     */
    public static final String RELEASE_SDIID = "RELEASE_SDIID";
    public static final String RELEASE_TITLE = "RELEASE_TITLE";
    public static final String RELEASE_VERSION = "RELEASE_VERSION";
    public static final String RELEASE_COVER_URL = "RELEASE_COVER_URL";
    public static final String RELEASE_ARTIST_NAME = "RELEASE_ARTIST_NAME";
    public static final String RELEASE_ARTIST_SDIID = "RELEASE_ARTIST_SDIID";
    /**
     * Read with getSerializable rather than getBoolean, so a missing extra leaves the value null,
     * meaning "unknown", instead of false.
     */
    public static final String RELEASE_EXPLICIT = "RELEASE_EXPLICIT";
    /**
     * Read from the bundle even when a shop item is present, because the shop item has no such
     * field; it defaults to false.
     */
    public static final String EXTRA_START_PLAYING_ON_LOAD = "EXTRA_START_PLAYING_ON_LOAD";
    /**
     * Fragment-manager tag under which the package selection dialog is shown.
     */
    public static final String PACKAGE_SELECTION_DIALOG_TAG = "package_selection_dialog_tag";

    // number of columns in the release card grid
    private static final int SPAN_COUNT = 3;

    /**
     * Injected dependencies. Nothing in this class assigns them, so they must be populated before
     * onStart and onActivityCreated use them.
     */
    @Inject
    SDIPlayerServiceLauncher mPlayerServiceLauncher;
    @Inject
    EventBus mEventBus;
    @Inject
    SDIDownloadQueue mDownloadQueue;
    @Inject
    SDIApplicationModel mModel;
    @Inject
    SDIRuntimeConfig mRuntimeConfig;

    /**
     * Stays null until the secondary task returns a non-null result list; it is exposed to the
     * track adapter through getReleaseTags.
     */
    private List<SDIGenre> mReleaseTags;
    /**
     * Null until the secondary task finds an editorial review, and reset to null when a later load
     * has none.
     */
    private SDIGetReleaseReviewsJob.Review mReview;

    public static final String ARTIST_SDIID = "ARTIST_SDIID";

    /**
     * View references used once onCreateView has run; mViewsInitialised guards the methods that
     * touch them.
     */
    SDIVolleyNetworkImageView mReleaseCoverImageView;
    View mFragmentLayout;
    View mErrorLayout;
    /**
     * A value of -1 or any value of zero or below means no specific error message, so
     * updateViewErrorLayout falls back to the connectivity message with a retry button.
     */
    private int mErrorResId = -1;
    /**
     * Shared by both load tasks and by updateView. Because the instance is retained, a LOADED
     * state survives recreation, which stops onActivityCreated from starting a second forced load.
     */
    private FragmentState mFragmentState = FragmentState.UNINITIALISED;
    RecyclerView mRecyclerView;

    /**
     * Grid with SPAN_COUNT columns whose span sizes come from mSpanLookup.
     */
    private GridLayoutManager mLayoutManager;
    private SDIShopReleaseTrackListAdapter mListAdapter;
    /**
     * The four section adapters stay null until the secondary task finds matching releases;
     * updateMergeAdapters only appends those that are non-null.
     */
    private SDIReleasesSectionAdapter mAlsoByHeaderAdapter;
    private SDIShopReleaseCardAdapter<SDIShopRelease> mAlsoByAdapter;
    private SDIReleasesSectionAdapter mYouMightAlsoLikeHeaderAdapter;
    private SDIShopReleaseCardAdapter<SDIShopRelease> mYouMightAlsoLikeAdapter;
    private GridLayoutManager.SpanSizeLookup mSpanLookup;
    /**
     * Every id field uses -1 as "not known". Artist ids resolved by getReleaseArtistSdiId also
     * treat 0 as unknown.
     */
    private long mReleaseSdiId = -1;
    private long mArtistSdiId = -1;
    private long mSelectedTrackSdiId = -1;
    private long mReleaseArtistSdiId = -1;
    /**
     * Values from the launching intent, shown before the full release arrives. The getters prefer
     * the loaded release and fall back to these.
     */
    private String mReleaseTitle;
    private String mReleaseVersion;
    private String mReleaseCoverUrl;
    /**
     * Nullable, so getExplicit can tell "not stated" from false.
     */
    private Boolean mReleaseExplicit;
    private String mReleaseArtistName;
    private boolean mIsReleaseInWishlist;
    /**
     * Set from the intent and cleared after the first successful load starts playback, so later
     * refreshes never restart the player.
     */
    private boolean mStartPlayingOnLoad;

    /**
     * Held by reference by the track adapter, so it is cleared and refilled in place rather than
     * replaced. After a multi-disc load it also contains heading items alongside real tracks.
     */
    private final List<SDIPurchasableTrack> mTrackListItems = new ArrayList<>();
    /**
     * Both card lists are shared with their card adapters and are refilled in place, capped at
     * three entries each.
     */
    private final List<SDIShopRelease> mYouMightAlsoLikeAlbumsList = new ArrayList<>();
    private final List<SDIShopRelease> mAlsoByAlbumsList = new ArrayList<>();
    /**
     * Concatenates all section adapters into one adapter for the recycler view. Positions seen by
     * the span lookup, the inset decoration and onRowClick are global positions in this adapter.
     */
    private JSAMergeRecyclerAdapter mMergeAdapter;

    /**
     * Id of the track or release being bought, or -1 when none. It is pushed into the adapters so
     * they can mark that row.
     */
    private long mCurrentPurchaseSdiId = -1;

    private JSABroadcastHandler mBroadcastHandler;

    private FragmentListener mFragmentListener;

    private boolean mViewsInitialised;
    /**
     * The recycler view that has already received the inset decoration. Comparing it with
     * mRecyclerView prevents a second decoration on repeated updateMergeAdapters calls, such as
     * each onResume.
     */
    private RecyclerView mInsetDecoratedRecyclerView;
    @Deprecated private String mReleaseArtistAppearsAs;

    /**
     * The selection runnable posted most recently, kept so it can be removed before a new one is
     * posted and in onDestroyView.
     */
    private UpdateListSelectionRunnable mUpdateListSelectionRunnable;
    private RetrieveReleaseInformationAsyncTask mRetrieveReleaseInformationAsyncTask;
    private RetrieveReleaseSecondaryInformationAsyncTask mRetrieveSecondaryReleaseInformationAsyncTask;
    /**
     * Number of disc heading items inserted into mTrackListItems. isReleaseInPlayer subtracts it
     * so headings are not compared against the player queue size.
     */
    private int mDiscNumberShamTracksPurchasableAdded;
    /**
     * Count of loaded tracks that are not audio, also subtracted in isReleaseInPlayer because
     * playTracks never queues them.
     */
    private int mNonAudioTracksInReleaseCount;

    /**
     * Chooses which object getPurchasablePackages and onPackageSelected act on. It must be set
     * before displayPackageSelectionDialog runs.
     */
    private PurchaseType mPurchaseType;
    /**
     * Full release from the primary load; null until that load succeeds. Many methods return early
     * or fall back to intent values while it is null.
     */
    private SDIPurchasableRelease mRelease;
    private SDIPurchasableTrack mCurrentPurchaseTrack;
    private SDIArtist mArtist;

    /**
     * Mapping function that turns a track into its id for JSAArrayUtil mapping operations.
     */
    private static final JSAArrayUtil.MapFunction<SDIPurchasableTrack, Long> sTrackToSdiIdMap = new JSAArrayUtil.MapFunction<SDIPurchasableTrack, Long>() {
        @Override
        public Long map(SDIPurchasableTrack object) {
            return object.getSdiId();
        }
    };

    /**
     * RELEASE buys the whole release; TRACK buys mCurrentPurchaseTrack within the release.
     */
    public enum PurchaseType {
        RELEASE,
        TRACK
    }

    /**
     * LOADING is set by either task's onPreExecute, LOADED or ERROR by their onPostExecute, and
     * UNINITIALISED again when a task is cancelled.
     */
    private enum FragmentState {
        UNINITIALISED,
        LOADING,
        LOADED,
        ERROR
    }

    /**
     * Casts the host activity to the listener, so a host that does not implement FragmentListener
     * fails here with a ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mFragmentListener = (FragmentListener) getActivity();
    }

    private enum PlayButtonState {
        DEFAULT,
        PLAYING
    }

    /**
     * Services the host activity provides: its toolbar, which bounds the collapsing cover, a tint
     * update driven by the scroll offset, a container for extra buttons, and expanding the player.
     */
    public interface FragmentListener {

        public void onExpandMusicPlayer();

        public SDITintHelper getTintHelper();

        public JDDActivityContainer getActivityContainer();

        public Toolbar getToolBar();

        public void updateTint(int yOffset);

    }

    /**
     * Inflates the layout and binds views, then sets mViewsInitialised so view-touching methods
     * such as updateView stop returning early.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.shop_release_fragment, container, false);
        ButterKnife.bind(this, rootView);
        mViewsInitialised = true;

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (SDIApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        // Keeps this instance, and with it the loaded release, tracks and state, across
        // configuration changes. That is why the UNINITIALISED check at the end of this method
        // skips the forced reload on recreation.
        setRetainInstance(true);

        mLayoutManager = new GridLayoutManager(getActivity(), SPAN_COUNT);
        // Track rows and section headers fill all three columns, while release cards take one
        // span, so three cards sit on each row.
        mSpanLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int spanSize = SPAN_COUNT; // default header/footer span size
                // mMergeAdapter is assigned further down, but the lookup is only consulted during
                // layout, which happens after this method has set the adapter.
                JSAMergeRecyclerAdapter.LocalAdapter localAdapter = mMergeAdapter.getAdapterOffsetForItem(position);
                if (localAdapter.mAdapter instanceof SDIShopReleaseCardAdapter) {
                    spanSize = 1;
                }
                // never take more spans than the layout manager has
                if (spanSize > mLayoutManager.getSpanCount()) {
                    spanSize = mLayoutManager.getSpanCount();
                }
                return spanSize;
            }
        };

        mLayoutManager.setSpanSizeLookup(mSpanLookup);

        mRecyclerView.setLayoutManager(mLayoutManager);
        // Asks parent views not to intercept touch events, leaving the gestures to the list.
        mRecyclerView.requestDisallowInterceptTouchEvent(true);
        // Resizes the cover image while scrolling so it collapses toward the toolbar height and
        // pushes the offset to the host tint.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Example with a header height of 300px and a toolbar minimum of 56px: an item 0
                // top of -120 gives an offset of -120 and a height of 180; a top of -280 gives 20,
                // clamped to 56; once item 0 scrolls away the offset is -300, giving 0, which is
                // also clamped to 56.
                super.onScrolled(recyclerView, dx, dy);
                int offset = 0;
                // when the first item in the list is not displayed, then we want our image header to shrink to the size of the tool bar. Until then it remains the same size
                if (mLayoutManager.findFirstVisibleItemPosition() > 0) {
                    offset = -(int) getResources().getDimension(R.dimen.shop_release_header_height);
                } else {
                    // While item 0 is the first visible item, its top (zero or negative) is how
                    // far the list has scrolled.
                    View firstVisibleView = mLayoutManager.findViewByPosition(0);
                    offset = firstVisibleView.getTop();
                }
                int minToolbarHeight = SDIUiUtil.getTolbarMinHeight(mFragmentListener.getToolBar());
                int maxToolbarHeight = (int) getResources().getDimension(R.dimen.shop_release_header_height);
                int currentHeight = maxToolbarHeight - (-1 * offset);
                currentHeight = Math.max(currentHeight, minToolbarHeight);
                mReleaseCoverImageView.getLayoutParams().height = currentHeight;
                mReleaseCoverImageView.requestLayout();
                // The host receives the raw negative offset, not the clamped height.
                mFragmentListener.updateTint(offset);
            }
        });

        mMergeAdapter = new JSAMergeRecyclerAdapter<>(getActivity());

        // Points the recycler view at the merge adapter and creates the track adapter. The track
        // adapter only joins the merge adapter in updateMergeAdapters, first called from onResume.
        initialiseListAdapter();

        final Intent intent = getActivity().getIntent();
        final Bundle bundle = intent.getExtras();
        // Every field below depends on intent extras, so an intent without extras cannot show a
        // release.
        if (bundle == null) {
            throw new IllegalStateException("Cannot start shop release view without releaseSdiId");
        }


        // A serialized shop item, when present, supplies every release field except the
        // start-playing flag.
        SDIShopItem shopItem = (SDIShopItem) intent.getSerializableExtra("extra_shop_item");
        mReleaseSdiId = shopItem != null ? shopItem.getReleaseSdiId() : bundle.getLong(RELEASE_SDIID);
        // Both artist id fields take the same source value. Without a shop item, the first uses
        // the getLong default of 0 and the second falls back to -1.
        mArtistSdiId = shopItem != null ? shopItem.getArtistSdiId() : bundle.getLong(RELEASE_ARTIST_SDIID);
        mReleaseArtistSdiId = shopItem != null ? shopItem.getArtistSdiId() : bundle.getLong(RELEASE_ARTIST_SDIID, -1);
        // A selected track id of -1 disables the row highlight in updateListSelection and picks
        // whole-release playback on load.
        mSelectedTrackSdiId = shopItem != null ? shopItem.getTrackSdiId() : bundle.getLong("EXTRA_TRACK_SDIID", -1);
        mReleaseTitle = shopItem != null ? shopItem.getReleaseTitle() : bundle.getString(RELEASE_TITLE);
        mReleaseVersion = shopItem != null ? shopItem.getReleaseVersion() : bundle.getString(RELEASE_VERSION);
        mReleaseCoverUrl = shopItem != null ? shopItem.getImageUrl() : bundle.getString(RELEASE_COVER_URL);
        mReleaseExplicit = shopItem != null ? shopItem.getExplicit() : (Boolean) bundle.getSerializable(RELEASE_EXPLICIT);
        mReleaseArtistName = shopItem != null ? shopItem.getArtistName() : bundle.getString(RELEASE_ARTIST_NAME);
        mStartPlayingOnLoad = bundle.getBoolean(EXTRA_START_PLAYING_ON_LOAD, false);

        // Shows the cover from the intent URL straight away, before any network data arrives.
        updateReleaseCoverImage();

        // Adds a host-level button that opens the recommended releases list for this release.
        mFragmentListener.getActivityContainer().addButtonContainerItem(null, "You might also like", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onYouMightAlsoLikeClick();
            }
        });

        // Registers the actions handled in onReceiveBroadcast. Delivery only starts in onStart and
        // stops in onStop.
        mBroadcastHandler = new JSABroadcastHandler(getActivity(), this);
        mBroadcastHandler.addAction("uk.co.braratra.android.library.shop.COMPLETED_BASKET_PURCHASE");
        mBroadcastHandler.addAction("track_cache_state_updated");
        mBroadcastHandler.addAction("release_cache_state_updated");
        mBroadcastHandler.addAction("network_state_changed");
        mBroadcastHandler.addAction("locker_update");

        setHasOptionsMenu(true);

        // Forces the first load only for a fresh instance. With show204ContentMessage set to true,
        // refreshReleaseAndTrackInformation runs even though nothing is loaded yet.
        if (mFragmentState == FragmentState.UNINITIALISED) {
            refreshReleaseAndTrackInformation(true);
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        // All three listeners are registered here and removed in onStop, so the updates below only
        // arrive while the fragment is started.
        mBroadcastHandler.startHandling();
        mEventBus.register(this); // only consume events when we're visible
        mModel.registerListener(this);

        SDIApplication.getAnalyticsTracker().trackPageView("Shop release details");

        // The wishlist may have changed while the fragment was stopped, so the flag is recomputed
        // from the model.
        updateIsReleaseInWishlist();

        // A non-forced refresh returns at once unless both tracks and release are already loaded.
        // On the first start the forced load from onActivityCreated is in flight and this call
        // does nothing; on later starts it re-fetches the loaded release.
        refreshReleaseAndTrackInformation(false);

        updateView();
    }

    @Override
    public void onStop() {
        super.onStop();

        mBroadcastHandler.stopHandling();
        mEventBus.unregister(this);
        mModel.unregisterListener(this);
    }

    /**
     * Appends any adapters not yet in the merge adapter; on the first resume this is where the
     * track adapter becomes visible.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateMergeAdapters();
        // refresh the first row of the track list
        mListAdapter.notifyItemChanged(0);
    }


    /**
     * Cancelling the primary task triggers its onCancelled on the main thread, which resets the
     * state to UNINITIALISED.
     */
    @Override
    public void onDestroyView() {
        // cancel the running load and any pending selection update
        if (mRetrieveReleaseInformationAsyncTask != null) {
            mRetrieveReleaseInformationAsyncTask.cancel(true);
        }
        final Handler handler = new Handler();
        if (mUpdateListSelectionRunnable != null ) {
            handler.removeCallbacks(mUpdateListSelectionRunnable);
        }

        super.onDestroyView();
    }

    /**
     * Can be called repeatedly: each adapter is appended only if it exists and is not yet merged.
     * Sections appear in the order they are first appended, so the order of the checks below and
     * of the calls in the secondary task fixes the on-screen order.
     */
    private void updateMergeAdapters() {
        if (!isAdded()) {
            return;
        }
        if (mMergeAdapter.indexOfAdapter(mListAdapter) < 0 ) {
            mMergeAdapter.addAdapter(mListAdapter);
        }
        if (mAlsoByHeaderAdapter != null && mMergeAdapter.indexOfAdapter(mAlsoByHeaderAdapter) < 0 ) {
            mMergeAdapter.addAdapter(mAlsoByHeaderAdapter);
        }
        if (mAlsoByAdapter != null && mMergeAdapter.indexOfAdapter(mAlsoByAdapter) < 0 ) {
            mMergeAdapter.addAdapter(mAlsoByAdapter);
        }
        if (mYouMightAlsoLikeHeaderAdapter != null && mMergeAdapter.indexOfAdapter(mYouMightAlsoLikeHeaderAdapter) < 0) {
            mMergeAdapter.addAdapter(mYouMightAlsoLikeHeaderAdapter);
        }
        if (mYouMightAlsoLikeAdapter != null && mMergeAdapter.indexOfAdapter(mYouMightAlsoLikeAdapter) < 0) {
            mMergeAdapter.addAdapter(mYouMightAlsoLikeAdapter);
        }

        // The span lookup caches span indexes so that getSpanIndex, called for every item by the
        // inset decoration, does not rescan earlier positions.
        mSpanLookup.setSpanIndexCacheEnabled(true);
        // the inset decoration is added once per recycler view
        if (mInsetDecoratedRecyclerView == mRecyclerView) {
            return;
        }
        mInsetDecoratedRecyclerView = mRecyclerView;
        // Card insets are chosen by column so the gaps come out even. At 3x density, 2dp is 6px:
        // the left card gets (6,6,3,6), a middle card (3,6,3,6) and the right card (3,6,6,6), so
        // each gap between two cards totals 6px, the same as the outer edges.
        mRecyclerView.addItemDecoration(new JSAInsetDecoration(new JSAInsetDecoration.InsetLookup() {
            @Override
            public Rect getInsets(int position) {
                // 2dp inset around release cards, horizontal only around plain views
                int insetOffset = JSADimensionUtil.getPixelsForDips(2f, getActivity());
                JSAMergeRecyclerAdapter.LocalAdapter localAdapter = mMergeAdapter.getAdapterOffsetForItem(position);
                // views adapters get a horizontal inset only
                if (localAdapter.mAdapter instanceof JSAMergeRecyclerAdapter.ViewsAdapter) {
                    return new Rect(insetOffset, 0, insetOffset, 0);
                }
                else if (localAdapter.mAdapter instanceof SDIShopReleaseCardAdapter) {
                    // For a card, getSpanSize is 1, so spanCount becomes 2, the index of the last
                    // column; span index 0 is the first column.
                    int spanIndex = mSpanLookup.getSpanIndex(position, SPAN_COUNT);
                    int spanCount = SPAN_COUNT - mSpanLookup.getSpanSize(position);
                    if( spanIndex == 0) {
                        // left column
                        return new Rect(insetOffset, insetOffset, insetOffset/2, insetOffset);
                    }
                    else if (spanIndex == spanCount ) {
                        // right column
                        return new Rect(insetOffset/2, insetOffset, insetOffset, insetOffset);
                    }
                    else {
                        // middle item
                        return new Rect(insetOffset/2, insetOffset, insetOffset/2, insetOffset);
                    }
                }
                // everything else gets no inset
                return new Rect(0, 0, 0 , 0);
            }
        }));
    }

    /**
     * Returns early unless attached; from onActivityCreated it always runs. The adapter is built
     * with the current mRelease, which is null on a first load, and receives the loaded release
     * later through setRelease.
     */
    private void initialiseListAdapter() {
        if (!isAdded()) {
            return;
        }
        mListAdapter = new SDIShopReleaseTrackListAdapter(this, mTrackListItems, mRelease);
        // Carries over any purchase highlight that was set before the adapter existed.
        mListAdapter.setCurrentPurchaseSdiId(mCurrentPurchaseSdiId);

        mRecyclerView.setAdapter(mMergeAdapter);
        // The buy button of a track row starts a single-track purchase for the item at that
        // adapter position.
        mListAdapter.setOnBuyButtonClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                onPurchaseTrackClick(mListAdapter.getItem(position));
            }
        });

        // A track already in the download queue opens the downloads screen; otherwise
        // onDownloadItemClick decides whether to sync, queue or ignore.
        mListAdapter.setOnDownloadButtonAdapterClickListener(new SDIShopReleaseTrackListAdapter.OnDownloadButtonAdapterClickListener<SDIShopReleaseTrackListAdapter>() {
            @Override
            public void onDownloadButtonClick(SDIDownloadButton downloadButton, SDIShopReleaseTrackListAdapter adapter, int id) {
                if (downloadButton.isContainedInQueue()) {
                    onViewDownloadsClick();
                } else {
                    onDownloadItemClick(downloadButton, adapter, id);
                }
            }
        });



        mListAdapter.notifyDataSetChanged();

        // Applies the selected-track highlight passed in the intent, if any.
        updateListSelection();
    }

    /**
     * Has no isAdded guard of its own; its only caller, the secondary task, checks isAdded just
     * before calling it.
     */
    private void configureYouMightAlsoLikeSectionAdapters() {

        mYouMightAlsoLikeHeaderAdapter = new SDIReleasesSectionAdapter(getActivity(), getString(R.string.you_might_also_like), R.string.more_caps, new SDIReleasesSectionAdapter.OnViewAllClickListener() {
            @Override
            public void onViewAllClick(View view, int headerId, String headerTitle) {
                onYouMightAlsoLikeClick();
            }
        });

        // Row clicks are also routed through onRowClick, set just below, which finds the release
        // from the merge adapter position.
        mYouMightAlsoLikeAdapter = new SDIShopReleaseCardAdapter<>(getActivity(), mYouMightAlsoLikeAlbumsList, new SDIShopReleaseCardAdapter.RowClickListener<SDIShopRelease> () {

            @Override
            public void onBuyClick(SDIShopRelease release) {

            }

            @Override
            public void onRowClick(SDIShopRelease release, RecyclerView.ViewHolder holder) {
                SDIShopReleaseActivity.startActivity(getActivity(), new SDIShopReleaseActivity.ActivityExtras(release) , null);
            }
        }, SDIRuntimeConfig.SpanConfig.LARGE);

        // The shared row listener works out which section list and local index were clicked.
        mYouMightAlsoLikeAdapter.setOnListItemClickListener(onRowClick);
        mYouMightAlsoLikeAdapter.setCurrentPurchaseSdiId(mCurrentPurchaseSdiId);
    }

    private void configureAlsoBySectionAdapters() {
        if (!isAdded()) {
            return;
        }
        // The header title uses the artist name as resolved at creation time, so a later change of
        // name does not update it, because the adapters are configured only once.
        mAlsoByHeaderAdapter = new SDIReleasesSectionAdapter(getActivity(), getString(R.string.also_by_, getReleaseArtistName()), R.string.more_caps, new SDIReleasesSectionAdapter.OnViewAllClickListener() {
           @Override
           public void onViewAllClick(View view, int headerId, String headerTitle) {
               onAlsoByClick();
           }
        });

        mAlsoByAdapter = new SDIShopReleaseCardAdapter<>(getActivity(), mAlsoByAlbumsList, new SDIShopReleaseCardAdapter.RowClickListener<SDIShopRelease>() {
            @Override
            public void onBuyClick(SDIShopRelease release) {

            }

            @Override
            public void onRowClick(SDIShopRelease release, RecyclerView.ViewHolder holder) {

            }
        }, SDIRuntimeConfig.SpanConfig.LARGE);

        // Row clicks for this section are handled only by the shared onRowClick listener.
        mAlsoByAdapter.setOnListItemClickListener(onRowClick);
        mAlsoByAdapter.setCurrentPurchaseSdiId(mCurrentPurchaseSdiId);
    }

    /**
     * Turns a global merge-adapter position into a section and a local index. For example, with 11
     * items before the also-by cards (tracks plus the header), position 12 maps to local position
     * 1, which opens mAlsoByAlbumsList.get(1).
     */
    private JSACustomArrayRecyclerAdapter.OnListItemClickListener onRowClick = new JSACustomArrayRecyclerAdapter.OnListItemClickListener() {
        @Override
        public void onListItemClick(View view, int position) {
            JSAMergeRecyclerAdapter.LocalAdapter localAdapter = mMergeAdapter.getAdapterOffsetForItem(position);
            if (localAdapter.mAdapter.equals(mAlsoByAdapter)) {
                SDIShopReleaseActivity.startActivity(getActivity(), new SDIShopReleaseActivity.ActivityExtras(mAlsoByAlbumsList.get(localAdapter.mLocalPosition)) , null);
            } else if (localAdapter.mAdapter.equals(mYouMightAlsoLikeAdapter)) {
                SDIShopReleaseActivity.startActivity(getActivity(), new SDIShopReleaseActivity.ActivityExtras(mYouMightAlsoLikeAlbumsList.get(localAdapter.mLocalPosition)) , null);
            }
        }
    };

    private void setPurchaseType(PurchaseType purchaseType) {
        mPurchaseType = purchaseType;
    }

    public PurchaseType getPurchaseType() {
        return mPurchaseType;
    }

    private void setCurrentPurchaseTrack(SDIPurchasableTrack currentPurchaseTrack) {
        mCurrentPurchaseTrack = currentPurchaseTrack;
    }

    public SDIPurchasableTrack getCurrentPurchaseTrack() {
        return mCurrentPurchaseTrack;
    }

    /**
     * Pushes the id into the track adapter and redraws it. Passing -1 removes the purchase mark,
     * as happens when the package dialog is dismissed.
     */
    public void setCurrentPurchaseSdiId(long currentPurchaseSdiId) {
        mCurrentPurchaseSdiId = currentPurchaseSdiId;
        if (mListAdapter != null) {
            mListAdapter.setCurrentPurchaseSdiId(currentPurchaseSdiId);
        }
        notifyAdapterDataSetChanged();
        updateView();
    }

    /**
     * A non-forced call (false) returns unless both a release and tracks are loaded, so background
     * events never start a first load; a forced call always runs. The known release and tracks are
     * passed on so the jobs can supplement them rather than start from bare ids.
     */
    private void refreshReleaseAndTrackInformation( boolean show204ContentMessage ) {
        boolean noDataAvailable = !(mTrackListItems.size() != 0 && mRelease != null);
        if (noDataAvailable && !show204ContentMessage) {
            return;
        }

        // cancel(true) can interrupt the running job thread, and the cancelled task's onCancelled
        // resets the state before the new task's onPreExecute sets LOADING.
        if (mRetrieveReleaseInformationAsyncTask != null) {
            mRetrieveReleaseInformationAsyncTask.cancel(true);
        }
        if (mRetrieveReleaseInformationAsyncTask != null) {
            mRetrieveReleaseInformationAsyncTask = null;
        }
        // pass null instead of an empty track list
        List<? extends SDIPurchasableTrack> tracks = mTrackListItems.size() != 0 ? mTrackListItems : null;
        final RetrieveReleaseInformationArgs args = new RetrieveReleaseInformationArgs();
        args.mReleaseSdiId = mReleaseSdiId;
        args.mArtistSdiId = mArtistSdiId;
        args.mRelease = mRelease;
        args.mTracks = tracks;

        // the previous primary task was cancelled above
        mRetrieveReleaseInformationAsyncTask = new RetrieveReleaseInformationAsyncTask();
        // Load time is reported only for forced loads, meaning the first load and the retry
        // button, not for background refreshes.
        mRetrieveReleaseInformationAsyncTask.setTrackAnalyticsTiming(show204ContentMessage);
        mRetrieveReleaseInformationAsyncTask.execute(args);

        // load tags, review, recommended and artist releases
        mRetrieveSecondaryReleaseInformationAsyncTask = new RetrieveReleaseSecondaryInformationAsyncTask(getActivity(), args);
        mRetrieveSecondaryReleaseInformationAsyncTask.execute();
    }

    /**
     * Pressing preview toggles pause and resume when the player already holds this release and has
     * not finished; otherwise it rebuilds the queue from this release's tracks.
     */
    public void onPreviewClick() {
        if (!isAdded()) {
            return;
        }
        final boolean currentPlaylistAreReleaseSongs = isReleaseInPlayer();
        // True only for the PLAYBACK_COMPLETED state; a finished queue counts as not playing, so
        // the release is queued again instead of being toggled.
        final boolean currentPlayerStateCompleted = mModel.getPlayerModel().getPlayerState().equals(SDIPlayerServiceUtil.PlayerState.PLAYBACK_COMPLETED) ? true : false;

        if (currentPlaylistAreReleaseSongs && !currentPlayerStateCompleted) {
            /*
                The current queue and release are the same, and the player isn't
                in the `PLAYBACK_COMPLETED` state - just toggle the track start/pause
             */
            mPlayerServiceLauncher.externalToggleStartPausePlayer(true);
        } else {
            /*
                Either the current queue and release don't match up, or the player
                has completed - create a new queue from the release tracks and start playback
            **/
            playTracks(getActivity(), mModel, mPlayerServiceLauncher, mTrackListItems, mRelease);
        }
    }

    /**
     * Wraps one track in a list so single-track playback goes through the same filtering as the
     * whole release.
     */
    private static void playTrack(Context context, SDIApplicationModel model, SDIPlayerServiceLauncher playerServiceLauncher, SDIPurchasableTrack track, SDIPurchasableRelease release) {
        final List<SDIPurchasableTrack> list = JSAArrayUtil.toArrayList(new SDIPurchasableTrack[]{track});
        playTracks(context, model, playerServiceLauncher, list, release);
    }

    /**
     * Keeps only real audio tracks, dropping nulls, disc headings and non-audio items, and
     * replaces the player queue with them. The release is then recorded in the player model and a
     * preview-all analytics event is sent.
     */
    private static void playTracks(Context context, SDIApplicationModel model, SDIPlayerServiceLauncher playerServiceLauncher, List<SDIPurchasableTrack> tracks, SDIPurchasableRelease release) {
        final List<SDIPurchasableTrack> filteredTracks = JSAArrayUtil.filter(tracks, new JSAArrayUtil.FilterFunction<SDIPurchasableTrack>() {
            @Override
            public boolean filter(SDIPurchasableTrack o) {
                if (o == null) {
                    return false;
                }
                if (o instanceof SDIShopReleaseTrackListAdapter.HeadingTrack) {
                    return false;
                }
                if (!o.isAudioTrack()) {
                    return false;
                }
                return true;
            }
        });

        // With nothing playable, for example a release made only of non-audio items, neither the
        // queue, the model nor the analytics change.
        if (filteredTracks.size() == 0) {
            return;
        }
        playerServiceLauncher.externalCreateQueueWithTracks(filteredTracks, new SDIPlayerServiceUtil.QueueParams(0, true, true));
        model.getPlayerModel().new Writer().setCurrentPlayQueueShopRelease(release);

        SDIAnalyticsUtil.trackEventPreviewAll(release.getTitle(), release.getArtistName());
    }

    /**
     * Appends the release's playable tracks to the existing queue instead of replacing it, using
     * the same filter as playTracks.
     */
    private void onAddReleaseToPlayQueueClick() {
        SDIAnalyticsUtil.trackEventPlayQueueAddRelease(1);

        final List<SDIPurchasableTrack> filteredTracks = JSAArrayUtil.filter(mTrackListItems, new JSAArrayUtil.FilterFunction<SDIPurchasableTrack>() {
            @Override
            public boolean filter(SDIPurchasableTrack o) {
                if (o == null) {
                    return false;
                }
                if (o instanceof SDIShopReleaseTrackListAdapter.HeadingTrack) {
                    return false;
                }
                if (!o.isAudioTrack()) {
                    return false;
                }
                return true;
            }
        });

        if (filteredTracks.size() == 0) {
            return;
        }
        mPlayerServiceLauncher.externalAddTracksToQueue(filteredTracks);
        mModel.getPlayerModel().new Writer().setCurrentPlayQueueShopRelease(mRelease);
        final int itemCount = mTrackListItems.size();
        String playQueueStr = getString(R.string.play_queue);
        // The plural count is taken from mTrackListItems, which includes headings and non-audio
        // items.
        final String message = getResources().getQuantityString(R.plurals.d_songs_added_to_s, itemCount, itemCount, playQueueStr);
        SDIUiTrackUtil.snackPositiveUserMessage(getActivity(), mFragmentLayout, message);
    }

    @Override
    public void onViewDownloadsClick() {
        SDIDownloadTrackListActivity.startActivity(getActivity());
    }

    /**
     * Sharing needs a known artist id from the loaded release, and a value of -1 skips it.
     */
    private void onShareReleaseClick() {
        if (mRelease.getArtistSdiId() == -1) {
            return;
        }
        SDIUiShareUtil.shareWithTwitterOrFacebook(getActivity(), mRelease, mRelease.getArtistSdiId(), mRelease.getArtistName());
    }

    public void snackItemsAddedToAccount() {
        SDIUiTrackUtil.snackPositiveUserMessage(getActivity(), mFragmentLayout, getString(R.string.shop_download_items_snack_msg));
    }

    /**
     * Redraws from current state. It returns early before the views exist or once detached, and
     * every state-changing path ends up here.
     */
    @Override
    public void updateView() {
        if (!isAdded() || !mViewsInitialised) {
            return;
        }

        // display blank track list
        final boolean noDataSet = (mFragmentState == FragmentState.LOADING || mFragmentState == FragmentState.UNINITIALISED) && mTrackListItems.size() == 0;

        // convenience variable for state updating
        final boolean error = mFragmentState == FragmentState.ERROR;

        final boolean releasePlaying = isReleasePlayingOrPreparingToPlay();

        // wrap the list while there is no data or an error, otherwise fill the parent
        mRecyclerView.getLayoutParams().height = noDataSet || error ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;

        updateViewPlayButtonAnimation(releasePlaying);
        updateBuyAndDownloadButton();

        mListAdapter.notifyDataSetChanged();

        updateViewErrorLayout();
    }

    /**
     * Builds a two-style text: a plural label chosen by the number of formats, then each format as
     * file format, bitrate and "kbps", joined by " | ", for example the label followed by " MP3
     * 320 kbps | FLAC 1411 kbps".
     */
    private Spannable buildReleaseFormatsString() {
        final List<SDIFormat> formats = mRelease.getFormats();
        final String str = getResources().getQuantityString(R.plurals._formats, formats.size());
        final SpannableStringBuilder builder = new SpannableStringBuilder(str);
        for (int i = 0; i < formats.size(); i++) {
            SDIFormat format = formats.get(i);

            builder.append(" ");
            builder.append(format.getFileFormat());
            builder.append(" ");
            builder.append(format.getBitrate() + "");
            builder.append(" kbps");

            // The separator goes between entries only, never after the last one.
            if (i != formats.size() - 1 ) {
                builder.append(" | ");
            }
        }

        // The label and the format list get different text styles, split at the end of the label
        // string.
        builder.setSpan(new JSATypefaceTextAppearanceSpan(getActivity(), R.style.Application_Text_Release_Detail), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new JSATypefaceTextAppearanceSpan(getActivity(), R.style.Application_Text_Release_Detail_Medium_Dark), str.length(), builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return builder;
    }

    /**
     * Shows the error layout only in the ERROR state and picks its message.
     */
    private void updateViewErrorLayout() {
        final boolean error = mFragmentState == FragmentState.ERROR;
        final int visibility = error ? View.VISIBLE : View.GONE;

        mErrorLayout.setVisibility(visibility);

        if (!error) {
            return;
        }
        final TextView textView = (TextView) mErrorLayout.findViewById(R.id.error_textview);
        // The connectivity message is shown when no error id is set, and the retry button appears
        // whenever that message is shown.
        int resId = -1;
        // A positive id from a job result wins; otherwise the generic connectivity message is
        // shown.
        if (mErrorResId > 0) {
            resId = mErrorResId;
        } else {
            resId = R.string.connectivity_lost_try_again;
        }
        textView.setText(resId);
        textView.setVisibility(View.VISIBLE);

        final Button retryButton = (Button) mErrorLayout.findViewById(R.id.retry_button);
        // The retry button is shown only with the connectivity message, not with job-specific
        // messages.
        retryButton.setVisibility(resId == R.string.connectivity_lost_try_again ? View.VISIBLE : View.GONE);
        // Retry forces a full reload, which runs even though no data is loaded and resets the
        // state through onPreExecute.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshReleaseAndTrackInformation(true);
            }
        });


    }

    /**
     * Buy and download buttons live in the track rows, so refreshing them means redrawing the
     * track adapter once a release is loaded.
     */
    private void updateBuyAndDownloadButton() {
        if(!isAdded() || !mViewsInitialised) {
            return;
        }
        if (mRelease != null) {
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * True only when the player is playing or preparing and its queue looks like this release.
     */
    private boolean isReleasePlayingOrPreparingToPlay() {
        final SDIPlayerModel playerModel = mModel.getPlayerModel();
        return playerModel.getPlayerState().isPlayingOrPreparingToPlay() && isReleaseInPlayer();
    }

    /**
     * Compares the player queue with this release by size and then by current track. For example,
     * 14 list items with 2 disc headings and 1 non-audio item give 11, so the queue must hold 11
     * tracks and its current track id must appear in the list.
     */
    private boolean isReleaseInPlayer() {
        final SDIPlayerModel playerModel = mModel.getPlayerModel();
        final int listItemCount = mTrackListItems.size() - mDiscNumberShamTracksPurchasableAdded - mNonAudioTracksInReleaseCount;
        final int currentPlayQueueCount = playerModel.getCurrentPlayQueueCount();
        if (listItemCount != currentPlayQueueCount) {
            return false;
        }

        final long currentTrackSdiId = playerModel.getCurrentTrackSdiId();

        final SDIPurchasableTrack searchedTrack = JSAArrayUtil.find(mTrackListItems, new JSAArrayUtil.FindFunction<SDIPurchasableTrack>() {
            @Override
            public boolean matches(SDIPurchasableTrack obj) {
                return obj.getSdiId() == currentTrackSdiId;
            }
        });
        return searchedTrack != null;
    }


    private void updateViewPlayButtonAnimation(boolean releasePlaying) {

    }

    private void updateReleaseCoverImage() {
        updateReleaseCoverImageSmall();
    }

    /**
     * Loads the cover as a square as wide as the display; with no URL from either the release or
     * the intent, nothing is loaded.
     */
    private void updateReleaseCoverImageSmall() {
        if (!isAdded() || !mViewsInitialised) {
            return;
        }
        final String url = getReleaseImageUrl();

        if(TextUtils.isEmpty(url)) {
            return;
        }

        final int size = JSADimensionUtil.getDefaultDisplayWidth(SDIApplication.getApplication().getApplicationContext()); // square
        SDIVolleyImageLoaderUtil.loadReleaseImage(mReleaseCoverImageView, url, 0, mReleaseSdiId, false, size, size);
    }

    public SDIPurchasableRelease getRelease() {
        return mRelease;
    }

    /**
     * These overridden getters serve loaded data, or null before it arrives, to the track adapter.
     */
    @Override
    public SDIArtist getArtist() {
        return mArtist;
    }

    @Override
    public List<SDIGenre> getReleaseTags() {
        return mReleaseTags;
    }

    @Override
    public SDIGetReleaseReviewsJob.Review getReview() {
        return mReview;
    }

    /**
     * Shows a confirmation snackbar only when the release is added, not when it is removed.
     */
    public void setReleaseInWishlist(boolean inWishlist) {
        mIsReleaseInWishlist = inWishlist;
        if(inWishlist) {
            SDIUiTrackUtil.snackUserTrackAddedToWishlist(getActivity(), mFragmentLayout);
        }
    }

    public boolean getReleaseInWishlist() {
        return mIsReleaseInWishlist;
    }

    /**
     * Prefers a non-empty URL from the loaded release and otherwise falls back to the intent URL,
     * which may itself be null.
     */
    private String getReleaseImageUrl() {
        if (mRelease == null) {
            return mReleaseCoverUrl;
        }
        final String imageURL = mRelease.getImageUrl();
        if (!TextUtils.isEmpty(imageURL)) {
            return imageURL;
        } else {
            return mReleaseCoverUrl;
        }
    }

    /**
     * Null until the artist is loaded, and also null when the artist has an empty image URL.
     */
    private String getArtistProfileImageUrl() {
        if (mArtist == null) {
            return null;
        }
        final String imageURL = mArtist.getImageUrl();
        if (!TextUtils.isEmpty(imageURL)) {
            return imageURL;
        } else {
            return null;
        }
    }

    /**
     * The same fallback as the image URL: a non-empty value from the loaded release, otherwise the
     * intent value.
     */
    @Override
    public String getReleaseArtistName() {
        if (mRelease == null) {
            return mReleaseArtistName;
        }
        final String releaseArtistName = mRelease.getArtistName();
        if (!TextUtils.isEmpty(releaseArtistName)) {
            return releaseArtistName;
        } else {
            return mReleaseArtistName;
        }
    }

    private String getReleaseVersion() {
        if (mRelease == null) {
            return mReleaseVersion;
        }
        final String releaseVersion = mRelease.getVersion();
        if (!TextUtils.isEmpty(releaseVersion)) {
            return releaseVersion;
        } else {
            return mReleaseVersion;
        }
    }

    @Override
    public String getReleaseTitle() {
        if (mRelease == null) {
            return mReleaseTitle;
        }
        final String releaseTitle = mRelease.getTitle();
        if (!TextUtils.isEmpty(releaseTitle)) {
            return releaseTitle;
        } else {
            return mReleaseTitle;
        }
    }

    /**
     * Treats both 0 and -1 from the loaded release as unknown and then uses the intent value.
     */
    private long getReleaseArtistSdiId() {
        if (mRelease == null) {
            return mReleaseArtistSdiId;
        }
        final long releaseSdiId = mRelease.getArtistSdiId();
        if (releaseSdiId != 0 && releaseSdiId != -1) {
            return releaseSdiId;
        } else {
            return mReleaseArtistSdiId;
        }
    }

    /**
     * Only a null from the loaded release falls back to the intent value; an explicit false from
     * the release is kept.
     */
    @Override
    public Boolean getExplicit() {
        if (mRelease == null) {
            return mReleaseExplicit;
        }
        final Boolean releaseExplicit = mRelease.getExplicit();
        if (releaseExplicit != null) {
            return releaseExplicit;
        } else {
            return mReleaseExplicit;
        }
    }

    /**
     * In landscape the cover size is the display height minus the action bar, status bar and
     * player bar; in portrait it is the display width. For example, 1920x1080 with a 168px action
     * bar, a 72px status bar and no player bar gives 1080 - 240 = 840.
     */
    private int getExactCoverImageViewSize() {
        final JSATuple<Integer, Integer> dimens = JSADimensionUtil.getDefaultDisplayDimensions(getActivity());
        final int width = dimens.getA();
        final int height = dimens.getB();

        // player bar is visible
        final boolean songPlaying = mModel.getShowPlayerBar() && mModel.getPlayerModel().getCurrentPlayQueueCount() > 0;

        // the android version tells us how much space the status bar takes
        int statusBarHeight = 0;
        // When JSADeviceUtil.isHoneycomb is true and the SDK is below HONEYCOMB_MR2 a fixed value
        // is used, when isHoneycomb is true on a later SDK the height stays 0, and otherwise it is
        // measured from the activity.
        if (JSADeviceUtil.isHoneycomb() && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2 ) {
            statusBarHeight = 48;
        } else if (!JSADeviceUtil.isHoneycomb()) {
            statusBarHeight = JSAStatusBarUtil.getStatusBarHeight(getActivity());
        }
        final int actionBarHeight = (int) getActivity().getResources().getDimension(uk.co.braratra.android.library.R.dimen.abc_action_bar_default_height_material);

        final int playerBarHeight = songPlaying ? JSADimensionUtil.getListPreferredItemHeight(getActivity()) : 0;
        int size = width > height ? height - (actionBarHeight + statusBarHeight + playerBarHeight) : width;
        return size;
    }

    /**
     * A click the base class handles, for action-mode selection, returns false here. Outside
     * action mode, heading rows are consumed without action and track rows are passed to the
     * shared click utility with this release and list.
     */
    @Override
    public boolean onItemClick(View view,int position) {
       if (super.onItemClick(view, position)) {
           return false;
       }

        // find item click for list
        final SDIPurchasableTrack track = mListAdapter.getItem(position);
        if (track == null) {
            return false;
        }

        // track not purchasable, show snackbar and ignore click
        if (isInActionMode() && !track.isPurchasable()) {
            SDIUiTrackUtil.snackUserNotAvailableSeparately(getActivity(), mFragmentLayout);
            return false;
        }

        if (track instanceof  SDIShopReleaseTrackListAdapter.HeadingTrack) {
            return true;
        }

        // delegate the track click handling
        SDIShopReleaseTrackListAdapterUtil.OnClickListener.onClick(this, mRelease, track, mTrackListItems, mFragmentLayout);

        return true;
    }

    /**
     * The base class gets the first chance at a long press. A track that cannot be bought on its
     * own is refused with a snackbar, so it cannot start a selection.
     */
    @Override
    public boolean onItemLongClick(View view, int id) {
        if (super.onItemLongClick(view, id)) {
            return true;
        }

        // find item long click for list
        final SDIPurchasableTrack track = mListAdapter.getItem(id);
        if (track == null) {
            return false;
        }
        // track not purchasable, show snackbar and ignore click
        if (!track.isPurchasable()) {
            SDIUiTrackUtil.snackUserNotAvailableSeparately(getActivity(), mFragmentLayout);
            return false;
        }

        return true;
    }

    private void onYouMightAlsoLikeClick() {
        SDIShopRecommendedReleaseListActivity.startActivity(getActivity(), mReleaseSdiId);
    }

    /**
     * Opens the artist page with the resolved artist id, name and profile image, each possibly
     * coming from the intent values.
     */
    private void onAlsoByClick() {
        SDIShopArtistDetailsActivity.startActivity(getActivity(), getReleaseArtistSdiId(), getReleaseArtistName(), getArtistProfileImageUrl(), null);
    }

    public void onExpandMusicPlayer() {
        mFragmentListener.onExpandMusicPlayer();
    }

    /**
     * Needs an attached fragment with a view. The index is -1 when no track was requested or the
     * requested id is not in the list, and the selection runnable is posted only for a real index,
     * for example index 4 when the requested track is the fifth item.
     */
    private void updateListSelection() {
        if (!isAdded()) {
            return;
        }
        if (getView() == null) {
            return;
        }

        final int index = mSelectedTrackSdiId == -1 ? -1 : JSAArrayUtil.indexOf(mTrackListItems, new JSAArrayUtil.IndexOfFunction<SDIPurchasableTrack>() {
            @Override
            public boolean matches(SDIPurchasableTrack obj) {
                return obj.getSdiId() == mSelectedTrackSdiId;
            }
        });
        mListAdapter.setSelectedIndex(index);
        final Handler handler = new Handler();
        // Removes any pending selection runnable before replacing it, so only the latest index is
        // pending.
        if (mUpdateListSelectionRunnable != null) {
            handler.removeCallbacks(mUpdateListSelectionRunnable);
        }
        mUpdateListSelectionRunnable = new UpdateListSelectionRunnable(index);

        if (index != -1) {
            handler.post(mUpdateListSelectionRunnable);
        }
    }

    /**
     * Set a purchase and show the package selection dialog.
     */
    public void onPurchaseAlbumClick() {
        SDIAnalyticsUtil.trackEventBuyRelease();
        // The type must be set before the dialog, because getPurchasablePackages reads it to
        // choose between release and track packages.
        setPurchaseType(PurchaseType.RELEASE);
        displayPackageSelectionDialog();
    }

    /**
     * Sets the purchase id first so the row is marked, then the track and type, which the package
     * lookup and onPackageSelected both read.
     */
    private void onPurchaseTrackClick(SDIPurchasableTrack purchasable) {
       SDIAnalyticsUtil.trackEventBuyTrack();
        setCurrentPurchaseSdiId(purchasable.getSdiId());
        setCurrentPurchaseTrack(purchasable);
        setPurchaseType(PurchaseType.TRACK);
        displayPackageSelectionDialog();
    }

    /**
     * Selects the only purchasable package directly, otherwise shows the SDIShopPackageSelectionDialogFragment
     */
    public void displayPackageSelectionDialog() {
        // With exactly one purchasable package the dialog is skipped and that package is selected
        // at once; with none or several, the dialog lets the user choose.
        if (getPurchasablePackages().size() == 1) {
            onPackageSelected(getPurchasablePackages().get(0).getSdiId());
        } else {
            SDIShopPackageSelectionDialogFragment fragment = SDIShopPackageSelectionDialogFragment.
                    newInstance();
            fragment.setListener(this);
            fragment.show(getFragmentManager(), PACKAGE_SELECTION_DIALOG_TAG);
        }
    }

    /**
     * Packages come from the release or the current track, depending on mPurchaseType.
     */
    @Override
    public List<? extends SDIPackage> getPurchasablePackages() {
        if (mPurchaseType == PurchaseType.RELEASE) {
            return SDIPackageUtil.getPurchasablePackages(getRelease(), mRuntimeConfig);
        } else {
            return SDIPackageUtil.getPurchasablePackages(getCurrentPurchaseTrack(), mRuntimeConfig);
        }
    }

    /**
     * Clears the basket so it holds only this purchase, adds the release or the track within its
     * release with the chosen package, and then hands over to the purchase helper.
     */
    @Override
    public void onPackageSelected(long selectedPackageId) {
        SDIBasketModel basketModel = SDIUiApplication.getApplicationModel().getBasketModel();
        basketModel.clearBasket();
        if (mPurchaseType == PurchaseType.RELEASE) {
            basketModel.addToBasket(getRelease(), selectedPackageId);
        } else {
            //noinspection ConstantConditions
            basketModel.addToBasket(getRelease(), getCurrentPurchaseTrack(), selectedPackageId);
        }
        SDIUiShopHelper.attemptPurchase(this);
    }

    /**
     * Dismissing the dialog removes the purchase mark from the rows.
     */
    @Override
    public void onPackageSelectionDialogDismissed() {
        setCurrentPurchaseSdiId(-1);
    }

    /**
     * Decides what a download press means. A queued track opens the downloads screen. A track
     * bought this session but not yet in the locker and not yet in the session download queue is
     * added to that queue and synced to the locker. Any other track outside the locker is ignored.
     * A locker track is checked for downloadability and then queued.
     */
    private void onDownloadItemClick(final SDIDownloadButton downloadButton, SDIShopReleaseTrackListAdapter adapter, int id) {
        if (!isAdded()) {
            return;
        }
        // no release, swallow click
        if (mRelease == null) {
            return;
        }

        final SDIPurchasableTrack track = adapter.getItem(id);

        SDIAnalyticsUtil.trackEventDownloadTrackPressed();

        final SDIShopHomeModel shopHomeModel = mModel.getShopHomeModel();

        // A session purchase of either the track or the whole release counts as purchased, but
        // only while the track is not yet in the locker.
        final boolean purchased = !track.isInLocker() && (shopHomeModel.isSessionPurchased(track.getSdiId()) || shopHomeModel.isSessionPurchased(mRelease.getSdiId()));
        final boolean free = !track.isInLocker() && (shopHomeModel.isInSessionPurchasedDownloadQueue(track.getSdiId()) || shopHomeModel.isInSessionPurchasedDownloadQueue(mRelease.getSdiId()));

        final boolean queued = track.isDownloadable() && mDownloadQueue.isTrackQueuedWithId(track.getLockerTrackId());

        // already queued, show the downloads and swallow click
        if (queued) {
            onViewDownloadsClick();
            return;
        }

        // The session download queue is checked first, so a second press on the same purchased
        // track does not sync it again.
        if (!track.isInLocker() && purchased && !free) {
            shopHomeModel.addToSessionPurchasedDownloadQueue(track.getSdiId());
            SDIApplication.getDataHub().syncLockerTrack(track.getSdiId(), mRelease.getSdiId(), true);
            SDIUiTrackUtil.snackPositiveUserMessage(getActivity(), mFragmentLayout, getString(R.string.shop_download_item_snack_msg));
            return;
        }

        if (!track.isInLocker()) {
            return;
        }

        // User cannot download the track?
        final boolean networkConnected = SDIApplication.getDeviceState().isNetworkConnected();
        final boolean wifiConnected = SDIApplication.getDeviceState().isWifiConnected();
        final boolean isDownloadable = track.isDownloadable(networkConnected, wifiConnected, mModel);
        if (!isDownloadable) {
            // The toast explains why the track cannot download, based on the network and wifi
            // state and the model.
            SDIDownloadUtil.toastUserDownloadImpossible(getActivity(), networkConnected, wifiConnected, mModel, 1);
        }
        // queue the track for download
        downloadButton.setState(SDIDownloadButton.State.QUEUED);
        mDownloadQueue.addTrackWithId(track.getLockerTrackId());
    }

    /**
     * Input shared by both load tasks. mTracks is null when no tracks are loaded yet, and mRelease
     * is null on a first load.
     */
    private static class RetrieveReleaseInformationArgs {
        private long mReleaseSdiId;
        private long mArtistSdiId;
        private SDIPurchasableRelease mRelease;
        private List<? extends SDIPurchasableTrack> mTracks;
    }

    /**
     * Jobs that load the release information, its tracks and the artist details.
     */
    private static JSABackgroundJob<?>[] getReleaseInformationJobs() {
        final JSABackgroundJob<?>[] jobs = new JSABackgroundJob[] {
                new SDIGetSupplementedReleaseInformationJob(),
                new SDIGetSupplementedReleaseTracksJob(),
                new SDIGetArtistDetailsJob()
        };
        return jobs;
    }

    /**
     * Bundle i is built for job i of getReleaseInformationJobs, so both arrays must keep the same
     * order.
     */
    private static Bundle[] getReleaseInformationJobBundles(RetrieveReleaseInformationArgs args) {
        final Bundle[] bundles = new Bundle[] {
                (args.mRelease != null)
                        ? SDIGetSupplementedReleaseInformationJob.buildBundle(args.mRelease)
                        : SDIGetSupplementedReleaseInformationJob.buildBundle(args.mReleaseSdiId),
                SDIGetSupplementedReleaseTracksJob.buildBundle(args.mReleaseSdiId, args.mTracks),
                SDIGetArtistDetailsJob.buildBundle(args.mArtistSdiId)
        };
        return bundles;
    }

    /**
     * Jobs that load the release genres, review, recommended releases and artist releases.
     */
    private static JSABackgroundJob<?>[] getReleaseSecondaryInformationJobs() {
        final JSABackgroundJob<?>[] jobs = new JSABackgroundJob[] {
                new SDIGetReleaseGenresJob(),
                new SDIGetReleaseReviewsJob(),
                new SDIGetRecommendedReleasesJob(),
                new SDIGetArtistReleasesJob()
        };
        return jobs;
    }

    /**
     * Bundle order matches getReleaseSecondaryInformationJobs, and results come back in that
     * order: genres at 0, review at 1, recommended at 2 and artist releases at 3, as read in the
     * secondary task's onPostExecute.
     */
    private static Bundle[] getReleaseSecondaryInformationJobBundles(RetrieveReleaseInformationArgs args) {
        final Bundle[] bundles = new Bundle[] {
                SDIGetReleaseGenresJob.buildBundle(args.mReleaseSdiId),
                SDIGetReleaseReviewsJob.buildBundle(args.mReleaseSdiId),
                SDIGetRecommendedReleasesJob.buildBundle(args.mReleaseSdiId),
                SDIGetArtistReleasesJob.buildBundle(args.mArtistSdiId)
        };
        return bundles;
    }

    /**
     * Runs the release, tracks and artist jobs one after another on the background thread and
     * hands the combined list to onPostExecute. The artist job uses the artist id from the fetched
     * release, not the one passed in the args.
     */
    private class RetrieveReleaseInformationAsyncTask extends AsyncTask<Object, Void, Object> {

        private long mExecutionStartTime;
        private boolean mTrackAnalyticsTiming;

        private void setTrackAnalyticsTiming(boolean trackAnalyticsTiming) {
            mTrackAnalyticsTiming = trackAnalyticsTiming;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The timer starts on the background thread and is read at the end of onPostExecute,
            // so the reported time includes the list rebuild.
            mExecutionStartTime = System.currentTimeMillis();

            final RetrieveReleaseInformationArgs args = (RetrieveReleaseInformationArgs) params[0];
            // The Observable runs synchronously when toBlocking subscribes, so all three jobs run
            // on this task's thread. The jobs receive a handler bound to the main looper.
            Observable observable = Observable.create((Observable.OnSubscribe <List<Object>>) subscriber -> {
                Handler handler = new Handler(Looper.getMainLooper());

                // build from the known release if we have one, otherwise from its id
                Bundle bundle;
                if (args.mRelease != null) {
                    bundle =  SDIGetSupplementedReleaseInformationJob.buildBundle(args.mRelease);
                } else {
                    bundle =  SDIGetSupplementedReleaseInformationJob.buildBundle(args.mReleaseSdiId);
                }

                SDIGetSupplementedReleaseInformationJob.Result releaseInformationResult = null;
                try {
                    releaseInformationResult = new SDIGetSupplementedReleaseInformationJob().execute(getActivity(), bundle, handler, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Exceptions.propagate rethrows the failure unchecked; it leaves the blocking
                    // call and is caught below, which turns it into a null result.
                    throw Exceptions.propagate(e);
                }

                // no release: emit null so the result is treated as an error
                if(releaseInformationResult.mRelease == null) {
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                    return;
                }
                bundle = SDIGetSupplementedReleaseTracksJob.buildBundle(args.mReleaseSdiId, args.mTracks);
                SDIGetSupplementedReleaseTracksJob.Result tracksInformationResult = null;
                try {
                    tracksInformationResult = new SDIGetSupplementedReleaseTracksJob().execute(getActivity(), bundle, handler, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw Exceptions.propagate(e);
                }
                bundle = SDIGetArtistDetailsJob.buildBundle(releaseInformationResult.mRelease.getArtistSdiId());
                SDIArtist artist = null;
                try {
                    artist = new SDIGetArtistDetailsJob().execute(getActivity(), bundle, handler, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw Exceptions.propagate(e);
                }

                // Result order is fixed: index 0 holds the release result, 1 the tracks result and
                // 2 the artist; onPostExecute reads them by these indexes.
                List<Object> objects = new ArrayList<>(3);
                objects.add(releaseInformationResult);
                objects.add(tracksInformationResult);
                objects.add(artist);
                subscriber.onNext(objects);
                subscriber.onCompleted();
            });

            try {
                // single expects exactly one emission. Both paths emit once, and the no-release
                // path emits null, which the result checks then treat as an error.
                return observable.toBlocking().single();
            } catch (Exception e) {
                if (Fabric.isInitialized()) {
                    Crashlytics.logException(e);
                }
                Log.e(TAG, "error in RetrieveReleaseInformationAsyncTask", e);
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Clears any previous error so the error layout hides while this load runs.
            mFragmentState = FragmentState.LOADING;
            mErrorResId = -1;
        }

        /**
         * Going back to UNINITIALISED lets onActivityCreated start a forced load again on a later
         * recreation.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            mFragmentState = FragmentState.UNINITIALISED;
            updateView();
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void onPostExecute(Object obj) {
            final List<Object> result = (List<Object>) obj;
            if (isCancelled()) {
                return;
            }

            SDIGetSupplementedReleaseInformationJob.Result releaseInformationResult =  result != null ? (SDIGetSupplementedReleaseInformationJob.Result) result.get(0) : null;
            final SDIGetSupplementedReleaseTracksJob.Result tracksResult = result != null ? (SDIGetSupplementedReleaseTracksJob.Result) result.get(1) : null;
            final SDIArtist artist = result != null ? (SDIArtist) result.get(2) : null;

            // validate all job results
            boolean noContent = result == null || !(releaseInformationResult != null && releaseInformationResult.mErrorResponseId <= 0 && releaseInformationResult.mRelease != null) || !(tracksResult != null && tracksResult.mErrorResponseId <= 0 && tracksResult.mTracks != null);

            mFragmentState = noContent ? FragmentState.ERROR : FragmentState.LOADED;
            // The error message prefers a nonzero release error id, then a nonzero tracks error
            // id, otherwise -1. For example, a release id of 0 and a tracks error string give that
            // tracks string.
            mErrorResId = noContent ? (releaseInformationResult != null && releaseInformationResult.mErrorResponseId != 0 ? releaseInformationResult.mErrorResponseId : ( (tracksResult != null && tracksResult.mErrorResponseId != 0 ? tracksResult.mErrorResponseId : -1)) ): -1;

            if(noContent) {
                updateView();
            }

            if (noContent) {
                return;
            }

            // Computed before mRelease is replaced: the cover is loaded here only when neither an
            // earlier release nor the intent supplied one.
            final boolean loadCover = mRelease == null && mReleaseCoverUrl == null;

            // set track values and add to list
            mRelease = releaseInformationResult.mRelease;
            // The track count is set from the real tracks before any disc headings are inserted.
            mRelease.setTrackCount(tracksResult.mTracks.size());
            // no cover was known before, load it now
            if (loadCover) {
                updateReleaseCoverImage();
            }

            mArtist = artist;

            mTrackListItems.clear();
            mTrackListItems.addAll(tracksResult.mTracks);

            // Each track is stamped with the release date of the loaded release.
            final Date releaseDate = mRelease.getReleaseDateDate();
            for (SDIPurchasableTrack track : mTrackListItems) {
                track.setReleaseDate(releaseDate);
            }

            if (mListAdapter != null) {
                mListAdapter.setRelease(releaseInformationResult.mRelease);
            }

            // count the non-audio tracks
            mNonAudioTracksInReleaseCount = JSAArrayUtil.filter(mTrackListItems, new JSAArrayUtil.FilterFunction<SDIPurchasableTrack>() {
                @Override
                public boolean filter(SDIPurchasableTrack o) {
                    return !o.isAudioTrack();
                }
            }).size();

            // disc number of the last track, "1" when there are no tracks
            String lastDiscNumber = tracksResult.mTracks.size() == 0 ? "1" : tracksResult.mTracks.get(tracksResult.mTracks.size()-1).getDiscNumber();
            updateIsReleaseInWishlist();

            // if there is just one disc number, then dont add sham tracks, but if there is more add a heading for each disc number
            if (!JSAObjectUtil.equals(lastDiscNumber, "1")) {
                final List<SDIPurchasableTrack> shamTracks = SDIUiHelper.addDiscNumberShamTracksPurchasable(mTrackListItems, lastDiscNumber);
                mDiscNumberShamTracksPurchasableAdded = shamTracks.size() - mTrackListItems.size();
                mTrackListItems.clear();

                mTrackListItems.addAll(shamTracks);
            }


            // The options menu depends on the loaded release, so it is rebuilt.
            if(isAdded()) {
                getActivity().supportInvalidateOptionsMenu(); // refresh the options menu
            }


            mListAdapter.notifyDataSetChanged();
            notifyAdapterDataSetChanged();
            // highlight the selected track
            updateListSelection();
            updateView();

            final SDIPurchasableTrack selectedTrack = mSelectedTrackSdiId == -1 ? null : JSAArrayUtil.find(mTrackListItems, new JSAArrayUtil.FindFunction<SDIPurchasableTrack>() {
                @Override
                public boolean matches(SDIPurchasableTrack obj) {
                    return obj.getSdiId() == mSelectedTrackSdiId;
                }
            });
            // play the selected track if there is one, otherwise the whole release
            if (isAdded() && mStartPlayingOnLoad && selectedTrack != null) {
                mStartPlayingOnLoad = false;
                playTrack(getActivity(), mModel, mPlayerServiceLauncher, selectedTrack, mRelease);
            } else if (isAdded() && mStartPlayingOnLoad) {
                mStartPlayingOnLoad = false;
                playTracks(getActivity(), mModel, mPlayerServiceLauncher, mTrackListItems, mRelease);
            }

            final long execTimeMs = System.currentTimeMillis() - mExecutionStartTime;

            // the load time is tracked together with the wifi state
            final boolean wifiConnected = SDIApplication.getDeviceState().isWifiConnected();

            if (mTrackAnalyticsTiming) {
                SDIAnalyticsUtil.trackTimingShopReleaseLoadTime(execTimeMs, mRelease, wifiConnected);
            }
        }
    }

    /**
     * Runs the four secondary jobs through the multi-job task and receives their results as a list
     * in job order.
     */
    private class RetrieveReleaseSecondaryInformationAsyncTask extends JSABackgroundJobMultiAsyncTask {

        public RetrieveReleaseSecondaryInformationAsyncTask(Context context, RetrieveReleaseInformationArgs args) {
            super(getReleaseSecondaryInformationJobs(), context, getReleaseSecondaryInformationJobBundles(args));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shares mFragmentState with the primary task, so starting it also marks the fragment
            // as loading.
            mFragmentState = FragmentState.LOADING;
            mErrorResId = -1;
        }

        @Override
        protected List<Object> doInBackground(Void... params) {
            return super.doInBackground(params);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            mFragmentState = FragmentState.UNINITIALISED;
            updateView();
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void onPostExecute(List<Object> result) {
            // Returns after a cancel or once detached, before reading results or touching views.
            super.onPostExecute(result);
            if (isCancelled()) {
                return;
            }

            if (!isAdded()) {
                return;
            }


            final SDIGetReleaseReviewsJob.Response reviewResult = result != null ? (SDIGetReleaseReviewsJob.Response) result.get(1) : null;
            final List<SDIShopRelease> recommendedReleases = result != null ? (List<SDIShopRelease>) result.get(2) : null;
            final SDIGetArtistReleasesJob.Result moreFromArtistReleases = result != null ? (SDIGetArtistReleasesJob.Result) result.get(3) : null;

            // tags results
            if (result != null) {
                // Tags are stored whenever a result list exists, even if other secondary jobs
                // failed.
                mReleaseTags = (List<SDIGenre>) result.get(0);
            }

            // validate all secondary job results
            final boolean noContent = result == null;

            // An ERROR set by the primary task is kept. For example, when the primary load fails
            // and this task succeeds, the state stays ERROR and the error layout stays visible.
            if (mFragmentState != FragmentState.ERROR) {
                mFragmentState = noContent ? FragmentState.ERROR : FragmentState.LOADED;
                mErrorResId = -1;
            }

            if(noContent) {
                updateView();
            }

            if (noContent) {
                return;
            }

            if (!isAdded()) {
                return;
            }

            // The section appears only for a result with an error id of 0 and at least one
            // release, and it shows at most three: 7 releases show the first 3, and 2 releases
            // show both.
            if(moreFromArtistReleases != null && moreFromArtistReleases.mErrorResponseResId == 0 && !JSAArrayUtil.isEmpty(moreFromArtistReleases.mArtistReleases)) {
                mAlsoByAlbumsList.clear();
                mAlsoByAlbumsList.addAll(moreFromArtistReleases.mArtistReleases.subList(0, moreFromArtistReleases.mArtistReleases.size() >= 3 ? 3 : moreFromArtistReleases.mArtistReleases.size()));
                // Section adapters are created and merged once; later loads only refill the shared
                // list and notify the merge adapter.
                if (mAlsoByHeaderAdapter == null) {
                    configureAlsoBySectionAdapters();
                    updateMergeAdapters();
                }
                mMergeAdapter.notifyDataSetChanged();
            }

            if (!isAdded()) {
                return;
            }

            if (!JSAArrayUtil.isEmpty(recommendedReleases)) {
                mYouMightAlsoLikeAlbumsList.clear();
                // Same cap of three as the also-by section.
                mYouMightAlsoLikeAlbumsList.addAll(recommendedReleases.subList(0, recommendedReleases.size() < 3 ? recommendedReleases.size() : 3));
                if (mYouMightAlsoLikeHeaderAdapter == null) {
                    configureYouMightAlsoLikeSectionAdapters();
                    updateMergeAdapters();
                }
                mMergeAdapter.notifyDataSetChanged();

            }

            if (!isAdded()) {
                return;
            }

            // A missing result, editorial block or review all clear mReview, so a later load
            // without a review removes an earlier one.
            final boolean reviewErrored = reviewResult == null || reviewResult.editorial == null || reviewResult.editorial.review == null;
            mReview = !reviewErrored ? reviewResult.editorial.review : null;
            if(isAdded()) {
                getActivity().supportInvalidateOptionsMenu(); // refresh the options menu

            }
            mListAdapter.notifyDataSetChanged();
            notifyAdapterDataSetChanged();
            updateListSelection();

            updateView();

        }
    }

    /**
     * Lets the shop helper handle the result and then marks the bought item: the track id from the
     * result when present, otherwise the release id. For example, a completed release purchase
     * without a track extra marks the release id, and an incomplete purchase sets -1, which clears
     * the mark.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // release view by default, but also look for extra track_sdiid
        final boolean purchaseComplete = SDIUiShopHelper.shopOnActivityResult(requestCode, resultCode, data, this);
        final long releaseSdiId = data != null && purchaseComplete ? data.getLongExtra("EXTRA_RELEASE_SDIID", -1) : -1;
        final long currentPurchaseSdiId = data != null && purchaseComplete ? data.getLongExtra("EXTRA_TRACK_SDIID", -1) : -1;

        setCurrentPurchaseSdiId(currentPurchaseSdiId == -1 ? releaseSdiId : currentPurchaseSdiId);
    }

    /**
     * Recomputed from the wishlist model on start, after a load and when a wishlist update
     * finishes.
     */
    private void updateIsReleaseInWishlist() {
        mIsReleaseInWishlist = isReleaseInWishlist(mModel, mReleaseSdiId, mTrackListItems);
    }

    /**
     * A release counts as wishlisted when the wishlist has an entry for the release with track id
     * -1, or when every item in the track list is on the wishlist by track id. For example, with 3
     * tracks and only 2 of them wishlisted the result is false. A missing wishlist or an empty
     * track list with no release entry gives false.
     */
    @Override
    public boolean isReleaseInWishlist(SDIApplicationModel controller, long releaseSdiId, List<SDIPurchasableTrack> tracks) {
        List<SDIWishlistProduct> wishListItems = controller.getWishlistModel().getWishListProducts();
        if ( wishListItems == null ) {
            return false;
        }

        // is the release itself on the wishlist?
        for( SDIWishlistProduct wishListItem : wishListItems ) {
            if( ( wishListItem.getReleaseSdiId() == releaseSdiId && -1 == wishListItem.getTrackSdiId()) ) {
                return true;
            }
        }

        // are all tracks in a release all in the wishlist?
        if (tracks != null && tracks.size() != 0 ) {
            // check each track
            for (SDIPurchasableTrack track : tracks) {
                boolean found = false;
                for (SDIWishlistProduct inner : wishListItems) {
                    if (inner.getTrackSdiId() == track.getSdiId() ) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return false;
                }
            }
            // if fully iterated, then whole release is added to wishlist
            return true;
        }

        return false;
    }

    /**
     * Redraws only the track adapter, and only while attached.
     */
    private void notifyAdapterDataSetChanged() {
        if(!isAdded()) {
            return;
        }
        if (mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the options menu of the host activity, which also covers the action-mode menu.
     */
    private void notifyInvalidateActionMode() {
        if (!isAdded()) {
            return;
        }
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Reacts to model property changes by name. Player changes redraw the rows, download and
     * purchase changes also rebuild the menus, and a new session download triggers a non-forced
     * data refresh.
     */
    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        SDIWishlistModel wishlistModel = mModel.getWishlistModel();

            // On current track change, update track list
        if (event.getPropertyName().equals("current_track_item")) {
            notifyAdapterDataSetChanged();
            updateView();
            // On current play queue change, update view
        } else if (event.getPropertyName().equals("current_play_queue_count")) {
            updateView();
            // On current track playing state change, update track list
        } else if (event.getPropertyName().equals("player_state")) {
            notifyAdapterDataSetChanged();
            updateView();
        // on download queue or session purchase changes, update view
        } else if (
                event.getPropertyName().equals("download_queue_tracks") ||
                event.getPropertyName().equals("session_purchased_download_sdi_ids") ||
                event.getPropertyName().equals("session_purchased_sdi_ids")
        ) {
            notifyAdapterDataSetChanged();
            notifyInvalidateActionMode();
            updateView();

            if (event.getPropertyName().equals("session_purchased_download_sdi_ids")) {
                refreshReleaseAndTrackInformation(false);
            }

         // storage folder state changed, update list
        } else if (event.getPropertyName().equals("storage_folder_state")) {
            notifyAdapterDataSetChanged();
            notifyInvalidateActionMode();
         // downloadable releases changed, update view
        } else if (event.getPropertyName().equals("entire_downloadable_releases")) {
            updateView();
        } else if (event.getPropertyName().equals("updating") && !wishlistModel.isUpdating()) {
            updateIsReleaseInWishlist();
        }
    }

    /**
     * A completed basket purchase refreshes the loaded data; a cache change refreshes only when
     * its release id matches this release's locker release id.
     */
    @Override
    public void onReceiveBroadcast(String action, Intent intent) {
        if( action.equals("uk.co.braratra.android.library.shop.COMPLETED_BASKET_PURCHASE") ) {
            refreshReleaseAndTrackInformation(false);
            notifyAdapterDataSetChanged();
            updateView();
        } else if (action.equals("network_state_changed")) {
            notifyAdapterDataSetChanged();
        } else if (action.equals("track_cache_state_updated") || action.equals("release_cache_state_updated")) {
            final long releaseSdiId = intent.getLongExtra("broadcast_extra_release_id", -1);
            if(mRelease != null && releaseSdiId == mRelease.getLockerReleaseId()) {
                refreshReleaseAndTrackInformation(false);
            }
        }
    }

    /**
     * EventBus delivers this on the main thread while the fragment is registered, which is between
     * onStart and onStop.
     */
    @SuppressWarnings("unused")
    @JSAKeep
    public void onEventMainThread(SDIConstants.ItemsPurchasedBusEvent event) {

        SDIDialogUtil.showPurchaseCompleteDialog(getActivity());
        notifyAdapterDataSetChanged();
    }


    /**
     * The base class works with the track adapter, not the merge adapter, for selection.
     */
    @Override
    protected RecyclerView.Adapter getAdapter() {
        return mListAdapter;
    }

    @Override
    protected boolean isHeaderOrFooter(int position) {
        return position == 0 && position > mTrackListItems.size();
    }

    @Override
    protected Toolbar getToolbar() {
        return mFragmentListener.getToolBar();
    }


    @Override
    protected int[] getActionModeMenuResourceIds() {
        return new int[] { R.menu.shop_tracks_action_mode_menu };
    }

    /**
     * The action-mode title is the number of selected rows.
     */
    @Override
    protected CharSequence getActionModeTitle() {
        return String.valueOf(getSelectedCount());
    }

    /**
     * Only purchasable tracks can be selected; a position without a track is not clickable.
     */
    @Override
    protected boolean isOnItemClickable(int position) {
        SDIPurchasableTrack track = mListAdapter.getItem(position);
        if (track != null) {

            return track.isPurchasable();
        }
        return false;
    }

    /**
     * With nothing selected, the menu action is refused. Adding to the wishlist ends action mode,
     * and other items go to the base class.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (getSelectedCount() == 0) {

            return false;
        }
        if (item.getItemId() == R.id.add_to_wishlist) {
            addItemsToWishlist(getSelectedPositions());
            mode.finish();
            return true;
        }
        return super.onActionItemClicked(mode, item);
    }

    /**
     * The position array can hold unchecked entries, which are skipped. Logged-in users have the
     * products added by the intent service; others are sent to login with a bundle that describes
     * the products.
     */
    private void addItemsToWishlist(SparseBooleanArray positions) {
        final String emailAddress = mModel.getUserEmail();
        final List<SDIWishlistProduct> products = new ArrayList<>();
        for (int i = 0; i < positions.size(); i++) {
            int position = positions.keyAt(i);
            final boolean checked = positions.get(position);
            if (!checked) {
                continue;
            }

            final SDIPurchasableTrack track = mListAdapter.getItem(position);
            final SDIWishlistProduct product = new SDIWishlistProduct(mRelease, track, emailAddress);
            products.add(product);
        }

        if (SDIShopHelper.isUserLoggedIn(getActivity())) {
            SDIDatabaseJobLauncher.AddProductsToWishlistIntentService.startProductService(getActivity().getApplicationContext(), products);
            SDIUiTrackUtil.snackPositiveUserMessage(getActivity(), mFragmentLayout, getString(R.string.added_to_wishlist));

        } else {
            mRuntimeConfig.navigateToLogin(getActivity(), SDIAddOrRemoveProductsWishlistJob.buildAddProductBundle(products));
        }
    }

    /**
     * Built by updateListSelection with the index of the selected row and removed before a new one
     * is posted and in onDestroyView.
     */
    private final class UpdateListSelectionRunnable implements Runnable {

        private final int mIndex;

        private UpdateListSelectionRunnable(int index) {
            mIndex = index;
        }

        @Override
        public void run() {
        }

    }
}
