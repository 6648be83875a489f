/*
 * Shows the artists for one genre as a list fetched from a web service. onActivityCreated reads
 * the genre tag code from the hosting activity's intent and sets up the adapter, and when no
 * results are held yet it starts RetrieveArtistGenreList. That task builds a request URL and
 * fetches the XML reply off the UI thread, parses it through SDIShopGenreArtistListFragmentUtil,
 * and stores the list on the UI thread. The shared fields mArtistResultItems and mError drive
 * updateView, which switches between the loading indicator, the error or empty layout and the
 * list. Selecting this page in a ViewPager logs a page view.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.inject.Inject;

import nz.co.meldavia.android.service.JSANamedAsyncTask;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSALogUtil;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.eo.SDIArtistShopItem;
import uk.co.braratra.android.library.eo.SDIItem;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerListFragment;
import uk.co.braratra.android.library.ui.helper.SDIArtistListAdapter;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIServerUtil;
import uk.co.braratra.android.library.util.SDISimpleFragmentPagerAdapter;
import uk.co.braratra.android.library.util.SDIUiShopUtil;

public final class SDIShopGenreArtistListFragment 
    extends SDIBaseDaggerListFragment
    implements SDISimpleFragmentPagerAdapter.FragmentTitle,
               ViewPager.OnPageChangeListener {

    /**
     * Read in doInBackground for the OAuth consumer, country code and shop id, so injection must
     * happen before the task runs.
     */
    @Inject
    SDIApplicationModel mModel;
    @Inject SDIAnalyticsUtil.AnalyticsTracker mAnalyticsTracker;

    private View mLoadingRelativeLayout;
    private LinearLayout mArtistsErrorLayout;
    /**
     * Null means there is no successful reply yet, and an empty list means the server returned no
     * artists; if it is already set when the activity is created again, the list is refilled from
     * it and no request is made.
     */
    private List<SDIArtistShopItem> mArtistResultItems;
    private SDIArtistListAdapter<SDIArtistShopItem> mAdapter;
    private String mTagCode = "";
    /**
     * Keeps updateView from touching views before onActivityCreated has looked them up, since task
     * callbacks can arrive earlier.
     */
    private boolean mViewsInitialised;
    /**
     * True only when the most recent fetch ended with a null result; onPreExecute clears it at the
     * start of every fetch.
     */
    private boolean mError;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.shop_genre_artistlist_fragment, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (SDIApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }
        
        if (getView() != null) {
            mLoadingRelativeLayout = getView().findViewById(R.id.loading_layout);

            // The empty view is the error layout itself, so the ListView shows it whenever the
            // adapter has no rows, and updateView sets its visibility explicitly as well.
            getListView().setEmptyView(getView().findViewById(R.id.empty_artist_list));

            mArtistsErrorLayout = (LinearLayout) getListView().getEmptyView();
        }

        // The request cannot be built without the tag, so a missing intent or extra fails
        // immediately with IllegalArgumentException.
        if (getActivity().getIntent() == null) {
            throw new IllegalArgumentException("genre tag code must be supplied");
        }

        mTagCode = getActivity().getIntent().getStringExtra("EXTRA_GENRE_TAG_CODE");

        if (mTagCode == null) {
            throw new IllegalArgumentException("genre tag code must be supplied");
        }

        mAdapter = new SDIArtistListAdapter<SDIArtistShopItem>(getActivity(), R.layout.genre_artist_row, new ArrayList<SDIArtistShopItem>());
        
        if (mArtistResultItems != null) {
            mAdapter.setData(mArtistResultItems);
        }
        
        getListView().setAdapter(mAdapter);
        getListView().setFastScrollEnabled(true);
        // The adapter is told when row views are moved to the recycler.
        getListView().setRecyclerListener(mAdapter);

        mAdapter.setFadeOnceOnly(true);
        
        if (mArtistResultItems == null) {
            // If the task's onPreExecute runs here, its updateView call returns early because
            // mViewsInitialised is still false, and the call below then shows the loading state.
            retrieveNetworkItems();
        }
        
        mViewsInitialised = true;
        updateView();
    }

    private void retrieveNetworkItems() {
        new RetrieveArtistGenreList()
            .execute();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // Positions line up because the adapter was given this same list through setData.
        SDIItem item = mArtistResultItems.get(position);
        
        SDIUiShopUtil.startShopArtistActivity(getActivity(), item.getArtistSdiId(), item.getArtistName(), item.getArtistImageUrl(), true);
      }

    private void updateView() {
        if (!isAdded() || !mViewsInitialised) {
            return;
        }

        // States traced: null and no error shows loading only; null with error shows the error
        // layout with a retry button; an empty list shows the same layout with the no-artists
        // text; a non-empty list shows only the list.
        boolean showLoading = mArtistResultItems == null && !mError;
        boolean showError = false;

        if (mArtistResultItems == null && mError)
            showError = true;

        boolean noResults = false;

        if (mArtistResultItems != null && mArtistResultItems.size() == 0)
            noResults = true;

        mLoadingRelativeLayout.setVisibility(showLoading ? View.VISIBLE : View.GONE);
        mArtistsErrorLayout.setVisibility((showError || noResults) ? View.VISIBLE : View.GONE);
        getListView().setVisibility((showLoading || showError || noResults) ? View.GONE : View.VISIBLE);

        updateViewErrorLayout();
    }

    private void updateViewErrorLayout() {
        // The connectivity message and retry button appear only after a failed fetch, and an empty
        // result gets the no-artists text instead.
        boolean showNetworkError = mArtistResultItems == null && mError;
        TextView textView = (TextView) mArtistsErrorLayout.findViewById(R.id.error_textview);
        textView.setText(showNetworkError ? R.string.connectivity_lost_try_again : R.string.unfortunately_we_dont_have_any_artists_available_for_this_genre);
        textView.setVisibility(View.VISIBLE);

        Button retryButton = (Button) mArtistsErrorLayout.findViewById(R.id.retry_button);
        retryButton.setVisibility(showNetworkError ? View.VISIBLE : View.GONE);
        // Retry starts a new task, whose onPreExecute clears mError, so the following updateView
        // switches from the error layout to loading.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retrieveNetworkItems();
                updateView();
            }
        });
    }

    private void logPageView() {
        this.mAnalyticsTracker.trackPageView("Shop genre artists");
    }

    private class RetrieveArtistGenreList extends JSANamedAsyncTask<Void, Void, List<SDIArtistShopItem>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Cleared before the request so a previous failure does not keep the error layout
            // visible while loading.
            mError = false;

            updateView();
        }

        @Override
        protected List<SDIArtistShopItem> doInBackground(Void... params) {
            super.doInBackground(params);

            JSATuple<String, String> oauthConsumer = mModel.getOauthConsumer();
            String countryCode = mModel.getPreferencesModel().getCountryCode();
            String shopId = mModel.getPreferencesModel().getShopId();

            try {
                StringBuilder urlStringBuffer = new StringBuilder();

                urlStringBuffer.append(SDIConstants.SEVEN_DIGITAL_ARTIST_BY_TAG_URL);
                urlStringBuffer.append("?tags=");
                urlStringBuffer.append(URLEncoder.encode(mTagCode, "UTF-8"));
                urlStringBuffer.append("&oauth_consumer_key=");
                // The consumer key is taken from the tuple's first element, and an empty string is
                // sent when no consumer is set.
                urlStringBuffer.append(URLEncoder.encode(oauthConsumer != null ? oauthConsumer.getA() : "", "UTF-8"));

                // Country and shop id are optional and appended only when the preferences hold a
                // value.
                if (countryCode != null) {
                    urlStringBuffer.append("&country=");
                    urlStringBuffer.append(countryCode);
                }

                if (shopId != null) {
                    urlStringBuffer.append("&shopId=");
                    urlStringBuffer.append(shopId);
                }

                urlStringBuffer.append("&pageSize=");
                // Asks for pages of 100 artists; only this one request is made, so no further
                // pages are fetched.
                urlStringBuffer.append(URLEncoder.encode(String.valueOf(100), "UTF-8"));

                HttpResponse response = SDIServerUtil.getHttpClient().execute(SDIServerUtil.getHttpGet(urlStringBuffer.toString(), true, true));

                InputStream responseInputStream = response.getEntity().getContent();

                Header contentEncoding = response.getFirstHeader("Content-Encoding");

                // The body is unzipped only when the server labels it as gzip; otherwise it is
                // read as is.
                if (
                        contentEncoding != null &&
                                contentEncoding.getValue().equalsIgnoreCase("gzip")
                        ) {
                    responseInputStream = new GZIPInputStream(responseInputStream);
                }

                String responseXmlContent = SDIHelper.covertInputStreamToString(responseInputStream);

                List<SDIArtistShopItem> artists = SDIShopGenreArtistListFragmentUtil.populateArtistsByTag(responseXmlContent);

                return artists;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<SDIArtistShopItem> result) {
            super.onPostExecute(result);

            // The parser also returns null for a reply whose status is not "ok", so that case
            // shows the connectivity message too.
            mError = result == null;

            if (result != null) {
                // Copies the result so the adapter and onListItemClick share one list that this
                // fragment owns.
                mArtistResultItems = new ArrayList<SDIArtistShopItem>(result);

                mAdapter.setData(mArtistResultItems);
                mAdapter.notifyDataSetChanged();
            }

            updateView();
        }
    }

    @Override
    public String getTitle(Context context) {
        // Tab title for the pager, taken from a string resource.
        return context.getString(R.string.artists_caps);
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {
        // Called each time this page is selected, so a page view is logged on every visit; the two
        // scroll callbacks do nothing.
        logPageView();
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }
}
