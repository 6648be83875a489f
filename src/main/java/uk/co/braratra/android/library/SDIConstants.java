/*
 * Central table of constants shared across the app: web service endpoint addresses, preference and
 * settings keys, intent actions and extras, broadcast names, notification and request ids, size
 * and time limits, and supported file formats. Most server endpoints are built once, during class
 * initialisation, by appending a path to a base address that the private helpers near the end read
 * from SDIApplication.getRuntimeConfig(). That config must therefore be ready before any code
 * first touches this class. A few endpoints are built from other endpoints in this class, while
 * some outside addresses are fixed literals that ignore the runtime config. The remaining fields
 * are literals or arithmetic on literals, all final but one, plus an empty nested event type.
 */
package uk.co.braratra.android.library;

/**
 * Holds only static members; with no constructor declared, Java supplies a public no-argument one,
 * though nothing here needs an instance. Static fields initialise in textual order, so endpoints
 * written as SDIConstants.SEVEN_DIGITAL_BASKET_URL + "..." or SDIConstants.SEVEN_DIGITAL_USER_URL
 * + "..." read values assigned earlier. Because they use the qualified name, the compiler would
 * still accept moving one above its base; it would then read null and produce strings such as
 * "null/create". If getRuntimeConfig() throws during initialisation, the first access fails with
 * ExceptionInInitializerError and later accesses with NoClassDefFoundError.
 */
public class SDIConstants {
	
	/**
	 * The string constants tag name for app debug our logging.
	 */
	public static final String TAG = "SDI";
	
	
	
	
	/** Url requesting request tokens. */
	public static final String SEVEN_DIGITAL_REQUEST_TOKEN_URL = getServerBaseUrl() + "/oauth/requesttoken";
	
	/** Url requesting access tokens. */
	public static final String SEVEN_DIGITAL_ACCESS_TOKEN_URL = getServerBaseUrl() + "/oauth/accesstoken";
	
	/** Url for authorising request tokens. */
	public static final String SEVEN_DIGITAL_AUTHORISATION_URL = getServerBaseUrlAccount() + "/oauth/requesttoken/authorise";
	
	/** Url for getting data from the users collection. */
	public static final String SEVEN_DIGITAL_USER_LOCKER_URL = getServerBaseUrlAccount() + "/user/locker";
	
	/** Url for downloading a track. */
	public static final String SEVEN_DIGITAL_MEDIA_DOWNLOAD_URL = getServerBaseUrlMediaAccount() + "/media/user/downloadtrack";
	
	/** Url for signing up.*/
	public static final String SEVEN_DIGITAL_SIGNUP_URL = getServerBaseUrlAccount() + "/user/signup";
	
	/** Url for user information. */
	public static final String SEVEN_DIGITAL_USER_URL = getServerBaseUrlAccount() + "/user";
	
	/** Url for basket information. */
	public static final String SEVEN_DIGITAL_BASKET_URL = getServerBaseUrlAccount() + "/basket";
	
	/** Url for status. */
	public static final String SEVEN_DIGITAL_STATUS_URL = getServerBaseUrl() + "/status";
	
	/** Url for users. */
	public static final String SEVEN_DIGITAL_USERS_URL = getServerBaseUrl() + "/users";
	
	/**
	 * Built from the main base address, like the catalogue endpoints above, so it holds whatever
	 * server the runtime config gave when this class was first loaded. A later config change is
	 * not picked up, because the string is fixed at that moment.
	 */
	public static final String SEVEN_DIGITAL_IP_ADDRESS_COUNTRY_CODE_URL = getServerBaseUrl() + "/country/resolve";
	/**
	 * Unlike the endpoints above, this is a plain literal, so it never follows the runtime
	 * config's server choice. Being a compile-time constant, it is copied into each class that
	 * reads it, so a change here needs those classes recompiled.
	 */
	public static final String SEVEN_DIGITAL_IP_LOOKUP = "http://iplookup.example/iplookup/iplookup.php";

	
	/** Url for creating a basket. */
	public static final String SEVEN_DIGITAL_CREATE_BASKET_URL = SDIConstants.SEVEN_DIGITAL_BASKET_URL + "/create";
	
	/** Url for add an item to a basket. */
	public static final String SEVEN_DIGITAL_ADD_BASKET_ITEM_URL = SDIConstants.SEVEN_DIGITAL_BASKET_URL + "/addItem";
	
	/** Url for add a priced item to a basket. */
	public static final String SEVEN_DIGITAL_ADD_PRICED_BASKET_ITEM_URL = SDIConstants.SEVEN_DIGITAL_BASKET_URL + "/addpriceditem";
	
	/** Url for apply a voucher to a basket. */
	public static final String SEVEN_DIGITAL_APPLY_VOUCHER_URL = SDIConstants.SEVEN_DIGITAL_BASKET_URL + "/applyvoucher";
	
	/** Url to purchase a basket. */
	public static final String SEVEN_DIGITAL_PURCHASE_BASKET_URL = SDIConstants.SEVEN_DIGITAL_USER_URL + "/purchase/basket";
	
	/** Url for checking out a basket via Paypal. */
	public static final String SEVEN_DIGITAL_PAYPAL_BASKET_CHECKOUT_URL = SDIConstants.SEVEN_DIGITAL_BASKET_URL + "/paypalUrl";
	
	/** Url to purchase a basket via Paypal. */
	public static final String SEVEN_DIGITAL_PAYPAL_BASKET_COMPLETE_PURCHASE_URL = SDIConstants.SEVEN_DIGITAL_BASKET_URL + "/completePayPalPurchase";
	
	/** Url for chart releases. */
	public static final String SEVEN_DIGITAL_CHART_RELEASE_URL = getServerBaseUrl() + "/release/chart";
	
	/** Url for search releases. */
	public static final String SEVEN_DIGITAL_SEARCH_RELEASE_URL = getServerBaseUrl() + "/release/search";
	
	/** Url for release details. */
	public static final String SEVEN_DIGITAL_RELEASE_DETAILS_URL = getServerBaseUrl() + "/release/details";
	
	/** Url for batch release details. */
	public static final String SEVEN_DIGITAL_RELEASE_DETAILS_BATCH_URL = getServerBaseUrl() + "/release/details/batch";
	
	/** Url for release tracks. */
	public static final String SEVEN_DIGITAL_RELEASE_TRACKS_URL = getServerBaseUrl() + "/release/tracks";
	
	/** Url obtaining release tags. */
	public static final String SEVEN_DIGITAL_RELEASE_TAGS_URL = getServerBaseUrl() + "/release/tags";
	
	/** Url obtaining the editorial for a release. */
	public static final String SEVEN_DIGITAL_RELEASE_EDITORIAL_URL = getServerBaseUrl() + "/release/editorial";
	
	/** Url for chart tracks. */
	public static final String SEVEN_DIGITAL_CHART_TRACK_URL = getServerBaseUrl() + "/track/chart";
	
	/** Url for search tracks. */
	public static final String SEVEN_DIGITAL_SEARCH_TRACKS_URL = getServerBaseUrl() + "/track/search";

	/** Url for artist tags. */
	public static final String SEVEN_DIGITAL_ARTIST_TAGS_URL = getServerBaseUrl() + "/artist/tags";
	
	/** Url for chart artists. */
	public static final String SEVEN_DIGITAL_CHART_ARTIST_URL = getServerBaseUrl() + "/artist/chart";
	
	/** Url for search artists. */
	public static final String SEVEN_DIGITAL_SEARCH_ARTISTS_URL = getServerBaseUrl() + "/artist/search";
	
	/** Url for artist details. */
	public static final String SEVEN_DIGITAL_ARTIST_DETAILS_URL = getServerBaseUrl() + "/artist/details";
	
	/**
	 * Fixed literal base for an outside service. The biographies endpoint just below appends its
	 * path to it, so a host change belongs here rather than in each path.
	 */
	public static final String ECHONEST_ACCESS_DOMAIN = "http://developer.echonest.com/api/v4";
	public static final String ECHONEST_ARTIST_BIOGRAPHIES_URL = ECHONEST_ACCESS_DOMAIN + "/artist/biographies";
	
	/**
	 * Ends with a slash, whereas the paths this class appends to base addresses begin with one. It
	 * is also a literal, independent of the runtime config.
	 */
	public static final String LASTFM_AUTH_URL ="https://ws.audioscrobbler.com/2.0/";
	
	public static final String SEVEN_DIGITAL_USER_PAYMENT_CARDS = getServerBaseUrlAccount() + "/user/payment/card";
	
	public static final String SEVEN_DIGITAL_SELECT_CREDIT_CARD = getServerBaseUrlAccount() + "/user/payment/card/select";
	
