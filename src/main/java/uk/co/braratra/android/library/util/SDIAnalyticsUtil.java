/*
 * Turns app activity into analytics hits. Activity covered includes shop browsing, buying,
 * playback, downloads, playlists, settings and push messages, and each becomes a
 * category/action/label event or a timing. Every public track method builds its label and hands it
 * to the tracker that SDIApplication supplies. A label is a fixed string, a joined set of fields,
 * or JSON written by the app's shared Jackson ObjectMapper from small private holder classes. If
 * serialization fails the error is logged and the hit is still sent with a null label.
 * AnalyticsTracker is the seam: ProxyAnalyticsTracker fans each call out to several trackers, and
 * LoggedGoogleAnalyticsTracker turns calls into maps sent through SDIGoogleAnalyticsUtil. Its
 * mLastPageView is the only non-final field in the file.
 */
package uk.co.braratra.android.library.util;

import android.content.Context;
import android.content.res.Configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAFilterUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSATimeUtil;

import org.apache.http.client.HttpResponseException;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableRelease;

/**
 * Every member is static. Each public method resolves the tracker through getTracker at call time,
 * so the class holds no state and needs no setup of its own.
 */
public class SDIAnalyticsUtil {

	private static class ShopReleaseLoadTimeLabel {

		@JsonProperty("release_id")
		public final long mReleaseId;

		@JsonProperty("release_title")
		public final String mReleaseTitle;

		@JsonProperty("is_wifi_connected")
		public final boolean mWifiConnected;

		private ShopReleaseLoadTimeLabel(long releaseId, String releaseTitle, boolean wifiConnected) {

			mReleaseId = releaseId;
			mReleaseTitle = releaseTitle;
			mWifiConnected = wifiConnected;
		}
	}

	/**
	 * Same shape as the release label but keyed by artist_id and artist_name. Only
	 * trackTimingShopArtistLoadTime builds it.
	 */
	private static class ShopArtistLoadTimeLabel {

		@JsonProperty("artist_id")
		public final long mArtistId;

		@JsonProperty("artist_name")
		public final String mArtistName;

		@JsonProperty("is_wifi_connected")
		public final boolean mWifiConnected;

		private ShopArtistLoadTimeLabel(long artistId, String artistName, boolean wifiConnected) {

			mArtistId = artistId;
			mArtistName = artistName;
			mWifiConnected = wifiConnected;
		}
	}

	/**
	 * For example, a query of "rock" made on Wi-Fi serializes to an object whose query is "rock"
	 * and whose is_wifi_connected is true.
	 */
	private static class ShopSearchTextLoadTimeLabel {

		@JsonProperty("query")
		public final String mQuery;

		@JsonProperty("is_wifi_connected")
		public final boolean mWifiConnected;

		private ShopSearchTextLoadTimeLabel(String query, boolean wifiConnected) {

			mQuery = query;
			mWifiConnected = wifiConnected;
		}
	}

	/**
	 * Unlike PlaybackStreamTrackLoadTimeLabel it has no is_wifi_connected key.
	 * trackTimingPlaybackDownloadedTrackLoadTime fills it from the playable item's external track
	 * id and title plus the caller's format id.
	 */
	private static class PlaybackDownloadTrackLoadTimeLabel {

		@JsonProperty("track_id")
		public final long mTrackId;

		@JsonProperty("track_title")
		public final String mTrackTitle;

		@JsonProperty("format_id")
		public final long mTrackFormatId;

		private PlaybackDownloadTrackLoadTimeLabel(long trackId, String trackTitle, long trackFormatId) {

			mTrackId = trackId;
			mTrackTitle = trackTitle;
			mTrackFormatId = trackFormatId;
		}
	}

	/**
	 * Label for the stream load-time timing. It carries the connection flag as well as the track
	 * identity and format_id.
	 */
	private static class PlaybackStreamTrackLoadTimeLabel {

		@JsonProperty("track_id")
		public final long mTrackId;

		@JsonProperty("track_title")
		public final String mTrackTitle;

		@JsonProperty("is_wifi_connected")
		public final boolean mWifiConnected;

		@JsonProperty("format_id")
		public final long mTrackFormatId;

		private PlaybackStreamTrackLoadTimeLabel(long trackId, String trackTitle, boolean wifiConnected, long trackFormatId) {

			mTrackId = trackId;
			mTrackTitle = trackTitle;
			mWifiConnected = wifiConnected;
			mTrackFormatId = trackFormatId;
		}
	}

	private static class PlayDownloadTrackLabel {

		@JsonProperty("format_id")
		public final long mFormatId;

		private PlayDownloadTrackLabel(long formatId) {

			mFormatId = formatId;
		}
	}

	/**
	 * Label for trackEventPlayStreamTrack. It holds the caller's connection, format and cached
	 * flags, so stream plays can be split by each of them in reports.
	 */
	private static class PlayStreamTrackLabel {

		@JsonProperty("is_wifi_connected")
		public final boolean mWifiConnected;

		@JsonProperty("format_id")
		public final long mFormatId;

		@JsonProperty("cached")
		public final boolean mCached;

		private PlayStreamTrackLabel(boolean wifiConnected, long formatId, boolean cached) {

			mWifiConnected = wifiConnected;
			mFormatId = formatId;
			mCached = cached;
		}
	}

	/**
	 * Label for trackEventDownloadTrackSuccess, with just the connection flag and format id of the
	 * finished download.
	 */
	private static class DownloadTrackLabel {

		@JsonProperty("is_wifi_connected")
		public final boolean mWifiConnected;

		@JsonProperty("format_id")
		public final long mFormatId;

		private DownloadTrackLabel(boolean wifiConnected, long formatId) {

			mWifiConnected = wifiConnected;
			mFormatId = formatId;
		}
	}

	/**
	 * Public, and its fields carry JSON names. Even so, the push notification methods below turn
	 * it into a plain dash-separated string through getBasicFormat, not through the ObjectMapper.
	 */
	public static class PushNotificationLabel {

		@JsonProperty("type")
		public final String mMessageType;

		@JsonProperty("country_code")
		public final String mCountryCode;

		@JsonProperty("target")
		public final String mTarget;

		@JsonProperty("message_title")
		public final String mMessageTitle;

		@JsonProperty("message_text")
		public final String mMessageText;

		@JsonProperty("date")
		public final String mDate;

		/**
		 * The Calendar is reduced to a day string with the pattern yyyy.MM.dd in the GMT zone. The
		 * same moment therefore yields the same day string whatever zone the device is in.
		 */
		public PushNotificationLabel(String messageType, String countryCode, String target, String messageTitle, String messageText, Calendar date) {

			mMessageType = messageType;
			mCountryCode = countryCode;
			mTarget = target;
			mMessageTitle = messageTitle;
			mMessageText = messageText;
			mDate = JSATimeUtil.formatDateInTimeZone(date, "yyyy.MM.dd", TimeZone.getTimeZone("GMT"));
		}

		/**
		 * Joins the fields in this order: date, type, title:text, country, target. For example,
		 * type "promo", title "Hi", text "Sale", country "GB" and target "all" give the date
		 * followed by " - promo - Hi:Sale - GB - all".
		 */
		private String getBasicFormat() {

			return JSAArrayUtil.join(new String[]{mDate, mMessageType, mMessageTitle + ":" + mMessageText, mCountryCode, mTarget}, " - ");
		}
	}

	/**
	 * Label with a single key. trackTimingSignInServerResponseTime serializes it to an object
	 * holding only is_wifi_connected.
	 */
	private static class SignInServerResponseTimeLabel {

		@JsonProperty("is_wifi_connected")
		public final boolean mWifiConnected;

		private SignInServerResponseTimeLabel(boolean wifiConnected) {

			mWifiConnected = wifiConnected;
		}
	}

	/**
	 * Label with a single key, used only by trackTimingBuyPurchaseServerResponseTime.
	 */
	private static class PurchaseServerResponseTimeLabel {

		@JsonProperty("is_wifi_connected")
		public final boolean mWifiConnected;

		private PurchaseServerResponseTimeLabel(boolean wifiConnected) {

			mWifiConnected = wifiConnected;
		}
	}

	/**
	 * Screen and action are copied as given into the JSON label of
	 * trackEventYourMusicOtherTapOnMenuDots.
	 */
	private static class TapOnMenuDotsLabel {

		@JsonProperty("screen")
		public final String mScreen;

		@JsonProperty("action")
		public final String mAction;

		private TapOnMenuDotsLabel(String screen, String action) {

			mScreen = screen;
			mAction = action;
		}
	}

	/**
	 * The count here is the raw number passed in. The long-press event methods further down
	 * instead collapse their count to a value of 0 or 1.
	 */
	private static class LongPressRowLabel {

		@JsonProperty("type")
		public final String mType;

		@JsonProperty("action")
		public final String mAction;

		@JsonProperty("count")
		public final int mCount;

