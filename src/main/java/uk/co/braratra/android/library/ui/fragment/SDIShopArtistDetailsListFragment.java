/*
 * Shows one artist's shop page inside a pager as a six-column grid: a header placeholder, then top
 * tracks, albums and singles/EPs, each under a header with a view-all button. onActivityCreated
 * reads the artist id and name from the arguments, sets up span sizes and insets that depend on
 * which merged sub-adapter owns each position, builds the adapters and calls loadData. loadData
 * starts an artist-details request and a zip of three background jobs. Their results arrive on the
 * main thread, refill the lists and set per-section states, which updateLoading turns into list,
 * spinner and error visibility. Sibling pages share the header scroll offset through the host's
 * BehaviorSubject, and purchases pass through a package choice into the basket model.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.inject.Inject;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.JSAMergeRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.decorator.JSAInsetDecoration;
import nz.co.jallavia.android.observable.JRXBackgroundJobObservable;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func3;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIUiApplication;
import uk.co.braratra.android.library.SDIUiHelper;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.SDIChartTrack;
import uk.co.braratra.android.library.eo.SDIGenre;
import uk.co.braratra.android.library.eo.SDINewRelease;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.server.job.SDIGetArtistDetailsJob;
import uk.co.braratra.android.library.eo.server.job.SDIGetArtistGenresJob;
import uk.co.braratra.android.library.eo.server.job.SDIGetArtistReleasesJob;
import uk.co.braratra.android.library.eo.server.job.SDIGetArtistTopTracksJob;
import uk.co.braratra.android.library.model.SDIBasketModel;
import uk.co.braratra.android.library.shop.SDIUiShopHelper;
import uk.co.braratra.android.library.ui.SDIShopArtistReleaseTrackListsActivity;
import uk.co.braratra.android.library.ui.SDIShopGenreReleaseArtistListsActivity;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIShopPackageSelectionDialogFragment;
import uk.co.braratra.android.library.ui.helper.adapter.SDIChartTopTracksRecyclerAdapter;
import uk.co.braratra.android.library.ui.helper.adapter.SDIShopReleaseCardAdapter;
import uk.co.braratra.android.library.ui.widget.SectionHeaderViewHolder;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIPackageUtil;
import uk.co.braratra.android.library.util.SDIRecyclerViewUtil;
import uk.co.braratra.android.library.util.SDIShopArtistUtil;
import uk.co.braratra.android.library.util.SDISimpleFragmentPagerAdapter;
import uk.co.braratra.android.library.util.SDIUiShareUtil;

/**
 * The hosting activity must implement Listener, since onAttach casts it. The fragment itself also
 * acts as the listener for the top tracks adapter and the package dialog.
 */
public class SDIShopArtistDetailsListFragment extends SDIBaseDaggerFragment implements SDISimpleFragmentPagerAdapter.FragmentTitle, ViewPager.OnPageChangeListener, SDIUiHelper.ArtistDetailsFragment, SDIChartTopTracksRecyclerAdapter.AdapterListener, SDIShopPackageSelectionDialogFragment.FragmentListener
{

	private static final String TAG = SDIShopArtistDetailsListFragment.class.getSimpleName();

	/**
	 * Argument key for the artist id. buildArguments rejects -1, which is also the unset value of
	 * mArtistSdiId.
	 */
	private static final String EXTRA_ARTIST_SDI_ID = "extra_artist_sdi_id";

	/**
	 * Section selectors shared by the updateSeeAll and updateSectionHeader switches.
	 */
	private static final int UPDATE_TOP_TRACKS = 0;
	private static final int UPDATE_ALBUMS = 1;
	private static final int UPDATE_SINGLES_EPS = 2;

	private static final String EXTRA_ARTIST_NAME = "extra_artist_name";
	/**
	 * View-all thresholds: a section's button shows only when its list holds at least this many
	 * items. Albums and singles lists are cut to their threshold, so any result of 3 or more shows
	 * the button. The top tracks threshold is also passed into that job's bundle.
	 */
	private static final int TOP_TRACKS_SEE_ALL_MIN_SIZE = 5;
	private static final int ALBUMS_SEE_ALL_MIN_SIZE = 3;
	private static final int SINGLES_EPS_SEE_ALL_MIN_SIZE = 3;
	public static final String PACKAGE_SELECTION_DIALOG_TAG = "package_selection_dialog_tag";

	@Inject
	SDIApplicationModel mModel;
	@Inject
	SDIRuntimeConfig mRuntimeConfig;

	/**
	 * Per-section request state read by updateLoading. UNINITIALISED means no request has started
	 * for that section.
	 */
	private enum FragmentListState
	{
		UNINITIALISED, LOADING, LOADED, ERROR
	}

	/**
	 * Host-owned. It is taken from the listener in onActivityCreated and fed by this fragment's
	 * scroll listener.
	 */
	private BehaviorSubject<Integer> mScrollSubject;

	/**
	 * -1 means unset. It is replaced in onActivityCreated from the arguments.
	 */
	private long mArtistSdiId = -1L;
	private Subscription mScrollSubscription;

	/**
	 * Set once onActivityCreated has bound the views. Every update method checks it together with
	 * isAdded() before touching views.
	 */
	private boolean mViewsInitialised;
	/**
	 * Subscription to the zipped data request, cancelled in onDestroyView.
	 */
	private Subscription mDataSubscription;
	private Subscription mArtistDetailsSubscription;
	@BindView(R.id.list_fragment_recycler_view)
	protected RecyclerView mRecyclerView;
	@BindView(R.id.list_fragment_progress_bar)
	protected ProgressBar mProgressBar;
	@BindView(R.id.list_fragment_error_text_view)
	protected TextView mErrorTextView;

