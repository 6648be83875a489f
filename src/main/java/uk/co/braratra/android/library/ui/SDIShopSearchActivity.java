/*
 * Serves as the store search screen: a query arrives as the SearchManager.QUERY extra of a search
 * intent and is run once by the fragment after the first creation. The current intent is always
 * the source of the query, so later searches only replace it through onNewIntent and getQuery
 * reads the latest one back.
 */
package uk.co.braratra.android.library.ui;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.ui.shop.fragment.SDIShopSearchFragment;

/**
 * The store's searchable activity. The search fragment is declared in the layout and brings its
 * own toolbar and search view; the query comes in as {@link SearchManager#QUERY}.
 */
public class SDIShopSearchActivity extends SDIBaseActivity implements SDIShopSearchFragment.FragmentListener, SDISnackable {

    public static Intent getStartActivityIntent(final Context context, final String query) {
        final Intent intent = new Intent(context, SDIShopSearchActivity.class);
        // ACTION_SEARCH matches the action of searches delivered by the system, so both kinds of
        // launch carry the same action.
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, query);
        return intent;
    }

    /**
     * A query the screen is started with (the search intent, an external action or a push
     * message) is searched once the fragment's views exist.
     */
    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Only a first creation runs the query, so after recreation nothing is searched again; a
        // missing or empty query is skipped, and the cast requires an SDIShopSearchFragment at
        // search_fragment.
        if (savedInstanceState == null && !TextUtils.isEmpty(getQuery())) {
            ((SDIShopSearchFragment) getSupportFragmentManager().findFragmentById(R.id.search_fragment)).startExternalSearch(getQuery());
        }
    }

    /**
     * A search submitted from the fragment's search view comes back here; the fragment has already
     * run it, so only the intent is kept for {@link #getQuery()}.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would keep returning the launch intent and getQuery the old
        // query.
        setIntent(intent);
    }

    @Override
    protected int getContentViewLayoutId() {
        return R.layout.shop_search_layout;
    }

    @Override
    public String getQuery() {
        // Null when the intent carries no query.
        return getIntent().getStringExtra(SearchManager.QUERY);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_remote_media_cast, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public View getSnackBarRootView() {
        return findViewById(R.id.player_sliding_layout);
    }
}