	/**
	 * Uses its own credit-card base from the runtime config, not the account base used by the
	 * other payment-card endpoints just above, so adding a card can resolve to a different host
	 * from listing or selecting one.
	 */
	public static final String SEVEN_DIGITAL_ADD_CREDIT_CARD = getServerBaseUrlCreditCard() + "/card";
	
	public static final String SEVEN_DIGITAL_TAGS_URL = getServerBaseUrl() + "/tag";
	
	/**
	 * Tag-ranked artist and release lookups share the /bytag/top suffix under their own entity
	 * paths, both on the main base.
	 */
	public static final String SEVEN_DIGITAL_ARTIST_BY_TAG_URL = getServerBaseUrl() + "/artist/bytag/top";
	
	public static final String SEVEN_DIGITAL_RELEASE_BY_TAG_URL = getServerBaseUrl() + "/release/bytag/top";
	
	public static final String SEVEN_DIGITAL_RELEASE_RECOMMEND_URL = getServerBaseUrl() + "/release/recommend";
	
	public static final String SEVEN_DIGITAL_ARTIST_TOP_TRACKS_URL = getServerBaseUrl() + "/artist/toptracks";
	
	public static final String SEVEN_DIGITAL_ARTIST_RELEASES_URL = getServerBaseUrl() + "/artist/releases";

	public static final String SEVEN_DIGITAL_SIMILAR_ARTIST_URL = getServerBaseUrl() + "/artist/similar";

	public static final String SEVEN_DIGITAL_RELEASE_BY_DATE_URL = getServerBaseUrl() + "/release/bydate";

	/**
	 * The only endpoint built from the track-preview base; every other derived endpoint uses the
	 * main, account, media or credit-card base.
	 */
	public static final String SEVEN_DIGITAL_TRACK_PREVIEWS_ENDPOINT = getServerBaseUrlTrackPreview() + "/clip";
	
	public static final String SEVEN_DIGITAL_EDITORIAL = getServerBaseUrl() + "/editorial/list";
	
	/**
	 * Sits under /user but is built from the main base, not the account base used by
	 * SEVEN_DIGITAL_USER_URL, so the two user paths can resolve to different hosts.
	 */
	public static final String SEVEN_DIGITAL_WISHLIST_URL = getServerBaseUrl() + "/user/wishlist";
	
	public static final String AZURE_HUB_NAME = "sevendigitalpromonotificationhub";
	/**
	 * One semicolon-separated string of key=value settings rather than separate fields. As a
	 * compile-time constant, its text is copied into every class that reads it.
	 */
	public static final String AZURE_CONNECTION_STRING = "Endpoint=sb://YOUR_NAMESPACE.servicebus.windows.net/;SharedAccessKeyName=YOUR_KEY_NAME;SharedAccessKey=YOUR_ACCESS_KEY";
	
	/** The number of milliseconds between updates to the SDI data clock. */
	public final static int SDI_CLOCK_REFRESH = 500;
	
	/**
	 * Fixed image addresses kept as literals outside the runtime config. None of the four carries
	 * a file extension.
	 */
	public static final String VARIOUS_GENERIC_URL = "http://cdn.7static.com/static/img/artistimages/00/000/002/0000000209";
	public static final String UNKNOWN_GENERIC_URL_1 = "http://cdn.7static.com/static/img/artistimages/00/003/145/0000314523";
	public static final String UNKNOWN_GENERIC_URL_2 = "http://cdn.7static.com/static/img/artistimages/00/008/770/0000877049";
	public static final String UNKNOWN_GENERIC_URL_3 = "http://cdn.7static.com/static/img/artistimages/00/000/000/0000000000";
	
	/**
	 * Menu ids for playlist actions take the consecutive values 2040 to 2044, each distinct: play
	 * 2040, delete 2041, rename 2042, send 2043, download 2044. They are declared out of numeric
	 * order, so check the whole set before adding a new id.
	 */
	public static final int PLAYLIST_SEND_TO_GEAR_MENU_ID = 2043;
	public static final int PLAYLIST_DOWNLOAD_MENU_ID = 2044;
	public static final int PLAYLIST_RENAME_MENU_ID = 2042;
	public static final int PLAYLIST_DELETE_MENU_ID = 2041;
	public static final int PLAYLIST_PLAY_MENU_ID = 2040;
	
	/**
	 * Asset file name only, with no directory part.
	 */
	public static final String ASSET_ROBOTO_MEDIUM_FONT = "Roboto-Medium.ttf";
	
	/**
	 * Twenty-seven characters: '#' at index 0, then A to Z at indexes 1 to 26. For example, 'C' is
	 * at index 3, its offset from 'A' plus one.
	 */
	public static final String LIST_SECTIONS = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	
	/**
	 * A digit string kept as text, so compare it with equals rather than parsing it as a number.
	 */
	public static final String BBM_PARTNER_CODE = "10043";
	
	/**
	 * Server error codes are held as strings and declared out of numeric order (2003 before 2001).
	 * Compare them to a received code with equals, since == on strings compares references, not
	 * text.
	 */
	public static final String SDI_SERVER_ERROR_CODE_2003 = "2003";
	public static final String SDI_SERVER_ERROR_CODE_2001 = "2001";
	public static final String SDI_SERVER_ERROR_CODE_2002 = "2002";
	public static final String SDI_SERVER_ERROR_CODE_7001 = "7001";
	public static final String SDI_SERVER_ERROR_CODE_7002 = "7002";
	public static final String SDI_SERVER_ERROR_CODE_7003 = "7003";
	public static final String SDI_SERVER_ERROR_CODE_3012 = "3012";
	public static final String SDI_SERVER_ERROR_CODE_9001 = "9001";
	
	/**
	 * The string constants related to transparent authentication and SDI server communication.
	 */
	public static final String SETTINGS_EMAIL = "EMAIL";
	/**
	 * The proxy partner code and time use key strings (SETTINGS_PARTNER_CODE,
	 * SETTINGS_PARTNER_TIME) that differ from the plain PARTNER_CODE key below, so entries under
	 * these keys never overwrite one another.
	 */
	public static final String SETTINGS_PROXY_PARTNER_CODE = "SETTINGS_PARTNER_CODE";
	public static final String SETTINGS_PROXY_PARTNER_TIME = "SETTINGS_PARTNER_TIME";
	
	public static final String SETTINGS_DISPLAY_DENSITY = "DISPLAY_DENSITY";
	
	/**
	 * Keys for stored tokens and secrets, each a distinct string. Request-token and access-token
	 * pairs have separate keys, so both pairs can be held at the same time.
	 */
	public static final String SETTINGS_KEY_PARTNER_CODE = "PARTNER_CODE";
	public static final String SETTINGS_KEY_LASTFM_USERNAME = "LASTFM_USERNAME";
	public static final String SETTINGS_KEY_LASTFM_PASSWORD = "LASTFM_PASSWORD";
	public static final String SETTINGS_KEY_ACCESS_TOKEN = "ACCESS_TOKEN";
	public static final String SETTINGS_KEY_ACCESS_TOKEN_SECRET = "ACCESS_TOKEN_SECRET";
	public static final String SETTINGS_KEY_REQUEST_TOKEN = "REQUEST_TOKEN";
	public static final String SETTINGS_KEY_REQUEST_TOKEN_SECRET = "REQUEST_TOKEN_SECRET";
	public static final String SETTINGS_KEY_LASTFM_TOKEN = "LASTFM_TOKEN";
	public static final String SETTINGS_KEY_OAUTH_CONSUMER_KEY = "OAUTH_CONSUMER_KEY";
	public static final String SETTINGS_KEY_OAUTH_CONSUMER_SECRET = "OAUTH_CONSUMER_SECRET";
	
	public static final String SETTINGS_LAST_MAIN_TAB_INDEX = "SETTINGS_LAST_MAIN_TAB_INDEX";
	public static final String SETTINGS_SHARED_SORT = "SHARED_SORT";
	public static final String SETTINGS_VIEWED_INSTRUCTIONS = "SETTINGS_VIEWED_INSTRUCTIONS";
	public static final String SETTINGS_NAVIGATION_DRAWER_LEARNED = "nav_drawer_learned";
	/**
	 * Sort type codes run from 20 to 23, and the default is the A-to-Z code (20) through a
	 * constant expression that follows ATOZ if ATOZ changes. Code 23 is deprecated while 22 is
	 * still live, so a new sort type needs a value outside 20 to 23.
	 */
	public static final int SHARED_SORT_TYPE_ATOZ = 20;
	public static final int SHARED_SORT_TYPE_PURCHASE_DATE = 21;
	@Deprecated
	public static final int SHARED_SORT_TYPE_DOWNLOAD_DATE_NAME = 23;
	public static final int SHARED_SORT_TYPE_DOWNLOAD_DATE = 22;
	public static final int DEFAULT_SHARED_SORT_TYPE = SHARED_SORT_TYPE_ATOZ;
	public static final String WISHLIST_LAST_UPDATE_KEY = "WISHLIST_LAST_UPDATE_KEY";
	public static final String GCM_SERVER_REGISTERED = "pref_gcm_server_registered";
	