	/**
	 * Backing lists handed to the adapters. Updates clear and refill them in place, then notify
	 * the matching adapter.
	 */
	private List<SDIChartTrack> mTopTracksList = new ArrayList<SDIChartTrack>();
	private List<SDINewRelease> mAlbumsList = new ArrayList<SDINewRelease>();
	private List<SDINewRelease> mSinglesEpsList = new ArrayList<SDINewRelease>();

	private FragmentListState mGenresListState = FragmentListState.UNINITIALISED;
	private FragmentListState mTopTracksListState = FragmentListState.UNINITIALISED;
	private FragmentListState mAlbumsListState = FragmentListState.UNINITIALISED;
	private FragmentListState mSinglesEpsListState = FragmentListState.UNINITIALISED;

	/**
	 * Kept so the inset lookup can ask for the span index and span size of any position.
	 */
	private GridLayoutManager.SpanSizeLookup mSpanLookup;
	private int mSpanCount;
	private String mArtistName;

	/**
	 * Wall-clock start of the artist-details request. It is stamped on subscribe and used for the
	 * load-time report in updateArtistDetails.
	 */
	private long mArtistInfoSubExecutionStartTime;

	private JSAMergeRecyclerAdapter<RecyclerView.Adapter> mMergeAdapter;
	private GridLayoutManager mLayoutManager;

	/**
	 * Sub-adapters of mMergeAdapter. Their identity decides the branch taken in onShopItemClick,
	 * onSeeAllClick and onBuyItemClick.
	 */
	private SDIChartTopTracksRecyclerAdapter mTopTracksAdapter;
	private SDIShopReleaseCardAdapter<SDINewRelease> mAlbumsAdapter;
	private SDIShopReleaseCardAdapter<SDINewRelease> mSinglesEpsAdapter;

	/**
	 * The host activity, cast in onAttach. It supplies the scroll subject, the current scroll and
	 * the page state.
	 */
	private Listener mFragmentListener;
	/**
	 * Section headers with view-all buttons, added to mMergeAdapter as plain views.
	 */
	private SectionHeaderViewHolder mTopTracksHeader;
	private SectionHeaderViewHolder mAlbumsHeader;
	private SectionHeaderViewHolder mSinglesHeader;
	/**
	 * Set by updateArtistDetails. It stays null until details load, and sharing does nothing while
	 * it is null.
	 */
	private SDIArtist mArtist;
	/**
	 * True while this fragment is the pager's visible page. Only then does it publish scroll
	 * offsets rather than follow them.
	 */
	private boolean mIsCurrentPage;

	/**
	 * Builds the argument bundle. -1 throws because it is the unset id. A null or empty name is
	 * allowed and is later replaced by the fetched artist name.
	 */
	public static Bundle buildArguments(long artistSdiId, String artistName)
	{
		if (artistSdiId == -1L)
		{
			throw new IllegalArgumentException();
		}
		final Bundle result = new Bundle();
		result.putLong(EXTRA_ARTIST_SDI_ID, artistSdiId);
		result.putString(EXTRA_ARTIST_NAME, artistName);
		return result;
	}

