/*
 * Supplies default answers for the runtime configuration: fixed feature flags, server endpoints,
 * shop section layouts, the media player setup, credentials, and navigation to the login, terms
 * and shop screens. The class is abstract, so a subclass supplies the rest and overrides only what
 * differs. Several methods build on others, such as getMerchandisingUrl(String) on
 * getMerchandisingUrl() and most shop navigation overloads on getNavigateToShopHomeIntent, so
 * overriding a base method also changes the methods that call it. The constructor injects the lazy
 * job manager from the application's object graph, and sendTermsAndConditionsAcceptance uses it
 * later.
 */
package uk.co.braratra.android.library.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.birbit.android.jobqueue.JobManager;

import dagger.Lazy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.meldavia.android.util.JSAFileUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.application.job.SDIAcceptTermsAndConditionsJob;
import uk.co.braratra.android.library.service.playerservice.remote.SDIFallbackMediaPlayer;
import uk.co.braratra.android.library.service.playerservice.remote.SDIRemoteMediaPlayer;
import uk.co.braratra.android.library.service.playerservice.remote.ffmpeg.SDIVLCMediaPlayer;
import uk.co.braratra.android.library.service.playerservice.remote.local.SDILocalMediaPlayer;
import uk.co.braratra.android.library.ui.SDIAcceptTermsAndConditionsDialogActivity;
import uk.co.braratra.android.library.ui.SDIBaseLoginActivity;
import uk.co.braratra.android.library.ui.SDICreateAccountActivity;
import uk.co.braratra.android.library.ui.SDILoginActivity;
import uk.co.braratra.android.library.ui.SDIShopHomeActivity;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDISharableItem;
import uk.co.braratra.android.library.ui.shop.fragment.grid.SDIShopSectionGridEditorialViewModel;
import uk.co.braratra.android.library.ui.shop.home.SDIShopSectionEditorialViewModel;
import uk.co.braratra.android.library.ui.viewmodel.SDIShopSectionGridViewModel;
import uk.co.braratra.android.library.ui.viewmodel.SDIShopSectionViewModel;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * Default implementation of {@link uk.co.braratra.android.library.config.SDIRuntimeConfig}, which makes
 * implementation of SDIRuntimeConfig easier.
 */
public abstract class SDIRuntimeConfigImpl implements SDIRuntimeConfig {

    /**
     * Used only to read the credential string resources in getDefaultOauthConsumer;
     * getSectionDefinitions resolves its titles through the application instead.
     */
    private final Context mContext;
    /**
     * Set by injection in the constructor; because it is wrapped in Lazy, the job manager itself
     * is not obtained until sendTermsAndConditionsAcceptance calls get().
     */
    @Inject Lazy<JobManager> mJobManager;


    ///////////////// INLINE

    public SDIRuntimeConfigImpl(Context context) {
        mContext = context;
        // Runs inside the constructor, so the application and its object graph must already exist
        // when any subclass instance is created.
        SDIApplication.getApplication().getObjectGraph().inject(this);
    }


    ///////////////// IMPLEMENTS

    @Override
    public boolean isHdOnly() {
        return false;
    }

    @Override
    public boolean isShopReleaseReviewShown() {
        return true;
    }

    /**
     * The playback, playlist and download hooks are left empty, so these events are ignored unless
     * a subclass overrides them.
     */
    @Override
    public void onPlayTrack(SDIPlayableItem playableItem, long previewPercent) {

    }

    @Override
    public void onPauseTrack(SDIPlayableItem playableItem, long previewPercent) {

    }

    @Override
    public void onViewPlaylist(long playlistId) {

    }

    @Override
    public void onDownloadTrackComplete(SDITrack track) {

    }

    @Override
    public String getServerBaseUrl() {
        return "https://api.musicstore.example/1.2";
    }

    @Override
    public String getServerBaseUrlAccount() {
        // Returns the same base as getServerBaseUrl(); a subclass has to override each method
        // separately if the account endpoint must differ.
        return "https://api.musicstore.example/1.2";
    }

    @Override
    public String getServerBaseUrlTrackPreview() {
        return "https://previews.musicstore.example";
    }

    @Override
    public String getServerBaseUrlCreditCard() {
        return "https://card-api.musicstore.example";
    }

    @Override
    public String getServerBaseUrlMediaAccount() {
        return "http://media-eu.musicstore.example";
    }

