package uk.co.braratra.android.library.model;

import android.content.SharedPreferences;

import com.android.volley.Cache;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import nz.co.meldavia.android.model.JSAModel;
import nz.co.meldavia.android.model.JSAModelProxy;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;

/**
 * Typed front over SharedPreferences for app settings, cache timestamps and sync state. Some
 * values live in the public preferences file and some in the private one, so a key read from the
 * wrong file silently returns its default.
 */
public class SDIPreferencesModel extends JSAModelProxy {
    private static final long serialVersionUID = 7369705562509074432L;

    // Events
    public static final String CUSTOM_DOWNLOAD_DIRECTORY = "custom_download_directory";

    // Keys
    public static final String COUNTRY_CODE = "country_code";
    /**
     * These constants are passed as the last argument to setSharedPreference alongside the storage
     * key, and they differ from the storage keys ("shop_id" happens to match, "show_local_music"
     * does not). Renaming one changes what listeners receive, not what is stored.
     */
    public static final String SHOP_ID = "shop_id";
    public static final String SHOW_LOCAL_MUSIC = "show_local_music";
    public static final String USER_TUTORIAL_VIEWED = "user_tutorial_viewed";
    public static final String YOUR_MUSIC_INSTRUCTIONS_VIEWED = "your_music_instructions_viewed";

    /**
     * Constructor.
     * @param parent The parent model.
     */
    public SDIPreferencesModel(final JSAModel parent) {
        // All reads and writes go through the inherited proxy helpers, so this model holds no
        // state of its own beyond the parent link.
        super(parent);
    }

    /**
     * Clears any sensitive data that must not survive across users of the product. Should be called on user logout.
     */
    public void onUserLogout() {
        // Forget any associated voucher codes for the user
        clearShopVoucherCode();

        // Force the user to see the downloads tutorial again
        setUserTutorialViewed(SDIConstants.TUTORIAL_ID_STREAM_DOWNLOAD, false);

        // Forget that the user has seen the instructions for making music local
        setYourMusicInstructionViewed(false);

        // Reset the your music last tab index as default
        setYourMusicLastTabIndex(0);

        // Forget that the user has imported local music
        setLocalMusicImported(false);

        // Force the country code determination
        setCountryCodeDetermined(false);

        // Ensure the local music preference is cleared
        clearShowLocalMusic();

        // Reset the incomplete locker tracks sync flag
        setPreviousLockerTracksSyncComplete(true);

        // Reset the previous successful incremental locker tracks sync purchase timestamp
        setPreviousSuccessfulLockerTracksSyncPurchaseTimestamp(-1L);

        // Reset the incomplete local tracks sync flag
        setPreviousLocalTracksSyncComplete(true);
    }
    
    /* Cache Date Methods */

    /**
     * @param homeLinkRel   The key for the cache expiry time.
     * @param defaultValue  The default expiry time.
     * @return A timestamp representing when the cache expires, as milliseconds since January 1, 1970.
     */
    public long getCacheExpiryDate(final String homeLinkRel, final long defaultValue) {
        // Index 0 maps to the bare key, so this reads the same entry as
        // getCacheExpiryDate(homeLinkRel, 0, defaultValue).
        return getCacheExpiryDate(homeLinkRel, 0, defaultValue);
    }

    /**
     * @param homeLinkRel   The key for the cache expiry time.
     * @param index         An index for the cache, used to differentiate between two caches with the same key.
     * @param defaultValue  The default expiry time.
     * @return A timestamp representing when the cache expires, as milliseconds since January 1, 1970.
     */
    public long getCacheExpiryDate(final String homeLinkRel,
                                   final int index,
                                   final long defaultValue) {
        // Resolve the SharedPreferences key
        final String key = getCacheExpiryKey(homeLinkRel, index);
        // A missing key returns defaultValue, so callers choose what "never cached" means, for
        // example 0 to force a refresh.
        return getCachedLongSharedPreference(key, defaultValue);
    }

