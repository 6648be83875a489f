/*
 * startActivity packs the query and the result type into the intent, and the list fragment reads
 * them back through getQuery and getType. The type travels as a Serializable extra, so getType
 * casts it back. The activity also adds the cast menu and names the Snackbar anchor.
 */
package uk.co.braratra.android.library.ui.shop;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.eo.server.xml.SDISearchResult;
import uk.co.braratra.android.library.ui.SDISnackable;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.ui.shop.fragment.SDIStoreSearchAllListFragment;

/**
 * Every store search result of one type for a query ("view all"). The list fragment is declared in
 * the layout and asks this activity for the query and the type.
 */
public class SDIShopSearchViewAllListActivity extends SDIBaseActivity implements SDIStoreSearchAllListFragment.FragmentListener, SDISnackable {

    private static final String EXTRA_QUERY = "extra_query";
    private static final String EXTRA_TYPE = "extra_type";

    public static void startActivity(final Context context, final String query, final SDISearchResult.SearchResultType type) {
        final Intent intent = new Intent(context, SDIShopSearchViewAllListActivity.class);
        intent.putExtra(EXTRA_QUERY, query);
        // Goes in through the Serializable overload of putExtra, which is why getType reads it
        // with getSerializableExtra.
        intent.putExtra(EXTRA_TYPE, type);
        context.startActivity(intent);
    }

    @Override
    protected int getContentViewLayoutId() {
        return R.layout.shop_search_view_all_layout;
    }

    @Override
    public String getQuery() {
        // Null if the activity was started without this extra, which happens when it is not
        // started through startActivity.
        return getIntent().getStringExtra(EXTRA_QUERY);
    }

    @Override
    public SDISearchResult.SearchResultType getType() {
        // Null if the extra is missing; a value of another type would throw ClassCastException
        // here.
        return (SDISearchResult.SearchResultType) getIntent().getSerializableExtra(EXTRA_TYPE);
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