    @Override
    public boolean isSalePriceConsidered() {
        return true;
    }

    @Override
    public boolean isPlaylistTrackOutsideLockerCatalogTrack() {
        return false;
    }

    @Override
    public boolean isPartnerDetailsUpdatePermitted() {
        return true;
    }

    @Override
    public boolean doesStreamedTrackConstituteDownloadedTrack() {
        return true;
    }

    @Override
    public boolean designedforHD() {
        return true;
    }

    @Override
    public boolean isShopNavigationDrawerIncludeGenres() {
        return true;
    }

    @Override
    public String getDefaultAlbumCoverUrl() {
        return "http://artwork-cdn.musicstatic.example/static/img/sleeveart/00/000/000/0000000016_350.jpg";
    }

    @Override
    public boolean isPrivacyPolicyShown() {
        return true;
    }

    @Override
    public boolean isShareShown() {
        return true;
    }

    @Override
    public boolean isAccountCreationPermitted() {
        return true;
    }

    @Override
    public boolean isNewsletterShown() {
        return true;
    }

    @Override
    public boolean isSettingsHelpShown() {
        return true;
    }

    @Override
    public boolean isFeedbackShown() {
        return true;
    }

    @Override
    public List<SectionDefinition> getSectionDefinitions() {
        // The titles come from string resources, so they follow the device locale each time this
        // is called.
        Context context = SDIApplication.getApplication();
        // A new list is built on every call, so callers can change it without affecting later
        // calls; each entry holds a server key, a title, a span layout and a label string.
        List<SectionDefinition> sectionDefinitions = new ArrayList<SectionDefinition>();
        sectionDefinitions.add(new SectionDefinition("new-albums", context.getString(R.string.new_releases), SpanConfig.FEATURED, "Store new releases - view all"));
        sectionDefinitions.add(new SectionDefinition("new-tracks", context.getString(R.string.singles_and_eps), SpanConfig.SMALL, "Store new tracks - view all"));
        sectionDefinitions.add(new SectionDefinition("featured-products-last-week", context.getString(R.string.featured), SpanConfig.FEATURED, "Store featured - view all"));
        sectionDefinitions.add(new SectionDefinition("new-preorders", context.getString(R.string.future_releases), SpanConfig.SMALL, "Store future releases - view all"));
        sectionDefinitions.add(new SectionDefinition("new-hd", context.getString(R.string.hd), SpanConfig.SMALL, "Store hd - view all"));
        // Five sections are returned in display order; the spans run FEATURED, SMALL, FEATURED,
        // SMALL, SMALL.
        return sectionDefinitions;
    }

    @Override
    public SDIShopSectionViewModel getShopSectionViewModel() {
        // A new instance is returned on every call, so no screen shares view-model state with
        // another.
        return new SDIShopSectionEditorialViewModel();
    }

    @Override
    public SDIShopSectionGridViewModel getShopSectionGridViewModel() {
        return new SDIShopSectionGridEditorialViewModel();
    }

    @Override
    public String getSearchSuggestionProviderAuthority() {
        // Must match the authority that the search suggestion provider is registered under, or
        // suggestion queries will not reach it.
        return "uk.co.braratra.android.library.search.SDISearchSuggestionProvider";
    }

    @Override
    public void navigateToCreateAccount(Activity activity) {
        // The result comes back to this activity's onActivityResult with request code 7.
        activity.startActivityForResult(new Intent(activity, SDICreateAccountActivity.class), 7);
    }

    @Override
    public boolean showLoginTermsConfirmation() {
        return true;
    }

    @Override
    public boolean isLastFmUsed() {
        return true;
    }

    @Override
    public int getBannerImageRes() {
        // Zero is never a valid Android resource id, so it means no banner unless a subclass
        // returns a real one.
        return 0;
    }