		private LongPressRowLabel(String type, String action, int count) {

			mType = type;
			mAction = action;
			mCount = count;
		}
	}

	/**
	 * Written to JSON with the keys from and to. For example, moving from "A" to "B" gives from
	 * "A" and to "B".
	 */
	private static class SimilarArtistLabel {

		@JsonProperty("from")
		public final String mFromArtistName;

		@JsonProperty("to")
		public final String mToArtistName;

		private SimilarArtistLabel(String fromArtistName, String toArtistName) {

			mFromArtistName = fromArtistName;
			mToArtistName = toArtistName;
		}
	}

	/**
	 * Looked up on every call instead of being cached, so each hit goes to whatever SDIApplication
	 * returns at that moment. That value must be non-null before any track method runs.
	 */
	private static AnalyticsTracker getTracker() {

		return SDIApplication.getAnalyticsTracker();
	}

	/**
	 * The app-wide mapper. Every JSON label in this class follows its configuration.
	 */
	private static ObjectMapper getObjectMapper() {

		return SDIApplication.getObjectMapper();
	}

	/**
	 * mTitle is the string sent as the item category in purchase item hits.
	 * LoggedGoogleAnalyticsTracker reads it directly, which Java allows because both types are
	 * nested in this class.
	 */
	public enum PurchaseItemCategory {

		TRACK("track"),
		RELEASE("release");

		private final String mTitle;

		PurchaseItemCategory(final String title) {

			mTitle = title;
		}
	}

	public enum NetworkType {

		WIFI("wifi"),
		MOBILE("mobile");

		private final String mNetworkTypeName;

		NetworkType(final String networkTypeName) {

			mNetworkTypeName = networkTypeName;
		}

		private String getName() {

			return mNetworkTypeName;
		}
	}

	/**
	 * Contract every tracker must fulfil. In trackEvent, label and the long value are optional
	 * extras. In trackTiming, id serves as the timing label. In trackPageView, ignoreRepeat asks
	 * the implementation to drop a screen equal to the previous one.
	 */
	public interface AnalyticsTracker {

		void trackPageView(String screen);

		void trackPageView(String screen, boolean ignoreRepeat);

		void trackUser(String uid);

		void trackEvent(String category, String action, String label);

		void trackEvent(String category, String action, String label, long count);

		void trackEvent(String category, String action);

		void trackPurchase(PurchaseTransaction transaction, List<PurchaseItem> purchaseItems);

		void trackTiming(String category, long millis, String variable, String id);
	}

	/**
	 * The raw query text becomes the label, so each distinct search string shows up as its own
	 * label.
	 */
	public static void trackEventShopSearchText(String query) {

		getTracker().trackEvent("Shop search by text", "Search", query);
	}

	/**
	 * Sets the pattern shared by every JSON-labelled method below. The label starts as null and is
	 * replaced by the mapper output. If writing throws, the error is logged and the timing is
	 * still sent with a null label. value is elapsed milliseconds and is passed on unchecked. A
	 * negative value makes LoggedGoogleAnalyticsTracker throw IllegalArgumentException, and that
	 * exception escapes this method because trackTiming sits outside the try.
	 */
	public static void trackTimingShopSearchTextLoadTime(long value, String query, boolean wifiConnected) {

		String label = null;
		try {
			label = getObjectMapper().writeValueAsString(new ShopSearchTextLoadTimeLabel(query, wifiConnected));
		} catch (Exception e) {
			JSALogUtil.e("error formatting push notification label", e);
		}
		getTracker().trackTiming("Shop search by text", value, "Load time", label);
	}

	public static void trackEventSearch(String query) {

		getTracker().trackEvent("Search", "Search", query);
	}

	/**
	 * Shares the "Search" category with trackEventSearch and differs only by action, so searches
	 * and empty results can be compared per query.
	 */
	public static void trackEventSearchNoResults(String query) {

		getTracker().trackEvent("Search", "Search no results", query);
	}

	/**
	 * Null parts are filtered out before joining with " - ", in the order release, artist, track.
	 * For example, release "R", a null artist and track "T" give "R - T".
	 */
	public static void trackEventPreviewOne(String artist, String track, String release) {

		final String label = JSAArrayUtil.join(JSAArrayUtil.filter(new String[]{release, artist, track}, new JSAFilterUtil.NonNullFilterFunction()), " - ");
		getTracker().trackEvent("Preview", "Preview one", label);
	}

	public static void trackEventPreviewNext(String artist, String track, String release) {

		final String label = JSAArrayUtil.join(JSAArrayUtil.filter(new String[]{release, artist, track}, new JSAFilterUtil.NonNullFilterFunction()), " - ");
		getTracker().trackEvent("Preview", "Preview next", label);
	}

	/**
	 * The parameters arrive as release then artist, but the label puts artist first. For example,
	 * release "R" with artist "A" gives "A - R".
	 */
	public static void trackEventPreviewAll(String release, String artist) {

		final String label = JSAArrayUtil.join(JSAArrayUtil.filter(new String[]{artist, release}, new JSAFilterUtil.NonNullFilterFunction()), " - ");
		getTracker().trackEvent("Preview", "Preview all", label);
	}

	/**
	 * A null exception gives a null label. An exception whose message is null also ends up with a
	 * null label.
	 */
	public static void trackEventPreviewError(Exception exception) {

		getTracker().trackEvent("Preview", "Error", (exception != null) ? exception.getMessage() : null);
	}

	public static void trackEventBuyRelease() {

		getTracker().trackEvent("Buy", "Buy album button pressed");
	}

	public static void trackEventBuyRelease(String release) {

		getTracker().trackEvent("Buy", "Buy album button pressed", release);
	}

	public static void trackEventBuyTrack() {

		getTracker().trackEvent("Buy", "Buy track button pressed");
	}

	public static void trackEventBuyTrack(String track) {

		getTracker().trackEvent("Buy", "Buy track button pressed", track);
	}

    /**
     * packageId is a boxed Long joined by string concatenation, so a null id prints as "null". For
     * example, 12 with type "HD" gives the label "12: HD".
     */
    public static void trackEventBuyPackageTypeSelected(final Long packageId, String packageType) {

        getTracker().trackEvent("Buy", "Buy: Package type selected", packageId + ": " + packageType);
    }

	public static void trackEventBuyPurchaseSuccess() {

		getTracker().trackEvent("Buy", "Purchase success");
	}

	/**
	 * The label records only whether any HD format was in the purchase: "Contains HD" when
	 * containsHd is true, otherwise "Standard only".
	 */
	public static void trackEventBuyPurchaseSuccessFormatType(final boolean containsHd) {

		getTracker().trackEvent("Buy", "Purchase success: Format type", containsHd ? "Contains HD" : "Standard only");
	}

	public static void trackEventBuyPurchaseFailure(String errorMessage) {

		getTracker().trackEvent("Buy", "Purchase failed", errorMessage);
	}

	/**
	 * Same action as the String overload. The label is the exception message, or null if there is
	 * no exception.
	 */
	public static void trackEventBuyPurchaseFailure(Exception exception) {

		getTracker().trackEvent("Buy", "Purchase failed", (exception != null) ? exception.getMessage() : null);
	}

	public static void trackEventBuyAddCreditCard(boolean successful) {

		getTracker().trackEvent("Buy", "Add credit card", successful ? "Successful" : "Failed");
	}

	/**
	 * Times the purchase request. The JSON label records only whether the device was on Wi-Fi.
	 */
	public static void trackTimingBuyPurchaseServerResponseTime(long value, boolean wifiConnected) {

		String label = null;
		try {
			label = getObjectMapper().writeValueAsString(new PurchaseServerResponseTimeLabel(wifiConnected));
		} catch (Exception e) {
			JSALogUtil.e("error formatting push notification label", e);
		}
		getTracker().trackTiming("Buy", value, "Purchase server response time", label);
	}

    /**
     * Routes each PaymentAvenue constant to one of the five methods below. Each of the five sends
     * action "Purchase success" with a label naming the payment method. A null paymentAvenue
     * throws NullPointerException from the switch, and a constant with no case sends nothing.
     */
    public static void trackEventBuyCompletePurchaseWithPaymentAvenue(SDIShopUtil.PaymentAvenue paymentAvenue) {

		switch (paymentAvenue) {

			case NEW_CREDIT_CARD:
				trackEventBuyCompletePurchaseWithNewCreditCard();
				break;
			case EXISTING_CREDIT_CARD:
				trackEventBuyCompletePurchaseWithExistingCreditCard();
				break;
			case PAYPAL:
				trackEventBuyCompletePurchaseWithPaypal();
				break;
			case VOUCHER:
				trackEventBuyCompletePurchaseWithVoucher();
				break;
			case NO_PAYMENT_REQUIRED:
				trackEventBuyCompletePurchaseWithNoPaymentRequired();
				break;
		}
	}

	public static void trackEventBuyCompletePurchaseWithPaypal() {

		getTracker().trackEvent("Buy", "Purchase success", "PayPal");
	}

