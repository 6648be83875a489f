/*
 * Holds the fixed strings and int codes that the app passes when it records analytics: screen
 * names, plus per-category sets of a CATEGORY name with its action, label and timing-action
 * strings. AnalyticsScreen stands alone. Every AnalyticsCategory... class extends
 * AnalyticsGenerics and implements the empty AnalyticsCategory interface, so shared labels such as
 * LABEL_SUCCESS can be read through any category, as in AnalyticsCategoryBuy.LABEL_SUCCESS.
 * DownloadButtonPage is an enum whose constants each carry a display label. Nothing here holds
 * changing state or needs a call order, and apart from the enum's per-constant label every field
 * is a static final value fixed at compile time.
 */
package uk.co.braratra.android.library;

/**
 * Serves only as a namespace: it declares no fields or methods of its own, so callers reach
 * everything through nested names such as SDIAnalyticConstants.AnalyticsScreen.SHOP_HOME. Because
 * every String here is a static final literal, Java inlines it into the calling class at compile
 * time, so changing a value takes effect only in classes that are recompiled against it.
 */
public class SDIAnalyticConstants
{
    // Analytic Category
    public interface AnalyticsCategory {
    }

    /**
     * Screen-name strings. This class is final and does not extend AnalyticsGenerics, so none of
     * the shared LABEL_ fields can be reached through it. The recorded text is the value, not the
     * constant name, so renaming a constant leaves the reported string unchanged while editing a
     * literal changes it.
     */
    public static final class AnalyticsScreen {
        /**
         * The shop screens use values that start with "Shop", while the view-all screens further
         * down start with "Store"; one prefix alone does not mark every shop screen.
         */
        public static final String SHOP_HOME = "Shop home";
        public static final String SHOP_BESTSELLERS = "Shop bestsellers";
        public static final String SHOP_TOP_TRACKS = "Shop top tracks";
        public static final String SHOP_TOP_ALBUMS = "Shop top albums";
        public static final String SHOP_TOP_ARTISTS = "Shop top artists";
        public static final String SHOP_NEW_RELEASES = "Shop new releases";
        public static final String SHOP_PREORDERS = "Shop pre-orders";
        public static final String SHOP_NEW_TRACKS = "Shop new tracks";
        public static final String SHOP_RECOMMENDED = "Shop recommended";
        public static final String SHOP_CLASSIC_ALBUMS = "Shop classic albums";
        public static final String SHOP_HD = "Shop hd";
        public static final String SHOP_SALE = "Shop sale";
        public static final String SHOP_FEATURED = "Shop featured";
        /**
         * From here to the search view-all entries most values use the "Store ... - view all"
         * form, and the search variants end in "- all albums", "- all tracks" and "- all artists"
         * instead.
         */
        public static final String SHOP_ARTIST_MUSIC = "Store artist details";
        public static final String SHOP_ARTIST_TRACKS_VA = "Store artist tracks - view all";
        public static final String SHOP_ARTIST_SINGLES_VA = "Store artist singles - view all";
        public static final String SHOP_ARTIST_ALBUMS_VA = "Store artist albums - view all";
        public static final String SHOP_RELEASE_DETAILS = "Shop release details";
        /**
         * This value has no "Shop" or "Store" prefix, so it stays distinct from
         * YOUR_MUSIC_SEARCH_RESULTS ("Your music search results") only by the extra words in that
         * value.
         */
        public static final String SHOP_SEARCH_RESULTS = "Search results";
        public static final String SHOP_CHARTS = "Shop charts";
        public static final String SHOP_NEW_RELEASES_VA = "Store new releases - view all";
        public static final String SHOP_HD_VA = "Store hd - view all";
        public static final String SHOP_FEATURED_VA = "Store featured - view all";
        public static final String SHOP_FUTURE_RELEASES_VA = "Store future releases - view all";
        public static final String SHOP_NEW_TRACKS_VA = "Store new tracks - view all";
        public static final String SHOP_SEARCH_RESULTS_ALBUMS_VA = "Store search results - all albums";
        public static final String SHOP_SEARCH_RESULTS_TRACKS_VA = "Store search results - all tracks";
        public static final String SHOP_SEARCH_RESULTS_ARTISTS_VA = "Store search results - all artists";

        /**
         * Artist screens. These values mix the "Shop" and "Store" prefixes, so each must be
         * matched by its exact text.
         */
        public static final String SHOP_ARTIST_TRACKS = "Shop artist biography";
        public static final String SHOP_ARTIST_BIOGRAPHY = "Store artist biography - view all";
        public static final String SHOP_ARTIST_SIMILAR = "Shop artist similar";
        public static final String SHOP_ARTIST_ALBUMS = "Shop artist main";
        public static final String SHOP_GENRES = "Shop genres";

        /**
         * Genre screens, split into a releases list and an artists list.
         */
        public static final String SHOP_GENRE_RELEASES = "Shop genre releases";
        public static final String SHOP_GENRE_ARTISTS = "Shop genre artists";

        /**
         * "Sign in" and "Sign up" are also the CATEGORY values of AnalyticsCategorySignIn and
         * AnalyticsCategorySignUp, so a bare string compare cannot tell a screen name from a
         * category name.
         */
        public static final String SIGN_IN = "Sign in";
        public static final String SIGN_UP = "Sign up";

        /**
         * "Play queue" here equals AnalyticsCategoryPlayQueue.CATEGORY and the label of
         * DownloadButtonPage.LABEL_PAGE_PLAY_QUEUE, and these three are separate constants with
         * equal text.
         */
        public static final String FULL_SCREEN_PLAYER = "Full screen player";
        public static final String PLAY_QUEUE = "Play queue";

        /**
         * "Recently downloaded" is also the value of
         * AnalyticsCategorySettings.LABEL_SORT_TYPE_RECENTLY_DOWNLOADED.
         */
        public static final String DOWNLOADS = "Downloads";
        public static final String DOWNLOADS_RECENT = "Recently downloaded";