    /**
     * Sets the expiry date of a cache (e.g. a web request) as a timestamp.
     * @param homeLinkRel   The cache key.
     * @param entry         A cache entry, whose `ttl` property will be stored as the expiry date.
     */
    public void setCacheExpiryDate(final String homeLinkRel, final Cache.Entry entry) {
        // A null entry clears the stored expiry instead of writing a value, so a later read falls
        // back to the caller's default.
        if (entry == null) {
            clearCacheExpiryDate(homeLinkRel);
        } else {
            // entry.ttl is stored exactly as it is, with nothing added or subtracted, so it must
            // already be an absolute time in milliseconds.
            setCacheExpiryDate(homeLinkRel, 0, entry.ttl);
        }
    }

    /**
     * Sets the expiry date of a cache (e.g. a web request) as a timestamp.
     * @param homeLinkRel   The cache key.
     * @param timestamp     The date and time at which the cache expires, expressed as miliseconds since January 1, 1970.
     */
    public void setCacheExpiryDate(final String homeLinkRel, final long timestamp) {
        setCacheExpiryDate(homeLinkRel, 0, timestamp);
    }

    /**
     * Sets the expiry date of a cache (e.g. a web request) as a timestamp.
     * @param homeLinkRel   The cache key.
     * @param index         An index for the cache, used to differentiate between two caches with the same key.
     * @param entry         A cache entry, whose `ttl` property will be stored as the expiry date.
     */
    public void setCacheExpiryDate(final String homeLinkRel,
                                   final int index,
                                   final Cache.Entry entry) {
        // Same null rule as the unindexed overload: no entry means no stored expiry for this key
        // and index.
        if (entry == null) {
            clearCacheExpiryDate(homeLinkRel, index);
        } else {
            setCacheExpiryDate(homeLinkRel, index, entry.ttl);
        }
    }

    /**
     * Sets the expiry date of a cache (e.g. a web request) as a timestamp.
     * @param homeLinkRel   The cache key.
     * @param index         An index for the cache, used to differentiate between two caches with the same key.
     * @param timestamp     The date and time at which the cache expires, expressed as miliseconds since January 1, 1970.
     */
    public void setCacheExpiryDate(final String homeLinkRel,
                                   final int index,
                                   final long timestamp) {
        final String key = getCacheExpiryKey(homeLinkRel, index);
        setSharedPreference(key, timestamp);
    }

    /**
     * Clears the cache expiry date specified by the key.
     * @param homeLinkRel   The cache key.
     */
    public void clearCacheExpiryDate(final String homeLinkRel) {
        // Clears only index 0, which is the bare key. Indexed entries for the same key stay in
        // place.
        clearCacheExpiryDate(homeLinkRel, 0);
    }

    /**
     * Clears the cache expiry date specified by the key and index.
     * @param homeLinkRel   The cache key.
     * @param index         An index for the cache, used to differentiate between two caches with the same key.
     */
    public void clearCacheExpiryDate(final String homeLinkRel, final int index) {
        final String key = getCacheExpiryKey(homeLinkRel, index);
        removeSharedPreference(key);
    }

    /**
     * Wipes the expiry dates for the database-backed caches so each one reloads on its next use.
     * The loops clear indexes 0 to 19 only, so a cache indexed at 20 or above keeps its date.
     */
    public void clearDatabaseCacheDates() {
        // This one goes through clearCacheDate, not clearCacheExpiryDate, so it removes the key
        // built by getCacheKey. For index 0 both helpers produce the same bare key.
        clearCacheDate("CACHE_GENRES_DATE");
        clearCacheExpiryDate("NEW_CHART_RELEASES_DATE");
        for (int i = 0; i < 20; i++) {
            clearCacheExpiryDate("cache_chart_releases_date", i);
        }
        for (int i = 0; i < 20; i++) {
            clearCacheExpiryDate("cache_chart_tracks_date_indexed", i);
        }
        for (int i = 0; i < 20; i++) {
            clearCacheExpiryDate("cache_editorial_content_date", i);
        }
    }

    private String getCacheExpiryKey(final String homeLinkRel,
                                     final int index) {
        // Index 0 maps to the bare key so unindexed callers and index-0 callers share one entry.
        if (index == 0) {
            return homeLinkRel;
        }
        // The "expiry:" prefix keeps indexed expiry keys apart from the indexed cache-date keys.
        // For example "foo" with index 3 gives "expiry:foo:3" here but "foo:3" in getCacheKey. At
        // index 0 both give "foo", so the two families do collide there.
        return "expiry:" + homeLinkRel + ":" + index;
    }