	/**
	 * Actions here carry a full package-style prefix, while their extras are short upper-case
	 * words with no prefix, such as RELEASEID and ARTISTID.
	 */
	public static final String EXTERNAL_ACTION_VIEW_RELEASE = "uk.co.braratra.android.intent.action.VIEW_RELEASE";
	public static final String EXTERNAL_ACTION_EXTRA_RELEASETITLE = "RELEASETITLE";
	public static final String EXTERNAL_ACTION_EXTRA_ARTISTNAME = "ARTISTNAME";
	public static final String EXTERNAL_ACTION_EXTRA_ARTISTID = "ARTISTID";
	public static final String EXTERNAL_ACTION_EXTRA_COVERURL = "COVERURL";
	public static final String EXTERNAL_ACTION_EXTRA_RELEASEID = "RELEASEID";
	
	public static final String EXTERNAL_ACTION_VIEW_ARTIST = "uk.co.braratra.android.intent.action.VIEW_ARTIST";
	
	public static final String EXTERNAL_ACTION_PLAY_TRACK = "uk.co.braratra.android.intent.action.PLAY_TRACK";
	public static final String EXTERNAL_ACTION_EXTRA_TRACKTITLE = "TRACKTITLE";
	public static final String EXTERNAL_ACTION_EXTRA_TRACKID = "TRACKID";
	public static final String EXTERNAL_ACTION_EXTRA_TRACKVERSION = "TRACKVERSION";
	
	public static final String EXTERNAL_ACTION_VIEW_PLAYER = "uk.co.braratra.android.intent.action.VIEW_PLAYER";
	
	public static final String EXTERNAL_ACTION_PLAY_RELEASE = "uk.co.braratra.android.intent.action.PLAY_RELEASE";
	
	public static final String EXTERNAL_ACTION_VIEW_AND_SYNC_DOWNLOADS = "uk.co.braratra.android.intent.action.VIEW_SYNC_DOWNLOADS";
	
	public static final String EXTERNAL_ACTION_VIEW_SHOP = "uk.co.braratra.android.intent.action.VIEW_SHOP";
	
	public static final String EXTERNAL_ACTION_VIEW_DOWNLOADS = "uk.co.braratra.android.intent.action.VIEW_DOWNLOADS";
	
	public static final String EXTERNAL_ACTION_VIEW_RECENTLY_DOWNLOADED = "uk.co.braratra.android.intent.action.VIEW_RECENTLY_DOWNLOADED";
	
	public static final String EXTERNAL_ACTION_VIEW_YOUR_MUSIC = "uk.co.braratra.android.intent.action.VIEW_YOUR_MUSIC";
	
	public static final String EXTERNAL_ACTION_VIEW_STREAM_SETTINGS = "uk.co.braratra.android.intent.action.VIEW_STREAM_SETTINGS";
	
	public static final String EXTERNAL_ACTION_SEARCH = "uk.co.braratra.android.intent.action.SEARCH";

	/**
	 * Marked deprecated. Their strings (ALBUM_SDI_ID, ARTIST_SDI_ID, TRACK_SDI_ID) differ from the
	 * current extras above (RELEASEID, ARTISTID, TRACKID), so a reader checking only the current
	 * keys will not see values sent under these.
	 */
	@Deprecated
	public static final String EXTERNAL_ACTION_VIEW_ALBUM = "uk.co.braratra.android.intent.action.VIEW_ALBUM";
	@Deprecated
	public static final String EXTERNAL_ACTION_EXTRA_ALBUM_SDI_ID = "ALBUM_SDI_ID";
	@Deprecated
	public static final String EXTERNAL_ACTION_EXTRA_ARTIST_SDI_ID = "ARTIST_SDI_ID";
	@Deprecated
	public static final String EXTERNAL_ACTION_EXTRA_TRACK_SDI_ID = "TRACK_SDI_ID";
	
	/**
	 * In-app extras use their own field names as values, distinct from the external extras above.
	 * EXTRA_ARTIST_SDIID and EXTERNAL_ACTION_EXTRA_ARTISTID are different keys.
	 */
	public static final String EXTRA_ARTIST_NAME = "EXTRA_ARTIST_NAME";
	public static final String EXTRA_ARTIST_SDIID = "EXTRA_ARTIST_SDIID";
	
	public static final String EXTRA_PLAYLIST_NAME = "EXTRA_PLAYLIST_NAME";
	public static final String EXTRA_PLAYLIST_ID = "EXTRA_PLAYLIST_ID";
	
	/**
	 * Fixed literals, so the default name and version stay the same whatever build is installed
	 * until edited here.
	 */
	public static final String DEFAULT_USER_AGENT_APP_NAME = "7digital";
	public static final String DEFAULT_USER_AGENT_VERSION_NAME = "5.26";
	
	/**
	 * Fractions of screen width between 0 and 1 (0.95 and 0.5), unlike the stream space limits
	 * further down, which are on a 0 to 100 percent scale.
	 */
	public static final double SCREEN_WIDTH_WIDE = 0.95;
	public static final double SCREEN_WIDTH_NARROW = 0.5;
	
	/**
	 * Build type names, all lower case, so an exact text comparison must match that case.
	 */
	public static final String BUILD_TYPE_RELEASE = "release";
	public static final String BUILD_TYPE_DEBUG = "debug";
	public static final String BUILD_TYPE_BETA = "beta";
	public static final String BUILD_TYPE_UAT = "uat";
	
	/**
	 * Host and port for a debug proxy, fixed here rather than read from the runtime config.
	 */
	public static final String DEBUG_PROXY_HOST = "192.168.0.4";
	public static final int DEBUG_PROXY_PORT = 8888;
	/**
	 * Streaming addresses are literals, not derived from the runtime config's base addresses.
	 * Switching the config to another server therefore leaves streaming requests on this host.
	 */
	public static final String SEVEN_DIGITAL_STREAM_URL = "http://stream.svc.7digital.net/stream/locker";
	public static final String SEVEN_DIGITAL_STREAM_CATALOG_URL = "http://stream.svc.7digital.net/stream/catalogue";
	
	public static final String DEBUG_EMAIL_DATABASE = "Email Database (debug)";
	public static final String DEBUG_EMAIL_SHARED_PREFERENCES = "Email Preferences (debug)";
	