        /**
         * Screens of the user's own library. They all start with "Your music" in lower case, while
         * the navigation drawer and menu category values below write "Your Music".
         */
        public static final String YOUR_MUSIC_PLAYLISTS = "Your music playlists";
        public static final String YOUR_MUSIC_PLAYLIST_DETAILS = "Your music playlist details";
        public static final String YOUR_MUSIC_ARTISTS = "Your music artists";
        public static final String YOUR_MUSIC_ALBUMS = "Your music albums";
        public static final String YOUR_MUSIC_TRACKS = "Your music tracks";
        public static final String YOUR_MUSIC_ALBUM_TRACKS = "Your music album tracks";
        public static final String YOUR_MUSIC_ARTIST_ALBUMS = "Your music artist albums";
        public static final String YOUR_MUSIC_SEARCH_RESULTS = "Your music search results";

        /**
         * "Wish list" with a space matches AnalyticsCategoryWishlist.CATEGORY.
         * AnalyticsCategoryBuy.LABEL_WISHLIST and
         * AnalyticsCategoryShopRelease.LABEL_ACTION_ICON_WISHLIST use "Wishlist" with no space, so
         * the two spellings must not be swapped.
         */
        public static final String WISHLIST = "Wish list";

        public static final String SETTINGS = "Settings";
    }

    /**
     * Labels shared by all categories. This class cannot be final because every category class
     * extends it, and its static fields are then reachable through each subclass name. A subclass
     * that declares a field of the same name, as AnalyticsCategoryDownload does for LABEL_TRACK,
     * hides the one declared here for references made through that subclass.
     */
    public static class AnalyticsGenerics {
        /**
         * Paired labels for outcomes and switch states. AnalyticsCategorySignOut declares
         * LABEL_SUCCESSFUL and LABEL_FAILED with the same text as LABEL_SUCCESS and LABEL_FAILURE,
         * so either name yields an identical string there.
         */
        public static final String LABEL_FAILURE = "Failed";
        public static final String LABEL_SUCCESS = "Successful";
        public static final String LABEL_YES = "Yes";
        public static final String LABEL_NO = "No";
        public static final String LABEL_ON = "On";
        public static final String LABEL_OFF = "Off";

        /**
         * Item-type labels. AnalyticsCategoryDownload redeclares all four with equal values, so
         * AnalyticsCategoryDownload.LABEL_TRACK and AnalyticsGenerics.LABEL_TRACK are different
         * fields holding the same "Track".
         */
        public static final String LABEL_ARTIST = "Artist";
        public static final String LABEL_ALBUM = "Album";
        public static final String LABEL_TRACK = "Track";
        public static final String LABEL_PLAYLIST = "Playlist";

        /**
         * AnalyticsCategoryShopRelease.LABEL_ACTION_ICON_SHARE and
         * AnalyticsCategoryYourMusicOther.LABEL_ACTION_SHARE also hold "Share" under their own
         * names.
         */
        public static final String LABEL_SHARE = "Share";

        /**
         * A generic timing action. Buy, SignIn, PlayQueue, Playlist and Playback add their own
         * TIMING_ACTION_ constants, and each still inherits this one too.
         */
        public static final String TIMING_ACTION_LOAD_TIME = "Load time";
    }

    /**
     * Two actions for the home screen widget's controls, for play/pause and for skipping to the
     * next track.
     */
    public static final class AnalyticsCategoryHomeScreenWidget extends AnalyticsGenerics implements AnalyticsCategory {
        public static final String CATEGORY = "Home screen widget";

        public static final String ACTION_PLAY_PAUSE_TRACK = "Play/Pause track";
        public static final String ACTION_NEXT_TRACK = "Next track";
    }

    /**
     * One action per launcher icon, telling which icon the app was started from.
     */
    public static final class AnalyticsCategoryLauncherIcons extends AnalyticsGenerics implements AnalyticsCategory {
        public static final String CATEGORY = "Launcher icons";

        public static final String ACTION_MUSIC_ICON_LAUNCH = "7digital Music";
        public static final String ACTION_STORE_ICON_LAUNCH = "7digital Store";
    }

    /**
     * CATEGORY and ACTION_SEARCH hold the same word, so a category/action pair here reads
     * "Search"/"Search".
     */
    public static final class AnalyticsCategorySearch extends AnalyticsGenerics implements AnalyticsCategory {
        public static final String CATEGORY = "Search";

        public static final String ACTION_SEARCH = "Search";
        public static final String ACTION_SEARCH_NO_RESULTS = "Search no results";
    }

    /**
     * ACTION_SEARCH repeats the value of AnalyticsCategorySearch.ACTION_SEARCH, so only CATEGORY
     * tells the two search kinds apart.
     */
    public static final class AnalyticsCategoryShopSearchText extends AnalyticsGenerics implements AnalyticsCategory {
        public static final String CATEGORY = "Shop search by text";

        public static final String ACTION_SEARCH = "Search";
    }

    /**
     * Every action value names a home-screen section and ends with the same " - Select item on
     * home screen" suffix.
     */
    public static final class AnalyticsCategoryFeatured extends AnalyticsGenerics implements AnalyticsCategory {
        public static final String CATEGORY = "Featured";

        public static final String ACTION_FEATURED_ITEM_PRESSED = "Featured - Select item on home screen";
        public static final String ACTION_NEW_RELEASES_ITEM_PRESSED = "New Releases - Select item on home screen";
        public static final String ACTION_FUTURE_RELEASES_ITEM_PRESSED = "Future Releases - Select item on home screen";
        public static final String ACTION_HD_ITEM_PRESSED = "HD - Select item on home screen";
        public static final String ACTION_SINGLES_EPS_ITEM_PRESSED = "Singles / EPs - Select item on home screen";
    }

    /**
     * ACTION_ERROR sits among the preview actions. Its value "Error" also appears as
     * AnalyticsCategoryShopRelease.LABEL_ERROR, where it is a label instead.
     */
    public static final class AnalyticsCategoryPreview extends AnalyticsGenerics implements AnalyticsCategory {
        public static final String CATEGORY = "Preview";

        public static final String ACTION_PREVIEW_ONE = "Preview one";
        public static final String ACTION_PREVIEW_ALL = "Preview all";
        public static final String ACTION_PREVIEW_NEXT = "Preview next";
        public static final String ACTION_ERROR = "Error";
    }