    /**
     * Get the cache date for a given key, or -1 if it's not there.
     * @param homeLinkRel   The key name.
     * @return A timestamp representing when the cache is (or was) valid, as milliseconds since January 1, 1970.
     */
    @Deprecated
    public long getCacheDate(final String homeLinkRel) {
        // A return value of -1 means no date is stored for this key.
        return getCacheDate(homeLinkRel, -1L);
    }

    /**
     * @param homeLinkRel   The HomeLinkRels key.
     * @param defaultValue  The default value.
     * @return The cache date (or the default, if it isn't there).
     */
    @Deprecated
    public long getCacheDate(final String homeLinkRel, final long defaultValue) {
        return getCacheDate(homeLinkRel, 0, defaultValue);
    }

    /**
     * Gets the date a given cache was first created.
     * @param homeLinkRel   The key for the cache.
     * @param index         An index for the cache, used to differentiate between two caches with the same key.
     * @param defaultValue  The value to return if the cache date is not found.
     * @return A timestamp representing when the cache is (or was) valid, as milliseconds since January 1, 1970.
     */
    @Deprecated
    public long getCacheDate(final String homeLinkRel,
                             final int index,
                             final long defaultValue) {
        // Resolve the SharedPreferences key
        final String key = getCacheKey(homeLinkRel, index);
        // Reads the same store as the expiry methods. The two differ only in how an indexed key is
        // built.
        return getCachedLongSharedPreference(key, defaultValue);
    }

    /**
     * Set the cache date for the given key now.
     * @param homeLinkRel    The key name.
     */
    @Deprecated
    public void setCacheDateNow(final String homeLinkRel) {
        setCacheDateNow(homeLinkRel, 0);
    }

    /**
     * Sets the date of a given cache to now.
     * @param homeLinkRel   The key for the cache.
     * @param index         An index for the cache, used to differentiate between two caches with the same key.
     */
    @Deprecated
    public void setCacheDateNow(final String homeLinkRel, final int index) {
        // Stores the current wall-clock time in milliseconds as the cache date.
        setCacheDate(homeLinkRel, index, System.currentTimeMillis());
    }

    /**
     * Set the cache date for the given key.
     * @param homeLinkRel   The key name.
     * @param timestamp     A timestamp representing when the cache was created, as milliseconds since January 1, 1970.
     */
    @Deprecated
    public void setCacheDate(final String homeLinkRel, final long timestamp) {
        setCacheDate(homeLinkRel, 0, timestamp);
    }

    /**
     * Sets the date a given cache was created.
     * @param homeLinkRel   The key for the cache.
     * @param index         An index for the cache, used to differentiate between two caches with the same key.
     * @param timestamp     A timestamp representing when the cache was created, as milliseconds since January 1, 1970.
     */
    @Deprecated
    public void setCacheDate(final String homeLinkRel,
                             final int index,
                             final long timestamp) {
        final String key = getCacheKey(homeLinkRel, index);

        // Set the date on the cache
        setSharedPreference(key, timestamp);
    }

    /**
     * Clear the cache date for the given key.
     * @param homeLinkRel   The key name.
     */
    @Deprecated
    public void clearCacheDate(final String homeLinkRel) {
        clearCacheDate(homeLinkRel, 0);
    }

    /**
     * Clears the date of a given cache.
     * @param homeLinkRel   The key for the cache.
     * @param index         An index for the cache, used to differentiate between two caches with the same key.
     */
    @Deprecated
    public void clearCacheDate(final String homeLinkRel, final int index) {
        final String key = getCacheKey(homeLinkRel, index);

        // Remove the cache date
        removeSharedPreference(key);
    }

    private String getCacheKey(final String homeLinkRel,
                               final int index) {
        // Index 0 maps to the bare key, matching getCacheExpiryKey for that index.
        if (index == 0) {
            return homeLinkRel;
        }
        // For example "foo" with index 2 gives "foo:2". setCacheCountryCode prefixes this key
        // with "country:", so the country code and the cache date are kept in separate entries.
        return homeLinkRel + ":" + index;
    }

