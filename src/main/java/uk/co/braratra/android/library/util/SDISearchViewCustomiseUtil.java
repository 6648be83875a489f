package uk.co.braratra.android.library.util;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;

import java.lang.reflect.Method;

import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.ui.core.SDIActivity;
import uk.co.braratra.android.library.ui.helper.SDISearchActivity;

/**
 * Helpers to find, set up, collapse and unfocus the ActionBarSherlock search view in a menu.
 */
public class SDISearchViewCustomiseUtil {



    /**
     * Customises the attached search view, if appropriate.
     *
     * @param activity      calling activity
     * @param menu          menu
     * @param initialQuery  query to fill into the search view, if not null.
     * @return {@link MenuItem} representing the search or null if customization was not possible.
     */
    public static MenuItem attachSearchView(Activity activity, Menu menu, String initialQuery) {
        // must find the search view appropriate for this view
        MenuItem searchMenuItem = findSearchItem(activity, menu);

        // only customise if menu item to customise is found
        if (searchMenuItem != null) {
            // Assumes the action view is a SearchView; any other view type raises
            // ClassCastException.
            SearchView searchView = (SearchView) searchMenuItem.getActionView();

            // only customise if action view found, which should be a search view for us
            if (searchView != null) {
                // start collapsed
                searchMenuItem.collapseActionView();
                // clear any previous focus
                searchView.clearFocus();

                // Always iconified by default.
                SearchViewCustomizer searchViewCustomiser = new SearchViewCustomizer(activity, searchMenuItem, searchView, initialQuery, true);
                searchViewCustomiser.configure();

            } else {
                // reset
                searchMenuItem = null;
            }
        }

        // Null when the menu has no search item or the item has no action view.
        return searchMenuItem;
    }


    /**
     * Collapses the provided menu item, if appropriate.
     *
     * @param menuItem  menu item to collapse, or null to ignore.
     */
    public static void collapseSearch(MenuItem menuItem) {
        if (menuItem != null) menuItem.collapseActionView();
    }


    /**
     * Clears any focus of the attached search item, if appropriate.
     *
     * @param menuItem  search menu item, or null to ignore.
     */
    public static void clearSearchFocus(MenuItem menuItem) {
        if (menuItem != null) {
            View actionView = menuItem.getActionView();
            if (actionView instanceof SearchView) {
                ((SearchView)actionView).clearFocus();
            }
        }
    }


    /**
     * Gets the menu item that represents the search functionality, or null if
     * it could not be found.
     *
     * @param activity  an activity.
     * @param menu      an activities menu.
     * @return {@link MenuItem} instance representing the search or null if not found.
     */
    private static MenuItem findSearchItem(Activity activity, Menu menu) {
        // never expected to be null, throw illegal argument
        if (activity == null) {
            // Reached only through attachSearchView, so a null activity or menu fails here.
            throw new IllegalArgumentException();
        }
        if (menu == null) {
            throw new IllegalArgumentException();
        }
        return menu.findItem(R.id.search);
    }


    /**
     * Returns null instead of throwing when the resource id is missing, for example a hint id of
     * 0.
     */
    private static String getStringOrNull(Context context, int resId) {
        String resString;
        try {
            resString = context.getString(resId);
        } catch (Resources.NotFoundException e) {
            // swallow, the resource does not exist
            resString = null;
        }
        return resString;
    }


    /**
     * Customizes the
     * {@link SearchView}
     */
    public static class SearchViewCustomizer implements View.OnFocusChangeListener, SearchView.OnCloseListener, SearchView.OnQueryTextListener, SearchView.OnSuggestionListener {


        // Fields ///////////////////////////////////////////////////////////////////////////////////////////////////////////////


        private final MenuItem menuItem;
        private final SearchView searchView;
        private final Activity activity;
        private final boolean iconified;
        private final String initialQuery;


        // Constructors /////////////////////////////////////////////////////////////////////////////////////////////////////////


        public SearchViewCustomizer(Activity activity, MenuItem menuItem, SearchView searchView, String initialQuery, boolean iconified) {
            // never expected to be null, throw illegal argument
            if (activity == null) {
                throw new IllegalArgumentException("activity cannot be null");
            } else if (menuItem == null) {
                throw new IllegalArgumentException("menu item cannot be null");
            } else if (searchView == null) {
                throw new IllegalArgumentException("search view cannot be null");
            }

            this.menuItem = menuItem;
            this.searchView = searchView;
            this.activity = activity;
            this.initialQuery = initialQuery;
            this.iconified = iconified;
        }