	/**
	 * Preference key strings, each distinct in this block. Lookups match on the string value, so
	 * changing a value rather than the field name means anything saved under the old string is no
	 * longer found.
	 */
	public static final String PREFERENCE_KEY_REFRESH_LOCAL_MUSIC = "rescan_local_music";
	public static final String PREFERENCE_KEY_DOWNLOAD_FLAC_IF_AVAILABLE = "download_flac_if_available_pref";
	public static final String PREFERENCE_KEY_PLAYER_SERVICE_RESTORE_REMOTE_MEDIA_PLAYER_TYPE = "restore_remote_media_player_type";
	public static final String PREFERENCE_KEY_PREVIOUS_SUCCESSFUL_LOCKER_SYNC_PURCHASE_TIMESTAMP = "previous_locker_tracks_sync_purchase_timestamp";
	public static final String PREFERENCE_KEY_PREVIOUS_LOCAL_TRACKS_SYNC_COMPLETE = "previous_local_tracks_sync_complete";
	public static final String PREFERENCE_KEY_PREVIOUS_LOCKER_SYNC_COMPLETE = "previous_locker_tracks_sync_complete";
	public static final String PREFERENCE_KEY_DOWNLOAD_OVER_WIFI_ONLY = "wifi_only_pref";
	public static final String PREFERENCE_KEY_HIGH_QUALITY_DOWNLOADS_OVER_MOBILE = "high_quality_downloads_pref";
	/**
	 * Close to the mobile key above but a separate string: high_quality_downloads versus
	 * high_quality_downloads_pref. Setting one leaves the other untouched.
	 */
	public static final String PREFERENCE_KEY_HIGH_QUALITY_DOWNLOADS_OVER_3G = "high_quality_downloads";
	public static final String PREFERENCE_KEY_DOWNLOAD_LIMITED_SPACE_WARNING_TIMESTAMP = "download_limited_space_warning_timestamp";
	public static final String PREFERENCE_KEY_STREAM_OVER_WIFI_ONLY = "stream_over_wifi_only_pref";
	public static final String PREFERENCE_KEY_UPGRADE_STREAM_TRACKS = "upgrade_stream_tracks_pref";
	public static final String PREFERENCE_KEY_AUTO_UPGRADE_DIALOG_VIEWED = "auto_upgrade_dialog_viewed";
	public static final String PREFERENCE_KEY_DELETE_ALL_SONGS_ON_DEVICE = "remove_all_songs_and_data";
	public static final String PREFERENCE_KEY_PREFERRED_HARDWARE_ACCELERATION = "preferred_hardware_acc_pref";
	public static final String PREFERENCE_KEY_SHOW_PLAYER_BAR = "show_player_bar";
	public static final String PREFERENCE_KEY_SHOW_LOCAL_MUSIC = "show_local_music_preference";
	public static final String PREFERENCE_KEY_ABOUT = "about_preference";
	public static final String PREFERENCE_KEY_HELP = "help_preference";
	public static final String PREFERENCE_KEY_OPEN_SOURCE_LICENSES = "open_source_licenses_preference";
	public static final String PREFERENCE_KEY_TERMS_AND_CONDITIONS = "terms_and_conditions_preference";
	public static final String PREFERENCE_KEY_PRIVACY_POLICY = "privacy_policy_preference";
	/**
	 * The country preference and the country code sit under different keys, country_preference and
	 * COUNTRY_SETTING, so each must be read under its own key.
	 */
	public static final String PREFERENCE_KEY_COUNTRY = "country_preference";
	public static final String PREFERENCE_KEY_COUNTRY_CODE = "COUNTRY_SETTING";
	public static final String PREFERENCE_KEY_LAST_FM_LOGIN = "lastfm_login_preference";
	public static final String PREFERENCE_KEY_APP_VERSION = "about_app_version_preference";
	public static final String PREFERENCE_KEY_CACHE_STREAMED_MUSIC = "cache_streamed_music_pref";
	public static final String PREFERENCE_KEY_CLEAR_STREAM_CACHE = "clear_stream_cache_pref";
	public static final String PREFERENCE_KEY_CLEAR_SHOP_CACHE = "clear_cache";
	public static final String PREFERENCE_KEY_REPEAT_MODE = "repeat_mode_pref";
	public static final String PREFERENCE_KEY_GAPLESS_PLAYBACK_PERMITTED = "gapless_playback_permitted_preference";
	public static final String PREFERENCE_KEY_OPENSLES_ENABLED = "opensles_enabled_pref";
	public static final String PREFERENCE_KEY_PREFERRED_STANDARD_DOWNLOAD_FORMAT = "preferred_standard_download_format_pref";
	public static final String PREFERENCE_KEY_HAS_SET_PREFERRED_DOWNLOAD_FORMAT = "has_set_preferred_download_format";
	/**
	 * The key is exactly the string has_sshown_chromecast_intro. Use the constant rather than
	 * retyping the text, so lookups always match.
	 */
	public static final String PREFERENCE_KEY_HAS_SHOWN_CHROMECAST_INTRO = "has_sshown_chromecast_intro";
	public static final String PREFERENCE_KEY_USE_LOCK_SCREEN_WIDGET = "use_lock_screen_widget_pref";
	public static final String PREFERENCE_KEY_LAST_LOCKER_SYNC_ALARM = "last_locker_sync_alarm";
	public static final String PREFERENCE_KEY_GOOGLE_CLOUD_MESSAGING_REGISTRATION_ID = "google_cloud_messaging_registration_id";
	public static final String PREFERENCE_KEY_AZURE_REGISTRATION_TAGS = "azure_registration_tags";
	public static final String PREFERENCE_KEY_AZURE_REGISTRATION_EXPIRY_TIME = "azure_registration_expiry_time";
	public static final String PREFERENCE_KEY_CASKEID_STREAM_VOLUME = "caskeid_stream_volume";
	public static final String PREFERENCE_KEY_LAST_APPLICATION_LAUNCH = "last_application_launch_timestamp";
	/**
	 * Ends in an underscore, so it forms the start of a longer key rather than a complete key.
	 */
	public static final String PREFERENCE_KEY_USER_TUTORIAL_VIEWED_PREFIX = "user_tutorial_viewed_";
	public static final String PREFERENCE_KEY_NEW_RELEASES_CACHE_DATE = "NEW_CHART_RELEASES_DATE";
	public static final String PREFERENCE_KEY_GENRES_CACHE_DATE = "CACHE_GENRES_DATE";
	public static final String PREFERENCE_KEY_COUNTRY_CODE_DETERMINED = "country_code_determined";
	public static final String PREFERENCE_KEY_INTERESTED_IN_PROMOTIONS = "interested_in_promotions";
	public static final String PREFERENCE_KEY_SHOP_ID = "shop_id";
	public static final String PREFERENCE_KEY_SHOP_VOUCHER_CODE = "last_used_voucher_code";
	public static final String PREFERENCE_KEY_SYNC_FULL_LOCKER = "sync_full_locker";
	/**
	 * Field names ending in _INDEXED do not all carry that word in their values. Only the chart
	 * tracks key ends in _indexed; the editorial, chart artists and chart releases keys end in
	 * _date.
	 */
	public static final String PREFERENCE_KEY_EDITORIAL_CONTENT_CACHE_DATE_INDEXED = "cache_editorial_content_date";
	/**
	 * Editorial key values mostly use hyphens, but promo_selection uses an underscore, so any
	 * match must use the exact string.
	 */
	public static final String SEVEN_DIGITAL_EDITORIAL_KEY_NEW_ALBUMS ="new-albums";
	public static final String SEVEN_DIGITAL_EDITORIAL_KEY_FEATURED_PRODUCTS = "featured-products-last-week";
	public static final String SEVEN_DIGITAL_EDITORIAL_KEY_NEW_TRACKS = "new-tracks";
	public static final String SEVEN_DIGITAL_EDITORIAL_KEY_NEW_HD = "new-hd";
	public static final String SEVEN_DIGITAL_EDITORIAL_KEY_NEW_PRE_ORDERS = "new-preorders";
	public static final String SEVEN_DIGITAL_EDITORIAL_KEY_PROMO_SELECTION = "promo_selection";
	public static final String PREFERENCE_KEY_CHART_TRACKS_CACHE_DATE_INDEXED = "cache_chart_tracks_date_indexed";
	public static final String PREFERENCE_KEY_CHART_ARTISTS_CACHE_DATE_INDEXED = "cache_chart_artists_date";
	public static final String PREFERENCE_KEY_CHART_RELEASES_CACHE_DATE_INDEXED = "cache_chart_releases_date";
	public static final String PREFERENCE_KEY_CHART_TRACKS_COUNT = "cache_chart_tracks_count";
	public static final String PREFERENCE_KEY_CHART_ARTISTS_COUNT = "cache_chart_artists_count";
	public static final String PREFERENCE_KEY_CHART_RELEASES_COUNT = "cache_chart_releases_count";
	public static final String PREFERENCE_APP_REGISTERED = "PREF_APP_REG";
	public static final String PREFERENCE_KEY_MUSIC_STORAGE_DIRECTORY = "music_storage_directory";
	public static final String PREFERENCE_KEY_DOWNLOAD_PAUSED = "download_paused_pref";
	public static final String SETTINGS_UPDATE_AVAILABLE = "admin_pref_update_available";
    public static final String SETTINGS_UPDATE_VERSION_NAME = "update_version_name";
	/**
	 * A separate partner-time key from SETTINGS_PARTNER_TIME above, paired with the longer timeout
	 * just below.
	 */
	public static final String BBM_SETTINGS_PROXY_PARTNER_TIME = "BBM_SETTINGS_PROXY_PARTNER_TIME";
	/**
	 * 3,600,000 ms is one hour (60 × 60 × 1000).
	 */
	public static final long PARTNER_TIMEOUT_IN_MILLIS = 3600000;
	/**
	 * 1,209,600,000 ms is fourteen days (14 × 86,400,000). It is still inside int range, so the
	 * literal needs no L suffix even though the field is long.
	 */
	public static final long BBM_PARTNER_TIMEOUT_IN_MILLIS = 1209600000;
	
	
	
	
	/**
	 * 24 × 60 × 60 × 1000 is computed in int arithmetic and equals 86,400,000, one day. That is
	 * well below the int limit of 2,147,483,647, so it does not overflow before widening to long.
	 */
	public static final long APP_UPDATE_PERIOD_IN_MILLIS = 24 * 60 * 60 * 1000;
	/**
	 * Defined as the one-day period, so changing APP_UPDATE_PERIOD_IN_MILLIS changes this too.
	 */
	public static final long WISHLIST_PRODUCTS_CACHE_UPDATE_PERIOD_IN_MILLIS = APP_UPDATE_PERIOD_IN_MILLIS;
	/**
	 * Multiplies by the long APP_UPDATE_PERIOD_IN_MILLIS, so the product is computed in long: 30 ×
	 * 86,400,000 = 2,592,000,000, a value that would overflow int.
	 */
	public static final long GENRES_CACHE_UPDATE_PERIOD_IN_MILLIS = 30 * APP_UPDATE_PERIOD_IN_MILLIS;
	/**
	 * A compile-time constant copied into each class that reads it, so flipping it takes effect
	 * only once those classes are recompiled.
	 */
	public static final boolean INSERT_AUDIO_LOCKER_TRACK_FILE_FORMATS_ON_SYNC = true;
	