    /**
     * Sets the cache's country code.
     * @param homeLinkRel       The key name.
     * @param cacheCountryCode  The country code used in the call.
     */
    @Deprecated
    public void setCacheCountryCode(final String homeLinkRel, final String cacheCountryCode) {
        setCacheCountryCode(homeLinkRel, 0, cacheCountryCode);
    }

    /**
     * Sets the cache's country code.
     * @param homeLinkRel       The key name.
     * @param index             An index for the cache, used to differentiate between two caches with the same key.
     * @param cacheCountryCode  The country code used in the call.
     */
    @Deprecated
    public void setCacheCountryCode(final String homeLinkRel,
                                    final int index,
                                    final String cacheCountryCode) {
        // Prefixes the setCacheDate key for these arguments, so the String never replaces the
        // long stored by a date write.
        final String key = "country:" + getCacheKey(homeLinkRel, index);

        setSharedPreference(key, cacheCountryCode);
    }

    /**
     * Gets the cache's country code.
     * @param homeLinkRel   The key name.
     * @return The country code used in the call.
     */
    @Deprecated
    public String getCacheCountryCode(final String homeLinkRel) {
       return getCacheCountryCode(homeLinkRel, 0);
    }

    /**
     * Gets the cache's country code.
     * @param homeLinkRel   The key name.
     * @param index         An index for the cache, used to differentiate between two caches with the same key.
     * @return The country code used in the call.
     */
    @Deprecated
    public String getCacheCountryCode(final String homeLinkRel,
                                      final int index) {
        final String key = "country:" + getCacheKey(homeLinkRel, index);
        // Returns null when no country code is stored for this cache.
        return getCachedStringSharedPreference(key, null);
    }

    /* Country Code Methods */

    /**
     * Gets the user's country code.
     * @return The country code.
     */
    public String getCountryCode() {
        // The fallback comes from the default_country string resource when no country has been
        // stored.
        return getCountryCode(getContext().getString(R.string.default_country));
    }

    /**
     * Gets the user's country code.
     * @param countryCode The default country code.
     * @return The country code.
     */
    public String getCountryCode(final String countryCode) {
        // Always reads the public preferences file, even though setCountryCode writes to both
        // files.
        return getCachedStringSharedPreference(SDIApplication.getPublicSharedPreferences(),
                                               "COUNTRY_SETTING",
                                               countryCode);
    }

    /**
     * Sets the user's country code.
     * @param countryCode The two-letter country code.
     */
    public void setCountryCode(final String countryCode) {
        // Get the country code: if it hasn't changed, do nothing
        if (countryCode.equals(getCountryCode())) {
            // Compares against the stored code or the resource default. When the new code equals
            // the default and nothing is stored, nothing is written. Throws NullPointerException
            // when countryCode is null.
            return;
        }

        // Update the usual pref
        setSharedPreference(SDIApplication.getPublicSharedPreferences(),
                            "COUNTRY_SETTING",
                            countryCode);

        // Update the private pref
        setSharedPreference(SDIApplication.getPrivateSharedPreferences(),
                            "COUNTRY_SETTING",
                            countryCode,
                            COUNTRY_CODE);
    }

    /**
     * Sets whether or not the user's country code has been determined.
     * @param countryCodeDetermined Whether the user's country code has been determined.
     */
    public void setCountryCodeDetermined(final boolean countryCodeDetermined) {
        // Cleared on logout so the country code is worked out again for the next user.
        setSharedPreference(SDIApplication.getPublicSharedPreferences(),
                            "country_code_determined",
                            countryCodeDetermined);
    }

    /**
     * Determines if the user's country code has been determined.
     * @return `true` if it has, otherwise `false`.
     */
    public boolean isCountryCodeDetermined() {
        // Defaults to false, so a fresh install counts as not yet determined.
        return getCachedBooleanSharedPreference(SDIApplication.getPublicSharedPreferences(),
                                                "country_code_determined",
                                                false);
    }