	public static void trackEventBuyCompletePurchaseWithNewCreditCard() {

		// Both credit-card paths share the label "Credit card". Their event value tells them
		// apart: 0 here for a new card, 1 for an existing card.
		getTracker().trackEvent("Buy", "Purchase success", "Credit card", 0);
	}

	public static void trackEventBuyCompletePurchaseWithExistingCreditCard() {

		getTracker().trackEvent("Buy", "Purchase success", "Credit card", 1);
	}

	public static void trackEventBuyCompletePurchaseWithVoucher() {

		getTracker().trackEvent("Buy", "Purchase success", "Voucher");
	}

	public static void trackEventBuyCompletePurchaseWithNoPaymentRequired() {

		getTracker().trackEvent("Buy", "Purchase success", "Payment method not required");
	}

	/**
	 * Any package type other than STANDARD is reported as "HD". sdiPackage must be non-null.
	 */
	public static void trackEventPackageSelected(SDIPackage sdiPackage) {

		getTracker().trackEvent("Package", "Package selected", sdiPackage.getType() == SDIPackage.Type.STANDARD ? "Standard" : "HD");
	}

	public static void trackEventFeedbackBanner() {

		getTracker().trackEvent("Feedback", "Feedback banner pressed");
	}

	public static void trackEventLaunchApplicationStore() {

		getTracker().trackEvent("Launcher icons", "7digital Store");
	}

	public static void trackEventLaunchApplicationMusic() {

		getTracker().trackEvent("Launcher icons", "7digital Music");
	}

	/**
	 * Built with plain concatenation, so a null artist or release appears as "null". The preview
	 * labels above drop nulls instead. For example, artist "A" and release "R" give "A - R".
	 */
	public static void trackEventFeaturedNewReleasesItemPressed(String artist, String release) {

		getTracker().trackEvent("Featured", "New Releases - Select item on home screen", artist + " - " + release);
	}

	public static void trackEventFeaturedSinglesEpsItemPressed(String artist, String release) {

		getTracker().trackEvent("Featured", "Singles / EPs - Select item on home screen", artist + " - " + release);
	}

	public static void trackEventFeaturedFeaturedItemPressed(String artist, String release) {

		getTracker().trackEvent("Featured", "Featured - Select item on home screen", artist + " - " + release);
	}

	public static void trackEventFeaturedFutureReleasesItemPressed(String artist, String release) {

		getTracker().trackEvent("Featured", "Future Releases - Select item on home screen", artist + " - " + release);
	}

	public static void trackEventFeaturedHdItemPressed(String artist, String release) {

		getTracker().trackEvent("Featured", "HD - Select item on home screen", artist + " - " + release);
	}

	/**
	 * The Store drawer entries share one category, and the action names the entry tapped. No label
	 * is sent.
	 */
	public static void trackEventStoreNavigationDrawerChartsPressed() {

		getTracker().trackEvent("Navigation Drawer - Store", "Charts");
	}

	public static void trackEventStoreNavigationDrawerGenresPressed() {

		getTracker().trackEvent("Navigation Drawer - Store", "Genres");
	}

	public static void trackEventStoreNavigationDrawerYourWishlistPressed() {

		getTracker().trackEvent("Navigation Drawer - Store", "Your Wishlist");
	}

	public static void trackEventStoreNavigationDrawerYourMusicPressed() {

		getTracker().trackEvent("Navigation Drawer - Store", "Your Music");
	}

	public static void trackEventStoreNavigationDrawerSettingsPressed() {

		getTracker().trackEvent("Navigation Drawer - Store", "Settings");
	}

	/**
	 * Counterpart of the Store drawer events, under the Your Music drawer category.
	 */
	public static void trackEventYourMusicNavigationDrawerStorePressed() {

		getTracker().trackEvent("Navigation Drawer - Your Music", "Store");
	}

	public static void trackEventYourMusicNavigationDrawerDownloadsPressed() {

		getTracker().trackEvent("Navigation Drawer - Your Music", "Downloads");
	}

	public static void trackEventYourMusicNavigationDrawerYourWishlistPressed() {

		getTracker().trackEvent("Navigation Drawer - Your Music", "Your Wishlist");
	}

	public static void trackEventYourMusicNavigationDrawerSettingsPressed() {

		getTracker().trackEvent("Navigation Drawer - Your Music", "Settings");
	}

	public static void trackEventYourMusicNavigationDrawerOfflineMusicOnlyPressed() {

		getTracker().trackEvent("Navigation Drawer - Your Music", "Offline Music Only Toggle");
	}

	/**
	 * The toggle state is sent as "On" or "Off" under the same action, so one action covers both
	 * directions of the switch.
	 */
	public static void trackEventYourMusicMenuOfflineMusicOnly(boolean enabled) {

		final String state = enabled ? "On" : "Off";
		getTracker().trackEvent("Your Music menu", "Offline music only", state);
	}

	public static void trackEventYourMusicMenuNonBraraTraMusic(boolean enabled) {

		final String state = enabled ? "On" : "Off";
		getTracker().trackEvent("Your Music menu", "Non-7digital music", state);
	}

	public static void trackEventYourMusicMenuSortByAZ() {

		getTracker().trackEvent("Your Music menu", "Sort by", "A - Z");
	}

	public static void trackEventYourMusicMenuSortByRecentlyPurchased() {

		getTracker().trackEvent("Your Music menu", "Sort by", "Recently purchased");
	}

	public static void trackEventYourMusicMenuDownloadAll() {

		getTracker().trackEvent("Your Music menu", "Download all");
	}

	/**
	 * The three see-all events share the "Shop Artist" category and carry the artist name as the
	 * label.
	 */
	public static void trackEventShopArtistTopTracksSeeAll(String artist) {

		getTracker().trackEvent("Shop Artist", "Top tracks see all", artist);
	}

	public static void trackEventShopArtistReleasesSeeAll(String artist) {

		getTracker().trackEvent("Shop Artist", "Albums see all", artist);
	}

	public static void trackEventShopArtistSinglesSeeAll(String artist) {

		getTracker().trackEvent("Shop Artist", "Singles/EPs see all", artist);
	}

	/**
	 * Records a move from one artist page to a similar artist as JSON holding both names. If
	 * serialization fails, the event is still sent with a null label.
	 */
	public static void trackEventShopArtistSimilarArtistPressed(String fromArtist, String toArtist) {

		String label = null;
		try {
			label = getObjectMapper().writeValueAsString(new SimilarArtistLabel(fromArtist, toArtist));
		} catch (Exception e) {
			JSALogUtil.e("error formatting push notification label", e);
		}
		getTracker().trackEvent("Shop Artist", "Similar artist selected", label);
	}

	/**
	 * A null artist throws NullPointerException inside the try. That exception is caught like a
	 * serialization error, so the timing still goes out with a null label.
	 */
	public static void trackTimingShopArtistLoadTime(long value, SDIArtist artist, boolean wifiConnected) {

		String label = null;
		try {
			label = getObjectMapper().writeValueAsString(new ShopArtistLoadTimeLabel(artist.getSdiId(), artist.getName(), wifiConnected));
		} catch (Exception e) {
			JSALogUtil.e("error formatting push notification label", e);
		}
		getTracker().trackTiming("Shop Artist", value, "Load time", label);
	}

	/**
	 * The order here is artist, release, track, which differs from the preview order of release,
	 * artist, track. For example, track "T", release "R" and artist "A" give "A - R - T". Null
	 * parts are dropped.
	 */
	public static void trackEventWishlistAddedToWishlist(String track, String release, String artist) {

		final String label = JSAArrayUtil.join(JSAArrayUtil.filter(new String[]{artist, release, track}, new JSAFilterUtil.NonNullFilterFunction()), " - ");
		getTracker().trackEvent("Wish list", "Added to wish list", label);
	}

	public static void trackEventWishlistAddToWishlistFailure(Exception exception) {

		getTracker().trackEvent("Wish list", "Failed to add to wish list", (exception != null) ? exception.getMessage() : null);
	}

	/**
	 * Only expanding is tracked. A collapse, where expanded is false, sends nothing.
	 */
	public static void trackEventShopReleaseAlbumReviewExpand(boolean expanded) {

		if (expanded) {
			getTracker().trackEvent("Shop release", "Album review expand");
		}
	}

	public static void trackEventShopReleaseReleaseDetailsActionIconPressed(String label) {

		getTracker().trackEvent("Shop release", "Release details action icon pressed", label);
	}

	/**
	 * The error flag takes precedence. When error is true the label is "Error" whatever
	 * isContentReturned says, and otherwise the label reports whether content came back.
	 */
	public static void trackEventShopReleaseYouMightAlsoLikePressed(boolean error, boolean isContentReturned) {

		if (error) {
			getTracker().trackEvent("Shop release", "You might also like pressed", "Error");
		} else {
			if (isContentReturned) {
				getTracker().trackEvent("Shop release", "You might also like pressed", "Content returned");
			} else {
				getTracker().trackEvent("Shop release", "You might also like pressed", "No content returned");
			}
		}
	}