    /**
     * Purchase flow. This class holds button actions, purchase outcome actions, a server timing
     * action, payment method labels, package type labels, card values, and labels for the shop
     * lists and screens an item may be bought from.
     */
    public static final class AnalyticsCategoryBuy extends AnalyticsGenerics implements AnalyticsCategory {
        public static final String CATEGORY = "Buy";

        /**
         * As elsewhere in this file, the constant named for a release carries the word "album" in
         * its value.
         */
        public static final String ACTION_BUY_RELEASE = "Buy album button pressed";
        public static final String ACTION_BUY_TRACK = "Buy track button pressed";

        public static final String ACTION_BUY_PACKAGE_TYPE_SELECTED = "Buy: Package type selected";
        public static final String ACTION_PURCHASE_SUCCESS = "Purchase success";
        /**
         * A separate action from ACTION_PURCHASE_SUCCESS, so the format type can be recorded as
         * its own event next to the plain success.
         */
        public static final String ACTION_PURCHASE_SUCCESS_FORMAT_TYPE = "Purchase success: Format type";
        public static final String ACTION_PURCHASE_FAILURE = "Purchase failed";
        public static final String ACTION_ADD_CREDIT_CARD = "Add credit card";

        /**
         * A timing action kept apart from the inherited TIMING_ACTION_LOAD_TIME, so server
         * response time is never recorded under "Load time".
         */
        public static final String TIMING_ACTION_PURCHASE_SERVER_RESPONSE_TIME = "Purchase server response time";

        // Purchase event label values
        public static final String LABEL_VOUCHER = "Voucher";
        /**
         * Payment-method labels, together with LABEL_VOUCHER just above.
         */
        public static final String LABEL_CREDIT_CARD = "Credit card";
        public static final String LABEL_PAYPAL = "PayPal";

        // Package type purchase event label values
        public static final String LABEL_HD = "HD";
        /**
         * Together with LABEL_HD ("HD") it forms the package-type pair. LABEL_HD has the same text
         * as AnalyticsCategoryPackage.LABEL_HD_PACKAGE, but "Standard only" differs from that
         * class's "Standard".
         */
        public static final String LABEL_STANDARD_ONLY = "Standard only";

        /**
         * Int event values, not string labels. 0 marks a new card and 1 an existing one, so the
         * two must stay distinct for the values to mean anything.
         */
        public static final int VALUE_NEW_CARD = 0;
        public static final int VALUE_EXISTING_CARD = 1;

        /**
         * Labels naming shop lists and screens. Most match an AnalyticsScreen value only in part,
         * for example "Bestsellers" here against "Shop bestsellers" there, so the two sets cannot
         * be used in place of each other.
         */
        public static final String LABEL_FEATURED = "Featured";
        public static final String LABEL_NEW_RELEASES = "New releases";
        public static final String LABEL_PRE_ORDERS = "Pre-orders";
        public static final String LABEL_CLASSIC_ALBUMS = "Classic albums";
        public static final String LABEL_BESTSELLERS = "Bestsellers";
        public static final String LABEL_RECOMMENDED = "Recommended";
        public static final String LABEL_NEW_TRACKS = "New tracks";
        public static final String LABEL_TOP_ALBUMS = "Top albums";
        public static final String LABEL_TOP_TRACKS = "Top tracks";
        public static final String LABEL_SALE = "Sale";
        public static final String LABEL_WISHLIST = "Wishlist";
        public static final String LABEL_ARTIST_DETAILS = "Artist details";
        public static final String LABEL_ARTIST_RELEASES = "Artist releases";
        public static final String LABEL_ARTIST_TRACKS = "Artist tracks";
        public static final String LABEL_TRACK_SEARCH_RESULTS = "Track search results";
        /**
         * The release-named constant again holds "Album", and LABEL_RELEASE_GENRE_RESULTS below
         * follows the same pattern with "Genre album results".
         */
        public static final String LABEL_RELEASE_SEARCH_RESULTS = "Album search results";
        public static final String LABEL_YOU_MIGHT_ALSO_LIKE = "You might also like";
        public static final String LABEL_RELEASE_GENRE_RESULTS = "Genre album results";
        /**
         * Two further labels: one for a purchase that needs no payment method, and one for content
         * that includes HD.
         */
        public static final String LABEL_PAYMENT_METHOD_NOT_REQUIRED = "Payment method not required";
        public static final String LABEL_CONTAINS_HD = "Contains HD";
    }

    /**
     * Package choice: one action with a Standard or HD label.
     */
    public static final class AnalyticsCategoryPackage extends AnalyticsGenerics implements AnalyticsCategory {
        public static final String CATEGORY = "Package";

        public static final String ACTION_PACKAGE_SELECTED = "Package selected";
        public static final String LABEL_STANDARD_PACKAGE = "Standard";
        public static final String LABEL_HD_PACKAGE = "HD";
    }

    /**
     * A single action for pressing the feedback banner.
     */
    public static final class AnalyticsCategoryFeedback extends AnalyticsGenerics implements AnalyticsCategory {
        public static final String CATEGORY = "Feedback";

        public static final String ACTION_FEEDBACK_BANNER_PRESSED = "Feedback banner pressed";
    }

    /**
     * ACTION_SIGN_IN_FAILURE and ACTION_SIGN_IN_ERROR are separate actions, and the two labels
     * below split failures into an incorrect password or anything else.
     */
    public static final class AnalyticsCategorySignIn extends AnalyticsGenerics implements AnalyticsCategory {
        public static final String CATEGORY = "Sign in";

        public static final String ACTION_SIGN_IN_SUCCESS = "Sign in successful";
        public static final String ACTION_SIGN_IN_FAILURE = "Sign in failed";
        public static final String ACTION_SIGN_IN_ERROR = "Sign in error";
        public static final String ACTION_FORGOT_PASSWORD = "Forgot password";

        /**
         * AnalyticsGenerics has no LABEL_OTHER, so this and AnalyticsCategorySignUp.LABEL_OTHER
         * are independent fields that happen to share the text "Other".
         */
        public static final String LABEL_INCORRECT_PASSWORD = "Incorrect password";
        public static final String LABEL_OTHER = "Other";