    /* Shop ID Methods */

    /**
     * Gets the user's shop ID.
     * @return The shop ID.
     */
    public String getShopId() {
        // Falls back to the default_shop_id string resource when no shop ID is stored.
        return getShopId(getContext().getString(R.string.default_shop_id));
    }

    /**
     * Gets the user's shop ID.
     * @param shopId The default shop ID if no shop ID has been stored.
     * @return The user's shop ID, or the default shop ID if they have not set one.
     */
    public String getShopId(final String shopId) {
        return getCachedStringSharedPreference(SDIApplication.getPublicSharedPreferences(),
                                               "shop_id",
                                               shopId);
    }

    /**
     * Sets the user's shop ID.
     * @param shopId The shop ID.
     */
    public void setShopId(final String shopId) {
        // Passes SHOP_ID as the extra argument along with the write.
        setSharedPreference(SDIApplication.getPublicSharedPreferences(),
                            "shop_id",
                            shopId,
                            SHOP_ID);
    }

    /* Show Local Tracks Methods */

    /**
     * Determines whether or not we should show local tracks.
     * @return `true` if they should be shown, otherwise `false`.
     */
    public boolean getShowLocalMusic() {
        // Defaults to false, so local music stays hidden until it is turned on.
        return getCachedBooleanSharedPreference(SDIApplication.getPublicSharedPreferences(),
                                                "show_local_music_preference",
                                                false);
    }

    /**
     * Sets whether or not to show local music.
     * @param showLocalMusic Set to 'true' to show local music.
     */
    public void setShowLocalMusic(final boolean showLocalMusic) {
        setSharedPreference(SDIApplication.getPublicSharedPreferences(),
                            "show_local_music_preference",
                            showLocalMusic,
                            SHOW_LOCAL_MUSIC);
    }

    /**
     * Clears the show local music preference.
     */
    public void clearShowLocalMusic() {
        // Clearing means writing false, not removing the key, so it still goes through
        // setShowLocalMusic with SHOW_LOCAL_MUSIC.
        setShowLocalMusic(false);
    }

    /* Shop Voucher Code Methods */

    /**
     * Determines the shop voucher code.
     * @return The shop voucher code.
     */
    public String getShopVoucherCode() {
        // Returns null only if the key was never written. Once cleared it returns "" because
        // clearing stores an empty string.
        return getCachedStringSharedPreference("last_used_voucher_code", null);
    }

    /**
     * Sets the shop voucher code.
     * @param shopVoucherCode The shop voucher code.
     */
    public void setShopVoucherCode(final String shopVoucherCode) {
        // A null code is stored as "" rather than removing the key. Callers must therefore treat
        // an empty string as "no voucher".
        setSharedPreference("last_used_voucher_code", shopVoucherCode == null ? "" : shopVoucherCode);
    }

    /**
     * Clears the user's associated voucher code.
     */
    public void clearShopVoucherCode() {
        setShopVoucherCode(null);
    }
    
    /* Chart Preferences */

    /**
     * Gets the number of chart artists.
     * @return The number of chart artists, or -1 if not set.
     */
    public int getChartArtistCount() {
        // A return value of -1 means the count was never stored.
        return getCachedIntSharedPreference(SDIApplication.getPublicSharedPreferences(),
                                            "cache_chart_artists_count",
                                            -1);
    }

    /**
     * Sets the number of chart artists.
     * @param chartArtistCount The number of chart artists.
     */
    public void setChartArtistCount(final int chartArtistCount) {
        setSharedPreference(SDIApplication.getPublicSharedPreferences(),
                            "cache_chart_artists_count",
                            chartArtistCount);
    }

    /* "Your Music" instructions viewed */

    /**
     * Determines whether or not the user has viewed the instructions for making music "local".
     * @return `true` if the user has seen the instructions, otherwise `false`.
     */
    public boolean isYourMusicInstructionViewed() {
        return getCachedBooleanSharedPreference(SDIApplication.getPublicSharedPreferences(),
                                               "SETTINGS_VIEWED_INSTRUCTIONS",
                                               false);
    }