	/**
	 * Same pattern as the artist load time. A null release is caught in the try and the timing is
	 * still sent with a null label.
	 */
	public static void trackTimingShopReleaseLoadTime(long value, SDIPurchasableRelease release, boolean wifiConnected) {

		String label = null;
		try {
			label = getObjectMapper().writeValueAsString(new ShopReleaseLoadTimeLabel(release.getReleaseSdiId(), release.getTitle(), wifiConnected));
		} catch (Exception e) {
			JSALogUtil.e("error formatting push notification label", e);
		}
		getTracker().trackTiming("Shop release", value, "Load time", label);
	}

	public static void trackEventSignUpSuccess() {

		getTracker().trackEvent("Sign up", "Sign up successful");
	}

	/**
	 * Collapses the failure to two labels: "Account already exists" when userNameAlreadyExists is
	 * true, and "Other" for every other cause.
	 */
	public static void trackEventSignUpFailure(boolean userNameAlreadyExists) {

		getTracker().trackEvent("Sign up", "Sign up failed", userNameAlreadyExists ? "Account already exists" : "Other");
	}

	public static void trackEventSignUpError(Exception exception) {

		getTracker().trackEvent("Sign up", "Sign up error", (exception != null) ? exception.getMessage() : null);
	}

	public static void trackEventGear2PlayTrack() {

		getTracker().trackEvent("Gear2", "Play through Gear 2");
	}

	public static void trackEventGear2ConnectionError(String error) {

		getTracker().trackEvent("Gear2", "Connect to Gear 2", error);
	}

	public static void trackEventGear2SendPlaylistSuccessful() {

		getTracker().trackEvent("Gear2", "Send playlist successful");
	}

	/**
	 * Delegates with a null error, so both overloads report under the same action and differ only
	 * in whether a label is present.
	 */
	public static void trackEventGear2SendPlaylistFailed() {

		trackEventGear2SendPlaylistFailed(null);
	}

	public static void trackEventGear2SendPlaylistFailed(String error) {

		getTracker().trackEvent("Gear2", "Send playlist failed", error);
	}

	public static void trackEventSignInSuccess() {

		getTracker().trackEvent("Sign in", "Sign in successful");
	}

	/**
	 * As with sign-up, every failure that is not an incorrect password is reported as "Other".
	 */
	public static void trackEventSignInFailure(boolean passwordIncorrect) {

		getTracker().trackEvent("Sign in", "Sign in failed", passwordIncorrect ? "Incorrect password" : "Other");
	}

	public static void trackEventSignInError(String error) {

		getTracker().trackEvent("Sign in", "Sign in error", error);
	}

	public static void trackEventSignInForgotPassword() {

		getTracker().trackEvent("Sign in", "Forgot password");
	}

	/**
	 * Sign-in server timing. The JSON label holds only the Wi-Fi flag.
	 */
	public static void trackTimingSignInServerResponseTime(long value, boolean wifiConnected) {

		String label = null;
		try {
			label = getObjectMapper().writeValueAsString(new SignInServerResponseTimeLabel(wifiConnected));
		} catch (Exception e) {
			JSALogUtil.e("error formatting push notification label", e);
		}
		getTracker().trackTiming("Sign in", value, "Sign in server response time", label);
	}

	public static void trackEventSignOut(boolean successful) {

		getTracker().trackEvent("Sign out", "Sign out", successful ? "Successful" : "Failed");
	}

	/**
	 * The item kind is the label. The value is 1 when more than one item was selected and 0
	 * otherwise, so a count of 3 gives 1 and a count of 1 or 0 gives 0.
	 */
	public static void trackEventDownloadLongPressArtist(int count) {

		getTracker().trackEvent("Download", "Long press download", "Artist", count > 1 ? 1 : 0);
	}

	public static void trackEventDownloadLongPressRelease(int count) {

		getTracker().trackEvent("Download", "Long press download", "Album", count > 1 ? 1 : 0);
	}

	public static void trackEventDownloadLongPressTrack(int count) {

		getTracker().trackEvent("Download", "Long press download", "Track", count > 1 ? 1 : 0);
	}

	/**
	 * Uses the three-argument trackEvent. LoggedGoogleAnalyticsTracker fills in a value of 0, so a
	 * playlist reads like a single selection.
	 */
	public static void trackEventDownloadLongPressPlaylist() {

		getTracker().trackEvent("Download", "Long press download", "Playlist");
	}

	/**
	 * Sends the download's connection flag and format id as a JSON label.
	 */
	public static void trackEventDownloadTrackSuccess(final boolean wifiConnected, final long formatId) {

		String label = null;
		try {
			label = getObjectMapper().writeValueAsString(new DownloadTrackLabel(wifiConnected, formatId));
		} catch (Exception e) {
			JSALogUtil.e("error formatting push notification label", e);
		}
		getTracker().trackEvent("Download", "Download track successful", label);
	}

	public static void trackEventDownloadTrackPressed() {

		getTracker().trackEvent("Download", "Download track button pressed");
	}

	public static void trackEventDownloadAllOverflowMenuPressed() {

		getTracker().trackEvent("Download", "Your Music main menu - Download all");
	}

	public static void trackEventDownloadAllPressed() {

		getTracker().trackEvent("Download", "Download all button pressed");
	}

	/**
	 * For an HttpResponseException the status code is put before the message. For example, a 404
	 * with message "Not Found" gives "404 - Not Found". Other exceptions send only their message.
	 * cause must be non-null, since its message is read directly.
	 */
	public static void trackEventDownloadFailure(final Exception cause) {

		final String label;
		if (cause instanceof HttpResponseException) {
			final HttpResponseException exception = (HttpResponseException) cause;
			label = exception.getStatusCode() + " - " + cause.getMessage();
		} else {
			label = cause.getMessage();
		}
		getTracker().trackEvent("Download", "Failed", label);
	}

	/**
	 * Uses the same status-and-text form as trackEventDownloadFailure, with a fixed 403 status and
	 * the track name. It is sent under the separate action "Download track failed".
	 */
	public static void trackEventNoDownloadLicenceAvailable(String trackName) {

		getTracker().trackEvent("Download", "Download track failed", "403 - " + trackName);
	}

	/**
	 * Pause, resume, retry and cancel share the Download category and differ only by action.
	 */
	public static void trackEventDownloadPause() {

		getTracker().trackEvent("Download", "Pause");
	}

	public static void trackEventDownloadResume() {

		getTracker().trackEvent("Download", "Resume");
	}

	public static void trackEventDownloadRetry() {

		getTracker().trackEvent("Download", "Retry");
	}

	public static void trackEventDownloadCancel() {

		getTracker().trackEvent("Download", "Cancel");
	}

	/**
	 * The JSON label is built first, then the action is chosen by player type. When type equals
	 * RemoteMediaPlayerType.CHROMECAST the action reads "Cast stream track", otherwise "Play
	 * stream track". type must be non-null because equals is called on it.
	 */
	public static void trackEventPlayStreamTrack(SDIPlayerService.RemoteMediaPlayerType type, boolean wifiConnected, long formatId, boolean cached) {

		String label = null;
		try {
			label = getObjectMapper().writeValueAsString(new PlayStreamTrackLabel(wifiConnected, formatId, cached));
		} catch (Exception e) {
			JSALogUtil.e("error formatting push notification label", e);
		}
		final boolean isCasting = type.equals(SDIPlayerService.RemoteMediaPlayerType.CHROMECAST);
		getTracker().trackEvent("Play", isCasting ? "Cast stream track" : "Play stream track", label);
	}

	/**
	 * Maps the numeric format id to a short label. The label starts at "MP3", and cases 17 and 48
	 * leave it there. Listed ids set their own label, and any other id falls to the range checks
	 * in the default branch.
	 */
	public static void trackEventPlayDownloadedTrack(SDIPlayerService.RemoteMediaPlayerType type, long formatId) {

		String label = "MP3";
		// The switch needs an int, so formatId is narrowed here. The default branch compares the
		// original long value.
		switch ((int) formatId) {
			case 9:
				label = "VID";
				break;
			case 17:
			case 48:
				// these formats keep the default label
				break;
			case 21:
				label = "MP4";
				break;
			case 33:
				label = "AAC";
				break;
			case 45:
			case 52:
			case 57:
			case 58:
			case 60:
			case 61:
			case 62:
				label = "FLAC";
				break;
			default:
				// Ids 72 to 79 and 80 to 87 map to the two range labels. For example, 75 gets the
				// first, 83 gets the second, and an unlisted id such as 100 gets an empty label.
				label = formatId >= 72 && formatId <= 79 ? "MQA" : formatId >= 80 && formatId <= 87 ? "MQA Studio" : "";
				break;
		}
		final boolean isCasting = type.equals(SDIPlayerService.RemoteMediaPlayerType.CHROMECAST);
		getTracker().trackEvent("Play", isCasting ? "Cast downloaded track" : "Play downloaded track", label);
	}