        /**
         * A server response timing action specific to sign-in, kept apart from the inherited
         * generic load time.
         */
        public static final String TIMING_ACTION_SIGN_IN_SERVER_RESPONSE_TIME = "Sign in server response time";
    }

    /**
     * Same shape as the sign-in category: success, failure and error actions, with a label for an
     * account that already exists or for anything else.
     */
    public static final class AnalyticsCategorySignUp extends AnalyticsGenerics implements AnalyticsCategory {
        public static final String CATEGORY = "Sign up";

        public static final String ACTION_SIGN_UP_SUCCESS = "Sign up successful";
        public static final String ACTION_SIGN_UP_FAILURE = "Sign up failed";
        public static final String ACTION_SIGN_UP_ERROR = "Sign up error";

        public static final String LABEL_ACCOUNT_ALREADY_EXISTS = "Account already exists";
        public static final String LABEL_OTHER = "Other";
    }

    /**
     * ACTION_SIGN_OUT_SUCCESS holds "Sign out", the same text as CATEGORY and as
     * AnalyticsCategorySettings.ACTION_SIGN_OUT, despite its name.
     */
    public static final class AnalyticsCategorySignOut extends AnalyticsGenerics implements AnalyticsCategory {
        public static final String CATEGORY = "Sign out";
        public static final String ACTION_SIGN_OUT_SUCCESS = "Sign out";

        /**
         * These duplicate the text of the inherited LABEL_SUCCESS ("Successful") and LABEL_FAILURE
         * ("Failed") under different names, so either pair yields the same strings.
         */
        public static final String LABEL_SUCCESSFUL = "Successful";
        public static final String LABEL_FAILED = "Failed";
    }

    /**
     * Release detail events. It has three actions, the labels for which action icon was pressed,
     * and labels for whether a request gave content, none, or an error.
     */
    public static final class AnalyticsCategoryShopRelease extends AnalyticsGenerics implements AnalyticsCategory {
        public static final String CATEGORY = "Shop release";

        public static final String ACTION_ALBUM_REVIEW_EXPAND = "Album review expand";
        public static final String ACTION_YOU_MIGHT_ALSO_LIKE_PRESSED = "You might also like pressed";
        public static final String ACTION_RELEASE_DETAILS_ACTION_ICON_PRESSED = "Release details action icon pressed";

        public static final String LABEL_ACTION_ICON_WISHLIST = "Wishlist";
        public static final String LABEL_ACTION_ICON_ARTIST = "Artist";
        public static final String LABEL_ACTION_ICON_QUEUE = "Queue";
        public static final String LABEL_ACTION_ICON_SHARE = "Share";

        /**
         * Three outcome labels. LABEL_NO_CONTENT_RETURNED keeps an empty result apart from
         * LABEL_ERROR.
         */
        public static final String LABEL_CONTENT_RETURNED = "Content returned";
        public static final String LABEL_NO_CONTENT_RETURNED = "No content returned";
        public static final String LABEL_ERROR = "Error";
    }

    /**
     * Success and failure actions for adding to the wish list. Its CATEGORY uses the spaced "Wish
     * list" spelling.
     */
    public static final class AnalyticsCategoryWishlist extends AnalyticsGenerics implements AnalyticsCategory {
        public static final String CATEGORY = "Wish list";

        public static final String ACTION_ADDED_TO_WISHLIST = "Added to wish list";
        public static final String ACTION_ADD_TO_WISHLIST_FAILURE = "Failed to add to wish list";

    }

    /**
     * ACTION_SORT_BY is paired with the two sort labels below. LABEL_A_Z is "A - Z" with spaces,
     * while AnalyticsCategorySettings.LABEL_SORT_TYPE_A_Z is "A-Z", so the two are not
     * interchangeable.
     */
    public static final class AnalyticsCategoryYourMusicMenu extends AnalyticsGenerics implements AnalyticsCategory {
        public static final String CATEGORY = "Your Music menu";

        public static final String ACTION_OFFLINE_MUSIC_ONLY = "Offline music only";
        public static final String ACTION_NON_SEVEN_DIGITAL_MUSIC = "Non-7digital music";
        public static final String ACTION_SORT_BY = "Sort by";
        public static final String ACTION_DOWNLOAD_ALL = "Download all";

        public static final String LABEL_RECENTLY_PURCHASED = "Recently purchased";
        public static final String LABEL_A_Z = "A - Z";
    }

    /**
     * Store navigation drawer items. ACTION_YOUR_WISHLIST_PRESSED and ACTION_SETTINGS_PRESSED
     * carry the same values in AnalyticsCategoryYourMusicNavigationDrawer, so only CATEGORY shows
     * which drawer was used.
     */
    public static final class AnalyticsCategoryStoreNavigationDrawer extends AnalyticsGenerics implements AnalyticsCategory {
        public static final String CATEGORY = "Navigation Drawer - Store";

        public static final String ACTION_YOUR_MUSIC_PRESSED = "Your Music";
        public static final String ACTION_GENRES_PRESSED = "Genres";
        public static final String ACTION_CHARTS_PRESSED = "Charts";
        public static final String ACTION_YOUR_WISHLIST_PRESSED = "Your Wishlist";
        public static final String ACTION_SETTINGS_PRESSED = "Settings";
    }

    /**
     * Drawer items for the library side, mirroring the store drawer. The offline toggle action is
     * named "Offline Music Only Toggle", unlike
     * AnalyticsCategoryYourMusicMenu.ACTION_OFFLINE_MUSIC_ONLY.
     */
    public static final class AnalyticsCategoryYourMusicNavigationDrawer extends AnalyticsGenerics implements AnalyticsCategory {
        public static final String CATEGORY = "Navigation Drawer - Your Music";

        public static final String ACTION_STORE_PRESSED = "Store";
        public static final String ACTION_YOUR_WISHLIST_PRESSED = "Your Wishlist";
        public static final String ACTION_DOWNLOADS_PRESSED = "Downloads";
        public static final String ACTION_OFFLINE_MUSIC_ONLY_PRESSED = "Offline Music Only Toggle";
        public static final String ACTION_SETTINGS_PRESSED = "Settings";
    }