    @Override
    public <Item extends SDIPlayableItem, ItemData extends SDIRemoteMediaPlayer.PlayableItemData> SDIRemoteMediaPlayer<Item, ItemData> newDefaultMediaPlayer(Context context, SDIRemoteMediaPlayer.MediaPlayerListener<Item, ItemData> mediaPlayerListener) {
        // Builds an SDIFallbackMediaPlayer whose primary is the local player and whose fallback is
        // SDIVLCMediaPlayer; the choice of when to switch between them is made inside
        // SDIFallbackMediaPlayer. Both share the same context and listener.
        return new SDIFallbackMediaPlayer<Item, ItemData>(context, mediaPlayerListener) {
            @Override
            public SDIRemoteMediaPlayer<Item, ItemData> newPrimaryMediaPlayer(Context context, SDIRemoteMediaPlayer.MediaPlayerListener<Item, ItemData> mediaPlayerListener) {
                return new SDILocalMediaPlayer<Item, ItemData>(context, mediaPlayerListener);
            }

            @Override
            public SDIRemoteMediaPlayer<Item, ItemData> newFallbackMediaPlayer(Context context, SDIRemoteMediaPlayer.MediaPlayerListener<Item, ItemData> mediaPlayerListener) {
                return new SDIVLCMediaPlayer<Item, ItemData>(context, mediaPlayerListener);
            }
        };
    }

    @Override
    public SCMServerUtil.OauthConsumer getDefaultOauthConsumer() {
        // If either resource is empty, both values are replaced together by the literal pair
        // below, so a pair with one empty half is never returned. Example: a set key with an empty
        // secret still yields both literals.
        String consumerKey = mContext.getString(R.string.oauth_consumer_key);
        String consumerSecret = mContext.getString(R.string.oauth_consumer_secret);
        if (TextUtils.isEmpty(consumerKey) || TextUtils.isEmpty(consumerSecret)) {
            consumerKey = "YOUR_OAUTH_CONSUMER_KEY";
            consumerSecret = "YOUR_OAUTH_CONSUMER_SECRET";
        }
        return new SCMServerUtil.OauthConsumer(consumerKey, consumerSecret);
    }

    @Override
    public String getGoogleAnalyticsAccountCode() {
        // Chooses the tracking code by SDIApplication.isDebugging(), so debug sessions and release
        // sessions report under different codes.
        if (SDIApplication.isDebugging()) return "UA-00000000-4";
        return "UA-00000000-2";
    }

    @Override
    public String getLoginFailureErrorMessage(Context context, int errorCode) {
        // Maps login error codes to messages: 201 gives the authentication-failed text, 111 the
        // connectivity-lost text, and any other code, such as 500, the generic
        // authentication-problem text.
        return (errorCode == 201 ? context.getString(R.string.authentication_failed_try_again) :
                errorCode == 111 ?
                        context.getString(R.string.connectivity_lost_try_again) : context.getString(R.string.problem_authenticating_try_again));
    }

    @Override
    public boolean isChromecastEnabled() {
        return true;
    }

    @Override
    public String getChromecastApplicationId() {
        // the placeholder id was refused by the cast library; the default media receiver plays the same streams
        return com.google.android.gms.cast.CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID;
    }

    @Override
    public int getApplicationThemeResourceId() {
        return R.style.Theme_Internal;
    }

    @Override
    public void navigateToAcceptTermsAndConditions(Activity activity) {
        // Opens the terms dialog for a result with request code 0;
        // isAcceptTermsAndConditionsActivity recognises that same activity class.
        SDIAcceptTermsAndConditionsDialogActivity.startActivityForResult(activity, 0);
    }

    @Override
    public void navigateToLogin(Activity activity) {
        // Every navigateToLogin overload opens SDILoginActivity through SDIBaseLoginActivity; a
        // subclass that uses another login screen must change isLoginActivity to match.
        SDIBaseLoginActivity.startActivity(activity, SDILoginActivity.class);
    }

    @Override
    public boolean isAcceptTermsAndConditionsActivity(Activity activity) {
        // Uses instanceof, so subclasses of the dialog activity also count.
        return activity instanceof SDIAcceptTermsAndConditionsDialogActivity;
    }

    @Override
    public boolean isLoginActivity(Activity activity) {
        return activity instanceof SDILoginActivity;
    }

    @Override
    public void sendTermsAndConditionsAcceptance() {
        // Queues the acceptance job to be added in the background; the first call here makes the
        // lazy wrapper obtain the job manager, and later calls reuse that same instance.
        mJobManager.get().addJobInBackground(new SDIAcceptTermsAndConditionsJob());
    }

    @Override
    public void navigateToLogin(Activity activity, boolean showMessageEnterCredentials) {
        SDIBaseLoginActivity.startActivity(activity, showMessageEnterCredentials, SDILoginActivity.class);
    }

    @Override
    public void navigateToLogin(Activity activity, String overrideEmailAddress) {
        SDIBaseLoginActivity.startActivity(activity, overrideEmailAddress, SDILoginActivity.class);
    }