	/**
	 * For local tracks the title is the only label. The action names the file as local rather than
	 * as a catalogue item.
	 */
	public static void trackEventPlayLocalTrack(SDIPlayerService.RemoteMediaPlayerType type, String title) {

		final boolean isCasting = type.equals(SDIPlayerService.RemoteMediaPlayerType.CHROMECAST);
		getTracker().trackEvent("Play", isCasting ? "Cast non-7digital local track" : "Play non-7digital local track", title);
	}

	/**
	 * Same cast-or-play action choice as the stream and downloaded variants, with the track title
	 * as label.
	 */
	public static void trackEventPlayPreviewTrack(SDIPlayerService.RemoteMediaPlayerType type, String trackTitle) {

		final boolean isCasting = type.equals(SDIPlayerService.RemoteMediaPlayerType.CHROMECAST);
		getTracker().trackEvent("Play", isCasting ? "Cast preview track" : "Play preview track", trackTitle);
	}

	/**
	 * The three shuffle floating-button events differ only by action text naming the list that was
	 * shuffled.
	 */
	public static void trackEventPlayShuffleTracksFabPressed() {

		getTracker().trackEvent("Play", "Shuffle All FAB: Your Music Tracks");
	}

	public static void trackEventPlayShufflePlaylistsFabPressed() {

		getTracker().trackEvent("Play", "Shuffle All FAB: Playlists");
	}

	public static void trackEventPlayShuffleArtistFabPressed() {

		getTracker().trackEvent("Play", "Shuffle All FAB: Your Music Artist");
	}

	public static void trackEventPlayAlbumYourMusicFabPressed() {

		getTracker().trackEvent("Play", "Play Album FAB: Your Music album details screen");
	}

	public static void trackEventPlayAlbumStoreFabPressed() {

		getTracker().trackEvent("Play", "Play All: Store album details screen");
	}

	public static void trackEventPlayOverflowMenuPressed() {

		getTracker().trackEvent("Play", "Menu play");
	}

	public static void trackEventPlayShuffleOverflowMenuPressed() {

		getTracker().trackEvent("Play", "Menu shuffle");
	}

	/**
	 * Same 0-or-1 value scheme as the long-press download events. For example, a count of 2 gives
	 * 1.
	 */
	public static void trackEventPlayLongPressArtist(int count) {

		getTracker().trackEvent("Play", "Long press Play", "Artist", count > 1 ? 1 : 0);
	}

	public static void trackEventPlayLongPressRelease(int count) {

		getTracker().trackEvent("Play", "Long press Play", "Album", count > 1 ? 1 : 0);
	}

	public static void trackEventPlayLongPressTrack(int count) {

		getTracker().trackEvent("Play", "Long press Play", "Track", count > 1 ? 1 : 0);
	}

	/**
	 * No value is passed, so the logged tracker sends 0.
	 */
	public static void trackEventPlayLongPressPlaylist() {

		getTracker().trackEvent("Play", "Long press Play", "Playlist");
	}

	public static void trackEventExternalDevicesBluetooth() {

		getTracker().trackEvent("External devices", "Play track to bluetooth");
	}

	public static void trackEventExternalDevicesAndroidAutoConnect() {

		getTracker().trackEvent("External devices", "Android Auto - Connect");
	}

	public static void trackEventExternalDevicesAndroidAutoPlayTrack() {

		getTracker().trackEvent("External devices", "Android Auto - Play track");
	}

	public static void trackEventExternalDevicesPioneerAppRadio() {

		getTracker().trackEvent("External devices", "Play track to Pioneer AppRadio");
	}

	/**
	 * The count becomes a decimal label through concatenation, so 7 gives the label "7". The event
	 * value is left at the default.
	 */
	public static void trackEventPlayQueueAddArtist(int count) {

		getTracker().trackEvent("Play queue", "Queue artist", "" + count + "");
	}

	public static void trackEventPlayQueueAddTrack(int count) {

		getTracker().trackEvent("Play queue", "Queue track", "" + count + "");
	}

	public static void trackEventPlayQueueAddRelease(int count) {

		getTracker().trackEvent("Play queue", "Queue album", "" + count + "");
	}

	/**
	 * Timing for adding tracks to the play queue. The number of tracks is passed as the timing id,
	 * for example "25", so timings can be grouped by batch size.
	 */
	public static void trackTimingPlayQueueAddTracksTime(long millis, int count) {

		getTracker().trackTiming("Play queue", millis, "Add tracks", "" + count + "");
	}

	public static void trackEventPlaylistNewPlaylist() {

		getTracker().trackEvent("Playlist", "New playlist");
	}

	public static void trackEventPlaylistAddArtistsToPlaylist(int count) {

		getTracker().trackEvent("Playlist", "Add item to playlist", "Artist");
	}

	public static void trackEventPlaylistAddReleasesToPlaylist(int count) {

		getTracker().trackEvent("Playlist", "Add item to playlist", "Album");
	}

	public static void trackEventPlaylistAddTracksToPlaylist(int count) {

		getTracker().trackEvent("Playlist", "Add item to playlist", "Track");
	}

	public static void trackEventPlaylistRenamePlaylist() {

		getTracker().trackEvent("Playlist", "Re-name playlist");
	}

	public static void trackEventPlaylistReorderItemInPlaylist() {

		getTracker().trackEvent("Playlist", "Re-order items in a playlist");
	}

	/**
	 * The number of removed items is the label, as a decimal string.
	 */
	public static void trackEventPlaylistDeleteItemsFromPlaylist(int count) {

		getTracker().trackEvent("Playlist", "Delete item from playlist", "" + count + "");
	}

	/**
	 * Playlist counterpart of trackTimingPlayQueueAddTracksTime, with the same count-as-id scheme.
	 */
	public static void trackTimingPlaylistAddTracksTime(long millis, int count) {

		getTracker().trackTiming("Playlist", millis, "Add tracks", "" + count + "");
	}

	public static void trackEventPlaylistPullToRefresh() {

		getTracker().trackEvent("Playlist", "Pull to refresh");
	}

	/**
	 * Both rename events share one action. The label tells apart the two places a rename can start
	 * from.
	 */
	public static void trackEventPlaylistsRenameLongPress() {

		getTracker().trackEvent("Playlists", "Rename", "Long-press menu");
	}

	public static void trackEventPlaylistsRenamePlaylistTracksScreen() {

		getTracker().trackEvent("Playlists", "Rename", "Playlist tracks screen");
	}

	public static void trackEventPlaylistsReorderTracks() {

		getTracker().trackEvent("Playlists", "Reorder tracks");
	}

	/**
	 * Sends an empty label with the 0-or-1 multi-selection value, so removals are split only by
	 * whether more than one track was removed.
	 */
	public static void trackEventPlaylistsRemoveTracks(int count) {

		getTracker().trackEvent("Playlists", "Remove track from playlist", "", count > 1 ? 1 : 0);
	}

	public static void trackEventAddToOverflowMenuPressed() {

		getTracker().trackEvent("Add to", "Menu Add to");
	}

	public static void trackEventAddToLongPress(int count) {

		getTracker().trackEvent("Add to", "Long press Add to");
	}

	/**
	 * Shared by the three artist wrappers below. The destination name becomes the label, the item
	 * kind is the action, and more than one selected item gives a value of 1.
	 */
	private static void trackEventAddToLongPressArtist(int count, String pageName) {

		getTracker().trackEvent("Add to", "Artist", pageName, count > 1 ? 1 : 0);
	}

	public static void trackEventAddToLongPressArtistPlayQueue(int count) {

		trackEventAddToLongPressArtist(count, "Play Queue");
	}

	public static void trackEventAddToLongPressArtistNewPlaylist(int count) {

		trackEventAddToLongPressArtist(count, "New Playlist");
	}

	public static void trackEventAddToLongPressArtistExistingPlaylist(int count) {

		trackEventAddToLongPressArtist(count, "Existing Playlist");
	}

	/**
	 * Album counterpart of trackEventAddToLongPressArtist, used by the three release wrappers.
	 */
	private static void trackEventAddToLongPressRelease(int count, String pageName) {

		getTracker().trackEvent("Add to", "Album", pageName, count > 1 ? 1 : 0);
	}

	public static void trackEventAddToLongPressReleasePlayQueue(int count) {

		trackEventAddToLongPressRelease(count, "Play Queue");
	}

	public static void trackEventAddToLongPressReleaseNewPlaylist(int count) {

		trackEventAddToLongPressRelease(count, "New Playlist");
	}

	public static void trackEventAddToLongPressReleaseExistingPlaylist(int count) {

		trackEventAddToLongPressRelease(count, "Existing Playlist");
	}

