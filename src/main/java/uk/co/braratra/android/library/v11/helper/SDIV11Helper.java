/*
 * Connects an Android SearchView to the activity's searchable configuration and sends submitted
 * queries to SDIShopSearchActivity. If the current activity already is one, it runs the search
 * there; otherwise it launches one with an ACTION_SEARCH intent carrying the query. Build the
 * customizer, then call initialise before any listener callback can arrive.
 */
package uk.co.braratra.android.library.v11.helper;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;

import uk.co.braratra.android.library.ui.SDIShopSearchActivity;

/**
 * This class contains helper methods that use API level 11 code
 *
 */
public class SDIV11Helper {
    /**
     * Serves as both query-text and close listener for the single SearchView it holds; initialise
     * registers it for both.
     */
    public static class SearchViewCustomizer implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

        private SearchView mSearchView;
        private Activity mActivity;
        private String mQuery;
        private boolean mIconified = true;

        /**
         * searchView is cast here, so anything other than a SearchView throws ClassCastException
         * at construction.
         */
        public SearchViewCustomizer(Activity activity, Object searchView, String query, boolean isIconified) {
            mSearchView = (SearchView) searchView;
            mActivity = activity;
            mQuery = query;
            mIconified = isIconified;
        }

        public void initialise() {

            SearchManager searchManager = (SearchManager) mActivity.getSystemService(Context.SEARCH_SERVICE);
            mSearchView.setSearchableInfo(searchManager.getSearchableInfo(mActivity.getComponentName()));

            mSearchView.setIconifiedByDefault(mIconified);
            mSearchView.setOnQueryTextListener(this);
            mSearchView.setOnCloseListener(this);

            // fix for the first-main-responder to ensure it doesnt jump right into the search field
            mSearchView.setFocusable(false);
            mSearchView.setFocusableInTouchMode(false);

            // A null query leaves the field untouched; false fills the text without triggering
            // onQueryTextSubmit.
            if (mQuery != null) {
                // fill the search field separately with no submitting it.
                mSearchView.setQuery(mQuery, false);
            }
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // False lets the SearchView apply its default handling of text changes.
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {

            // hide the keyboard:
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);


            if (mActivity instanceof SDIShopSearchActivity) {
                ((SDIShopSearchActivity)mActivity).startSearch(null, query);
            } else {
                Intent intent = new Intent(mActivity, SDIShopSearchActivity.class);
                intent.setAction(Intent.ACTION_SEARCH);
                intent.putExtra(SearchManager.QUERY, query);
                mActivity.startActivity(intent);
            }

            // Focus is disabled again, as in initialise, so the field does not grab focus
            // afterwards.
            mSearchView.setFocusable(false);
            mSearchView.setFocusableInTouchMode(false);

            return true;
        }

        @Override
        public boolean onClose() {
            // False keeps the SearchView's default close handling.
            return false;
        }
    }
}