    /**
     * The release-named action holds "Albums see all", matching the album wording used for
     * releases elsewhere in this file.
     */
    public static final class AnalyticsCategoryShopArtist extends AnalyticsGenerics implements AnalyticsCategory {
        public static final String CATEGORY = "Shop Artist";

        public static final String ACTION_TOP_TRACKS_SEE_ALL = "Top tracks see all";
        public static final String ACTION_SINGLES_SEE_ALL = "Singles/EPs see all";
        public static final String ACTION_RELEASES_SEE_ALL = "Albums see all";
        public static final String ACTION_SIMILAR_ARTIST_PRESSED = "Similar artist selected";
    }

    /**
     * Two actions tell a pull-to-refresh apart from a refresh started from the menu.
     * AnalyticsCategoryPlaylist.ACTION_PULL_TO_REFRESH_PLAYLIST has the same "Pull to refresh"
     * text.
     */
    public static final class AnalyticsCategoryYourMusicRefresh extends AnalyticsGenerics implements AnalyticsCategory {
        public static final String CATEGORY = "Your Music refresh";

        public static final String ACTION_PULL_TO_REFRESH = "Pull to refresh";
        public static final String ACTION_MENU_REFRESH = "Menu refresh";
    }

    /**
     * CATEGORY "Player full screen" differs in word order from AnalyticsScreen.FULL_SCREEN_PLAYER
     * ("Full screen player"). The three labels go with ACTION_ACTION_ICON_PRESSED and name the
     * icon chosen.
     */
    public static final class AnalyticsCategoryPlayer extends AnalyticsGenerics implements AnalyticsCategory {
        public static final String CATEGORY = "Player full screen";

        public static final String ACTION_SHUFFLE_SELECTED = "Shuffle selected";
        public static final String ACTION_REPEAT_ONE_SELECTED = "Repeat one selected";
        public static final String ACTION_REPEAT_ALL_SELECTED = "Repeat all selected";
        public static final String ACTION_PLAY_QUEUE_ICON_PRESSED = "Play queue icon pressed";
        public static final String ACTION_ACTION_ICON_PRESSED = "Action icon pressed";
        public static final String LABEL_ADD_TO_PLAYLIST = "Add to playlist";
        public static final String LABEL_ADD_TO_WISHLIST = "Add to wish list";
        public static final String LABEL_BUY = "Buy";
    }

    /**
     * Library events. The labels fall into three groups by prefix: LABEL_ACTION_ for the chosen
     * action, LABEL_SCREEN_ for where it happened, and LABEL_TYPE_ for the item kind.
     */
    public static final class AnalyticsCategoryYourMusicOther extends AnalyticsGenerics implements AnalyticsCategory {
        public static final String CATEGORY = "Your Music other";

        public static final String ACTION_TAP_ON_MENU_DOTS = "Tap on menu dots";
        public static final String ACTION_SEARCH = "Search";

        public static final String ACTION_SHOW_LOCAL_MUSIC_DIALOG = "Show local music dialog";
        public static final String ACTION_AUTO_UPGRADE_TO_HIGH_QUALITY_DIALOG = "Auto upgrade to high quality dialog";
        public static final String ACTION_LONG_PRESS_ROW = "Long-press row";

        public static final String LABEL_ACTION_PLAY = "Play";
        public static final String LABEL_ACTION_SHUFFLE = "Shuffle";
        public static final String LABEL_ACTION_ADD_TO = "Add to";
        public static final String LABEL_ACTION_SHARE = "Share";
        public static final String LABEL_ACTION_SHOP_FOR_ARTIST = "Shop for artist";
        public static final String LABEL_ACTION_DELETE = "Delete";

        public static final String LABEL_SCREEN_RELEASE_DETAILS = "Release details";
        public static final String LABEL_SCREEN_ARTIST = "Artist";

        /**
         * Type labels. "Track" and "Artist" repeat the inherited LABEL_TRACK and LABEL_ARTIST,
         * while the release type reads "Release" rather than the inherited LABEL_ALBUM's "Album".
         */
        public static final String LABEL_TYPE_RELEASE = "Release";
        public static final String LABEL_TYPE_TRACK = "Track";
        public static final String LABEL_TYPE_ARTIST = "Artist";
    }

    /**
     * Share and shop-for-artist actions. Their values equal
     * AnalyticsCategoryYourMusicOther.LABEL_ACTION_SHARE and LABEL_ACTION_SHOP_FOR_ARTIST, but
     * here they are actions, not labels.
     */
    public static final class AnalyticsCategoryOtherMenuActions extends AnalyticsGenerics implements AnalyticsCategory {
        public static final String CATEGORY = "Other menu actions";

        public static final String ACTION_SHARE = "Share";
        public static final String ACTION_SHOP_FOR_ARTIST = "Shop for artist";
    }

    /**
     * Download events: selection-count values, start and result actions, item-type labels, and
     * control actions on a download.
     */
    public static final class AnalyticsCategoryDownload extends AnalyticsGenerics implements AnalyticsCategory {
        public static final String CATEGORY = "Download";

        /**
         * 0 for a single selected item and 1 for more than one. Play, Playlists, AddTo and Delete
         * each declare their own copies with the same numbers, so editing one class leaves the
         * others unchanged.
         */
        public static final int VALUE_ONE_SELECTED = 0;
        public static final int VALUE_MORE_THAN_ONE_SELECTED = 1;

        public static final String ACTION_DOWNLOAD_TRACK_BUTTON_PRESSED = "Download track button pressed";
        public static final String ACTION_DOWNLOAD_ALL_OVERFLOW_MENU_BUTTON_PRESSED = "Your Music main menu - Download all";
        public static final String ACTION_DOWNLOAD_ALL_BUTTON_PRESSED = "Download all button pressed";
        public static final String ACTION_DOWNLOAD_TRACK_SUCCESSFUL = "Download track successful";
        public static final String ACTION_DOWNLOAD_TRACK_FAILED = "Download track failed";

