/*
 * Query contract mirroring ContentProvider.query: a URI, projection, selection with arguments and
 * sort order go in, and a suggestion Cursor comes out.
 */
package uk.co.braratra.android.library.search;

import android.database.Cursor;
import android.net.Uri;

/**
 * Object for recording search suggestions
 */
public interface SDISearchSuggestionProvider {

    public abstract Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder);

}