	/**
	 * Track counterpart, used by the three track wrappers.
	 */
	private static void trackEventAddToLongPressTrack(int count, String pageName) {

		getTracker().trackEvent("Add to", "Track", pageName, count > 1 ? 1 : 0);
	}

	public static void trackEventAddToLongPressTrackPlayQueue(int count) {

		trackEventAddToLongPressTrack(count, "Play Queue");
	}

	public static void trackEventAddToLongPressTrackNewPlaylist(int count) {

		trackEventAddToLongPressTrack(count, "New Playlist");
	}

	public static void trackEventAddToLongPressTrackExistingPlaylist(int count) {

		trackEventAddToLongPressTrack(count, "Existing Playlist");
	}

	/**
	 * Same label and 0-or-1 value scheme as the long-press download and play events, under the
	 * Delete category.
	 */
	public static void trackEventDeleteLongPressArtist(int count) {

		getTracker().trackEvent("Delete", "Long press delete", "Artist", count > 1 ? 1 : 0);
	}

	public static void trackEventDeleteLongPressRelease(int count) {

		getTracker().trackEvent("Delete", "Long press delete", "Album", count > 1 ? 1 : 0);
	}

	public static void trackEventDeleteLongPressTrack(int count) {

		getTracker().trackEvent("Delete", "Long press delete", "Track", count > 1 ? 1 : 0);
	}

	public static void trackEventDeleteLongPressPlaylist() {

		getTracker().trackEvent("Delete", "Long press delete", "Playlist");
	}

	public static void trackEventDeleteSettingsDeleteAllDownloads() {

		getTracker().trackEvent("Delete", "Settings delete all downloads");
	}

	/**
	 * The caller supplies the label naming which action icon was tapped.
	 */
	public static void trackEventPlayerActionIconPressed(String label) {

		getTracker().trackEvent("Player full screen", "Action icon pressed", label);
	}

	public static void trackEventPlayerPlayQueueIconPressed() {

		getTracker().trackEvent("Player full screen", "Play queue icon pressed");
	}

	public static void trackEventPlayerShufflePressed() {

		getTracker().trackEvent("Player full screen", "Shuffle selected");
	}

	public static void trackEventPlayerRepeatAllSelected() {

		getTracker().trackEvent("Player full screen", "Repeat all selected");
	}

	public static void trackEventPlayerRepeatOneSelected() {

		getTracker().trackEvent("Player full screen", "Repeat one selected");
	}

	public static void trackEventYourMusicRefreshPullToRefresh() {

		getTracker().trackEvent("Your Music refresh", "Pull to refresh");
	}

	public static void trackEventYourMusicRefreshMenuRefresh() {

		getTracker().trackEvent("Your Music refresh", "Menu refresh");
	}

	/**
	 * The raw count goes into the JSON label together with type and action. Unlike the other
	 * long-press events, this one does not reduce the count to 0 or 1.
	 */
	public static void trackEventYourMusicOtherLongPressRow(String type, String action, int count) {

		String label = null;
		try {
			label = getObjectMapper().writeValueAsString(new LongPressRowLabel(type, action, count));
		} catch (Exception e) {
			JSALogUtil.e("error formatting push notification label", e);
		}
		getTracker().trackEvent("Your Music other", "Long-press row", label);
	}

	/**
	 * Records which screen's menu dots were tapped and what action followed, as JSON.
	 */
	public static void trackEventYourMusicOtherTapOnMenuDots(String screen, String action) {

		String label = null;
		try {
			label = getObjectMapper().writeValueAsString(new TapOnMenuDotsLabel(screen, action));
		} catch (Exception e) {
			JSALogUtil.e("error formatting push notification label", e);
		}
		getTracker().trackEvent("Your Music other", "Tap on menu dots", label);
	}

	public static void trackEventYourMusicOtherSearch(String query) {

		getTracker().trackEvent("Your Music other", "Search", query);
	}

	/**
	 * The dialog answer is reported as "Yes" or "No".
	 */
	public static void trackEventYourMusicOtherShowLocalMusicDialog(boolean positiveButtonSelected) {

		getTracker().trackEvent("Your Music other", "Show local music dialog", positiveButtonSelected ? "Yes" : "No");
	}

	public static void trackEventYourMusicOtherAutoUpgradeDialog(boolean positiveButtonSelected) {

		getTracker().trackEvent("Your Music other", "Auto upgrade to high quality dialog", positiveButtonSelected ? "Yes" : "No");
	}

	public static void trackEventOtherMenuActionsShareOverflowMenuPressed() {

		getTracker().trackEvent("Other menu actions", "Share");
	}

	public static void trackEventOtherMenuActionsShopForArtistOverflowMenuPressed() {

		getTracker().trackEvent("Other menu actions", "Shop for artist");
	}

	/**
	 * The username is sent unchanged as the label.
	 */
	public static void trackEventSettingsLastFmScrobbling(String username) {

		getTracker().trackEvent("Settings", "Last.fm scrobbling", username);
	}

	public static void trackEventSettingsStreamViaWifiOnly(boolean checked) {

		getTracker().trackEvent("Settings", "Stream via Wi-Fi only", checked ? "On" : "Off");
	}

	public static void trackEventSettingsCacheStreamedMusic(boolean checked) {

		getTracker().trackEvent("Settings", "Cache streamed music", checked ? "On" : "Off");
	}

	public static void trackEventSettingsGaplessPlayback(boolean enabled) {

		getTracker().trackEvent("Settings", "Gapless playback", enabled ? "On" : "Off");
	}

	public static void trackEventSettingsClearStreamCache() {

		getTracker().trackEvent("Settings", "Clear stream cache");
	}

	public static void trackEventSettingsDownloadOverWifiOnly(boolean checked) {

		getTracker().trackEvent("Settings", "Download over Wi-Fi only", checked ? "On" : "Off");
	}

	public static void trackEventSettingsDownloadFlacIfAvailable(boolean checked) {

		getTracker().trackEvent("Settings", "Download FLAC if available", checked ? "On" : "Off");
	}

	/**
	 * The caller's format label is passed through as given.
	 */
	public static void trackEventSettingsPreferredDownloadFormat(String label) {

		getTracker().trackEvent("Settings", "Preferred download format", label);
	}

	/**
	 * Reports the quality chosen for mobile data: "High" when checked, "Low" otherwise.
	 */
	public static void trackEventSettingsHighQualityDownloadOverCellularNetwork(boolean checked) {

		getTracker().trackEvent("Settings", "Download quality over mobile internet", checked ? "High" : "Low");
	}

	public static void trackEventSettingsAutoUpgradeToHighQualityOverWifi(boolean checked) {

		getTracker().trackEvent("Settings", "Auto upgrade to high quality over Wi-Fi", checked ? "On" : "Off");
	}

	public static void trackEventSettingsViewDownloadQueue() {

		getTracker().trackEvent("Settings", "View download queue");
	}

	public static void trackEventSettingsMusicSortOrder(final String sortOrderTitle) {

		getTracker().trackEvent("Settings", "Music sort order", sortOrderTitle);
	}

	public static void trackEventSettingsUseLockScreenWidget(boolean checked) {

		getTracker().trackEvent("Settings", "Use lock screen widget", checked ? "On" : "Off");
	}

	public static void trackEventSettingsShowLocalMusic(boolean checked) {

		getTracker().trackEvent("Settings", "Show local music", checked ? "On" : "Off");
	}

	public static void trackEventSettingsShowPromotionNotifications(boolean checked) {

		getTracker().trackEvent("Settings", "Notifications - receive promo notifications", checked ? "On" : "Off");
	}

	public static void trackEventSettingsRefreshLocalMusic() {

		getTracker().trackEvent("Settings", "Scan local music");
	}

	public static void trackEventSettingsSyncLockerMusic() {

		getTracker().trackEvent("Settings", "Sync all 7digital music");
	}

	public static void trackEventSettingsDeleteSongsOnDevice() {

		getTracker().trackEvent("Settings", "Delete songs on device");
	}

	public static void trackEventSettingsViewStorageLocations() {

		getTracker().trackEvent("Settings", "View storage locations");
	}

	/**
	 * Custom storage takes precedence. Otherwise preferredStorage chooses "Internal" when true or
	 * "External" when false, so (false, true) gives "Internal".
	 */
	public static void trackEventSettingsUpdateStorageLocation(boolean customStorage, boolean preferredStorage) {

		getTracker().trackEvent("Settings", "Storage location", customStorage ? "Custom" : preferredStorage ? "Internal" : "External");
	}

	/**
	 * The label reads previous then new. For example, switching from "GB" to "US" gives "GB > US".
	 */
	public static void trackEventSettingsCountryChanged(String newCountry, String previousCountry) {

		getTracker().trackEvent("Settings", "Country selected", previousCountry + " > " + newCountry);
	}

	public static void trackEventSettingsClearShopCache() {

		getTracker().trackEvent("Settings", "Clear shop cache");
	}