	/** Background job priorities. They should be given unique numbers sequentially, with higher numbers for higher priority. */
	public static final int BACKGROUND_JOB_PRIORITY_LOW = 1;
	public static final int BACKGROUND_JOB_PRIORITY_MEDIUM = 2;
	public static final int BACKGROUND_JOB_PRIORITY_HIGH = 3;
	
	/** The height of the tabs in dip. */
	public static final int TAB_HEIGHT_IN_DIP = 50;
	
	
	
	
	
	/** The various broadcasts fired within the app, and their extras. */
	public static final String BROADCAST_USER_LOGIN_SUCCESSFUL = "user_login_successful";
	/**
	 * Broadcast action names are plain strings with no package prefix. Extras come in singular and
	 * plural forms, such as broadcast_extra_track_id and broadcast_extra_track_ids, which are
	 * different keys.
	 */
	public static final String BROADCAST_DATABASE_STORAGE_FOLDERS_UPDATED = "database_storage_folders_updated";
	public static final String BROADCAST_ARTIST_DOWNLOAD_DATE_UPDATED = "artist_download_date_updated";
	public static final String BROADCAST_RELEASE_DOWNLOAD_DATE_UPDATED = "release_download_date_updated";
	public static final String BROADCAST_TRACK_DOWNLOAD_DATE_UPDATED = "track_download_date_updated";
	public static final String BROADCAST_EXTRA_ARTIST_CACHE_STATE = "broadcast_extra_artist_cache_state";
	public static final String BROADCAST_EXTRA_RELEASE_CACHE_STATE = "broadcast_extra_release_cache_state";
	public static final String BROADCAST_EXTRA_TRACK_CACHE_STATE = "broadcast_extra_track_cache_state";
	public static final String BROADCAST_EXTRA_ARTIST_ID = "broadcast_extra_artist_id";
	public static final String BROADCAST_EXTRA_RELEASE_ID = "broadcast_extra_release_id";
	public static final String BROADCAST_EXTRA_TRACK_ID = "broadcast_extra_track_id";
	public static final String BROADCAST_ARTIST_CACHE_STATE_UPDATED = "artist_cache_state_updated";
	public static final String BROADCAST_RELEASE_CACHE_STATE_UPDATED = "release_cache_state_updated";
	public static final String BROADCAST_TRACK_CACHE_STATE_UPDATED = "track_cache_state_updated";
	public static final String BROADCAST_EXTRA_ARTIST_IDS = "broadcast_extra_artist_ids";
	public static final String BROADCAST_EXTRA_RELEASE_IDS = "broadcast_extra_release_ids";
	public static final String BROADCAST_EXTRA_TRACK_IDS = "broadcast_extra_track_ids";
	public static final String BROADCAST_EXTRA_RELEASE_SDI_IDS = "broadcast_extra_release_sdi_ids";
	public static final String BROADCAST_EXTRA_TRACK_SDI_IDS = "broadcast_extra_track_sdi_ids";
	public static final String BROADCAST_LOCAL_TRACKS_DELETED = "local_tracks_deleted";
	public static final String BROADCAST_LOCAL_RELEASES_DELETED = "local_releases_deleted";
	public static final String BROADCAST_LOCAL_ARTISTS_DELETED = "local_artists_deleted";
	public static final String BROADCAST_STORAGE_FOLDER_STATES_CACHED = "storage_folder_states_cached";
	public static final String BROADCAST_MEDIA_FILES_SCANNED = "media_files_scanned";
	/**
	 * The value is locker_update, not locker_updated, so a receiver must register for this exact
	 * string.
	 */
	public static final String BROADCAST_LOCKER_UPDATED = "locker_update";
	public static final String BROADCAST_PLAYLISTS_SYNC_COMPLETED = "playlists_sync_completed";
	public static final String BROADCAST_PLAY_QUEUE_ITEM_RENOVATED = "play_queue_item_renovated";
	public static final String BROADCAST_NETWORK_STATE_CHANGED = "network_state_changed";
	public static final String BROADCAST_PLAYLIST_SOFT_DELETED_BY_USER_IN_DATABASE = "playlist_soft_deleted_by_user_in_database";
	public static final String BROADCAST_PLAYLIST_RENAMED_BY_USER_IN_DATABASE = "playlist_renamed_by_user_in_database";
	public static final String BROADCAST_PLAYLIST_TRACK_MOVED_BY_USER_IN_DATABASE = "playlist_track_moved_by_user_in_database";
	public static final String BROADCAST_PLAYLIST_TRACK_DELETED_BY_USER_IN_DATABASE = "playlist_track_deleted_by_user_in_database";
	public static final String BROADCAST_PLAYLIST_TRACKS_ADDED_TO_PLAYLIST_BY_USER_IN_DATABASE = "playlist_tracks_added_to_playlist_by_user_in_database";
	public static final String BROADCAST_PLAYLIST_ADDED_BY_USER_TO_DATABASE = "playlist_added_by_user_to_database";
	public static final String BROADCAST_DOWNLOAD_TRACKS_DOWNLOAD_SOURCE_MODIFIED = "download_tracks_download_source_modified";
	public static final String BROADCAST_DOWNLOAD_QUEUE_MODIFIED = "download_queue_modified";
	/**
	 * Release and track id extras, separate from the broadcast id extras above and from the
	 * external intent extras.
	 */
	public static final String EXTRA_RELEASE_SDIID = "EXTRA_RELEASE_SDIID";
	public static final String EXTRA_TRACK_SDIID = "EXTRA_TRACK_SDIID";


	/**PING_LOG CONSTANTS*/
	public static final String PINGLOG_BASE_URL = "http://pinglog.example:8024/pinglog/pinglog";
	
	
	
	/** The SDI marketplace constants. */
	public static final String SEVEN_DIGITAL_SIGNUP_NEWSLETTER_URL = "https://us2.api.mailchimp.com/2.0/lists/subscribe.php";
	/**
	 * Ends with "=", so the search term is appended directly after it.
	 */
	public static final String SEVEN_DIGITAL_SEARCH_WEBSITE = "http://www.7digital.com/search/query?search-term=";
	
