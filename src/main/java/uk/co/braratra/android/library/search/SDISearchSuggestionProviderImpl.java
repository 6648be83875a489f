package uk.co.braratra.android.library.search;

import android.app.SearchManager;
import android.content.Context;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.database.JSACursorProxy;
import nz.co.meldavia.android.proguard.JSAKeepNames;
import nz.co.meldavia.android.util.JSAObjectUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.util.SDISerializationUtil;

/**
 * Custom {@link SearchRecentSuggestionsProvider} that supplies
 * the app icon for each suggestion
 */
public class SDISearchSuggestionProviderImpl extends SearchRecentSuggestionsProvider implements SDISearchSuggestionProvider {

    private static final SearchSuggestionProvider mSearchProvider = new SearchSuggestionProvider();
    private final SDIApplicationModel mModel = JDHInjectUtil.getGraphObject(SDIApplication.getApplication(), SDIApplicationModel.class);
    private final SDIDbHelper mDbHelper = JDHInjectUtil.getGraphObject(SDIApplication.getApplication(), SDIDbHelper.class);

    /**
     *
     * @param context Any context
     * @param runtimeConfig The project's runtime config
     * @return The access point for inserting suggestions when Android's SearchView.OnQueryTextListener triggers onQueryTextSubmit
     */
    public static SearchRecentSuggestions getBridge(Context context, SDIRuntimeConfig runtimeConfig) {
        // Authority and mode must match those in the constructor's setupSuggestions, or saved
        // queries land in a store this provider does not read.
        return new SearchRecentSuggestions(context, runtimeConfig.getSearchSuggestionProviderAuthority(), DATABASE_MODE_QUERIES);
    }

    public SDISearchSuggestionProviderImpl() {
        final SDIRuntimeConfig runtimeConfig = JDHInjectUtil.getGraphObject(SDIApplication.getApplication(), SDIRuntimeConfig.class);
        // DATABASE_MODE_QUERIES stores only the query line, with no second text line.
        setupSuggestions(runtimeConfig.getSearchSuggestionProviderAuthority(), DATABASE_MODE_QUERIES);
    }

    /**
     * Returns null for a missing or empty query, so no recent suggestions are shown until text is
     * typed.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // selectionArgs[0] holds the query text; without it there is nothing to suggest
        String query = null;
        if (null != selectionArgs && selectionArgs.length > 0) query = selectionArgs[0];
        if (TextUtils.isEmpty(query)) return null;

        // The stored history rows are fetched first, then wrapped so the icon column is replaced.
        final Cursor originCursor = super.query(uri, projection, selection, selectionArgs, sortOrder);

        return mSearchProvider.getCompatibleSearchHistoryCursor(getContext(), originCursor, query);
    }

    static class SearchSuggestionProvider {

        private static final String[] SHOP_COLUMNS = {
                SearchManager.SUGGEST_COLUMN_FORMAT,
                SearchManager.SUGGEST_COLUMN_ICON_1,
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_QUERY,
                BaseColumns._ID,
                SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA,
                SearchManager.SUGGEST_COLUMN_SPINNER_WHILE_REFRESHING,
                SearchManager.SUGGEST_COLUMN_INTENT_ACTION
        };

        private static final String[] MUSIC_COLUMNS = {
                SearchManager.SUGGEST_COLUMN_FORMAT,
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_QUERY,
                BaseColumns._ID,
                SearchManager.SUGGEST_COLUMN_TEXT_2,
                SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA,
                SearchManager.SUGGEST_COLUMN_SPINNER_WHILE_REFRESHING,
                SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
        };


        /**
         * @return The columns used in the suggestions cursor
         */
        public String[] getShopColumns() {
            return SHOP_COLUMNS;
        }

        public String[] getMusicColumns() {
            return MUSIC_COLUMNS;
        }

        /**
         * Builds the database row's value for a search suggestion
         * @param id The shop id of a search suggestion
         * @param text The text to display
         * @param intentData The query data of the suggestion
         * @return The row values
         */
        public Object[] buildShopRow(Context context, long id, String text, String intentData, int iconResourceId, final String intentAction) {
            final int format = 0;
            final SuggestionExtra suggestionExtra = new SuggestionExtra(id, text);
            final String extraDataSerialized = SDISerializationUtil.safeSerializeObject(suggestionExtra);
            // Values follow SHOP_COLUMNS order: format, icon, text, query, id, extra, spinner
            // flag, action. Changing either side means changing both.
            return new Object[] {format, iconResourceId, text, intentData, id, extraDataSerialized, true, intentAction};
        }

        /**
         * Builds the database row's value for a music search suggestion
         *
         * @param _id The unique row id
         * @return The row values
         */
        public Object[] buildMusicRow(Context context, long artistSdiId, long _id, String iconResId, String artistText, String intentData) {
            // The id lands in mId, not mSdiId's neighbour name field; the icon string goes into
            // mName.
            final SuggestionExtra suggestionExtra = new SuggestionExtra(artistSdiId, iconResId, _id);
            final String extraDataSerialized = SDISerializationUtil.safeSerializeObject(suggestionExtra);
            // Values follow MUSIC_COLUMNS order: format, text, query, id, second text, extra,
            // spinner flag, action. Changing either side means changing both.
            final int format = 0;
            return new Object[] {format, artistText, intentData, _id, null, extraDataSerialized, true, "uk.co.braratra.android.intent.action.VIEW_ARTIST"};
        }

        /**
         *
         * @param appContext The application context
         * @param queryText The search query
         * @return The wrapped cursor
         */
        public Cursor getCompatibleSearchHistoryCursor(final Context appContext, final Cursor originCursor, final String queryText) {
            // queryText is not used; the wrapper only rewrites the icon column.
            return new SearchHistoryCursor(originCursor, appContext.getPackageName());
        }

        private static class SearchHistoryCursor extends JSACursorProxy {

            private final String mPackageName;

            public SearchHistoryCursor(Cursor cursor, String packageName) {
                super(cursor);
                mPackageName = packageName;
            }

            @Override
            public String getString(int columnIndex) {
                //Handle the image column
                if (JSAObjectUtil.equals(SearchManager.SUGGEST_COLUMN_ICON_1, getColumnName(columnIndex))) {
                    // Every icon cell points at the same resource id in this package, whatever the
                    // stored row holds.
                    return "android.resource://" + mPackageName + File.separator + "2131231521";
                }else {//Fallback
                    return super.getString(columnIndex);
                }
            }
        }
    }

    /**
     * SearchManager custom search suggestion intent extra data wrapper
     */
    @JSAKeepNames
    public static class SuggestionExtra implements Serializable {
        private static final long serialVersionUID = 3558904987896290525L;

        public Long mSdiId;
        public String mName;
        public Long mId;

        public SuggestionExtra() {}

        public SuggestionExtra(Long sdiId, String name) {
            // mId is left null for shop suggestions.
            this(sdiId, name, null);
        }

        public SuggestionExtra(Long sdiId, String name, Long id) {
            mSdiId = sdiId;
            mName = name;
            mId = id;
        }
    }
}
