/*
 * Opens a shop release either from ActivityExtras, written as separate extras, or from a whole
 * SDIShopItem, with the up destination always stored under UP_HOME. The fragment reports header
 * scrolling through updateTint, which fades the action bar background and status bar from clear to
 * opaque; the drawable it changes is made in onCreate. On resume the screen redirects to the main
 * music screen unless the player model is parked.
 */
package uk.co.braratra.android.library.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import java.io.Serializable;

import nz.co.braranex.android.daggerdrawer.app.JDDActivityContainer;
import nz.co.meldavia.android.util.JSAResourceUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIUiApplication;
import uk.co.braratra.android.library.eo.SDIShopItem;
import uk.co.braratra.android.library.eo.SDIShopRelease;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.ui.fragment.SDIShopReleaseFragment;
import uk.co.braratra.android.library.ui.music.SDIMusicMainActivity;
import uk.co.braratra.android.library.util.SDIUiUtil;

/**
 * Shows one shop release. The release fragment is declared in the layout and reads the intent
 * extras written by {@link ActivityExtras}, or a whole shop item under "extra_shop_item".
 */
public class SDIShopReleaseActivity extends SDIBaseActivity implements SDIShopReleaseFragment.FragmentListener, SDISnackable {

    /**
     * Public key for the up destination, written by both intent builders.
     */
    public static final String UP_HOME = "home";
    private static final String EXTRA_SHOP_ITEM = "extra_shop_item";
    /**
     * Key for the optional track id, which unlike the release keys is not taken from
     * SDIShopReleaseFragment.
     */
    private static final String EXTRA_TRACK_SDIID = "EXTRA_TRACK_SDIID";

    /**
     * Shared with the tint helper, so changing its alpha in updateTint recolours the action bar.
     */
    private ColorDrawable mActionBarBackgroundDrawable;

    /**
     * What the release screen is opened with. Only the release id is required.
     */
    public static class ActivityExtras implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Boxed ids let putInto skip an unset value; the String fields and mReleaseExplicit are
         * written even when null.
         */
        public Long mReleaseSdiId;
        public Long mTrackSdiId;
        public Long mReleaseArtistSdiId;
        public String mReleaseTitle;
        public String mReleaseVersion;
        public String mReleaseCoverUrl;
        public String mReleaseArtistName;
        public Boolean mReleaseExplicit;
        /**
         * A primitive, so it is always written, false unless set.
         */
        public boolean mStartPlayingOnLoad;

        public ActivityExtras() {
        }

        /**
         * Copies the release's fields but leaves the track id unset and start-playing false.
         */
        public ActivityExtras(SDIShopRelease release) {
            mReleaseSdiId = release.getSdiId();
            mReleaseTitle = release.getTitle();
            mReleaseVersion = release.getVersion();
            mReleaseCoverUrl = release.getCoverUrl();
            mReleaseArtistName = release.getArtistName();
            mReleaseArtistSdiId = release.getArtistSdiId();
            mReleaseExplicit = release.getExplicit();
        }