	public static final String ANALYTICS_DEFAULT_CATEGORY = "DEFAULT";
	@Deprecated
	public static final String EVENT_PARAMETER_SEARCH_QUERY = "FLURRY_EVENT_PARAMETER_SEARCH_QUERY";
	@Deprecated
	public static final String EVENT_PARAMETER_TITLE = "FLURRY_EVENT_PARAMETER_TITLE";
	@Deprecated
	public static final String EVENT_PARAMETER_NETWORK_TYPE = "FLURRY_EVENT_PARAMETER_NETWORK_TYPE";
	@Deprecated
	public static final String EVENT_PARAMETER_EDITORIAL_KEY = "FLURRY_EVENT_PARAMETER_EDITORIAL_KEY";
	@Deprecated
	public static final String EVENT_PARAMETER_TRACK_ID = "FLURRY_EVENT_PARAMETER_TRACK_ID";
	@Deprecated
	public static final String EVENT_PARAMETER_RELEASE_ID = "FLURRY_EVENT_PARAMETER_RELEASE_ID";
	@Deprecated
	public static final String EVENT_PARAMETER_COUNTRY_CODE = "FLURRY_EVENT_PARAMETER_COUNTRY_CODE";
	public static final String EVENT_PARAMETER_DEVICE_SIZE = "FLURRY_EVENT_PARAMETER_DEVICE_SIZE";
	@Deprecated
	public static final String EVENT_PARAMETER_ACTIONMODE_SELECTION_COUNT = "FLURRY_EVENT_PARAMETER_ACTIONMODE_SELECTION_COUNT";
	@Deprecated
	public static final String EVENT_PARAMETER_GENRE = "FLURRY_EVENT_PARAMETER_GENRE";
	@Deprecated
	public static final String EVENT_PARAMETER_ARTIST_ID = "FLURRY_EVENT_PARAMETER_ARTIST_ID";
	@Deprecated
	public static final String EVENT_PARAMETER_ARTIST = "FLURRY_EVENT_PARAMETER_ARTIST";
	@Deprecated
	public static final String EVENT_PARAMETER_APP_SECTION = "FLURRY_EVENT_PARAMETER_APP_SECTION";
	@Deprecated
	public static final String EVENT_SHOP_ARTIST_ALBUMS_ALBUM_CLICK = "FLURRY_EVENT_CODE_SHOP_ARTIST_ALBUMS_ALBUM_CLICKED";
	@Deprecated
	public static final String EVENT_SHOP_TOP_TRACKS_TRACK_CLICK = "FLURRY_EVENT_CODE_SHOP_TOP_TRACKS_TRACK_CLICKED";
	@Deprecated
	public static final String EVENT_SHOP_TOP_ARTISTS_LAST_PAGE_VIEW = "FLURRY_EVENT_CODE_SHOP_TOP_ARTISTS_LAST_PAGE_VIEWED";
	@Deprecated
	public static final String EVENT_SHOP_TOP_ALBUMS_LAST_PAGE_VIEW = "FLURRY_EVENT_CODE_SHOP_TOP_ALBUMS_LAST_PAGE_VIEWED";
	@Deprecated
	public static final String EVENT_SHOP_SEARCH_CLICK = "FLURRY_EVENT_CODE_SHOP_SEARCH_CLICKED";
	@Deprecated
	public static final String EVENT_SHOP_HOME_ALBUM_CLICK = "FLURRY_EVENT_CODE_SHOP_HOME_ALBUM_CLICKED";
	@Deprecated
	public static final String EVENT_SEARCH_TRACKS_TRACK_CLICK = "FLURRY_EVENT_CODE_SEARCH_TRACKS_TRACK_CLICK";
	@Deprecated
	public static final String EVENT_SEARCH_ARTISTS_ARTIST_CLICK = "FLURRY_EVENT_CODE_SEARCH_ARTISTS_ARTIST_CLICKED";
	@Deprecated
	public static final String EVENT_SEARCH_ALBUMS_ALBUM_CLICK = "FLURRY_EVENT_CODE_SEARCH_ALBUMS_ALBUM_CLICKED";
	@Deprecated
	public static final String EVENT_CURRENT_PLAY_QUEUE_MENU_PLAYLISTS_CLICK = "FLURRY_EVENT_CODE_PLAY_QUEUE_MENU_PLAYLISTS_CLICKED";
	@Deprecated
	public static final String EVENT_CURRENT_PLAY_QUEUE_MENU_CLEAR_PLAY_QUEUE_CLICK = "FLURRY_EVENT_CODE_PLAY_QUEUE_MENU_CLEAR_PLAY_QUEUE_CLICKED";
	@Deprecated
	public static final String EVENT_CURRENT_PLAY_QUEUE_MENU_ADD_TO_PLAYLIST_CLICK = "FLURRY_EVENT_CODE_PLAY_QUEUE_MENU_ADD_TO_PLAYLIST_CLICKED";
	@Deprecated
	public static final String EVENT_ADD_SHOP_RELEASE_TO_WISHLIST_CLICK = "FLURRY_EVENT_CODE_ADD_RELEASE_TO_WISHLIST_CLICKED";
	@Deprecated
	public static final String EVENT_ACTIONMODE_ADD_SHOP_TRACKS_TO_WISHLIST_CLICK = "FLURRY_EVENT_CODE_ACTIONMODE_ADD_TRACKS_TO_WISHLIST_CLICKED";
	@Deprecated
	public static final String EVENT_YOUR_MUSIC_SHUFFLE_ALL_ROW_CLICK = "FLURRY_EVENT_CODE_YOUR_MUSIC_SHUFFLE_ALL_ROW_CLICKED";
	/**
	 * The field says RECENTLY_DOWNLOADED but the value says RECENTLY_ADDED; what gets sent is the
	 * value.
	 */
	@Deprecated
	public static final String EVENT_YOUR_MUSIC_PLAYLISTS_RECENTLY_DOWNLOADED_CLICK = "FLURRY_EVENT_CODE_YOUR_MUSIC_PLAYLISTS_RECENTLY_ADDED_CLICKED";
	@Deprecated
	public static final String EVENT_YOUR_MUSIC_PLAYLISTS_PLAYLIST_CLICK = "FLURRY_EVENT_CODE_YOUR_MUSIC_PLAYLISTS_PLAYLIST_CLICKED";
	@Deprecated
	public static final String EVENT_YOUR_MUSIC_PLAYLISTS_ACTIONBAR_ADD_NEW_PLAYLIST_CLICK = "FLURRY_EVENT_CODE_YOUR_MUSIC_PLAYLISTS_ACTIONBAR_ADD_NEW_PLAYLIST_CLICKED";
	@Deprecated
	public static final String EVENT_YOUR_MUSIC_PLAYLISTS_CURRENT_PLAY_QUEUE_CLICK = "FLURRY_EVENT_CODE_YOUR_MUSIC_PLAYLISTS_CURRENT_PLAY_QUEUE_CLICKED";
	@Deprecated
	public static final String EVENT_YOUR_MUSIC_MENU_SORT_CLICK = "FLURRY_EVENT_CODE_YOUR_MUSIC_MENU_SORT_CLICKED";
	@Deprecated
	public static final String EVENT_YOUR_MUSIC_MENU_DOWNLOAD_ALL_CLICK = "FLURRY_EVENT_CODE_YOUR_MUSIC_MENU_DOWNLOAD_ALL_CLICKED";
	@Deprecated
	public static final String EVENT_YOUR_MUSIC_DOWNLOAD_UPGRADING_CLICK = "FLURRY_EVENT_CODE_YOUR_MUSIC_DOWNLOAD_UPGRADING_CLICKED";
	@Deprecated
	public static final String EVENT_YOUR_MUSIC_DOWNLOAD_TRACK_NAVIGATE_TO_DOWNLOADS_CLICK = "FLURRY_EVENT_CODE_YOUR_MUSIC_DOWNLOAD_TRACK_NAVIGATE_TO_DOWNLOADS_CLICKED";
	@Deprecated
	public static final String EVENT_YOUR_MUSIC_DOWNLOAD_TRACK_CLICK = "FLURRY_EVENT_CODE_YOUR_MUSIC_DOWNLOAD_TRACK_CLICKED";
	@Deprecated
	public static final String EVENT_YOUR_MUSIC_DOWNLOAD_ALBUM_NAVIGATE_TO_DOWNLOADS_CLICK = "FLURRY_EVENT_CODE_YOUR_MUSIC_DOWNLOAD_ALBUM_NAVIGATE_TO_DOWNLOADS_CLICKED";
	@Deprecated
	public static final String EVENT_YOUR_MUSIC_DOWNLOAD_ALBUM_CLICK = "FLURRY_EVENT_CODE_YOUR_MUSIC_DOWNLOAD_ALBUM_CLICKED";
	@Deprecated
	public static final String EVENT_YOUR_MUSIC_SEARCH_SUGGESTION_ARTIST_CLICK = "FLURRY_EVENT_CODE_YOUR_MUSIC_SEARCH_SUGGESTION_ARTIST_CLICKED";
	@Deprecated
	public static final String EVENT_SHOP_SEARCH_SUGGESTION_ARTIST_CLICK = "FLURRY_EVENT_CODE_SHOP_SEARCH_SUGGESTION_ARTIST_CLICKED";
	@Deprecated
	public static final String EVENT_SHOP_RELEASE_DETAILS_STREAM_TRACK_CLICK = "FLURRY_EVENT_CODE_SHOP_RELEASE_DETAILS_STREAM_TRACK_CLICKED";
	@Deprecated
	public static final String EVENT_SHOP_RELEASE_DETAILS_PREVIEW_ALBUM_CLICK = "FLURRY_EVENT_CODE_RELEASE_DETAILS_PREVIEW_ALBUM_CLICKED";
	@Deprecated
	public static final String EVENT_SHOP_RELEASE_DETAILS_DOWNLOAD_TRACK_NAVIGATE_TO_DOWNLOADS_CLICK = "FLURRY_EVENT_CODE_SHOP_RELEASE_DETAILS_DOWNLOAD_TRACK_NAVIGATE_TO_DOWNLOADS_CLICK";
	@Deprecated
	public static final String EVENT_SHOP_RELEASE_DETAILS_DOWNLOAD_TRACK_CLICK = "FLURRY_EVENT_CODE_RELEASE_DETAILS_DOWNLOAD_TRACK_CLICKED";
	@Deprecated
	public static final String EVENT_SHOP_RELEASE_DETAILS_DOWNLOAD_ALBUM_NAVIGATE_TO_DOWNLOADS_CLICK = "FLURRY_EVENT_CODE_SHOP_RELEASE_DETAILS_DOWNLOAD_ALBUM_NAVIGATE_TO_DOWNLOADS_CLICK";
	@Deprecated
	public static final String EVENT_SHOP_RELEASE_DETAILS_DOWNLOAD_ALBUM_CLICK = "FLURRY_EVENT_CODE_RELEASE_DETAILS_DOWNLOAD_ALBUM_CLICKED";
	/**
	 * Deprecated extras named ALBUM_NAME and ARTIST_NAME. They are distinct from ARTISTNAME and
	 * EXTRA_ARTIST_NAME, so each of the three artist-name keys reads its own entry.
	 */
	@Deprecated
	public static final String EXTERNAL_ACTION_EXTRA_ALBUM_NAME = "ALBUM_NAME";
	@Deprecated
	public static final String EXTERNAL_ACTION_EXTRA_ARTIST_NAME = "ARTIST_NAME";
	
