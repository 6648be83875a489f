/*
 * Starts the shop release screen for one release when a view is clicked, using the activity and
 * release given at construction.
 */
package uk.co.braratra.android.library.ui.helper;

import android.app.Activity;
import android.view.View;

import uk.co.braratra.android.library.eo.SDIShopRelease;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;

public class SDIOnShopReleaseItemClickListener implements View.OnClickListener {

    private SDIShopRelease mTopReleaseListItem;
    private Activity mActivity;

    public SDIOnShopReleaseItemClickListener(final Activity activity, final SDIShopRelease topReleaseListItem) {
        mActivity = activity;
        mTopReleaseListItem = topReleaseListItem;
    }

    @Override
    public void onClick(final View view) {
        // Every click wraps the same stored release in fresh extras and passes the
        // "up_home_finish" string through unchanged.
        SDIShopReleaseActivity.startActivity(mActivity, new SDIShopReleaseActivity.ActivityExtras(mTopReleaseListItem), "up_home_finish");
    }
}