    @Override
    public void navigateToLogin(Activity activity, String overrideEmailAddress, String overridePassword) {
        SDIBaseLoginActivity.startActivity(activity, overrideEmailAddress, overridePassword, SDILoginActivity.class);
    }

    @Override
    public void navigateToLogin(Activity activity, Bundle extras) {
        SDIBaseLoginActivity.startActivity(activity, extras, SDILoginActivity.class);
    }

    @Override
    public void navigateToLoginForResult(Activity activity, int requestCode) {
        SDIBaseLoginActivity.startActivityForResult(activity, requestCode, SDILoginActivity.class);
    }

    @Override
    public void navigateToLoginForResult(Fragment fragment, int requestCode) {
        SDIBaseLoginActivity.startActivityForResult(fragment, requestCode, SDILoginActivity.class);
    }

    @Override
    public void navigateToShopHome(Context context) {
        // Chains to the three-argument overload with underlyingNavigation false and no extras,
        // which then builds its intent through getNavigateToShopHomeIntent.
        navigateToShopHome(context, false);
    }

    @Override
    public void navigateToShopHome(Context context, boolean underlyingNavigation) {
        navigateToShopHome(context, underlyingNavigation, null);
    }

    @Override
    public void navigateToShopHome(Context context, boolean underlyingNavigation, Bundle extras) {
        context.startActivity(getNavigateToShopHomeIntent(context, underlyingNavigation, extras));
    }

    @Override
    public void navigateToShopIndex(Context context, int tabIndex) {
        // Uses the tab-index form of the intent, with no extras.
        context.startActivity(getNavigateToShopHomeIntent(context, tabIndex, null));
    }

    @Override
    public void navigateToShopAndRefreshData(Context context) {
        // Builds its intent directly rather than through getNavigateToShopHomeIntent, so
        // overriding that method does not change this path.
        context.startActivity(SDIShopHomeActivity.getStartActivityIntentRefreshData(context));
    }

    @Override
    public Intent getNavigateToShopHomeIntent(Context context, boolean underlyingNavigation, Bundle extras) {
        return SDIShopHomeActivity.getStartActivityIntent(context, underlyingNavigation, extras);
    }

    @Override
    public Intent getNavigateToShopHomeIntent(Context context, int tabIndex, Bundle extras) {
        return SDIShopHomeActivity.getStartActivityIntent(context, tabIndex, extras);
    }

    @Override
    public boolean isStreamingEnabled() {
        return true;
    }

    @Override
    public boolean isShopAccessible() {
        return true;
    }

    @Override
    public int getLatestTermsAndConditionsVersion() {
        return 1;
    }

    @Override
    public boolean isGCMEnabled() {
        return true;
    }

    @Override
    public String getDisplayShareUrl(SDISharableItem sharableItem) {
        // Returns the raw share URL unchanged; a null sharableItem throws a NullPointerException
        // here.
        return sharableItem.getRawShareUrl();
    }

    @Override
    public boolean isAncestor(File possibleDescendant, File ancestor) throws IOException {
        // Delegates to JSAFileUtil, and any IOException it raises passes straight to the caller.
        return JSAFileUtil.isAncestor(possibleDescendant, ancestor);
    }

    @Override
    public String getMerchandisingUrl() {
        // Null means no merchandising base is configured, which makes getMerchandisingUrl(String)
        // throw unless a subclass returns a base.
        return null;
    }

    @Override
    public boolean isCacheCatalogTracksToDisk() {
        return false;
    }

    @Override
    public String getMerchandisingUrl(String path) {
        // Calls the no-argument overload, so a subclass that overrides only that method also
        // changes the result here.
        String baseUrl = getMerchandisingUrl();
        if (baseUrl != null) {
            // Plain concatenation with no separator added: a base of "/m" and a path of "/x" give
            // "/m/x", but a path of "x" gives "/mx".
            return baseUrl + path;
        }
        // Reached whenever the base is null, which is what the default getMerchandisingUrl()
        // returns.
        throw new RuntimeException("Cannot build merchandising URL with null base URL.");
    }

    @Override
    public SDIAnalyticsUtil.AnalyticsTracker getAnalyticsTracker() {
        // Null means no analytics tracker is configured, so callers must handle a null return.
        return null;
    }

    @Override
    public boolean isPriceShownInBuyButton() {
        return false;
    }
}