    /**
     * Sets whether or not the user has viewed the "Your Music" instructions.
     * @param yourMusicInstructionsViewed Whether or not the user has viewed the "Your Music" instructions.
     */
    public void setYourMusicInstructionViewed(final boolean yourMusicInstructionsViewed) {
        setSharedPreference(SDIApplication.getPublicSharedPreferences(),
                            "SETTINGS_VIEWED_INSTRUCTIONS",
                            yourMusicInstructionsViewed,
                            YOUR_MUSIC_INSTRUCTIONS_VIEWED);
    }

    /* User Tutorial Viewed */

    /**
     * Determines whether or not the user has viewed the tutorial for this user.
     * @return `true` if the user has seen the tutorial, otherwise `false`.
     */
    public boolean isUserTutorialViewed(final int tutorialId) {
        // Each tutorial ID gets its own key, for example ID 2 becomes "user_tutorial_viewed_2".
        final String key = "user_tutorial_viewed_" + Integer.toString(tutorialId);
        return getCachedBooleanSharedPreference(key, false);
    }

    /**
     * Sets whether or not the user has viewed the tutorial.
     * @param userTutorialViewed Whether or not the user has viewed the tutorial.
     */
    public void setUserTutorialViewed(final int tutorialId, final boolean userTutorialViewed) {
        final String key = "user_tutorial_viewed_" + Integer.toString(tutorialId);
        // Passes the shared USER_TUTORIAL_VIEWED constant for every tutorial ID, so it does not
        // say which tutorial changed.
        setSharedPreference(key, userTutorialViewed, USER_TUTORIAL_VIEWED);
    }

    /* Locker Sync Alarm */

    /**
     * Retrieve the timestamp of the latest locker sync alarm to be set.
     * @return The latest locker sync alarm timestamp
     */
    public long getLastLockerSyncAlarmTimestamp() {
        // A return value of -1 means no alarm has been recorded.
        return getCachedLongSharedPreference("last_locker_sync_alarm",
                                             -1L);
    }

    /**
     * Save the timestamp of the latest locker sync alarm to be set.
     * @param timestamp The timestamp of the latest locker sync alarm
     */
    public void setLastLockerSyncAlarmTimestamp(final long timestamp) {
        setSharedPreference("last_locker_sync_alarm",
                            timestamp);
    }

    /* "Your Music" Methods */

    /**
     * Gets the last selected tab index.
     * @param defaultValue The default value.
     * @return The overall last used tab index.
     */
    public int getYourMusicLastTabIndex(final int defaultValue) {
        // Lives in the private preferences file, unlike most flags here, and logout resets it to
        // 0.
        return getCachedIntSharedPreference(SDIApplication.getPrivateSharedPreferences(),
                                            "SETTINGS_LAST_MAIN_TAB_INDEX",
                                            defaultValue);
    }

    /**
     * Sets the last selected tab index.
     * @param yourMusicLastTabIndex The overall last used tab index.
     */
    public void setYourMusicLastTabIndex(final int yourMusicLastTabIndex) {
        setSharedPreference(SDIApplication.getPrivateSharedPreferences(),
                            "SETTINGS_LAST_MAIN_TAB_INDEX",
                            yourMusicLastTabIndex);
    }

    /**
     * Determines if the user has imported music for the first time.
     * @return `true` if the user has imported music, otherwise `false`.
     */
    public boolean isLocalMusicImported() {
        return getCachedBooleanSharedPreference(SDIApplication.getPublicSharedPreferences(),
                                                "pref_first_sd_card_import",
                                                false);
    }

    /**
     * Sets whether the user has imported music.
     * @param localMusicImported Whether the user has imported music for the first time.
     */
    public void setLocalMusicImported(final boolean localMusicImported) {
        setSharedPreference(SDIApplication.getPublicSharedPreferences(),
                            "pref_first_sd_card_import",
                            localMusicImported);
    }

    /* Navigation Drawer */

    /**
     * Determines if the user has learnt the Navigation Drawer.
     * @return Whether the user has learnt the navigation drawer.
     */
    public boolean hasUserLearnedNavigationDrawer() {
        return getCachedBooleanSharedPreference(SDIApplication.getPrivateSharedPreferences(),
                                                "nav_drawer_learned",
                                                false);
    }