        private void putInto(Intent intent) {
            // Ids are written as primitive longs only when set, so a reader using getLongExtra
            // gets its default for any missing one.
            if (mReleaseSdiId != null) { intent.putExtra(SDIShopReleaseFragment.RELEASE_SDIID, mReleaseSdiId.longValue()); }
            if (mTrackSdiId != null) { intent.putExtra(EXTRA_TRACK_SDIID, mTrackSdiId.longValue()); }
            if (mReleaseArtistSdiId != null) { intent.putExtra(SDIShopReleaseFragment.RELEASE_ARTIST_SDIID, mReleaseArtistSdiId.longValue()); }
            intent.putExtra(SDIShopReleaseFragment.RELEASE_TITLE, mReleaseTitle);
            intent.putExtra(SDIShopReleaseFragment.RELEASE_VERSION, mReleaseVersion);
            intent.putExtra(SDIShopReleaseFragment.RELEASE_COVER_URL, mReleaseCoverUrl);
            intent.putExtra(SDIShopReleaseFragment.RELEASE_ARTIST_NAME, mReleaseArtistName);
            // Written as a Boolean object, so null is stored as a null value rather than left out.
            intent.putExtra(SDIShopReleaseFragment.RELEASE_EXPLICIT, mReleaseExplicit);
            intent.putExtra(SDIShopReleaseFragment.EXTRA_START_PLAYING_ON_LOAD, mStartPlayingOnLoad);
        }
    }

    public static Intent getStartActivityIntent(Context context, ActivityExtras extras, String upDestination) {
        final Intent intent = new Intent(context, SDIShopReleaseActivity.class);
        extras.putInto(intent);
        // A null upDestination is still stored under UP_HOME.
        intent.putExtra(UP_HOME, upDestination);
        return intent;
    }

    public static Intent getStartActivityNewTaskIntent(Context context, ActivityExtras extras, String upDestination) {
        // NEW_TASK allows starting from a context that is not an activity.
        return getStartActivityIntent(context, extras, upDestination).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public static Intent getStartActivityIntent(Context context, SDIShopItem shopItem, String upDestination) {
        final Intent intent = new Intent(context, SDIShopReleaseActivity.class);
        // The whole item goes in as one extra in place of the separate release extras.
        intent.putExtra(EXTRA_SHOP_ITEM, shopItem);
        intent.putExtra(UP_HOME, upDestination);
        return intent;
    }

    public static void startActivity(Context context, ActivityExtras extras, String upDestination) {
        context.startActivity(getStartActivityIntent(context, extras, upDestination));
    }

    public static void startActivity(Context context, SDIShopItem shopItem, String upDestination) {
        context.startActivity(getStartActivityIntent(context, shopItem, upDestination));
    }

    public static void startActivity(Context context, int flags, SDIShopItem shopItem, String upDestination) {
        // setFlags replaces all flags on the intent with the given ones; this builder sets none of
        // its own.
        context.startActivity(getStartActivityIntent(context, shopItem, upDestination).setFlags(flags));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(null);

        // The toolbar starts transparent over the cover and fills in as the list scrolls.
        mActionBarBackgroundDrawable = new ColorDrawable(getResources().getColor(JSAResourceUtil.resolveThemeAttribute(getActivity(), R.attr.sdi_actionbar_background).resourceId));
        // This drawable's alpha runs from 0 to 255, and updateTint later sets it from the scroll
        // position.
        mActionBarBackgroundDrawable.setAlpha(0);
        getTintHelper().setActionBarBackgroundDrawable(mActionBarBackgroundDrawable);
        // The status bar alpha runs from 0 to 1 instead; both start at their clear end.
        getTintHelper().setStatusBarAlpha(0f);
    }

    @Override
    protected void onResume() {
        // Any state other than parked redirects to the main music screen.
        if (!SDIUiApplication.getApplicationModel().getPioneerModel().isParked()) {
            SDIMusicMainActivity.startActivity(this);
        }
        // The redirect check runs before super.onResume.
        super.onResume();
    }

    @Override
    protected int getContentViewLayoutId() {
        return R.layout.shop_release_layout;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_application_wide_search_store, menu);
        inflater.inflate(R.menu.menu_remote_media_cast, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public JDDActivityContainer getActivityContainer() {
        // Returns the superclass's container unchanged, exposed through this public override.
        return super.getActivityContainer();
    }

    @Override
    public Toolbar getToolBar() {
        // The same toolbar whose minimum height sets the fade range in updateTint.
        return findToolbar();
    }

    /**
     * yOffset is zero or negative: 0 leaves the toolbar clear, a scroll of the whole header less
     * the toolbar height makes it opaque.
     */
    @Override
    public void updateTint(int yOffset) {
        final int headerHeight = (int) getResources().getDimension(R.dimen.shop_release_header_height);
        // Example: a 300px header and a 56px toolbar give a range of 244; max(1, ...) keeps the
        // divisor positive when the header is no taller than the toolbar.
        final int range = Math.max(1, headerHeight - SDIUiUtil.getTolbarMinHeight(getToolBar()));
        // With range 244, yOffset -122 gives 0.5, -400 gives 1.64 clamped to 1, and any positive
        // yOffset clamps to 0.
        final float slideOffset = Math.min(1f, Math.max(0f, -yOffset / (float) range));
        // A slide offset of 0.5 gives (int)(255 * 0.5) = 127, about half opaque.
        mActionBarBackgroundDrawable.setAlpha((int) (0xFF * slideOffset));
        getTintHelper().setStatusBarAlpha(slideOffset);
    }

    @Override
    public View getSnackBarRootView() {
        return findViewById(R.id.player_sliding_layout);
    }
}