        /**
         * These hide the inherited fields of the same names. The values match AnalyticsGenerics,
         * so references through this class or through the parent give equal strings.
         */
        public static final String LABEL_TRACK = "Track";
        public static final String LABEL_ALBUM = "Album";
        public static final String LABEL_ARTIST = "Artist";
        public static final String LABEL_PLAYLIST = "Playlist";
        /**
         * A label for a download stopped by a download limit.
         */
        public static final String LABEL_DOWNLOAD_LIMIT_REACHED = "Download limit reached";

        /**
         * Control actions on a download. ACTION_FAILURE holds "Failed", the same text as the
         * inherited LABEL_FAILURE, but is used as an action.
         */
        public static final String ACTION_CANCEL = "Cancel";
        public static final String ACTION_PAUSE = "Pause";
        public static final String ACTION_RESUME = "Resume";
        public static final String ACTION_RETRY = "Retry";
        public static final String ACTION_FAILURE = "Failed";

        public static final String ACTION_LONG_PRESS_DOWNLOAD = "Long press download";
    }

    /**
     * Play events: per-source play actions, cast counterparts, menu and floating-button actions,
     * and a long-press action.
     */
    public static final class AnalyticsCategoryPlay extends AnalyticsGenerics implements AnalyticsCategory {
        public static final String CATEGORY = "Play";

        public static final int VALUE_ONE_SELECTED = 0;
        public static final int VALUE_MORE_THAN_ONE_SELECTED = 1;

        /**
         * Four sources of playback: downloaded, streamed, a local file from outside the store, and
         * a preview.
         */
        public static final String ACTION_DOWNLOADED_TRACK = "Play downloaded track";
        public static final String ACTION_STREAM_TRACK = "Play stream track";
        public static final String ACTION_LOCAL_TRACK = "Play non-7digital local track";
        public static final String ACTION_PREVIEW_TRACK = "Play preview track";
        /**
         * The four cast actions mirror the four play actions above one for one, with "Cast" in
         * place of "Play" at the start of each value.
         */
        public static final String ACTION_CHROMECAST_DOWNLOADED_TRACK = "Cast downloaded track";
        public static final String ACTION_CHROMECAST_STREAM_TRACK = "Cast stream track";
        public static final String ACTION_CHROMECAST_LOCAL_TRACK = "Cast non-7digital local track";
        public static final String ACTION_CHROMECAST_PREVIEW_TRACK = "Cast preview track";
        public static final String ACTION_MENU_PLAY = "Menu play";
        public static final String ACTION_MENU_SHUFFLE = "Menu shuffle";
        /**
         * Floating-button and play-all actions. Each value names the button first and then the
         * screen after a colon, so the same button on different screens yields different actions.
         */
        public static final String ACTION_PLAY_ALBUM_YOUR_MUSIC_FAB_PRESSED = "Play Album FAB: Your Music album details screen";
        public static final String ACTION_SHUFFLE_TRACKS_FAB_PRESSED = "Shuffle All FAB: Your Music Tracks";
        public static final String ACTION_SHUFFLE_PLAYLIST_FAB_PRESSED = "Shuffle All FAB: Playlists";
        public static final String ACTION_SHUFFLE_ARTIST_FAB_PRESSED = "Shuffle All FAB: Your Music Artist";
        public static final String ACTION_PLAY_ALBUM_STORE_PRESSED = "Play All: Store album details screen";

        public static final String ACTION_LONG_PRESS_PLAY = "Long press Play";
    }

    /**
     * Connection and playback actions for external devices and in-car systems.
     */
    public static final class AnalyticsCategoryExternalDevices extends AnalyticsGenerics implements AnalyticsCategory {
        public static final String CATEGORY = "External devices";

        public static final String ACTION_ANDROID_AUTO_CONNECT = "Android Auto - Connect";
        public static final String ACTION_ANDROID_AUTO_PLAY_TRACK = "Android Auto - Play track";
        public static final String ACTION_PLAY_TRACK_TO_BLUETOOTH = "Play track to bluetooth";
        public static final String ACTION_PLAY_TRACK_TO_PIONEER_APPRADIO = "Play track to Pioneer AppRadio";
    }

    /**
     * Unlike the phrase-style values elsewhere, the four event strings are upper-case tokens of
     * the form EVENT_CODE_..., under a CATEGORY of "AppRadio".
     */
    public static final class AnalyticsCategoryAppRadio extends AnalyticsGenerics implements AnalyticsCategory {
        public static final String CATEGORY = "AppRadio";
        public static final String SDI_PIONEER_EVENT_APPRADIO_CONNECTED = "EVENT_CODE_APPRADIO_CONNECTED";
        public static final String SDI_PIONEER_EVENT_APPRADIO_DISCONNECTED = "EVENT_CODE_APPRADIO_DISCONNECTED";
        public static final String SDI_PIONEER_EVENT_APPRADIO_ADVANCED_MODE_ENABLED = "EVENT_CODE_APPRADIO_ADVANCED_MODE_ENABLED";
        public static final String SDI_PIONEER_EVENT_APPRADIO_ADVANCED_MODE_DISABLED = "EVENT_CODE_APPRADIO_ADVANCED_MODE_DISABLED";
    }

    /**
     * Queue actions for a track, an album or an artist. TIMING_ACTION_ADD_TRACKS_TIME has the same
     * "Add tracks" value as in AnalyticsCategoryPlaylist, so only CATEGORY separates the two
     * timings.
     */
    public static final class AnalyticsCategoryPlayQueue extends AnalyticsGenerics implements AnalyticsCategory {
        public static final String CATEGORY = "Play queue";

        public static final String ACTION_QUEUE_TRACK = "Queue track";
        public static final String ACTION_QUEUE_ALBUM = "Queue album";
        public static final String ACTION_QUEUE_ARTIST = "Queue artist";

        public static final String TIMING_ACTION_ADD_TRACKS_TIME = "Add tracks";
    }

    /**
     * Actions that change a single playlist, plus an add-tracks timing action.
     */
    public static final class AnalyticsCategoryPlaylist extends AnalyticsGenerics implements AnalyticsCategory {
        public static final String CATEGORY = "Playlist";