	public static SDIShopArtistDetailsListFragment newInstance(long artistSdiId, String artistName)
	{
		SDIShopArtistDetailsListFragment result = new SDIShopArtistDetailsListFragment();
		result.setArguments(buildArguments(artistSdiId, artistName));
		return result;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Throws ClassCastException if the activity does not implement Listener.
		mFragmentListener = (Listener) getActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The instance, its lists and its states survive activity recreation. onActivityCreated
		// then runs again on the new view and rebuilds the adapters around the kept lists.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View result = inflater.inflate(R.layout.shop_artist_details_main_fragment, container, false);
		// Binds the @BindView fields to this inflated layout; they stay unset until this runs.
		ButterKnife.bind(this, result);
		return result;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{

		super.onActivityCreated(savedInstanceState);


		if (SDIApplication.isDebugging())
		{
			JSALogUtil.currentMethod();
		}

		// Initial page state. setCurrentPage updates it when the pager changes page.
		mIsCurrentPage = mFragmentListener.isCurrentPage(this);


		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState)
			{
				super.onScrollStateChanged(recyclerView, newState);
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy)
			{
				super.onScrolled(recyclerView, dx, dy);
				// Only the visible page publishes, so followers scrolled by updateScrollPosition
				// do not echo offsets back.
				if (mIsCurrentPage == false)
				{
					return;
				}
				int newHeaderTop = 0;
				int firstVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition();
				// Once the placeholder row at position 0 has scrolled away, the header is reported
				// fully collapsed at minus its height. Otherwise the placeholder's own top is
				// sent; for example, -40 when it sits 40 px above the list's top.
				if (firstVisibleItemPosition > 0)
				{
					newHeaderTop = -(int) getResources().getDimension(R.dimen.shop_artist_header_height);
				}
				else
				{
					newHeaderTop = mLayoutManager.findViewByPosition(0).getTop();
				}
				// The subject is assigned only after this listener is added, so it can still be
				// null on an early scroll.
				if (mScrollSubject != null)
				{
					mScrollSubject.onNext(newHeaderTop);
				}
			}
		});

		mScrollSubject = mFragmentListener.getScrollSubject();
		// A BehaviorSubject replays its latest value to a new subscriber, so a newly created page
		// aligns at once with the offset last published by a sibling.
		mScrollSubscription = mScrollSubject.subscribe(new Action1<Integer>()
		{
			@Override
			public void call(Integer newTop)
			{
				updateScrollPosition(newTop);
			}
		});

		// Arguments from newInstance are required; without them the fragment throws.
		if (getArguments() == null || getArguments().isEmpty())
		{
			throw new IllegalArgumentException();
		}
		// getLong returns 0 if the id key is absent from an otherwise non-empty bundle.
		mArtistSdiId = getArguments().getLong(EXTRA_ARTIST_SDI_ID);
		mArtistName = getArguments().getString(EXTRA_ARTIST_NAME);

		mViewsInitialised = true;

		mRecyclerView.setHasFixedSize(true);

		// Six-column grid: top tracks and plain views take the full width, release-card adapters
		// choose their own span, and any span is clamped to the column count.
		mSpanCount = 6;
		mLayoutManager = new GridLayoutManager(getActivity(), mSpanCount);
		mRecyclerView.setLayoutManager(mLayoutManager);
		mSpanLookup = new GridLayoutManager.SpanSizeLookup()
		{
			@Override
			public int getSpanSize(int index)
			{
				// Maps the merged position to the sub-adapter that owns it, so mMergeAdapter must
				// exist before the grid lays out.
				JSAMergeRecyclerAdapter.LocalAdapter adapterOffsetForItem = mMergeAdapter.getAdapterOffsetForItem(index);
				int spanSize = 1;
				if (adapterOffsetForItem.mAdapter instanceof SDIChartTopTracksRecyclerAdapter || adapterOffsetForItem.mAdapter instanceof JSAMergeRecyclerAdapter.ViewsAdapter)
				{
					spanSize = 6;
				}
				else if (adapterOffsetForItem.mAdapter instanceof SDIRecyclerViewUtil.SpanSizeAdapter)
				{
					spanSize = ((SDIRecyclerViewUtil.SpanSizeAdapter) adapterOffsetForItem.mAdapter).getSpanSize(adapterOffsetForItem.mLocalPosition);
				}

				// Clamp; for example, an adapter asking for 8 columns gets 6.
				if (spanSize > mLayoutManager.getSpanCount())
				{
					spanSize = mLayoutManager.getSpanCount();
				}
				return spanSize;
			}
		};
		// Caches span indices, which the inset lookup reads for every release card.
		mSpanLookup.setSpanIndexCacheEnabled(true);
		mLayoutManager.setSpanSizeLookup(mSpanLookup);

		mRecyclerView.addItemDecoration(new JSAInsetDecoration(new JSAInsetDecoration.InsetLookup()
		{
			@Override
			public Rect getInsets(int index)
			{
				int spacing;
				int LTSpacing;
				int RBSpacing;
				// 2 dp converted to pixels for this device.
				int gap = JSADimensionUtil.getPixelsForDips(2.0F, getActivity());

				JSAMergeRecyclerAdapter.LocalAdapter adapterOffsetForItem = mMergeAdapter.getAdapterOffsetForItem(index);
				Rect result;
				// Items from a ViewsAdapter get the gap on the left and right, and none above or
				// below.
				if (adapterOffsetForItem.mAdapter instanceof JSAMergeRecyclerAdapter.ViewsAdapter)
				{
					LTSpacing = spacing = gap;
					RBSpacing = 0;
					result = new Rect(LTSpacing, RBSpacing, LTSpacing, RBSpacing);
				}
				else if (adapterOffsetForItem.mAdapter instanceof SDIShopReleaseCardAdapter)
				{
					spacing = gap;
					// Release cards share the gap with their neighbours. The first column gets the
					// full gap on the left and half on the right, the last column the reverse, and
					// middle columns half on each side. With a card span of 2, indices 0, 2 and 4
					// fall into these three cases, and adjacent cards meet with half plus half,
					// one full gap.
					int spanSizeIndex = mSpanLookup.getSpanIndex(index, mSpanCount);
					if (spanSizeIndex == 0)
					{
						LTSpacing = spacing;
						RBSpacing = spacing / 2;
					}
					else if (spanSizeIndex == mSpanCount - mSpanLookup.getSpanSize(index))
					{
						LTSpacing = spacing / 2;
						RBSpacing = spacing;
					}
					else
					{
						LTSpacing = spacing / 2;
						RBSpacing = spacing / 2;
					}
					result = new Rect(LTSpacing, spacing, RBSpacing, spacing);
				}
				else
				{
					// Anything else, such as top tracks rows, gets no inset.
					result = new Rect(0, 0, 0, 0);
				}

				return result;
			}
		}));

		// Adapters must exist before loadData, since its result handlers notify them and may
		// remove sections from the merge adapter.
		initialiseListAdapters();

		loadData();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// Unsubscribing drops requests still in flight, so no result handler touches the unbound
		// views. The next onActivityCreated starts them again through loadData.
		if (mScrollSubscription != null && mScrollSubscription.isUnsubscribed() == false)
		{
			mScrollSubscription.unsubscribe();
		}
		if (mDataSubscription != null && mDataSubscription.isUnsubscribed() == false)
		{
			mDataSubscription.unsubscribe();
		}
		if (mArtistDetailsSubscription != null && mArtistDetailsSubscription.isUnsubscribed() == false)
		{
			mArtistDetailsSubscription.unsubscribe();
		}
	}


	private void loadData()
	{
		// Artist details are fetched until a request finishes. A request dropped in onDestroyView
		// leaves mGenresListState LOADING, so it is started again here.
		if (mGenresListState == FragmentListState.UNINITIALISED || mGenresListState == FragmentListState.LOADING)
		{
			getArtistDetailsAndGenres();
		}
		if (mTopTracksListState != FragmentListState.UNINITIALISED && mAlbumsListState == FragmentListState.UNINITIALISED && mSinglesEpsListState == FragmentListState.UNINITIALISED)
		{
			updateLoading();
			return;
		}

		// All three sections are reset and requested together, so a retained fragment fetches them
		// again each time its view is rebuilt.
		mTopTracksListState = FragmentListState.LOADING;
		mSinglesEpsListState = FragmentListState.LOADING;
		mAlbumsListState = FragmentListState.LOADING;
		updateLoading();

		final long artistSdiid = mArtistSdiId;
		Observable<SDIGetArtistTopTracksJob.Result> tracksObservable = getTracksObservable(artistSdiid);
		Observable<SDIGetArtistReleasesJob.Result> albumsObservable = getReleasesObservable(artistSdiid);
		Observable<SDIGetArtistReleasesJob.Result> singlesObservable = getSinglesObservable(artistSdiid);

		// zip emits once, after each job has emitted. An error from any one job fails the whole
		// zip, and onError then marks all three sections ERROR. Work runs on the io scheduler and
		// results arrive on the main thread.
		mDataSubscription = Observable.zip(tracksObservable, albumsObservable, singlesObservable, new Func3<SDIGetArtistTopTracksJob.Result, SDIGetArtistReleasesJob.Result, SDIGetArtistReleasesJob.Result, ArtistDetailsResponse>()
		{
			@Override
			public ArtistDetailsResponse call(SDIGetArtistTopTracksJob.Result tracks, SDIGetArtistReleasesJob.Result releases, SDIGetArtistReleasesJob.Result singles)
			{
				return new ArtistDetailsResponse(tracks, releases, singles);
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<ArtistDetailsResponse>()
		{
			@Override
			public void onCompleted()
			{
				updateLoading();
			}

			@Override
			public void onError(Throwable throwable)
			{
				// Crashlytics is used only when Fabric is initialised; the log line is written
				// either way.
				if (Fabric.isInitialized())
				{
					Crashlytics.logException(throwable);
				}
				Log.e(TAG, "error in zip ArtistDetailsResponse", throwable);
				mTopTracksListState = FragmentListState.ERROR;
				mAlbumsListState = FragmentListState.ERROR;
				mSinglesEpsListState = FragmentListState.ERROR;
				updateLoading();
			}

			@Override
			public void onNext(ArtistDetailsResponse artistDetailsResponse)
			{
				// Each update sets its section's state, refreshes the indicators, refills its list
				// and drops the section if it came back empty.
				updateTracks(artistDetailsResponse.getTracks());
				updateReleases(artistDetailsResponse.getAlbums());
				updateSingles(artistDetailsResponse.getSingles());
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// When the shop helper reports it handled the result, the purchase highlight on the top
		// tracks is cleared.
		if (SDIUiShopHelper.shopOnActivityResult(requestCode, resultCode, data, this))
		{
			updatePurchaseItem(null);
		}
	}

	private SDIChartTrack mCurrentPurchaseItem;

	@Override
	public void onPurchaseItem(SDIChartTrack item)
	{
		updatePurchaseItem(item);
		// With exactly one purchasable package, the dialog is skipped and the track's first
		// package id is used directly.
		if (getPurchasablePackages().size() == 1)
		{
			onPackageSelected(((SDIPackage) item.getPackages().get(0)).getSdiId());
		}
		else
		{
			// The dialog calls back into this fragment for the package list, the selection and
			// dismissal.
			SDIShopPackageSelectionDialogFragment fragment = SDIShopPackageSelectionDialogFragment.newInstance();
			fragment.setListener(this);
			fragment.show(getFragmentManager(), PACKAGE_SELECTION_DIALOG_TAG);
		}
	}

	private void updatePurchaseItem(SDIChartTrack item)
	{
		// The item stays current until a handled shop result or a dismissed dialog resets it. -1
		// tells the adapter that nothing is being bought.
		mCurrentPurchaseItem = item;
		if (mTopTracksAdapter != null)
		{
			mTopTracksAdapter.setCurrentPurchaseSdiId(mCurrentPurchaseItem != null ? mCurrentPurchaseItem.getSdiId() : -1L);
			mTopTracksAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public List<? extends SDIPackage> getPurchasablePackages()
	{
		// Depends on mCurrentPurchaseItem, which onPurchaseItem sets before the dialog is shown.
		return SDIPackageUtil.getPurchasablePackages(mCurrentPurchaseItem, mRuntimeConfig);
	}

	@Override
	public void onPackageSelected(long packageSdiId)
	{
		final SDIBasketModel basketModel = SDIUiApplication.getApplicationModel().getBasketModel();
		// The basket is emptied first so the purchase covers just this item and package.
		basketModel.clearBasket();
		basketModel.addToBasket(mCurrentPurchaseItem, packageSdiId);
		SDIUiShopHelper.attemptPurchase(this);
	}

	@Override
	public void onPackageSelectionDialogDismissed()
	{
		updatePurchaseItem(null);
	}

	private void initialiseListAdapters()
	{
		// No-op until the views are bound. It is called from onActivityCreated after the grid is
		// set up.
		if (isAdded() && mViewsInitialised)
		{
			SDIShopReleaseCardAdapter.RowClickListener albumsRowClickListener = new SDIShopReleaseCardAdapter.RowClickListener<SDINewRelease>()
			{
				@Override
				public void onRowClick(SDINewRelease release, RecyclerView.ViewHolder holder)
				{
					onShopItemClick(mAlbumsAdapter, release);
				}

				@Override
				public void onBuyClick(SDINewRelease release)
				{
					onBuyItemClick(mAlbumsAdapter, release);
				}
			};

			SDIShopReleaseCardAdapter.RowClickListener singlesRowClickListener = new SDIShopReleaseCardAdapter.RowClickListener<SDINewRelease>()
			{
				@Override
				public void onRowClick(SDINewRelease release, RecyclerView.ViewHolder holder)
				{
					onShopItemClick(mSinglesEpsAdapter, release);
				}

				@Override
				public void onBuyClick(SDINewRelease release)
				{
					onBuyItemClick(mSinglesEpsAdapter, release);
				}
			};


			mTopTracksAdapter = new SDIChartTopTracksRecyclerAdapter(this, mTopTracksList, "Artist details", this, true);
			// Reapplies a purchase item kept from before a view rebuild to the new adapter.
			updatePurchaseItem(mCurrentPurchaseItem);

			mTopTracksAdapter.setOnListItemClickListener(new JSACustomArrayRecyclerAdapter.OnListItemClickListener()
			{
				@Override
				public void onListItemClick(View view, int index)
				{
					// The index is a position in the merged list, which the merge adapter maps to
					// the track's position inside mTopTracksAdapter. For example, if the
					// placeholder and header sit at 0 and 1, a tap at 2 maps to local 0.
					JSAMergeRecyclerAdapter.LocalAdapter itemAdapter = mMergeAdapter.getAdapterOffsetForItem(index);
					SDIChartTrack item = mTopTracksAdapter.getItem(itemAdapter.mLocalPosition);
					onShopItemClick(mTopTracksAdapter, item);
				}
			});

			// Release cards use the SMALL span configuration. The span lookup reads their span
			// through SDIRecyclerViewUtil.SpanSizeAdapter when they implement it.
			mAlbumsAdapter = new SDIShopReleaseCardAdapter<SDINewRelease>(getActivity(), mAlbumsList, albumsRowClickListener, SDIRuntimeConfig.SpanConfig.SMALL, true);
			mAlbumsAdapter.setOnListItemClickListener(new JSACustomArrayRecyclerAdapter.OnListItemClickListener()
			{
				@Override
				public void onListItemClick(View view, int index)
				{
					JSAMergeRecyclerAdapter.LocalAdapter itemAdapter = mMergeAdapter.getAdapterOffsetForItem(index);
					SDINewRelease item = mAlbumsAdapter.getItem(itemAdapter.mLocalPosition);
					onShopItemClick(mAlbumsAdapter, item);
				}
			});

			mSinglesEpsAdapter = new SDIShopReleaseCardAdapter<SDINewRelease>(getActivity(), mSinglesEpsList, singlesRowClickListener, SDIRuntimeConfig.SpanConfig.SMALL, true);
			mSinglesEpsAdapter.setOnListItemClickListener(new JSACustomArrayRecyclerAdapter.OnListItemClickListener()
			{
				@Override
				public void onListItemClick(View view, int index)
				{
					JSAMergeRecyclerAdapter.LocalAdapter itemAdapter = mMergeAdapter.getAdapterOffsetForItem(index);
					SDINewRelease item = mSinglesEpsAdapter.getItem(itemAdapter.mLocalPosition);
					onShopItemClick(mSinglesEpsAdapter, item);
				}
			});

			// A new merge adapter is built on each view creation, so sections removed by
			// updateSectionHeader come back after a rebuild.
			mMergeAdapter = new JSAMergeRecyclerAdapter<RecyclerView.Adapter>(getActivity());

			final LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
			// Inflated against the RecyclerView for its layout params but not attached; the merge
			// adapter places the header.
			mTopTracksHeader = new SectionHeaderViewHolder(layoutInflater.inflate(R.layout.general_section_header_row, mRecyclerView, false));
			mTopTracksHeader.getTitleTextView().setText(R.string.top_tracks);
			mTopTracksHeader.getViewAllButton().setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onSeeAllClick(mTopTracksAdapter);
				}
			});
			mAlbumsHeader = new SectionHeaderViewHolder(layoutInflater.inflate(R.layout.general_section_header_row, mRecyclerView, false));
			mAlbumsHeader.getTitleTextView().setText(R.string.albums);
			mAlbumsHeader.getViewAllButton().setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onSeeAllClick(mAlbumsAdapter);
				}
			});
			mSinglesHeader = new SectionHeaderViewHolder(layoutInflater.inflate(R.layout.general_section_header_row, mRecyclerView, false));
			mSinglesHeader.getTitleTextView().setText(R.string.singles_and_eps);
			mSinglesHeader.getViewAllButton().setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onSeeAllClick(mSinglesEpsAdapter);
				}
			});


			addAdapters();
			mRecyclerView.setAdapter(mMergeAdapter);

			// Brings the indicators, view-all buttons and scroll offset in line with the current
			// state and the host's scroll.
			updateView();
		}
	}

	private void addAdapters()
	{
		// The placeholder must stay at position 0, because the scroll listener reads its top to
		// compute the header offset.
		mMergeAdapter.addView(LayoutInflater.from(getActivity()).inflate(R.layout.shop_artist_details_header_placeholder, mRecyclerView, false));
		// add top tracks
		mMergeAdapter.addView(mTopTracksHeader.getView());
		mMergeAdapter.addAdapter(mTopTracksAdapter);
		// add albums
		mMergeAdapter.addView(mAlbumsHeader.getView());
		mMergeAdapter.addAdapter(mAlbumsAdapter);
		// add singles
		mMergeAdapter.addView(mSinglesHeader.getView());
		mMergeAdapter.addAdapter(mSinglesEpsAdapter);
	}

	private void updateScrollPosition(int newTop)
	{
		// The visible page drives scrolling, so it ignores offsets, including echoes of its own.
		// Other pages place position 0 at the offset; for example, -120 puts the placeholder's top
		// 120 px above the list.
		if (mIsCurrentPage == true)
		{
			return;
		}
		if (mRecyclerView != null)
		{
			mLayoutManager.scrollToPositionWithOffset(0, newTop);
		}
	}

	@Override
	public void setCurrentPage(boolean isCurrentPage)
	{
		mIsCurrentPage = isCurrentPage;
	}

	private void updateView()
	{
		if (isAdded() && mViewsInitialised)
		{
			updateLoading();
			updateSeeAll();

			// Aligns a rebuilt page with the host's current scroll.
			int newTop = mFragmentListener.getCurrentScrollY();
			updateScrollPosition(newTop);
		}
	}

	private void updateLoading()
	{
		if (isAdded() && mViewsInitialised)
		{
			List<SDIGenre> genres = mModel.getGenreModel().getArtistGenres(mArtistSdiId);
			// A section counts as loading while LOADING, or while UNINITIALISED with nothing to
			// show yet. For genres, nothing to show means no cached genres for this artist.
			boolean isLoadingAll = mTopTracksListState == FragmentListState.LOADING || (mTopTracksListState == FragmentListState.UNINITIALISED && mTopTracksList.isEmpty());
			boolean isLoadingReleases = mAlbumsListState == FragmentListState.LOADING || (mAlbumsListState == FragmentListState.UNINITIALISED && mAlbumsList.isEmpty());
			boolean isLoadingSingles = mSinglesEpsListState == FragmentListState.LOADING || (mSinglesEpsListState == FragmentListState.UNINITIALISED && mSinglesEpsList.isEmpty());
			boolean isLoadingGenres = mGenresListState == FragmentListState.LOADING || (mGenresListState == FragmentListState.UNINITIALISED && genres == null);

			// hide the list while any section is still loading or every section has failed
			boolean isLoading = isLoadingReleases || isLoadingGenres || isLoadingSingles || isLoadingAll;
			// The error text shows only when all four fail. A single failed track, album or
			// singles section leaves the list visible with that section removed.
			boolean allError = mTopTracksListState == FragmentListState.ERROR && mAlbumsListState == FragmentListState.ERROR && mSinglesEpsListState == FragmentListState.ERROR && mGenresListState == FragmentListState.ERROR;

			// INVISIBLE rather than GONE keeps the list's layout while it is hidden.
			mRecyclerView.setVisibility(isLoading || allError ? View.INVISIBLE : View.VISIBLE);
			mErrorTextView.setVisibility(allError ? View.VISIBLE : View.GONE);
			mProgressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
		}
	}

	private void updateSeeAll()
	{
		updateSeeAll(UPDATE_TOP_TRACKS);
		updateSeeAll(UPDATE_ALBUMS);
		updateSeeAll(UPDATE_SINGLES_EPS);
	}

	private void updateSeeAll(int index)
	{
		if (isAdded() && mViewsInitialised)
		{
			switch (index)
			{
				case UPDATE_TOP_TRACKS:
					updateSeeAll(mTopTracksHeader, mTopTracksList, TOP_TRACKS_SEE_ALL_MIN_SIZE);
					break;
				case UPDATE_ALBUMS:
					updateSeeAll(mAlbumsHeader, mAlbumsList, ALBUMS_SEE_ALL_MIN_SIZE);
					break;
				case UPDATE_SINGLES_EPS:
					updateSeeAll(mSinglesHeader, mSinglesEpsList, SINGLES_EPS_SEE_ALL_MIN_SIZE);
					break;
			}
		}
	}

	private void updateSeeAll(SectionHeaderViewHolder sectionHeader, List<?> list, int minListSize)
	{
		if (isAdded() && mViewsInitialised)
		{
			// Example: albums cut to 3 from a longer result give size 3, which meets the threshold
			// of 3, so the button shows; 2 albums hide it.
			boolean show = !list.isEmpty();
			if (show == true)
			{
				show = list.size() >= minListSize;
			}
			// INVISIBLE keeps the header's height stable.
			sectionHeader.getViewAllButton().setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Removes an empty section's rows and header from the merge adapter; nothing here adds them
	 * back.
	 */
	private void updateSectionHeader(int index)
	{
		if (isAdded() && mViewsInitialised)
		{
			switch (index)
			{
				case UPDATE_TOP_TRACKS:
				{
					if (JSAArrayUtil.isEmpty(mTopTracksList))
					{
						mMergeAdapter.removeAdapter(mTopTracksAdapter);
						mMergeAdapter.removeView(mTopTracksHeader.getView());
						mMergeAdapter.notifyDataSetChanged();
					}
				}
				break;
				case UPDATE_ALBUMS:
				{
					if(JSAArrayUtil.isEmpty(mAlbumsList))
					{
						mMergeAdapter.removeAdapter(mAlbumsAdapter);
						mMergeAdapter.removeView(mAlbumsHeader.getView());
						mMergeAdapter.notifyDataSetChanged();
					}
				}
				break;
				case UPDATE_SINGLES_EPS:
				{
					if (JSAArrayUtil.isEmpty(mSinglesEpsList))
					{
						mMergeAdapter.removeAdapter(mSinglesEpsAdapter);
						mMergeAdapter.removeView(mSinglesHeader.getView());
						mMergeAdapter.notifyDataSetChanged();
					}
				}
				break;
			}
		}
	}

	/**
	 * Opens the genre listing for the tapped genre, passing its name and id as extras.
	 */
	public void onGenreClick(SDIGenre genre)
	{
		Intent intent = new Intent(getActivity(), SDIShopGenreReleaseArtistListsActivity.class);
		intent.putExtra("EXTRA_GENRE_TAG", genre.getName());
		intent.putExtra("EXTRA_GENRE_TAG_CODE", genre.getSdiId());
		startActivity(intent);
	}

	/**
	 * Dispatches by adapter identity; any adapter other than these three is ignored.
	 */
	private void onShopItemClick(JSACustomArrayRecyclerAdapter itemClickAdapter, final Object item)
	{
		if (itemClickAdapter == mTopTracksAdapter)
		{
			SDIChartTrack track = (SDIChartTrack) item;
			SDIShopArtistUtil.onRowItemClick(getActivity(), track);
		}
		else if (itemClickAdapter == mAlbumsAdapter || itemClickAdapter == mSinglesEpsAdapter)
		{
			SDINewRelease release = (SDINewRelease) item;
			SDIShopArtistUtil.onRowItemClick(getActivity(), release);
		}
	}

	private void onSeeAllClick(JSACustomArrayRecyclerAdapter seeAllAdapter)
	{

		// Each header passes its own adapter, so one of the three types is always chosen.
		SDIShopArtistReleaseTrackListsActivity.Type type = null;

		if (seeAllAdapter == mTopTracksAdapter)
		{
			type = SDIShopArtistReleaseTrackListsActivity.Type.Tracks;
		}
		else if (seeAllAdapter == mAlbumsAdapter)
		{
			type = SDIShopArtistReleaseTrackListsActivity.Type.Albums;
		}
		else if (seeAllAdapter == mSinglesEpsAdapter)
		{
			type = SDIShopArtistReleaseTrackListsActivity.Type.Singles;
		}
		// Opens the full listing of the chosen type for this artist.
		SDIShopArtistReleaseTrackListsActivity.startActivity(getActivity(), mArtistSdiId, mArtistName, "up_home_finish", type);
	}

	private void onBuyItemClick(JSACustomArrayRecyclerAdapter buyItemAdapter, SDINewRelease release)
	{
		// The helper handles the buy flow, and the clicked card's section is then redrawn.
		SDIShopArtistUtil.onBuyItemClick(this, release, "Artist details");
		if (buyItemAdapter == mAlbumsAdapter)
		{
			mAlbumsAdapter.notifyDataSetChanged();
		}
		else if (buyItemAdapter == mSinglesEpsAdapter)
		{
			mSinglesEpsAdapter.notifyDataSetChanged();
		}
	}


	private void onShareArtistClick()
	{
		// Sharing needs the fetched artist, so taps before details load are ignored.
		if (mArtist == null)
		{
			return;
		}
		SDIUiShareUtil.shareWithTwitterOrFacebook(getActivity(), mArtist);
	}

	private void logPageView()
	{
		SDIApplication.getAnalyticsTracker().trackPageView("Store artist details");
	}

	@Override
	public String getTitle(Context context)
	{
		// Tab title, the same for every artist.
		return context.getString(R.string.music);
	}

	@Override
	public void onPageSelected(int position)
	{
		// Logs a page view each time the pager selects a page.
		logPageView();
	}

	@Override
	public void onPageScrolled(int i, float v, int i2)
	{

	}

	@Override
	public void onPageScrollStateChanged(int i)
	{

	}

	// get current selected artist details; the genres list state follows this request
	private void getArtistDetailsAndGenres()
	{

		mModel.getGenreModel().getArtistGenres(mArtistSdiId);

		// Marked LOADING before the request so that updateLoading keeps the spinner up meanwhile.
		mGenresListState = FragmentListState.LOADING;
		updateLoading();

		// Cancels a previous details request so only the newest one sets the genres state.
		if (mArtistDetailsSubscription != null && mArtistDetailsSubscription.isUnsubscribed() == false)
		{
			mArtistDetailsSubscription.unsubscribe();
		}

		// The job runs on the io scheduler and its result is delivered on the main thread.
		// doOnSubscribe stamps the start time for the timing report.
		mArtistDetailsSubscription = getArtistDetailsObservable()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeOn(Schedulers.io())
				.doOnSubscribe(new Action0()
				{
					@Override
					public void call()
					{
						mArtistInfoSubExecutionStartTime = System.currentTimeMillis();
					}
				})
				.subscribe(new Observer<SDIArtist>()
				{
					@Override
					public void onCompleted() { }

					@Override
					public void onError(Throwable throwable)
					{
						if (Fabric.isInitialized())
						{
							Crashlytics.logException(throwable);
						}
						Log.e(TAG, "error in getArtistDetailsObservable", throwable);
						// An ERROR state is not retried, since loadData only restarts this request
						// from UNINITIALISED or LOADING.
						mGenresListState = FragmentListState.ERROR;
						updateLoading();
					}

					@Override
					public void onNext(SDIArtist artist)
					{
						// A null artist counts as a failed request.
						mGenresListState = artist == null ? FragmentListState.ERROR : FragmentListState.LOADED;
						updateLoading();
						updateArtistDetails(artist);
					}
				});
	}

	private void updateArtistDetails(SDIArtist artist)
	{
		if (artist == null)
		{
			return;
		}
		mArtist = artist;
		// A name from the arguments wins. The fetched name is used, and reported to the host, only
		// when none was given.
		if (TextUtils.isEmpty(mArtistName))
		{
			mArtistName = artist.getName();
			if (mFragmentListener != null)
			{
				mFragmentListener.onArtistNameRetrieved(mArtistName);
			}
		}

		if (mFragmentListener != null)
		{
			mFragmentListener.onArtistUpdated(artist.getImageUrl());
		}

		// Load time is now minus the subscribe stamp, reported together with the artist and
		// whether Wi-Fi is connected.
		SDIAnalyticsUtil.trackTimingShopArtistLoadTime(System.currentTimeMillis() - mArtistInfoSubExecutionStartTime, artist, SDIApplication.getDeviceState().isWifiConnected());
	}


	private Observable<SDIArtist> getArtistDetailsObservable()
	{
		return Observable.fromCallable(new Callable<SDIArtist>()
		{
			@Override
			public SDIArtist call() throws Exception
			{
				SDIGetArtistDetailsJob job = new SDIGetArtistDetailsJob();
				// Runs on the subscribing scheduler and reads mArtistSdiId at call time.
				return job.execute(getContext(), SDIGetArtistDetailsJob.buildBundle(mArtistSdiId), null);
			}
		});
	}

	private Observable<List<SDIGenre>> getArtistGenresObservable()
	{
		// Wraps the genres job for mArtistSdiId; nothing runs until the observable is subscribed.
		return Observable.fromCallable(new Callable<List<SDIGenre>>()
		{
			@Override
			public List<SDIGenre> call() throws Exception
			{
				SDIGetArtistGenresJob job = new SDIGetArtistGenresJob();
				return job.execute(getContext(), SDIGetArtistGenresJob.buildBundle(mArtistSdiId), null);
			}
		});
	}

	private JRXBackgroundJobObservable<SDIGetArtistTopTracksJob, SDIGetArtistTopTracksJob.Result> getTracksObservable(long artistSdiId)
	{
		// The top tracks threshold is passed into the job bundle along with the artist id.
		Bundle bundle = SDIGetArtistTopTracksJob.buildBundle(artistSdiId, TOP_TRACKS_SEE_ALL_MIN_SIZE);
		return JRXBackgroundJobObservable.create(getActivity(), new SDIGetArtistTopTracksJob(), new JRXBackgroundJobObservable.BundleOnExecute(bundle));
	}

	private void updateTracks(SDIGetArtistTopTracksJob.Result result)
	{
		// A missing result or list marks the section ERROR and leaves its list empty, so
		// updateSectionHeader then removes the section.
		boolean noResult = result == null || result.mArtistChartTracks == null;
		mTopTracksListState = noResult ? FragmentListState.ERROR : FragmentListState.LOADED;
		updateLoading();
		// Cleared even on failure, so tracks from an earlier load do not remain.
		mTopTracksList.clear();
		if (!noResult)
		{
			mTopTracksList.addAll(result.mArtistChartTracks);
		}
		// The adapter is notified before the section may be removed from the merge adapter.
		mTopTracksAdapter.notifyDataSetChanged();
		updateSeeAll(UPDATE_TOP_TRACKS);
		updateSectionHeader(UPDATE_TOP_TRACKS);
	}

	private JRXBackgroundJobObservable<SDIGetArtistReleasesJob, SDIGetArtistReleasesJob.Result> getSinglesObservable(long artistSdiId)
	{
		// Release type and count go into the bundle; updateSingles keeps only the first
		// SINGLES_EPS_SEE_ALL_MIN_SIZE releases.
		Bundle bundle = SDIGetArtistReleasesJob.buildBundle(artistSdiId, "single", 20);
		return JRXBackgroundJobObservable.create(getActivity(), new SDIGetArtistReleasesJob(), new JRXBackgroundJobObservable.BundleOnExecute(bundle));
	}

	private void updateSingles(SDIGetArtistReleasesJob.Result result)
	{
		boolean noResult = result == null || result.mArtistReleases == null;
		mSinglesEpsListState = noResult ? FragmentListState.ERROR : FragmentListState.LOADED;
		updateLoading();
		mSinglesEpsList.clear();
		if (!noResult)
		{
			// Keeps at most three. A result of 7 shows the first 3 plus the view-all button; a
			// result of 2 shows both and hides the button.
			if (result.mArtistReleases.size() > SINGLES_EPS_SEE_ALL_MIN_SIZE)
			{
				mSinglesEpsList.addAll(result.mArtistReleases.subList(0, SINGLES_EPS_SEE_ALL_MIN_SIZE));
			}
			else
			{
				mSinglesEpsList.addAll(result.mArtistReleases);
			}
		}
		mSinglesEpsAdapter.notifyDataSetChanged();
		updateSeeAll(UPDATE_SINGLES_EPS);
		updateSectionHeader(UPDATE_SINGLES_EPS);
	}

	private JRXBackgroundJobObservable<SDIGetArtistReleasesJob, SDIGetArtistReleasesJob.Result> getReleasesObservable(long artistSdiId)
	{
		// Same request as singles with the album type; updateReleases keeps the first three.
		Bundle bundle = SDIGetArtistReleasesJob.buildBundle(artistSdiId, "album", 20);
		return JRXBackgroundJobObservable.create(getActivity(), new SDIGetArtistReleasesJob(), new JRXBackgroundJobObservable.BundleOnExecute(bundle));
	}

	private void updateReleases(SDIGetArtistReleasesJob.Result result)
	{
		boolean noResult = result == null || result.mArtistReleases == null;
		mAlbumsListState = noResult ? FragmentListState.ERROR : FragmentListState.LOADED;
		updateLoading();
		mAlbumsList.clear();
		if (!noResult)
		{
			if (result.mArtistReleases.size() > ALBUMS_SEE_ALL_MIN_SIZE)
			{
				mAlbumsList.addAll(result.mArtistReleases.subList(0, ALBUMS_SEE_ALL_MIN_SIZE));
			}
			else
			{
				mAlbumsList.addAll(result.mArtistReleases);
			}
		}
		mAlbumsAdapter.notifyDataSetChanged();
		updateSeeAll(UPDATE_ALBUMS);
		updateSectionHeader(UPDATE_ALBUMS);
	}

	/**
	 * Bundles the three job results so zip can hand them to onNext as one value.
	 */
	private static class ArtistDetailsResponse
	{
		private final SDIGetArtistTopTracksJob.Result mTracks;
		private final SDIGetArtistReleasesJob.Result mAlbums;
		private final SDIGetArtistReleasesJob.Result mSingles;

		private ArtistDetailsResponse(SDIGetArtistTopTracksJob.Result tracks, SDIGetArtistReleasesJob.Result albums, SDIGetArtistReleasesJob.Result singles)
		{
			mTracks = tracks;
			mAlbums = albums;
			mSingles = singles;
		}

		public SDIGetArtistTopTracksJob.Result getTracks()
		{
			return mTracks;
		}

		public SDIGetArtistReleasesJob.Result getAlbums()
		{
			return mAlbums;
		}

		public SDIGetArtistReleasesJob.Result getSingles()
		{
			return mSingles;
		}
	}


	/**
	 * Contract the hosting activity must implement. It owns the shared scroll subject and scroll
	 * position, receives the fetched name and image URL, and says which page is visible.
	 */
	public interface Listener
	{
		/**
		 * Shared subject for header offsets, subscribed in onActivityCreated.
		 */
		BehaviorSubject<Integer> getScrollSubject();

		/**
		 * Current offset, used to align a rebuilt page.
		 */
		int getCurrentScrollY();

		void onArtistNameRetrieved(String artistName);

		void onArtistUpdated(String imageUrl);

		/**
		 * Asked once in onActivityCreated for the initial page state.
		 */
		boolean isCurrentPage(Fragment fragment);
	}
}
