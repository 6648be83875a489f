/*
 * Shows a grid of artists related to one artist, below a header placeholder, as one page of a
 * pager whose pages share one vertical scroll offset. newInstance stores the artist id and name as
 * arguments, and onCreateView reads them and binds the views. onActivityCreated sizes the grid,
 * wires scrolling both ways and builds the adapters, and onResume starts a fetch task. That task's
 * callbacks move mFragmentState from LOADING to LOADED or ERROR and call updateView. The page that
 * is current publishes its scroll offset through the host's subject, and every other page follows
 * it in updateScrollPosition.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.JSAMergeRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.decorator.JSAInsetDecoration;

import rx.Subscription;
import rx.functions.Action1;
import rx.subjects.BehaviorSubject;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIUiHelper;
import uk.co.braratra.android.library.eo.SDIArtistShopItem;
import uk.co.braratra.android.library.eo.SDIShopItem;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;
import uk.co.braratra.android.library.ui.helper.adapter.SDIArtistCardRecyclerAdapter;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIFetchRelatedArtistsAsyncTask;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIRecyclerViewUtil;
import uk.co.braratra.android.library.util.SDISimpleFragmentPagerAdapter;
import uk.co.braratra.android.library.util.SDIUiShopUtil;

public class SDIShopArtistSimilarArtistListFragment extends SDIBaseDaggerFragment implements SDISimpleFragmentPagerAdapter.FragmentTitle,
   ViewPager.OnPageChangeListener, SDIUiHelper.ArtistDetailsFragment, JSACustomArrayRecyclerAdapter.OnListItemClickListener {

   /**
    * The result count for us to show on the fragment.
    */
   private static final int RESULT_COUNT = 50;

   /**
    * Set by the inject adapter, which is why the field is not private.
    */
   @Inject
   SDIApplicationModel mModel;

   /**
    * This and the next two views are assigned by the view binding class through package access.
    */
   RecyclerView mRecyclerView;

   View mLoadingRelativeLayout;

   TextView mErrorLayout;

   /**
    * Holds the running fetch and is cleared when it finishes or is cancelled.
    */
   private InternalFetchRelatedArtistsAsyncTask mTask;

   /**
    * The subject comes from the host Listener and is shared by the pager's pages, so one page's
    * scroll offset reaches the others.
    */
   private BehaviorSubject<Integer> mScrollSubject;
   private Subscription mScrollSubscription;

   private SDIArtistCardRecyclerAdapter<SDIShopItem> mAdapter;

   /**
    * Pixel width of one grid column, computed in onActivityCreated and given to the card adapter.
    */
   private int mGridColumnWidth;

   /**
    * Set at the end of onActivityCreated, so updateView does nothing before the views and adapters
    * exist.
    */
   private boolean mViewsInitialised;

   /**
    * True when this page leads the shared scroll position and false when it follows it.
    */
   private boolean mIsCurrentPage;

   /**
    * Gates requestRelatedArtists, which only fetches from UNINITIALISED, and selects what
    * updateView shows.
    */
   private FragmentState mFragmentState = FragmentState.UNINITIALISED;

   private GridLayoutManager mLayoutManager;

   /**
    * The listener of this fragment.
    */
   private Listener mFragmentListener;

   /**
    * The card adapter is built over this list, which onPostExecute clears and refills before
    * notifying the adapter.
    */
   private List<SDIShopItem> mResultItems = new ArrayList<SDIShopItem>();

   private JSAMergeRecyclerAdapter mMergeAdapter;

   private static final String EXTRA_ARTIST_SDI_ID = "extra_artist_sdi_id";
   private static final String EXTRA_ARTIST_NAME = "extra_artist_name";
   /**
    * -1 marks an unset id; buildArguments rejects it.
    */
   private long mArtistSdiId = -1L;
   private String mArtistName = "";

   /**
    * Creates a new instance of this fragment.
    * @return The newly created fragment instance.
    */
   public static SDIShopArtistSimilarArtistListFragment newInstance(final long artistSdiId, final String artistName) {
      final SDIShopArtistSimilarArtistListFragment fragment = new SDIShopArtistSimilarArtistListFragment();
      fragment.setArguments(buildArguments(artistSdiId, artistName));
      return fragment;
   }

   /**
    * Throws IllegalArgumentException for the id -1, which is also the default read back in
    * onCreateView.
    */
   public static Bundle buildArguments(long artistSdiId, final String artistName) {
      if (artistSdiId == -1) {
         throw new IllegalArgumentException();
      }

      final Bundle args = new Bundle();
      args.putLong(EXTRA_ARTIST_SDI_ID, artistSdiId);
      args.putString(EXTRA_ARTIST_NAME, artistName);
      return args;
   }

   @Override
   public void onAttach(final Activity activity) {
      super.onAttach(activity);

      // The cast throws ClassCastException unless the hosting activity implements Listener.
      mFragmentListener = (Listener) getActivity();
   }

   @Override
   public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
      mArtistSdiId = getArguments().getLong(EXTRA_ARTIST_SDI_ID, -1);
      mArtistName = getArguments().getString(EXTRA_ARTIST_NAME);

      final View view = inflater.inflate(R.layout.shop_genre_artistgrid_fragment, container, false);
      ButterKnife.bind(this, view);
      return view;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      if (SDIApplication.isDebugging()) {
         JSALogUtil.currentMethod();
      }

      // The retained instance keeps mFragmentState and mResultItems across activity recreation, so
      // requestRelatedArtists does not fetch again after a completed load.
      setRetainInstance(true);

      mIsCurrentPage = mFragmentListener.isCurrentPage(this);

      // Column count is the display width divided by the minimum width, and each column gets an
      // equal share; for example 1080 px over 300 px gives 3 columns of 360 px.
      final int minimumColumnWidth = (int) getResources().getDimension(R.dimen.shop_home_grid_row_min_width);
      final int totalWidth = JSADimensionUtil.getDefaultDisplayWidth(getActivity().getApplicationContext());
      final int columnsPerRow = totalWidth / minimumColumnWidth;
      mGridColumnWidth = totalWidth / columnsPerRow;

      mLayoutManager = new GridLayoutManager(getActivity(), columnsPerRow);
      // Items from adapters that are not SpanSizeAdapter instances, such as the header view, fill
      // the whole row; other items take their adapter's span for their local position, capped at
      // the span count, so a reported 4 in a 3-column grid becomes 3.
      mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
         @Override
         public int getSpanSize(int position) {

            final JSAMergeRecyclerAdapter.LocalAdapter localAdapter = mMergeAdapter.getAdapterOffsetForItem(position);
            final int spanSize;
            if (!(localAdapter.mAdapter instanceof SDIRecyclerViewUtil.SpanSizeAdapter)) {
               spanSize = columnsPerRow;
            } else {
               spanSize = ((SDIRecyclerViewUtil.SpanSizeAdapter) localAdapter.mAdapter).getSpanSize(localAdapter.mLocalPosition);
            }

            if (spanSize > mLayoutManager.getSpanCount()) {
               return mLayoutManager.getSpanCount();
            } else {
               return spanSize;
            }
         }
      });

      mRecyclerView.setHasFixedSize(true);
      mRecyclerView.setLayoutManager(mLayoutManager);
      mRecyclerView.addItemDecoration(
         new JSAInsetDecoration(JSADimensionUtil.getPixelsForDips(2.0f, getActivity()))
      );

      if (mRecyclerView != null) {
         mRecyclerView.addOnScrollListener(mRecyclerViewOnScrollListener);
      }

      // A BehaviorSubject replays its latest value to a new subscriber, so a follower page jumps
      // to the current offset as soon as it subscribes.
      mScrollSubject = mFragmentListener.getScrollSubject();
      mScrollSubscription = mScrollSubject.subscribe(new Action1<Integer>() {
         @Override
         public void call(Integer position) {
            updateScrollPosition(position);
         }
      });

      // adapter
      initialiseAdapter();

      mViewsInitialised = true;
   }

   /**
    * The header placeholder goes into the merge adapter ahead of the cards, so merge positions
    * include the header and must be translated back before indexing mResultItems.
    */
   private void initialiseAdapter() {
      mAdapter = new SDIArtistCardRecyclerAdapter<SDIShopItem>(getActivity(), mResultItems, mGridColumnWidth);
      mAdapter.setOnListItemClickListener(this);

      mMergeAdapter = new JSAMergeRecyclerAdapter(getActivity());
      final LayoutInflater inflater = LayoutInflater.from(getActivity());
      final View headerView = inflater.inflate(R.layout.shop_artist_details_header_placeholder, mRecyclerView, false);
      mMergeAdapter.addView(headerView);
      mMergeAdapter.addAdapter(mAdapter);
      mRecyclerView.setAdapter(mMergeAdapter);
   }

   @Override
   public void onResume() {
      // Starts the fetch only from UNINITIALISED, so a resume after loading or during a load does
      // not start a second task.
      requestRelatedArtists();

      super.onResume();
      JSALogUtil.currentMethod(SDIShopArtistSimilarArtistListFragment.class);

      final View rootView = getView();
      if (rootView != null) {
         // Posting defers the refresh to the view's message queue instead of running it inside
         // onResume.
         rootView.post(new Runnable() {
            @Override
            public void run() {
               updateView();
            }
         });
      }
   }

   @Override
   public void onPause() {
      super.onPause();
      JSALogUtil.currentMethod(SDIShopArtistSimilarArtistListFragment.class);
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();

      // Ends the subscription with the view; a retained instance subscribes again in its next
      // onActivityCreated.
      if (mScrollSubscription != null && !mScrollSubscription.isUnsubscribed()) {
         mScrollSubscription.unsubscribe();
      }
   }

   /**
    * Maps state to views: LOADING shows the spinner, LOADED with no items or ERROR shows the
    * message view, and the page is then aligned to the host's current scroll offset.
    */
   private void updateView() {
      if (!isAdded()) {
         return;
      }

      // only update the views once they've been initialised
      if (!mViewsInitialised) {
         return;
      }

      // check our switches
      final boolean showSpinner = (mFragmentState == FragmentState.LOADING);
      final boolean showEmptyView = ((mFragmentState == FragmentState.LOADED && mResultItems.size() == 0));
      final boolean hasError = (mFragmentState == FragmentState.ERROR);
      mLoadingRelativeLayout.setVisibility((showSpinner ? View.VISIBLE : View.GONE));
      mErrorLayout.setVisibility((showEmptyView || hasError ? View.VISIBLE : View.GONE));
      // The text is chosen by state even while the message view is hidden: the connectivity text
      // for ERROR and the no-similar-artists text otherwise.
      mErrorLayout.setText(hasError ? R.string.connectivity_lost_try_again : R.string.unfortunately_we_dont_have_any_similar_artists_available_here_at_the_moment);

      updateScrollPosition(mFragmentListener.getCurrentScrollY());
   }

   @Override
   public void onListItemClick(View view, int position) {
      // Converts the clicked merge-adapter position, which counts the header, into a position
      // inside the card adapter, which indexes mResultItems.
      final JSAMergeRecyclerAdapter.LocalAdapter localAdapter = mMergeAdapter.getAdapterOffsetForItem(position);
      final SDIShopItem item = mResultItems.get(localAdapter.mLocalPosition);
      if (item == null) {
         return;
      }

      // fire analytic event and start shop artist activity
      SDIAnalyticsUtil.trackEventShopArtistSimilarArtistPressed(mArtistName, item.getArtistName());
      SDIUiShopUtil.startShopArtistActivity(getActivity(), item.getArtistSdiId(), item.getArtistName(), item.getArtistImageUrl(), true);
   }

   /**
    * Called by the pager host and decides whether this page publishes scroll offsets or follows
    * them.
    */
   @Override
   public void setCurrentPage(final boolean currentPage) {
      mIsCurrentPage = currentPage;
   }

   @Override
   public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

   }
   @Override
   public void onPageScrollStateChanged(final int state) {

   }

   /**
    * Fires a page viewed event.
    */
   private void logPageView() {
      SDIApplication.getAnalyticsTracker().trackPageView("Shop artist similar");
   }

   @Override
   public String getTitle(Context context) {
      return context.getString(R.string.similar_artists);
   }

   /**
    * Only the current page publishes an offset. When the header at position 0 is still laid out,
    * the offset is its top, so a 200 px header scrolled up by 80 px gives -80. Once it is off
    * screen, the full negative header height is published.
    */
   private RecyclerView.OnScrollListener mRecyclerViewOnScrollListener = new RecyclerView.OnScrollListener() {

      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
         super.onScrollStateChanged(recyclerView, newState);
      }

      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
         super.onScrolled(recyclerView, dx, dy);

         if (!mIsCurrentPage) {
            return;
         }

         int scrollY = 0;
         if (mLayoutManager.findFirstVisibleItemPosition() > 0) {
            scrollY = -(int) getResources().getDimension(R.dimen.shop_artist_header_height);
         } else {
            final View firstVisibleView = mLayoutManager.findViewByPosition(0);
            scrollY = firstVisibleView.getTop();
         }

         // notify listeners via the scroll subject
         if (mScrollSubject != null) {
            mScrollSubject.onNext(scrollY);
         }
      }
   };

   /**
    * Logs a page view on every page-selected callback this fragment receives.
    */
   @Override
   public void onPageSelected(final int position) {
      logPageView();
   }

   /**
    * Follower pages place item 0 at the offset made negative, so both 80 and -80 become -80 and
    * the header sits 80 px above the top, matching the leading page.
    */
   private void updateScrollPosition(final int offset) {
      // the current page drives the scroll position, so only the other pages follow it
      if (mIsCurrentPage) {
         return;
      }

      // ensure we have a negative number as this is now used as a scroll offset
      final int updatedScrollY = (offset > 0 ? offset * -1 : offset);
      if (mRecyclerView != null) {
         mLayoutManager.scrollToPositionWithOffset(0, updatedScrollY);
      }
   }

   /**
    * Does nothing when detached or when state is not UNINITIALISED, so at most one fetch runs
    * until a cancellation resets the state.
    */
   private void requestRelatedArtists() {
      if (!isAdded()) {
         return;
      }

      if (mFragmentState != FragmentState.UNINITIALISED) {
         return;
      }

      // The task receives the application context rather than the activity.
      final Context appContext = SDIApplication.getApplication().getApplicationContext();

      mTask = new InternalFetchRelatedArtistsAsyncTask(appContext, mModel, mArtistSdiId, mArtistName);
      mTask.execute();
   }

   /**
    * UNINITIALISED changes to LOADING when a task starts, then to LOADED or ERROR when it
    * completes, or back to UNINITIALISED when it is cancelled.
    */
   private enum FragmentState {
      UNINITIALISED,
      LOADING,
      LOADED,
      ERROR
   }

   /**
    * Its callbacks run on the main thread as AsyncTask callbacks, so they change the fragment's
    * fields and views directly.
    */
   private class InternalFetchRelatedArtistsAsyncTask extends SDIFetchRelatedArtistsAsyncTask {

      public InternalFetchRelatedArtistsAsyncTask(final Context context, final SDIApplicationModel model, final long artistSdiId, final String artistName) {
         // Passes RESULT_COUNT to the parent task.
         super(context, model, artistSdiId, artistName, RESULT_COUNT);
      }

      @Override
      protected void onPreExecute() {
         super.onPreExecute();

         // update state
         mFragmentState = FragmentState.LOADING;
         updateView();
      }

      @Override
      protected void onCancelled(List<SDIArtistShopItem> receivedList) {
         // Cancellation returns the state to UNINITIALISED, so the next onResume fetches again.
         mTask = null;

         // reset state
         mFragmentState = FragmentState.UNINITIALISED;
      }

      @Override
      protected void onPostExecute(List<SDIArtistShopItem> retrievedList) {
         super.onPostExecute(retrievedList);
         mTask = null;

         // clear array
         mResultItems.clear();

         // A non-null list, even an empty one, gives LOADED and the empty message shows when it
         // holds nothing, while a null list gives ERROR; the old items are cleared in both cases.
         mFragmentState = (!isCancelled() && retrievedList != null ? FragmentState.LOADED : FragmentState.ERROR);
         if (!isCancelled() && retrievedList != null) {
            mResultItems.addAll(retrievedList);
            mAdapter.notifyDataSetChanged();
            updateView();
         } else {
            updateView();
         }
      }
   }

   /**
    * Implemented by the hosting activity, which owns the shared scroll subject, the last scroll
    * offset and which page is current.
    */
   public interface Listener {
      BehaviorSubject<Integer> getScrollSubject();
      int getCurrentScrollY();
      boolean isCurrentPage(final Fragment fragment);
   }
}