        public static final String ACTION_NEW_PLAYLIST = "New playlist";
        public static final String ACTION_ADD_ITEM_TO_PLAYLIST = "Add item to playlist";
        public static final String ACTION_DELETE_ITEM_FROM_PLAYLIST = "Delete item from playlist";
        public static final String ACTION_REORDER_ITEM_IN_PLAYLIST = "Re-order items in a playlist";
        public static final String ACTION_RENAME_PLAYLIST = "Re-name playlist";
        public static final String ACTION_PULL_TO_REFRESH_PLAYLIST = "Pull to refresh";

        public static final String TIMING_ACTION_ADD_TRACKS_TIME = "Add tracks";
    }

    /**
     * CATEGORY "Playlists" differs from AnalyticsCategoryPlaylist's "Playlist" by one letter, so
     * the two classes must not be swapped. The labels tell a long-press menu from the playlist
     * tracks screen.
     */
    public static final class AnalyticsCategoryPlaylists extends AnalyticsGenerics implements AnalyticsCategory {
        public static final String CATEGORY = "Playlists";
        public static final int VALUE_ONE_SELECTED = 0;
        public static final int VALUE_MORE_THAN_ONE_SELECTED = 1;

        public static final String ACTION_RENAME = "Rename";
        public static final String ACTION_REMOVE_TRACK_FROM_PLAYLIST = "Remove track from playlist";
        public static final String ACTION_REORDER_TRACKS = "Reorder tracks";

        public static final String LABEL_LONG_PRESS_MENU = "Long-press menu";
        public static final String LABEL_PLAYLIST_TRACKS_SCREEN = "Playlist tracks screen";
    }

    /**
     * ACTION_MENU_ADD_TO and ACTION_LONG_PRESS_ADD_TO record where "Add to" was started, the
     * labels record the destination, and the three item actions record what was added.
     * ACTION_RELASE holds "Album".
     */
    public static final class AnalyticsCategoryAddTo extends AnalyticsGenerics implements AnalyticsCategory {
        public static final String CATEGORY = "Add to";
        public static final int VALUE_ONE_SELECTED = 0;
        public static final int VALUE_MORE_THAN_ONE_SELECTED = 1;

        public static final String ACTION_MENU_ADD_TO = "Menu Add to";
        public static final String ACTION_LONG_PRESS_ADD_TO = "Long press Add to";

        public static final String LABEL_NEW_PLAYLIST = "New Playlist";
        public static final String LABEL_EXISTING_PLAYLIST = "Existing Playlist";
        public static final String LABEL_PLAY_QUEUE = "Play Queue";

        public static final String ACTION_ARTIST = "Artist";
        public static final String ACTION_RELASE = "Album";
        public static final String ACTION_TRACK = "Track";
    }

    /**
     * Deletions from a long press or from settings, with the shared one-versus-many values 0 and
     * 1.
     */
    public static final class AnalyticsCategoryDelete extends AnalyticsGenerics implements AnalyticsCategory {
        public static final String CATEGORY = "Delete";
        public static final int VALUE_ONE_SELECTED = 0;
        public static final int VALUE_MORE_THAN_ONE_SELECTED = 1;

        public static final String ACTION_LONG_PRESS_DELETE = "Long press delete";
        public static final String ACTION_SETTINGS_DELETE_ALL_DOWNLOADS = "Settings delete all downloads";
    }

    /**
     * Chart list actions, plus a label for the number of pages scrolled.
     */
    public static final class AnalyticsCategoryCharts extends AnalyticsGenerics implements AnalyticsCategory {
        public static final String CATEGORY = "Charts";

        public static final String ACTION_TOP_ARTISTS = "Top artists";
        public static final String ACTION_TOP_ALBUMS = "Top albums";
        public static final String ACTION_TOP_TRACKS = "Top tracks";

        public static final String LABEL_SCROLL_PAGE_COUNT = "Scroll page count";
    }

    /**
     * Declares only CATEGORY, so every action or label recorded under it comes from
     * AnalyticsGenerics, such as TIMING_ACTION_LOAD_TIME.
     */
    public static final class AnalyticsCategoryApplication extends AnalyticsGenerics implements AnalyticsCategory {
        public static final String CATEGORY = "Application";
    }

    /**
     * Actions for sending a playlist, with separate success and failure actions, and for
     * connecting to the device and playing through it.
     */
    public static final class AnalyticsCategoryGear2 extends AnalyticsGenerics implements AnalyticsCategory {
        public static final String CATEGORY = "Gear2";

        public static final String ACTION_SEND_PLAYLIST_FAILED = "Send playlist failed";
        public static final String ACTION_SEND_PLAYLIST_SUCCESSFUL = "Send playlist successful";
        public static final String ACTION_CONNECT_TO_GEAR2 = "Connect to Gear 2";
        public static final String ACTION_PLAY_THROUGH_GEAR2 = "Play through Gear 2";
    }

    /**
     * Three actions for the stages a notification message can reach: displayed, dismissed or
     * opened.
     */
    public static final class AnalyticsCategoryPushNotifications extends AnalyticsGenerics implements AnalyticsCategory {
        public static final String CATEGORY = "Push Notifications";

        public static final String ACTION_MESSAGE_DISPLAYED = "Message displayed";
        public static final String ACTION_MESSAGE_DISMISSED = "Message dismissed";
        public static final String ACTION_MESSAGE_OPENED = "Message opened";
    }

    /**
     * Two load-time timing actions, one for streamed tracks and one for downloaded tracks, kept
     * apart from the inherited generic load time.
     */
    public static final class AnalyticsCategoryPlayback extends AnalyticsGenerics implements AnalyticsCategory {
        public static final String CATEGORY = "Playback";

        public static final String TIMING_ACTION_STREAM_TRACK_LOAD_TIME = "Stream track load time";
        public static final String TIMING_ACTION_DOWNLOADED_TRACK_LOAD_TIME = "Downloaded track load time";
    }