	public static final String EXTRA_SHOP_ITEM_TYPE = "EXTRA_SHOP_ITEM_TYPE";
	public static final String HAS_JUST_LOGGED_IN_EXTRA = "HAS_JUST_LOGGED_IN_EXTRA";
	/**
	 * Partner extras use a full package-style prefix, unlike the short extras just above.
	 */
	public static final String EXTRA_PARTNER = "uk.co.braratra.android.intent.extra.PARTNER";
	public static final String EXTRA_PARTNER_CODE = "uk.co.braratra.android.intent.extra.PARTNER_CODE";
	
	/**
	 * Four distinct option names, each starting with a capital letter, so text comparisons must
	 * match that case.
	 */
	public static final String HW_ACC_DISABLED = "Disabled";
	public static final String HW_ACC_AUTOMATIC = "Automatic";
	public static final String HW_ACC_DECODING = "Decoding";
	public static final String HW_ACC_FULL = "Full";
	
	/** The SDI id of the "various artists" artist. */
	public static final long VARIOUS_ARTISTS_SDI_ID = 209;


	
	/**
	 * Settings keys here share a pref_ prefix and are distinct from the similar
	 * music_storage_directory key above.
	 */
	public static final String SETTINGS_CUSTOM_DOWNLOAD_DIRECTORY = "pref_music_storage_directory";
	public static final String SETTINGS_CUSTOM_DOWNLOAD_STORAGE_FOLDER_ID = "pref_custom_music_storage_folder_id";
	public static final String SETTINGS_SD_CARD_IMPORTED = "pref_first_sd_card_import";
	public static final String SETTINGS_SHOW_ON_DEVICE_ONLY = "pref_show_on_device_only";
	public static final String SETTINGS_USER_ID = "pref_user_id";
	public static final String EXTRA_SETTINGS_CURRENT_MUSIC_STORAGE_DIRECTORY = "EXTRA_SETTINGS_CURRENT_DIRECTORY";
	public static final String EXTRA_EDITORIAL_FETCH_ERROR = "EXTRA_EDITORIAL_FETCH_ERROR";
	public static final String EXTRA_EDITORIAL_KEY = "EXTRA_EDITORIAL_KEY";
	
	/**
	 * The L on 30L makes the product long: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000. That exceeds
	 * the int limit of 2,147,483,647 and would overflow to a negative number in int arithmetic.
	 */
	public static final long DEFAULT_AZURE_REGISTRATION_EXPIRY_DURATION_MS = 30L * 24 * 60 * 60 * 1000; // 30 days
	public static final String SDI_BBM_UTM_SOURCE_CODE = "BBMVG";
	
	public static final String MAIL_CHIMP_KEY = "YOUR_MAILCHIMP_API_KEY";

	

	
	/** Test device specific constants. */
	public static final String TEST_DEVICE_SYSTEM_PROPERTY = "log.test.braratra";
	/**
	 * An int version number kept beside the test device property name.
	 */
	public static final int TEST_DEVICE_APPLICATION_VERSION = 6000;
	
	public static final String CHROMECAST_APPLICATION_ID = "YOUR_CHROMECAST_APP_ID";
	
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	/**
	 * Not final, unlike every other field here. It is not a compile-time constant, any code can
	 * reassign it, and readers see the current value rather than a copied literal.
	 */
	public static int TUTORIAL_ID_STREAM_DOWNLOAD = 1;
	
	public static final String GCM_NOTIFICATION_MSG = "GCM_NOTIFICATION_MSG";
	
	/**
	 * Push notification id 8 is distinct from the download notification ids further down (2 and 4
	 * to 7).
	 */
	public static final int NOTIFICATION_ID_PUSH_NOTIFICATION = 8;
	
	/**
	 * Both values are zero. None of the other notification ids here use zero, so MESSAGE_NOTIF_ID
	 * stays distinct from them.
	 */
	public static final int MESSAGE_PI_MESSAGE_REQ_CODE = 0;
	public static final int MESSAGE_NOTIF_ID = 0;
	
	/**
	 * Action codes are distinct upper-case strings, so compare them with equals against received
	 * text.
	 */
	public static final String GCM_ACTION_CODE_SYNC = "SYNC";
	public static final String GCM_ACTION_CODE_NEW_RELEASE = "NEW_RELEASE";
	public static final String GCM_ACTION_CODE_NEW_TRACK = "NEW_TRACK";
	public static final String GCM_ACTION_CODE_NEW_LIST = "NEW_LIST";
	
	/**
	 * Key names for release, track and editorial data below, each prefixed GCM_ and distinct.
	 */
	public static final String GCM_RELEASE_ID = "GCM_RELEASE_ID";
	public static final String GCM_RELEASE_NAME = "GCM_RELEASE_NAME";
	
	public static final String GCM_TRACK_ID = "GCM_TRACK_ID";
	public static final String GCM_TRACK_NAME = "GCM_TRACK_NAME";
	public static final String GCM_TRACK_ARTIST_NAME = "GCM_TRACK_ARTIST_NAME";
	public static final String GCM_TRACK_RELEASE_ID = "GCM_TRACK_RELEASE_ID";
	
	public static final String GCM_EDITORIAL_KEY = "GCM_EDITORIAL_KEY";
	public static final String GCM_EDITORIAL_NAME = "GCM_EDITORIAL_NAME";
	
	/**
	 * Each helper fetches the runtime config afresh on every call and returns one of its base
	 * addresses. Being private, they are called only from field initialisers above, so each runs
	 * only while this class is initialising. Their results are fixed into the endpoint strings
	 * then and never read again.
	 */
	private static  String getServerBaseUrl() {
		return SDIApplication.getRuntimeConfig().getServerBaseUrl();
	}

	/**
	 * Base for account-side endpoints such as login authorisation, the locker, user, basket and
	 * payment card paths.
	 */
	private static  String getServerBaseUrlAccount() {
		return SDIApplication.getRuntimeConfig().getServerBaseUrlAccount();
	}

	/**
	 * Base used only for the track download endpoint.
	 */
	private static  String getServerBaseUrlMediaAccount() {
		return SDIApplication.getRuntimeConfig().getServerBaseUrlMediaAccount();
	}

	/**
	 * Base used only for adding a credit card.
	 */
	private static  String getServerBaseUrlCreditCard() {
		return SDIApplication.getRuntimeConfig().getServerBaseUrlCreditCard();
	}

	private static  String getServerBaseUrlTrackPreview() {
		return SDIApplication.getRuntimeConfig().getServerBaseUrlTrackPreview();
	}
	
	/**
	 * The shop query type's value is QUERY_TYPE_STORE, not QUERY_TYPE_SHOP, so comparisons must
	 * use the constant and not a literal based on the field name.
	 */
	public static final String QUERY_TYPE_MY_MUSIC = "QUERY_TYPE_MY_MUSIC";
	public static final String QUERY_TYPE_SHOP = "QUERY_TYPE_STORE";
	/**
	 * Format codes are upper case, and each appears in SUPPORTED_MEDIA_TYPE_CODES below. AAC and
	 * M4A are separate codes.
	 */
	public static final String AUDIO_FILE_FORMAT_CODE_MP3 = "MP3";
	public static final String AUDIO_FILE_FORMAT_CODE_AAC = "AAC";
	public static final String AUDIO_FILE_FORMAT_CODE_M4A = "M4A";
	public static final String AUDIO_FILE_FORMAT_CODE_FLAC = "FLAC";
	/**
	 * File suffixes are lower case with no leading dot. MP4, OGG and WAV have suffixes here but no
	 * format code constant above.
	 */
	public static final String MEDIA_FILE_SUFFIX_MP3 = "mp3";
	public static final String MEDIA_FILE_SUFFIX_AAC = "aac";
	public static final String MEDIA_FILE_SUFFIX_M4A = "m4a";
	public static final String MEDIA_FILE_SUFFIX_FLAC = "flac";
	public static final String MEDIA_FILE_SUFFIX_MP4 = "mp4";
	public static final String MEDIA_FILE_SUFFIX_OGG = "ogg";
	public static final String MEDIA_FILE_SUFFIX_WAV = "wav";
	/**
	 * Directory names begin with a dot.
	 */
	public static final String APPLICATION_PREVIEW_DIR = ".preview";
	public static final String APPLICATION_STREAM_DIR = ".stream";
	public static final String APPLICATION_CACHE_DIR = ".cache";
	/**
	 * Keys for the accepted terms version and whether that acceptance was sent; the known versions
	 * below are 0 and 1.
	 */
	public static  final String KEY_USER_ACCEPTED_TC_VERSION = "KEY_USER_ACCEPTED_TC_VERSION";
	public static  final String KEY_USER_ACCEPTED_TC_ACCEPTANCE_SENT = "KEY_USER_ACCEPTED_TC_ACCEPTANCE_SENT";
	public static final int TC_VERSION_0 = 0;
	public static final int TC_VERSION_1 = 1;