    /**
     * Set whether the user has learned the Navigation Drawer.
     * @param learnedNavigationDrawer Whether the user has learned the Navigation Drawer.
     */
    public void setUserLearnedNavigationDrawer(final boolean learnedNavigationDrawer) {
        setSharedPreference(SDIApplication.getPrivateSharedPreferences(),
                            "nav_drawer_learned",
                            learnedNavigationDrawer);
    }

    /* Interested in Promotions */

    /**
     * Determines if the user is interested in receiving promotions.
     * @return Whether the user is interested in receiving promotions.
     */
    public boolean isInterestedInPromotions() {
        // Defaults to true, so the user counts as interested until they opt out.
        return getCachedBooleanSharedPreference("interested_in_promotions",
                                                true);
    }

    /**
     * Set whether the user is interested in receiving promotions.
     * @param interestedInPromotions Whether the user is interested in receiving promotions.
     */
    public void setInterestedInPromotions(final boolean interestedInPromotions) {
        setSharedPreference("interested_in_promotions",
                            interestedInPromotions);
    }

    /* Reminders */

    /**
     * Gets the timestamp that the application was last launched.
     * @return The timestamp that the application was last launched, or `null` if the application has not yet been
     *         launched.
     */
    public Calendar getLastApplicationLaunchTimestamp() {
        final long timestamp = getCachedLongSharedPreference("last_application_launch_timestamp",
                                                             -1L);
        // -1 is the marker for "never launched", so a real launch stored at exactly -1 ms would
        // read back as null.
        if (timestamp == -1L) {
            return null;
        }
        final Calendar result = Calendar.getInstance();
        result.setTime(new Date(timestamp));
        return result;
    }

    /**
     * Set the timestamp that the user last launched.
     * @param lastLaunchTimestamp The timestamp of the last time the user launched the application.
     * @throws IllegalArgumentException if any values are set to <code>null</code> as each property must have a value.
     */
    public void setLastApplicationLaunchTimestamp(final Calendar lastLaunchTimestamp) {
        // Rejects null so a null can never reach the stored timestamp. A missing value is
        // expressed only by leaving the key unset.
        if (lastLaunchTimestamp == null) throw new IllegalArgumentException();
        final long timestamp = lastLaunchTimestamp.getTimeInMillis();
        setSharedPreference("last_application_launch_timestamp",
                            timestamp);
    }

    /* Advanced Music Preferences */

    /**
     * Returns the custom directory that has been specified.
     * @return The custom directory that has been specified, <code>null</code> if no such custom directory has been
     * specified.
     */
    public File getCustomDownloadDirectory() {
        final String path = getCachedStringSharedPreference(SDIApplication.getPublicSharedPreferences(),
                                                            "pref_music_storage_directory",
                                                            null);
        // A null path gives null, never a File built from null.
        return (path != null) ? new File(path) : null;
    }

    /**
     * Set the preference for the built-in storage directory.
     * @param customMusicStorageDirectory The custom music storage directory.
     * @param customMusicStorageFolderId The associated folder ID.
     */
    public void setCustomDownloadDirectory(final File customMusicStorageDirectory,
                                           final int customMusicStorageFolderId) {
        // Stores the path and the folder ID under separate keys, and both are written before
        // listeners are notified.
        final SharedPreferences sharedPreferences = SDIApplication.getPublicSharedPreferences();

        // Set the storage directory
        setSharedPreference(sharedPreferences,
                            "pref_music_storage_directory",
                            customMusicStorageDirectory.getAbsolutePath());

        // Set the folder ID for the custom directory
        setSharedPreference(sharedPreferences,
                            "pref_custom_music_storage_folder_id",
                            customMusicStorageFolderId);

        // Dispatch the event
        dispatchEvent(CUSTOM_DOWNLOAD_DIRECTORY);
    }

    /**
     * Gets the custom music storage folder ID.
     * @return The custom music storag folder ID.
     */
    public Integer getCustomDownloadStorageFolderId() {
        final int result = getCachedIntSharedPreference(SDIApplication.getPublicSharedPreferences(),
                                                        "pref_custom_music_storage_folder_id",
                                                        -1);
        // The sentinel -1 is turned into null, so a stored folder ID of -1 cannot be told apart
        // from none.
        return (result != -1) ? result : null;
    }