    /**
     * One action per settings entry. The labels below come in groups for sort type, storage
     * location, quality, and login outcome.
     */
    public static final class AnalyticsCategorySettings extends AnalyticsGenerics implements AnalyticsCategory {
        public static final String CATEGORY = "Settings";

        public static final String ACTION_COUNTRY_SELECTED = "Country selected";
        public static final String ACTION_REFRESH_LOCAL_MUSIC = "Scan local music";
        public static final String ACTION_VIEW_STORAGE_LOCATIONS = "View storage locations";
        public static final String ACTION_UPDATE_STORAGE_LOCATION = "Storage location";
        public static final String ACTION_VIEW_DOWNLOAD_QUEUE = "View download queue";
        public static final String ACTION_CLEAR_SHOP_CACHE = "Clear shop cache";
        public static final String ACTION_CLEAR_STREAM_CACHE = "Clear stream cache";
        public static final String ACTION_DELETE_SONGS_ON_DEVICE = "Delete songs on device";
        public static final String ACTION_GAPLESS_PLAYBACK_PERMITTED = "Gapless playback";
        public static final String ACTION_CACHE_STREAMED_MUSIC = "Cache streamed music";
        public static final String ACTION_LAST_FM_SCROBBLING = "Last.fm scrobbling";
        public static final String ACTION_DOWNLOAD_OVER_WIFI_ONLY = "Download over Wi-Fi only";
        public static final String ACTION_HIGH_QUALITY_DOWNLOADS_OVER_CELLULAR_NETWORK = "Download quality over mobile internet";
        public static final String ACTION_AUTO_UPGRADE_TO_HIGH_QUALITY_OVER_WIFI = "Auto upgrade to high quality over Wi-Fi";
        public static final String ACTION_STREAM_VIA_WIFI_ONLY = "Stream via Wi-Fi only";
        public static final String ACTION_SHOW_LOCAL_MUSIC = "Show local music";
        public static final String ACTION_SYNC_LOCKER_MUSIC = "Sync all 7digital music";
        public static final String ACTION_PREFERRED_DOWNLOAD_FORMAT = "Preferred download format";
        public static final String ACTION_DOWNLOAD_FLAC_IF_AVAILABLE = "Download FLAC if available";
        public static final String ACTION_USE_LOCK_SCREEN_WIDGET = "Use lock screen widget";
        public static final String ACTION_SHOW_PROMOTION_NOTIFICATIONS = "Notifications - receive promo notifications";
        public static final String ACTION_MUSIC_SORT_ORDER = "Music sort order";
        public static final String ACTION_ABOUT = "About";
        public static final String ACTION_HELP = "Help";
        public static final String ACTION_SIGN_OUT = "Sign out";

        /**
         * Sort-type labels. "Recently downloaded" equals AnalyticsScreen.DOWNLOADS_RECENT, and
         * "A-Z" has no spaces, unlike AnalyticsCategoryYourMusicMenu.LABEL_A_Z.
         */
        public static final String LABEL_SORT_TYPE_RECENTLY_DOWNLOADED = "Recently downloaded";
        public static final String LABEL_SORT_TYPE_RECENTLY_PURCHASED = "Recently purchased";
        public static final String LABEL_SORT_TYPE_A_Z = "A-Z";

        /**
         * Storage location labels, with internal, external and custom as the three choices.
         */
        public static final String LABEL_STORAGE_LOCATION_INTERNAL = "Internal";
        public static final String LABEL_STORAGE_LOCATION_EXTERNAL = "External";
        public static final String LABEL_STORAGE_LOCATION_CUSTOM = "Custom";

        /**
         * Low and high values, as the labels for the quality settings.
         */
        public static final String LABEL_LOW = "Low";
        public static final String LABEL_HIGH = "High";

        /**
         * Login and logout labels inside the settings category. Their text differs from the "Sign
         * in" and "Sign out" wording used by the sign-in and sign-out categories.
         */
        public static final String LABEL_LOGIN_SUCCESS = "Login successful";
        public static final String LABEL_LOGIN_FAILURE = "Login failed";
        public static final String LABEL_LOGOUT = "Logout";
    }

    /**
     * Four status actions for the Play services check, with LABEL_NA available for when no label
     * applies.
     */
    public static final class AnalyticsCategoryPlayServices extends AnalyticsGenerics implements AnalyticsCategory {
        public static final String CATEGORY = "Play services";

        public static final String ACTION_AVAILABLE = "Available";
        public static final String ACTION_OUT_OF_DATE = "Out of date";
        public static final String ACTION_UNAVAILABLE = "Unavailable";
        public static final String ACTION_UNKNOWN = "Unknown";

        public static final String LABEL_NA = "N/A";
    }

    /**
     * Pages that host a download button, each paired with a readable label. Several labels equal
     * values elsewhere, for example "Shop release details" and
     * AnalyticsScreen.SHOP_RELEASE_DETAILS.
     */
    public static enum DownloadButtonPage {
        LABEL_PAGE_YOUR_MUSIC_ARTIST_DETAILS("Your music artist details"),
        LABEL_PAGE_YOUR_MUSIC_RELEASE_DETAILS("Your music release details"),
        LABEL_PAGE_YOUR_MUSIC_TRACKS("Your music tracks"),
        LABEL_PAGE_YOUR_MUSIC_PLAYLIST("Your music playlist"),
        LABEL_PAGE_YOUR_MUSIC_SEARCH("Your music search"),

        LABEL_PAGE_SHOP_RELEASE_DETAILS("Shop release details"),

        LABEL_PAGE_PLAY_QUEUE("Play queue");

        /**
         * Final and without an access modifier, so it is fixed per constant and visible across
         * this package as well as through getLabel.
         */
        final String mLabel;

        /**
         * Enum constructors are implicitly private, so each label is set only by the constant
         * declarations above.
         */
        DownloadButtonPage(String label) {
            this.mLabel = label;
        }

        /**
         * Returns the readable text, not the constant's name: LABEL_PAGE_PLAY_QUEUE.getLabel()
         * gives "Play queue", while name() and the default toString() give
         * "LABEL_PAGE_PLAY_QUEUE".
         */
        public String getLabel() {
            return mLabel;
        }
    }
}
