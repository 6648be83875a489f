/*
 * Stores recent shop search queries and serves them as suggestions through the platform's
 * recent-suggestions provider.
 */
package uk.co.braratra.android.library.shop;

import android.content.Context;
import android.content.SearchRecentSuggestionsProvider;
import android.provider.SearchRecentSuggestions;

/**
 * Handles search suggestions in the 7D shop part of the sdk
 *
 */
public class SDIShopSearchSuggestionProvider extends SearchRecentSuggestionsProvider
{
    /**
     * Authority shared by the provider's own setup and by getBridge, so both address the same
     * suggestions store.
     */
    private static String AUTH = "uk.co.braratra.android.library.shop.SDIShopSearchSuggestionProvider";

    public static SearchRecentSuggestions getBridge( Context context )
    {
        return new SearchRecentSuggestions( context, AUTH, SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES );
    }

    public SDIShopSearchSuggestionProvider()
    {
        super();
        // DATABASE_MODE_QUERIES records only the query text; getBridge passes the same mode, so
        // the two stay consistent.
        setupSuggestions( AUTH, SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES );
    }
}