    /* Download Directory */

    /**
     * Retrieve the download directory.
     * @return The download directory.
     */
    public File getDownloadDirectory() {
        // Reads the same key as getCustomDownloadDirectory, but falls back to the platform default
        // path instead of returning null.
        final SharedPreferences sharedPreferences = SDIApplication.getPublicSharedPreferences();

        // Get the default music storage directory
        final String defaultDownloadDirectoryPath = SDIHelper.getDefaultMusicStorageDirectory(getContext());

        // Get the download directory
        final String path = getCachedStringSharedPreference(sharedPreferences,
                                                            "pref_music_storage_directory",
                                                            defaultDownloadDirectoryPath);

        // Return the file
        return new File(path);
    }

    /* Preferred Download Media */

    /**
     * Set if the user has set a preferred download media format.
     * @param set If the user has set a preferred download format.
     */
    public void setHasPreferredDownloadFormat(final boolean set) {
        setSharedPreference("has_set_preferred_download_format", set);
    }

    /**
     * Determine if the user has set a preferred download format.
     * @return If the user has set a preferred download format.
     */
    public boolean hasSetPreferredDownloadFormat() {
        // Unlike most readers here this calls the uncached getter.
        return getBooleanSharedPreference("has_set_preferred_download_format", false);
    }

    /* Chromecast Intro */

    /**
     * Set whenever the user has shown the chromecast introduction screen.
     * @param set If the user has shown it.
     */
    public void setHasShownChromecastIntro(final boolean set) {
        // The key is spelled "sshown". Changing the spelling would make previously stored flags
        // read back as false.
        setSharedPreference("has_sshown_chromecast_intro", set);
    }

    /**
     * Determine whenever the user has shown the chromecast introduction screen.
     * @return Whenever the user has shown the chromecast introduction screen.
     */
    public boolean hasShownChromecastIntro() {
        return getBooleanSharedPreference("has_sshown_chromecast_intro", false);
    }

    /* Incremental Synchronization */

    /**
     * @param complete <code>true</code> if the previous locker tracks sync completed.
     */
    public void setPreviousLockerTracksSyncComplete(final boolean complete) {
        // Logout sets this back to true, so the next user starts without a half-finished sync
        // pending.
        setSharedPreference("previous_locker_tracks_sync_complete", complete);
    }

    /**
     * @return <code>true</code> if the previous locker tracks sync completed.
     */
    public boolean isPreviousLockerTracksSyncComplete() {
        // Defaults to true, so on first run a sync is not treated as interrupted.
        return getBooleanSharedPreference("previous_locker_tracks_sync_complete", true);
    }

    /**
     * @param timestamp The timestamp of the most-recent purchase timestamp used in an incremental locker sync.
     */
    public void setPreviousSuccessfulLockerTracksSyncPurchaseTimestamp(final long timestamp) {
        // Logout resets this to -1, which stands for no previous incremental sync.
        setSharedPreference("previous_locker_tracks_sync_purchase_timestamp", timestamp);
    }

    /**
     * @return The timestamp of the most-recent purchase timestamp used in an incremental locker sync.
     */
    public long getPreviousSuccessfulLockerTracksSyncPurchaseTimestamp() {
        // A return value of -1 means no incremental locker sync has succeeded yet.
        return getLongSharedPreference("previous_locker_tracks_sync_purchase_timestamp",
                                       -1L);
    }

    /**
     * @param complete <code>true</code> if the previous local tracks sync completed.
     */
    public void setPreviousLocalTracksSyncComplete(final boolean complete) {
        setSharedPreference("previous_local_tracks_sync_complete", complete);
    }

    /**
     * @return <code>true</code> if the previous local tracks sync completed.
     */
    public boolean isPreviousLocalTracksSyncComplete() {
        // Defaults to true, the same rule as the locker flag.
        return getBooleanSharedPreference("previous_local_tracks_sync_complete",
                                          true);
    }
}