	/**
	 * Nine codes, covering MP3, WMA, AAC, M4A, MP4, OGG, WAV, FLAC and PDF. final fixes only the
	 * array reference, not its elements, and every reader shares this one array, so no caller
	 * should write into it.
	 */
	public static final String[] SUPPORTED_MEDIA_TYPE_CODES = new String[] {
		"MP3",
		"WMA",
		"AAC",
		"M4A",
		"MP4",
		"OGG",
		"WAV",
		"FLAC",
		"PDF"
	};

	/**
	 * Its single entry, MP4, also appears in SUPPORTED_MEDIA_TYPE_CODES. This is a separate shared
	 * array, so the same rule about not writing into it applies.
	 */
	public static final String[] VIDEO_FORMATS = new String[] {
		"MP4"
	};

	/**
	 * Its single entry, PDF, also appears in SUPPORTED_MEDIA_TYPE_CODES and is kept in its own
	 * shared array.
	 */
	public static final String[] OTHER_FORMATS = new String[] {
		"PDF"
	};
	
	/**
	 * Page sizes of 50 and 20; each is independent, and the same 50 is used by
	 * RECENTLY_DOWNLOADED_VISIBLE_LIMIT.
	 */
	public static final int RETURNED_PAGE_SIZE = 50;
	public static final int CHARTS_PAGE_SIZE = 20;
	
	/**
	 * Request codes in use here are 102, 103, 106, 107, 108 and 109, all distinct, so a new
	 * request code must avoid these values.
	 */
	public static final int REQUEST_LOGIN = 102;
	public static final int REQUEST_PURCHASE = 103;
	@Deprecated
	public static final int RESULT_CODE_CARD_ADDED_SUCCESS = -10;
	/**
	 * Result codes here are negative and distinct: -10, -11, -15, -16, -17 and -18.
	 */
	public static final int RESULT_CODE_LOGGED_IN_SUCCESS = -11;
	
	/**
	 * Loader ids 12, 13, 32 and 50 are distinct and spread across the file.
	 */
	public static final int CHART_RELEASES_LOADER = 12;
	public static final int CHART_TRACKS_LOADER = 13;
	
	
	public static final int WISHLIST_PRODUCTS_LOADER = 50;
	
	public static final int SHOP_NEW_RELEASE_LOADER = 32;
	
	/**
	 * Package request codes 301, 302, 304 and 305; 303 is not used by any field here.
	 */
	public static final int MERCHANDISING_RELEASE_PACKAGE_REQUESTCODE = 301;
	public static final int PURCHASEABLE_TRACK_PACKAGE_REQUESTCODE = 302;
	public static final int CHART_TRACK_PACKAGE_REQUESTCODE = 304;
	public static final int WISHLIST_PACKAGE_REQUESTCODE = 305;

	/**
	 * Compile-time boolean constants, copied into each reading class, so changing one takes effect
	 * only after those classes are recompiled.
	 */
	public static final boolean DOWNLOAD_AFTER_PURCHASE = false;
	public static final boolean CACHE_PREVIEW_TRACK_STREAMS = false;
	public static final boolean DOES_STREAMED_TRACK_CONSTITIUTE_DOWNLOADED_IN_INTERFACE = true;
	
	/**
	 * Entity types take the values 0, 1 and 2 for track, release and artist.
	 */
	public static final int ENTITY_TYPE_TRACK = 0;
	public static final int ENTITY_TYPE_RELEASE = 1;
	public static final int ENTITY_TYPE_ARTIST = 2;
	
	public static final int REQUEST_APPLY_VOUCHER = 106;
	public static final int REQUEST_VOUCHER_OR_ADD_CREDITCARD = 107;
	public static final int REQUEST_PICK_MUSIC_STORAGE_DIRECTORY = 108;
	@Deprecated
	public static final int RESULT_CODE_APPLY_VOUCHER_SUCCESS = -15;
	@Deprecated
	public static final int RESULT_CODE_APPLY_VOUCHER_CANCEL = -16;
	public static final int RESULT_CODE_MUSIC_STORAGE_DIRECTORY_PICKED = -17;
	public static final int RESULT_CODE_SHOW_LOCAL_MUSIC = -18;
	/**
	 * Playlist ids -20 and -10. The value -10 is also RESULT_CODE_CARD_ADDED_SUCCESS, so values
	 * from these two groups should never be compared with each other.
	 */
	public static final int RECENTLY_DOWNLOADED_PLAYLIST_ID = -20;
	public static final int CURRENT_PLAY_QUEUE_PLAYLIST_ID = -10;
	
	public static final int REQUEST_PAYPAL_PURCHASE = 109;
	
	/**
	 * 50 × 1024 × 1024 = 52,428,800 bytes, which sits above the 20,971,520-byte minimum on the
	 * next line.
	 */
	public static final long DOWNLOAD_TRACK_FREE_SPACE_WARN_LEVEL_BYTES = 50*1024*1024;
	public static final long DOWNLOAD_TRACK_FREE_SPACE_MIN_LEVEL_BYTES = 20*1024*1024;
	/**
	 * 60 × 60 × 1000 = 3,600,000 ms, one hour.
	 */
	public static final long DOWNLOAD_TRACK_FREE_SPACE_WARN_FREQUENCY_MILLIS = 60*60*1000;
	/**
	 * Same 20 × 1024 × 1024 = 20,971,520 bytes as the download minimum, but a separate field, so
	 * the two can diverge.
	 */
	public static final long STREAM_TRACK_FREE_SPACE_MIN_LEVEL_BYTES = 20*1024*1024;
	/**
	 * 30 × 60 × 1000 = 1,800,000 ms, half an hour, against 48 × 60 × 60 × 1000 = 172,800,000 ms,
	 * two days, on the next line. Both fit in int before widening to long.
	 */
	public static final long STREAM_TRACK_REMOVAL_INCOMPLETE_MIN_DELAY_MILLIS = 30*60*1000;
	public static final long STREAM_TRACK_REMOVAL_COMPLETE_MIN_DELAY_MILLIS = 48*60*60*1000;

	/**
	 * Thirty minutes (1,800,000 ms), equal to the incomplete stream removal delay but held
	 * separately.
	 */
	public static final long PREVIEW_TRACK_REMOVAL_MIN_DELAY_MILLIS = 30*60*1000;
	/**
	 * Percentages on a 0 to 100 scale, not fractions: 50 of total space and 75 of free space.
	 */
	public static final float STREAM_TRACK_MAX_TOTAL_SPACE_PERCENT = 50;
	public static final float STREAM_TRACK_MAX_FREE_SPACE_PERCENT = 75;

	
	public static final int RECENTLY_DOWNLOADED_VISIBLE_LIMIT = 50;
	
	/**
	 * Download notification ids are 2 and 4 to 7; 3 is not used by any id here, and 8 is the push
	 * notification.
	 */
	public static final int NOTIFICATION_ID_DOWNLOAD_IN_PROGRESS = 2;
	public static final int NOTIFICATION_ID_DOWNLOAD_COMPLETE = 4;
	public static final int NOTIFICATION_ID_DOWNLOAD_NETWORK_INTERRUPTED = 5;
	public static final int NOTIFICATION_ID_DOWNLOAD_STORAGE_FOLDER_ERROR = 6;
	public static final int NOTIFICATION_ID_DOWNLOAD_UPGRADE_IN_PROGRESS = 7;

	public static final String SHARED_PREF_APPLICATION_UP_TIME = "shared_pref_application_up_time";
	public static final String SHARED_PREF_LAST_APPLICATION_UP_TIME = "shared_pref_last_application_up_time";
	/**
	 * The field says PRESSED but the value is shared_pref_feedback_snack_shown; lookups match on
	 * the value.
	 */
	public static final String SHARED_PREF_FEEDBACK_PRESSED = "shared_pref_feedback_snack_shown";

	/** Event posted on the bus once items have been purchased. */
	public static final class ItemsPurchasedBusEvent {}

}