	public static void trackEventSettingsAbout() {

		getTracker().trackEvent("Settings", "About");
	}

	public static void trackEventSettingsHelp() {

		getTracker().trackEvent("Settings", "Help");
	}

	public static void trackEventHomeScreenWidgetPlayPauseTrack() {

		getTracker().trackEvent("Home screen widget", "Play/Pause track");
	}

	public static void trackEventHomeScreenWidgetNextTrack() {

		getTracker().trackEvent("Home screen widget", "Next track");
	}

	/**
	 * The label embeds the count. For example, 4 pages gives "Scroll page count: 4". The three
	 * chart events differ only by action.
	 */
	public static void trackEventChartsTopAlbumsScrollPage(int pages) {

		getTracker().trackEvent("Charts", "Top albums", "Scroll page count: " + pages);
	}

	public static void trackEventChartsTopArtistsScrollPage(int pages) {

		getTracker().trackEvent("Charts", "Top artists", "Scroll page count: " + pages);
	}

	public static void trackEventChartsTopTracksScrollPage(int pages) {

		getTracker().trackEvent("Charts", "Top tracks", "Scroll page count: " + pages);
	}

	/**
	 * Reads the external track id and title from the playable item inside the try. A null item is
	 * therefore caught, and the timing is still sent with a null label.
	 */
	public static void trackTimingPlaybackStreamTrackLoadTime(long value, SDIPlayableItem item, boolean wifiConnected, long formatId) {

		String label = null;
		try {
			label = getObjectMapper().writeValueAsString(new PlaybackStreamTrackLoadTimeLabel(item.getExternalTrackId(), item.getTrackTitle(), wifiConnected, formatId));
		} catch (Exception e) {
			JSALogUtil.e("error formatting push notification label", e);
		}
		getTracker().trackTiming("Playback", value, "Stream track load time", label);
	}

	/**
	 * Downloaded-track counterpart of the stream load timing. The label has no connection flag.
	 */
	public static void trackTimingPlaybackDownloadedTrackLoadTime(long value, SDIPlayableItem item, long formatId) {

		String label = null;
		try {
			label = getObjectMapper().writeValueAsString(new PlaybackDownloadTrackLoadTimeLabel(item.getExternalTrackId(), item.getTrackTitle(), formatId));
		} catch (Exception e) {
			JSALogUtil.e("error formatting push notification label", e);
		}
		getTracker().trackTiming("Playback", value, "Downloaded track load time", label);
	}

	/**
	 * The action is one of two fixed event codes chosen by the flag, and no label is sent.
	 */
	public static void trackAppRadioConnected(boolean connected) {

		getTracker().trackEvent("AppRadio", connected ? "EVENT_CODE_APPRADIO_CONNECTED" : "EVENT_CODE_APPRADIO_DISCONNECTED");
	}

	public static void trackAppRadioAdvancedModeEnabled(boolean enabled) {

		getTracker().trackEvent("AppRadio", enabled ? "EVENT_CODE_APPRADIO_ADVANCED_MODE_ENABLED" : "EVENT_CODE_APPRADIO_ADVANCED_MODE_DISABLED");
	}

	/**
	 * Sent with a null id, so the app load time carries no label.
	 */
	public static void trackTimingApplicationLoadTime(long value) {

		getTracker().trackTiming("Application", value, "Load time", null);
	}

	/**
	 * The label is built with getBasicFormat, not the mapper. Any exception from formatting the
	 * date or joining the fields is caught, and the event then goes out with a null label.
	 */
	public static void trackEventPushNotificationMessageDisplayed(String messageType, String countryCode, String target, String messageTitle, String messageText, Calendar date) {

		String label = null;
		try {
			label = new PushNotificationLabel(messageType, countryCode, target, messageTitle, messageText, date).getBasicFormat();
		} catch (Exception e) {
			JSALogUtil.e("error formatting push notification label", e);
		}
		getTracker().trackEvent("Push Notifications", "Message displayed", label);
	}

	/**
	 * Identical to the displayed event except for the action.
	 */
	public static void trackEventPushNotificationMessageOpened(String messageType, String countryCode, String target, String messageTitle, String messageText, Calendar date) {

		String label = null;
		try {
			label = new PushNotificationLabel(messageType, countryCode, target, messageTitle, messageText, date).getBasicFormat();
		} catch (Exception e) {
			JSALogUtil.e("error formatting push notification label", e);
		}
		getTracker().trackEvent("Push Notifications", "Message opened", label);
	}

	/**
	 * Identical to the displayed event except for the action.
	 */
	public static void trackEventPushNotificationMessageDismissed(String messageType, String countryCode, String target, String messageTitle, String messageText, Calendar date) {

		String label = null;
		try {
			label = new PushNotificationLabel(messageType, countryCode, target, messageTitle, messageText, date).getBasicFormat();
		} catch (Exception e) {
			JSALogUtil.e("error formatting push notification label", e);
		}
		getTracker().trackEvent("Push Notifications", "Message dismissed", label);
	}

	/**
	 * Reports the Play services status as the action and its version as the label. For example, an
	 * OUT_OF_DATE result gives action "Out of date" with the installed version, and UNAVAILABLE
	 * gives "Unavailable" with "N/A".
	 */
	public static void trackEventPlayServicesVersion(Context context) {

		final SDIGooglePlayServicesUtil.PlayServicesResult result = SDIGooglePlayServicesUtil.checkPlayServices(context);

		// These defaults serve the AVAILABLE case, which changes only the version. UNAVAILABLE
		// keeps version as "N/A".
		String action = "Available";
		String version = "N/A";

		switch (result) {

			case AVAILABLE: {
				version = SDIGooglePlayServicesUtil.getPlayServicesVersion(context);
				break;
			}

			case OUT_OF_DATE: {
				action = "Out of date";
				version = SDIGooglePlayServicesUtil.getPlayServicesVersion(context);
				break;
			}

			case UNAVAILABLE: {
				action = "Unavailable";
				break;
			}
		}

		getTracker().trackEvent("Play services", action, version);
	}

	/**
	 * Fan-out tracker. Each call is forwarded to every wrapped tracker in list order, one after
	 * another. An exception from one tracker stops delivery to the trackers after it for that
	 * call.
	 */
	public static class ProxyAnalyticsTracker implements AnalyticsTracker {

		private final List<AnalyticsTracker> mTrackers;

		/**
		 * The order of the arguments is the order in which the trackers are called.
		 */
		public ProxyAnalyticsTracker(AnalyticsTracker... trackers) {

			mTrackers = JSAArrayUtil.toArrayList(trackers);
		}

		@Override
		public void trackPageView(String screen) {

			for (AnalyticsTracker tracker : mTrackers) {
				tracker.trackPageView(screen);
			}
		}

		@Override
		public void trackPageView(String screen, boolean ignoreRepeat) {

			for (AnalyticsTracker tracker : mTrackers) {
				tracker.trackPageView(screen, ignoreRepeat);
			}
		}

		@Override
		public void trackUser(String userId) {

			for (AnalyticsTracker tracker : mTrackers) {
				tracker.trackUser(userId);
			}
		}

		@Override
		public void trackEvent(String category, String action, String label) {

			for (AnalyticsTracker tracker : mTrackers) {
				tracker.trackEvent(category, action, label);
			}
		}

		@Override
		public void trackEvent(String category, String action, String label, long value) {

			for (AnalyticsTracker tracker : mTrackers) {
				tracker.trackEvent(category, action, label, value);
			}
		}

		@Override
		public void trackEvent(String category, String action) {

			for (AnalyticsTracker tracker : mTrackers) {
				tracker.trackEvent(category, action);
			}
		}

		@Override
		public void trackPurchase(PurchaseTransaction transaction, List<PurchaseItem> purchaseItems) {

			for (AnalyticsTracker tracker : mTrackers) {
				tracker.trackPurchase(transaction, purchaseItems);
			}
		}

		@Override
		public void trackTiming(String category, long millis, String variable, String id) {

			for (AnalyticsTracker tracker : mTrackers) {
				tracker.trackTiming(category, millis, variable, id);
			}
		}
	}

	/**
	 * Turns each AnalyticsTracker call into a map from SDIGoogleAnalyticsUtil and sends it through
	 * mGoogleTracker. When SDIApplication.isDebuggingLogAnalytics() is true, each hit is also
	 * written to the verbose log under the TAG tag.
	 */
	public static class LoggedGoogleAnalyticsTracker implements AnalyticsTracker {

		private static final String LEGACY_TAG = "legacy analytics";
		private static final String TAG = "logged analytics";

		private final SDIGoogleAnalyticsUtil.ITracker mGoogleTracker;
		/**
		 * Last screen actually sent, used to drop repeats. It starts as null, so the first page
		 * view is always sent because equals against null is false.
		 */
		private String mLastPageView;

		private final Context mContext;

