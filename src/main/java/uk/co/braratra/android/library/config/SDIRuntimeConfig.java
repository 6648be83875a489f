/*
 * Declares the build-specific settings the library reads: server base URLs, feature switches, the
 * layout of the shop home sections, and the navigation a build performs for login, terms
 * acceptance and shop screens. Implementations answer each query. The interface holds no state
 * beyond the nested SpanConfig and SectionDefinition types, which together describe one shop home
 * section.
 */
package uk.co.braratra.android.library.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.util.List;

import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.service.playerservice.remote.SDIRemoteMediaPlayer;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDISharableItem;
import uk.co.braratra.android.library.ui.viewmodel.SDIShopSectionGridViewModel;
import uk.co.braratra.android.library.ui.viewmodel.SDIShopSectionViewModel;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * Runtime configuration of the application: server hosts, feature switches and navigation targets
 * that differ between builds.
 */
public interface SDIRuntimeConfig {

    /**
     * How many columns a shop card takes in a section's grid.
     */
    enum SpanConfig {
        /**
         * Constants run from TINY to FEATURED, and any code that uses ordinal() or values()
         * depends on this order.
         */
        TINY,
        SMALL,
        LARGE,
        FEATURED
    }

    /**
     * A shop home section: the server key of its list, its title, its card span and the analytics
     * screen name of its "view all" screen.
     */
    class SectionDefinition {

        /**
         * All fields are final and set only in the constructor, so a SectionDefinition never
         * changes after creation. Values, including null, are stored as given, with no checks.
         */
        private final String mKey;
        private final String mTitle;
        private final SpanConfig mSpanConfig;
        private final String mAnalyticsScreenName;

        public SectionDefinition(String key, String title, SpanConfig spanConfig, String analyticsScreenName) {
            mKey = key;
            mTitle = title;
            mSpanConfig = spanConfig;
            mAnalyticsScreenName = analyticsScreenName;
        }

        public String getKey() {
            return mKey;
        }

        public String getTitle() {
            return mTitle;
        }

        public SpanConfig getSpanConfig() {
            return mSpanConfig;
        }

        public String getAnalyticsScreenName() {
            return mAnalyticsScreenName;
        }
    }

    boolean isHdOnly();
    boolean isShopReleaseReviewShown();
    /**
     * previewPercent is a long, and the interface sets no range for it.
     */
    void onPlayTrack(SDIPlayableItem playableItem, long previewPercent);
    void onPauseTrack(SDIPlayableItem playableItem, long previewPercent);
    void onViewPlaylist(long playlistId);
    void onDownloadTrackComplete(SDITrack track);
    /**
     * Each server area has its own base URL and is queried separately, so a build may point them
     * at different hosts.
     */
    String getServerBaseUrl();
    String getServerBaseUrlAccount();
    String getServerBaseUrlTrackPreview();
    String getServerBaseUrlCreditCard();
    String getServerBaseUrlMediaAccount();
    boolean isSalePriceConsidered();
    boolean isPlaylistTrackOutsideLockerCatalogTrack();
    boolean isPartnerDetailsUpdatePermitted();
    boolean doesStreamedTrackConstituteDownloadedTrack();
    boolean designedforHD();
    boolean isShopNavigationDrawerIncludeGenres();
    String getDefaultAlbumCoverUrl();
    boolean isPrivacyPolicyShown();
    boolean isShareShown();
    boolean isAccountCreationPermitted();
    boolean isNewsletterShown();
    boolean isSettingsHelpShown();
    boolean isFeedbackShown();
    /**
     * Each section pairs a server list key with its span. The order and mutability of the List are
     * left to the implementation.
     */
    List<SectionDefinition> getSectionDefinitions();
    SDIShopSectionViewModel getShopSectionViewModel();
    SDIShopSectionGridViewModel getShopSectionGridViewModel();
    String getSearchSuggestionProviderAuthority();
    void navigateToCreateAccount(Activity activity);
    boolean showLoginTermsConfirmation();
    boolean isLastFmUsed();
    int getBannerImageRes();
    <Item extends SDIPlayableItem, ItemData extends SDIRemoteMediaPlayer.PlayableItemData> SDIRemoteMediaPlayer<Item, ItemData> newDefaultMediaPlayer(Context context, SDIRemoteMediaPlayer.MediaPlayerListener<Item, ItemData> mediaPlayerListener);
    SCMServerUtil.OauthConsumer getDefaultOauthConsumer();
    String getGoogleAnalyticsAccountCode();
    String getLoginFailureErrorMessage(Context context, int errorCode);
    boolean isChromecastEnabled();
    String getChromecastApplicationId();
    int getApplicationThemeResourceId();
    void navigateToAcceptTermsAndConditions(Activity activity);
    /**
     * navigateToLogin has five overloads that differ only in the extra data passed: a message
     * flag, an email, an email with a password, or a Bundle.
     */
    void navigateToLogin(Activity activity);
    boolean isAcceptTermsAndConditionsActivity(Activity activity);
    boolean isLoginActivity(Activity activity);
    void sendTermsAndConditionsAcceptance();
    void navigateToLogin(Activity activity, boolean showMessageEnterCredentials);
    void navigateToLogin(Activity activity, String overrideEmailAddress);
    void navigateToLogin(Activity activity, String overrideEmailAddress, String overridePassword);
    void navigateToLogin(Activity activity, Bundle extras);
    /**
     * Takes a requestCode so the caller can match the result it gets back.
     */
    void navigateToLoginForResult(Activity activity, int requestCode);
    void navigateToLoginForResult(Fragment fragment, int requestCode);
    void navigateToShopHome(Context context);
    void navigateToShopHome(Context context, boolean underlyingNavigation);
    void navigateToShopHome(Context context, boolean underlyingNavigation, Bundle extras);
    void navigateToShopIndex(Context context, int tabIndex);
    void navigateToShopAndRefreshData(Context context);
    /**
     * Returns the Intent instead of starting it, so the caller can change or start it itself. The
     * int overload selects a tab by index.
     */
    Intent getNavigateToShopHomeIntent(Context context, boolean underlyingNavigation, Bundle extras);
    Intent getNavigateToShopHomeIntent(Context context, int tabIndex, Bundle extras);
    boolean isStreamingEnabled();
    boolean isShopAccessible();
    int getLatestTermsAndConditionsVersion();
    boolean isGCMEnabled();
    String getDisplayShareUrl(SDISharableItem sharableItem);
    /**
     * Declares IOException, so every caller must handle a failure while comparing the two files.
     */
    boolean isAncestor(File possibleDescendant, File ancestor) throws IOException;
    String getMerchandisingUrl();
    boolean isCacheCatalogTracksToDisk();
    /**
     * Overload of getMerchandisingUrl that takes a path; how the path joins the URL is left to the
     * implementation.
     */
    String getMerchandisingUrl(String path);
    SDIAnalyticsUtil.AnalyticsTracker getAnalyticsTracker();
    boolean isPriceShownInBuyButton();
}