        // Methods //////////////////////////////////////////////////////////////////////////////////////////////////////////////


        /**
         * Configures the search view for our purposes.
         */
        public void configure() {
            // set up searchable info
            SearchManager searchManager = (SearchManager) activity.getApplicationContext().getSystemService(Context.SEARCH_SERVICE);
            SearchableInfo searchableInfo = searchManager.getSearchableInfo(activity.getComponentName());
            if (searchableInfo != null) {
                // Falls back to R.string.search only when there is neither an explicit hint nor a
                // searchable hint; an empty hint is used if that is missing too.
                if (searchView.getQueryHint() == null && getStringOrNull(searchView.getContext(), searchableInfo.getHintId()) == null) {
                    String defaultQueryHint = getStringOrNull(searchView.getContext(), R.string.search);
                    searchView.setQueryHint(defaultQueryHint == null ? "" : defaultQueryHint);
                }

                // Without searchable info for this activity, no suggestions or hint are
                // configured.
                searchView.setSearchableInfo(searchableInfo);
            }

            this.searchView.setOnSuggestionListener(this);
            this.searchView.setOnQueryTextFocusChangeListener(this);
            this.searchView.setIconifiedByDefault(iconified);
            this.searchView.setOnQueryTextListener(this);
            this.searchView.setOnCloseListener(this);
            // Kept non-focusable so the view does not take focus when shown.
            this.searchView.setFocusable(false);
            this.searchView.setFocusableInTouchMode(false);
            // Lets the expanded view use up to the full screen width.
            searchView.setMaxWidth(JSADimensionUtil.getScreenWidth(activity));

            if (initialQuery != null) {
                // Sets the text without submitting it.
                searchView.setQuery(initialQuery, false);
            }
        }


        @Override
        public boolean onQueryTextChange(String newText) {
            return false;
        }


        @Override
        public boolean onQueryTextSubmit(String query) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard before the search runs or focus is dropped.
            imm.hideSoftInputFromWindow(this.searchView.getWindowToken(), 0);

            boolean isSDISearchActivity = (activity instanceof SDISearchActivity);
            if (isSDISearchActivity) {
                ((SDISearchActivity)activity).performSearch(query);
            } else {
                searchView.setFocusable(false);
                searchView.setFocusableInTouchMode(false);
                searchView.clearFocus();
            }
            // Returning false for other activities lets SearchView run its default submit.
            return isSDISearchActivity;
        }


        @Override
        public boolean onClose() {
            return false;
        }


        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            SDIAnalyticsUtil.trackSearchFocusChange();

            if (!hasFocus) {
                // Losing focus collapses the search item.
                menuItem.collapseActionView();
            }
        }


        @Override
        public boolean onSuggestionSelect(int position) {
            return false;
        }


        @Override
        public boolean onSuggestionClick(int position) {
            // Private SearchView methods are found by name, so renaming them turns this path off
            // and default handling follows.
            Method createIntentFromSuggestion = JSAObjectUtil.findMethod(SearchView.class, "createIntentFromSuggestion", Cursor.class, int.class, String.class);
            Method launchIntent = JSAObjectUtil.findMethod(SearchView.class, "launchIntent", new Class[] {Intent.class});

            if (createIntentFromSuggestion != null && launchIntent != null) {
                Cursor cursor = searchView.getSuggestionsAdapter().getCursor();

                try {
                    createIntentFromSuggestion.setAccessible(true);
                    launchIntent.setAccessible(true);
                    // Builds the intent from the clicked cursor row.
                    cursor.moveToPosition(position);
                    Intent intent = (Intent) createIntentFromSuggestion.invoke(searchView, cursor, 0, null);

                    // attach the current affinity to the launched intent
                    SDIActivity.Affinity affinity = SDIActivity.resolveAffinity(
                            SDIApplication.getInstance().getApplicationContext());
                    Bundle data = new Bundle();
                    data.putSerializable("extra_affinity", affinity);
                    // The affinity is passed in the app_data bundle so the launched search screen
                    // receives it.
                    intent.putExtra("app_data", data);
                    launchIntent.invoke(searchView, intent);
                    return true;
                } catch (Exception e) {
                    if (SDIApplication.isDebug()) {
                        JSALogUtil.logDebug("SearchView#createIntentFromSuggestion() or SearchView#launchIntent() may have been renamed", getClass());
                    }
                }
            }
            // False lets SearchView handle the click itself.
            return false;
        }


    }


}