		/**
		 * uaCode is passed only to SDIGoogleAnalyticsUtil.buildTracker. The context is kept for
		 * getDeviceSize.
		 */
		public LoggedGoogleAnalyticsTracker(Context context, String uaCode) {

			mGoogleTracker = SDIGoogleAnalyticsUtil.buildTracker(context, uaCode);
			mContext = context;
		}

		/**
		 * The one-argument form always suppresses repeats.
		 */
		@Override
		public void trackPageView(String screen) {

			trackPageView(screen, true);
		}

		/**
		 * With ignoreRepeat set, "Home" followed by "Home" sends one view, while "Home", "Shop",
		 * "Home" sends all three. mLastPageView is updated only when a view is sent. screen must
		 * be non-null when ignoreRepeat is true.
		 */
		@Override
		public void trackPageView(String screen, boolean ignoreRepeat) {

			if (ignoreRepeat && screen.equals(mLastPageView)) {
				return;
			}
			mLastPageView = screen;
			trackGoogleAnalyticsPageView(screen);
		}

		@Override
		public void trackUser(String userId) {

			trackGoogleAnalyticsUser(userId);
		}

		/**
		 * Chains to the three-argument form with a null label, which in turn passes a value of 0.
		 * All event overloads end up in trackGoogleAnalyticsEvent.
		 */
		@Override
		public void trackEvent(String category, String action) {

			trackEvent(category, action, null);
		}

		@Override
		public void trackEvent(String category, String action, String label) {

			trackEvent(category, action, label, 0);
		}

		@Override
		public void trackEvent(String category, String action, String label, long value) {

			trackGoogleAnalyticsEvent(category, action, label, value);
		}

		@Override
		public void trackPurchase(PurchaseTransaction transaction, List<PurchaseItem> purchaseItems) {

			trackGoogleAnalyticsPurchase(transaction, purchaseItems);
		}

		@Override
		public void trackTiming(String category, long millis, String variable, String id) {

			trackGoogleAnalyticsTiming(category, millis, variable, id);
		}

		/**
		 * Stores the id under the "&uid" key on mGoogleTracker. No hit is sent here.
		 */
		private void trackGoogleAnalyticsUser(String uid) {

			if (SDIApplication.isDebuggingLogAnalytics()) {
				JSALogUtil.v("userId: " + uid, TAG);
			}
			mGoogleTracker.set("&uid", uid);
		}

		/**
		 * createAppView takes no screen argument, so the screen reaches the tracker only through
		 * setPage, which is called before the map is sent.
		 */
		private void trackGoogleAnalyticsPageView(String screen) {

			if (SDIApplication.isDebuggingLogAnalytics()) {
				JSALogUtil.v("screen: " + screen, TAG);
			}
			mGoogleTracker.setPage(screen);
			final Map<String, String> view = SDIGoogleAnalyticsUtil.createAppView();
			mGoogleTracker.send(view);
		}

		/**
		 * The debug log line shows all four fields. The map is then built and sent as one event
		 * hit.
		 */
		private void trackGoogleAnalyticsEvent(String category, String action, String label, long count) {

			if (SDIApplication.isDebuggingLogAnalytics()) {
				JSALogUtil.v("category: " + category + ", action: " + action + ", label: " + label + ", value: " + count, TAG);
			}
			final Map<String, String> event = SDIGoogleAnalyticsUtil.createEvent(category, action, label, count);
			mGoogleTracker.send(event);
		}

		/**
		 * Sends one transaction hit, then one item hit per purchase item, each carrying the
		 * transaction id so items link to their transaction. A null transaction throws
		 * IllegalArgumentException. purchaseItems must be non-null for the loop to run.
		 */
		private void trackGoogleAnalyticsPurchase(PurchaseTransaction transaction, List<PurchaseItem> purchaseItems) {

			if (transaction == null) {
				throw new IllegalArgumentException();
			}

			// Read once so that the transaction and all its items are logged, or not logged,
			// together.
			final boolean logAnalytics = SDIApplication.isDebuggingLogAnalytics();

			if (logAnalytics) {
				JSALogUtil.v("transaction: " + transaction.toString(), TAG);
			}
			mGoogleTracker.send(SDIGoogleAnalyticsUtil.createTransaction(transaction.mId, transaction.mStoreId, transaction.mRevenue, transaction.mTax, transaction.mShipping, transaction.mCurrencyCode));

			for (PurchaseItem item : purchaseItems) {
				if (logAnalytics) {
					JSALogUtil.v("transaction item: " + item.toString(), TAG);
				}
				mGoogleTracker.send(SDIGoogleAnalyticsUtil.createItem(transaction.mId, item.mName, item.mId, item.mCategory.mTitle, item.mPrice, item.mQuantity, item.mCurrencyCode));
			}
		}

		/**
		 * Rejects a null category or negative milliseconds with IllegalArgumentException before
		 * anything is logged or sent. This is the check that a negative value from any timing
		 * method in this class runs into.
		 */
		public void trackGoogleAnalyticsTiming(String category, long millis, String variable, String id) {

			if (category == null || millis < 0) {
				throw new IllegalArgumentException();
			}
			if (SDIApplication.isDebuggingLogAnalytics()) {
				JSALogUtil.v("timing: " + category + " " + millis + " " + variable + " " + id, TAG);
			}
			final Map<String, String> timing = SDIGoogleAnalyticsUtil.createTiming(category, millis, variable, id);
			mGoogleTracker.send(timing);
		}

		/**
		 * Masking screenLayout with SCREENLAYOUT_SIZE_MASK keeps only the size bits. Any size
		 * outside the four named constants, such as SCREENLAYOUT_SIZE_UNDEFINED, maps to
		 * "undefined".
		 */
		private String getDeviceSize() {

			final String deviceSize;
			switch (mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
				case Configuration.SCREENLAYOUT_SIZE_SMALL:
					deviceSize = "small";
					break;
				case Configuration.SCREENLAYOUT_SIZE_NORMAL:
					deviceSize = "normal";
					break;
				case Configuration.SCREENLAYOUT_SIZE_LARGE:
					deviceSize = "large";
					break;
				case Configuration.SCREENLAYOUT_SIZE_XLARGE:
					deviceSize = "xlarge";
					break;
				default:
					deviceSize = "undefined";
					break;
			}
			return deviceSize;
		}
	}

	/**
	 * Immutable transaction data. LoggedGoogleAnalyticsTracker reads its fields directly, and
	 * toString is used only in the debug log.
	 */
	public static class PurchaseTransaction {

		private final String mId;
		private final String mStoreId;
		private final double mRevenue;
		private final double mTax;
		private final double mShipping;
		private final String mCurrencyCode;

		/**
		 * The id and store id must be non-null. The id is reused as the key for every item hit of
		 * the purchase. Revenue, tax and shipping are not range-checked, and currencyCode may be
		 * null.
		 */
		public PurchaseTransaction(String id, String storeId, double revenue, double tax, double shipping, String currencyCode) {

			if (id == null) {
				throw new IllegalArgumentException("transaction id cannot be null");
			}
			if (storeId == null) {
				throw new IllegalArgumentException("transaction store id cannot be null");
			}
			mId = id;
			mStoreId = storeId;
			mRevenue = revenue;
			mTax = tax;
			mShipping = shipping;
			mCurrencyCode = currencyCode;
		}

		/**
		 * The format matches the debug log output, for example "id:t1, store:s, revenue:9.99,
		 * tax:0.0, shipping:0.0, currency:GBP".
		 */
		@Override
		public String toString() {

			return "id:" + mId + ", store:" + mStoreId + ", revenue:" + mRevenue + ", tax:" + mTax + ", shipping:" + mShipping + ", currency:" + mCurrencyCode;
		}
	}

	/**
	 * One line of a purchase. Its category supplies the string sent as the item category.
	 */
	public static class PurchaseItem {

		private final String mId;
		private final String mName;
		private final PurchaseItemCategory mCategory;
		private final double mPrice;
		private final long mQuantity;
		private final String mCurrencyCode;

		/**
		 * The id, name and category must be non-null. The category is required because
		 * trackGoogleAnalyticsPurchase dereferences it to read mTitle. Price and quantity are not
		 * checked, and currencyCode may be null.
		 */
		public PurchaseItem(String id, String name, PurchaseItemCategory category, double price, long quantity, String currencyCode) {

			if (id == null) {
				throw new IllegalArgumentException("item id cannot be null");
			}
			if (name == null) {
				throw new IllegalArgumentException("item name cannot be null");
			}
			if (category == null) {
				throw new IllegalArgumentException("category cannot be null");
			}
			mId = id;
			mName = name;
			mCategory = category;
			mPrice = price;
			mQuantity = quantity;
			mCurrencyCode = currencyCode;
		}

		/**
		 * Used only for debug logging, and the category is left out of the text.
		 */
		@Override
		public String toString() {

			return "id:" + mId + ", name:" + mName + ", price:" + mPrice + ", quantity:" + mQuantity + ", currency:" + mCurrencyCode;
		}
	}
}
