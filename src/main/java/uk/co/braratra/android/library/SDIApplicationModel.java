/*
 * App-wide model that owns one instance each of the player, shop, locker, genre, preferences,
 * stream, download, your-music and wishlist sub-models. It stores user, partner, token and Last.fm
 * values in SDIApplication's private shared preferences. Runtime-only state such as album art,
 * storage-folder states and screen or transfer flags lives in transient fields. Several mutators
 * take getLock() for their check-and-write step and then pass one of the event constants below to
 * dispatchEvent so listeners can react. Every storage-folder query works on a copy of the list set
 * through setStorageFolderStates and searches it with JSAArrayUtil.find for the entry whose folder
 * matches a type or an id.
 */
package uk.co.braratra.android.library;

import android.content.Context;
import android.content.SharedPreferences;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.model.JSAModel;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;

import uk.co.braratra.android.library.eo.database.model.SDIDbeStorageFolder;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderStatePortal;
import uk.co.braratra.android.library.eo.portal.object.SDIStorageFolder;
import uk.co.braratra.android.library.eo.portal.object.SDIStorageFolderState;
import uk.co.braratra.android.library.model.SDIDownloadModel;
import uk.co.braratra.android.library.model.SDIGenreModel;
import uk.co.braratra.android.library.model.SDILockerModel;
import uk.co.braratra.android.library.model.SDIPlayerModel;
import uk.co.braratra.android.library.model.SDIPreferencesModel;
import uk.co.braratra.android.library.model.SDIShopHomeModel;
import uk.co.braratra.android.library.model.SDIStreamModel;
import uk.co.braratra.android.library.model.SDIWishlistModel;
import uk.co.braratra.android.library.model.SDIYourMusicModel;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.commons.util.SCMServerUtil;

public class SDIApplicationModel extends JSAModel implements SDIStorageFolderStatePortal<SDIStorageFolderState<SDIStorageFolder>, SDIStorageFolder> {

	/**
	 * Event names handed to dispatchEvent, either directly or as the last argument of
	 * setSharedPreference, so listeners can tell which value changed.
	 */
	public static final String PARTNER_UPDATE_AVAILABLE = "partner_update_available";
	public static final String USER_ID = "user_id";
	public static final String USER_LOGOUT = "user_sign_out";
	public static final String STORAGE_FOLDER_STATE = "storage_folder_state";
	public static final String SHOW_PLAYER_BAR = "show_player_bar";
	public static final String SCREEN = "screen";
	public static final String USER_EMAIL = "user_email";
	public static final String PARTNER_CODE = "partner_code";
	public static final String OAUTH_CONSUMER = "oauth_consumer";
	public static final String ACCESS_TOKEN = "access_token";
	public static final String LAST_FM_TOKEN = "last_fm_token";
	public static final String LAST_FM_USER = "last_fm_user";
	public static final String ALBUM_ART = "album_art";
	public static final String SYNC_PLAYLISTS_RUNNING = "sync_playlists_running";
	public static final String ON_DETERMINING_COUNTRY_CODE_CHANGE = "on_determining_country_code_change";

	private static final long serialVersionUID = -7942085173699178964L;

	/**
	 * Each sub-model receives this instance during field initialisation, which runs before the
	 * constructor body, so they are built before JDHInjectUtil.inject is called and would see
	 * mAnalyticsTracker as null in their own constructors.
	 */
	private final SDIPlayerModel mPlayerModel = new SDIPlayerModel(this);
	private final SDIShopHomeModel mShopHomeModel = new SDIShopHomeModel(this);
	private final SDILockerModel mLockerModel = new SDILockerModel(this);
	private final SDIGenreModel mGenreModel = new SDIGenreModel(this);
	private final SDIPreferencesModel mPreferencesModel = new SDIPreferencesModel(this);
	private final SDIStreamModel mStreamModel = new SDIStreamModel(this);
	private final SDIDownloadModel mDownloadModel = new SDIDownloadModel(this);
	private final SDIYourMusicModel mYourMusicModel = new SDIYourMusicModel(this);
	private final SDIWishlistModel mWishlistModel = new SDIWishlistModel(this);
	/**
	 * Created on first use by setAlbumArt; while it is null, getAlbumArt treats every lookup as a
	 * miss. Like the other transient fields, it is left out of Java serialization.
	 */
	private transient Map<File, File> mAlbumArtMap;
	/**
	 * Starts true, so isScreenOn reports the screen as on until setIsScreenOn says otherwise.
	 */
	private transient boolean mIsScreenOn = true;
	private transient boolean mIsGearFileTransferAvailable = false;
	private transient boolean mIsGearPlaylistTransferInProgress = false;
	/**
	 * Starts true until setDeterminingCountryCode changes it.
	 */
	private transient boolean mIsDeterminingCountryCode = true;
	/**
	 * Replaced as a whole by setStorageFolderStates and read only through copies taken under
	 * getLock(), so callers never iterate the live list.
	 */
	private final transient List<SDIStorageFolderState<SDIStorageFolder>> mStorageFolderStates = new ArrayList<SDIStorageFolderState<SDIStorageFolder>>();
	private transient boolean mSyncPlaylistsRunning;

	/**
	 * Read by setUserId and clearUserId; both throw a NullPointerException if this field has not
	 * been injected by then.
	 */
	@Inject
	transient SDIAnalyticsUtil.AnalyticsTracker mAnalyticsTracker;

	public SDIApplicationModel(final Context context) {
		super(context);
		JDHInjectUtil.inject(context, this);
	}

	/**
	 * Replaces the parent's preference source with SDIApplication's private store, the same store
	 * that every accessor below passes explicitly.
	 */
	@Override
	protected SharedPreferences getSharedPreferences() {
		return SDIApplication.getPrivateSharedPreferences();
	}

	/**
	 * Five sub-models are reset first, then the stored user id, Crashlytics identity, tracker user
	 * and terms-and-conditions values are removed, and USER_LOGOUT is dispatched last so listeners
	 * see the cleared state. The player, locker, genre and your-music models are not called here.
	 */
	public void onUserLogout() {
		getShopHomeModel().onUserLogout();
		getPreferencesModel().onUserLogout();
		getDownloadModel().onUserLogout();
		getStreamModel().onUserLogout();
		getWishlistModel().onUserLogout();

		// Clear the user id and the terms and conditions data
		clearUserId();
		clearTermsAndConditionsData();

		dispatchEvent(USER_LOGOUT, null);
	}

	public SDIPlayerModel getPlayerModel() {
		return mPlayerModel;
	}

	public SDIShopHomeModel getShopHomeModel() {
		return mShopHomeModel;
	}

	public SDILockerModel getLockerModel() {
		return mLockerModel;
	}

	public SDIGenreModel getGenreModel() {
		return mGenreModel;
	}

	public SDIPreferencesModel getPreferencesModel() {
		return mPreferencesModel;
	}

	public SDIStreamModel getStreamModel() {
		return mStreamModel;
	}

	public SDIDownloadModel getDownloadModel() {
		return mDownloadModel;
	}

	public SDIYourMusicModel getYourMusicModel() {
		return mYourMusicModel;
	}

	public SDIWishlistModel getWishlistModel() {
		return mWishlistModel;
	}

	/**
	 * Returns userIdDefaultValue when no id is stored, for example after clearUserId.
	 */
	public long getUserId(final long userIdDefaultValue) {
		return getCachedLongSharedPreference(SDIApplication.getPrivateSharedPreferences(), "pref_user_id", userIdDefaultValue);
	}

	/**
	 * A null email throws IllegalArgumentException. Under getLock() the id is accepted only if
	 * userEmail equals the stored email: with email A stored, setUserId(5, B) returns false and
	 * writes nothing, and with no email stored every call returns false. On success it writes
	 * pref_user_id with the USER_ID event and tags Crashlytics and the tracker with the id.
	 */
	public boolean setUserId(final long userId, final String userEmail) {
		if (userEmail == null) {
			throw new IllegalArgumentException("email cannot be null");
		}
		synchronized (getLock()) {
			// only accept the id if it belongs to the currently stored email
			if (!userEmail.equals(getUserEmail())) {
				return false;
			}
			setSharedPreference(SDIApplication.getPrivateSharedPreferences(), "pref_user_id", userId, USER_ID);
			Crashlytics.setUserEmail(userEmail);
			Crashlytics.setUserIdentifier(Long.toString(userId));
			mAnalyticsTracker.trackUser(String.valueOf(userId));
			return true;
		}
	}

	/**
	 * Removes pref_user_id and sets the Crashlytics and tracker identity to null, under the same
	 * lock that setUserId uses, so the two cannot interleave.
	 */
	public void clearUserId() {
		synchronized (getLock()) {
			removeSharedPreference(SDIApplication.getPrivateSharedPreferences(), "pref_user_id");
			Crashlytics.setUserEmail(null);
			Crashlytics.setUserIdentifier(null);
			mAnalyticsTracker.trackUser(null);
		}
	}

	/**
	 * Delegates with a null default, so callers get null when no email has been stored.
	 */
	public String getUserEmail() {
		return getUserEmail(null);
	}

	public String getUserEmail(final String userEmailDefaultValue) {
		return getCachedStringSharedPreference(SDIApplication.getPrivateSharedPreferences(), "EMAIL", userEmailDefaultValue);
	}

	/**
	 * Stores the email under the EMAIL key with the USER_EMAIL event; setUserId compares against
	 * this value, so the email has to be set before the matching id.
	 */
	public void setUserEmail(final String userEmail) {
		synchronized (getLock()) {
			setSharedPreference(SDIApplication.getPrivateSharedPreferences(), "EMAIL", userEmail, USER_EMAIL);
		}
	}

	/**
	 * Reads the field once into a local and looks up without the lock; it returns null when the
	 * map was never created or the key is absent.
	 */
	public File getAlbumArt(final File albumArtKey) {
		final Map<File, File> albumArtMap = mAlbumArtMap;
		if (albumArtMap == null) {
			return null;
		}
		return albumArtMap.get(albumArtKey);
	}

	/**
	 * A null key or file is ignored and sends no event. Otherwise the map is created on first use,
	 * the entry is stored or replaced, and ALBUM_ART is dispatched with the key after the lock is
	 * released.
	 */
	public void setAlbumArt(final File albumArtKey, final File albumArtFile) {
		synchronized (getLock()) {
			if (albumArtKey == null || albumArtFile == null) {
				return;
			}
			if (mAlbumArtMap == null) {
				mAlbumArtMap = new HashMap<File, File>();
			}
			mAlbumArtMap.put(albumArtKey, albumArtFile);
		}
		dispatchEvent(ALBUM_ART, albumArtKey);
	}

	/**
	 * Returns silently for a null key or when no map exists yet. Otherwise it removes the entry
	 * and dispatches ALBUM_ART with the key, even if nothing was mapped to it.
	 */
	public void clearAlbumArt(final File albumArtKey) {
		synchronized (getLock()) {
			if (albumArtKey == null) {
				return;
			}
			if (mAlbumArtMap == null) {
				return;
			}
			mAlbumArtMap.remove(albumArtKey);
		}
		dispatchEvent(ALBUM_ART, albumArtKey);
	}

	/**
	 * Returns a new ArrayList copied under the lock, so callers may iterate or change it while
	 * setStorageFolderStates replaces the live list.
	 */
	@Override
	public List<SDIStorageFolderState<SDIStorageFolder>> getStorageFolderStates() {
		synchronized (getLock()) {
			return new ArrayList<SDIStorageFolderState<SDIStorageFolder>>(mStorageFolderStates);
		}
	}

	/**
	 * Matches on the storage folder's equals. The nested getStorageFolderStates call takes
	 * getLock() again, which Java monitors allow for the thread already holding it.
	 */
	@Override
	public SDIStorageFolderState<SDIStorageFolder> getStorageFolderState(final SDIStorageFolder storageFolder) {
		synchronized (getLock()) {
			return JSAArrayUtil.find(getStorageFolderStates(), new JSAArrayUtil.FindFunction<SDIStorageFolderState<SDIStorageFolder>>() {
				@Override
				public boolean matches(final SDIStorageFolderState input) {
					return input.getStorageFolder().equals(storageFolder);
				}
			});
		}
	}

	/**
	 * Clears and refills the list under the lock, so a reader copying it sees either the old set
	 * or the new one; STORAGE_FOLDER_STATE is then dispatched with no payload. A null list makes
	 * addAll throw after the clear, which leaves the list empty.
	 */
	public void setStorageFolderStates(final List<? extends SDIStorageFolderState<SDIStorageFolder>> storageFolderStateList) {
		synchronized (getLock()) {
			mStorageFolderStates.clear();
			mStorageFolderStates.addAll(storageFolderStateList);
		}
		dispatchEvent(STORAGE_FOLDER_STATE);
	}

	/**
	 * Returns true only if a state exists for the folder and it reports both mounted and writable;
	 * an unknown folder gives false rather than an exception.
	 */
	@Override
	public boolean isStorageFolderWritable(final SDIStorageFolder storageFolder) {
		final SDIStorageFolderState<SDIStorageFolder> storageFolderState = getStorageFolderState(storageFolder);
		if (storageFolderState == null || !storageFolderState.isMounted() || !storageFolderState.isWritable()) {
			return false;
		}
		return true;
	}

	/**
	 * Finds the state whose folder type is PREVIEW_EXTERNAL, or null when none matches. The two
	 * preview checks below apply the same null, mounted and access tests as
	 * isStorageFolderWritable.
	 */
	@Override
	public SDIStorageFolderState<SDIStorageFolder> getPreviewStorageFolderState() {
		synchronized (getLock()) {
			return JSAArrayUtil.find(getStorageFolderStates(), new JSAArrayUtil.FindFunction<SDIStorageFolderState<SDIStorageFolder>>() {
				@Override
				public boolean matches(final SDIStorageFolderState<SDIStorageFolder> input) {
					return input.getStorageFolder().getFolderType().equals(SDIDbeStorageFolder.FolderType.PREVIEW_EXTERNAL);
				}
			});
		}
	}

	@Override
	public boolean isPreviewStorageFolderReadable() {
		final SDIStorageFolderState<SDIStorageFolder> previewStorageFolderState = getPreviewStorageFolderState();
		if (previewStorageFolderState == null || !previewStorageFolderState.isMounted() || !previewStorageFolderState.isReadable()) {
			return false;
		}
		return true;
	}

	@Override
	public boolean isPreviewStorageFolderWritable() {
		final SDIStorageFolderState<SDIStorageFolder> previewStorageFolderState = getPreviewStorageFolderState();
		if (previewStorageFolderState == null || !previewStorageFolderState.isMounted() || !previewStorageFolderState.isWritable()) {
			return false;
		}
		return true;
	}

	/**
	 * Same lookup for STREAM_EXTERNAL; the catalog accessors and isPrimaryExternalStorageMounted
	 * all go through this state.
	 */
	@Override
	public SDIStorageFolderState<SDIStorageFolder> getStreamStorageFolderState() {
		synchronized (getLock()) {
			return JSAArrayUtil.find(getStorageFolderStates(), new JSAArrayUtil.FindFunction<SDIStorageFolderState<SDIStorageFolder>>() {
				@Override
				public boolean matches(final SDIStorageFolderState<SDIStorageFolder> input) {
					return input.getStorageFolder().getFolderType().equals(SDIDbeStorageFolder.FolderType.STREAM_EXTERNAL);
				}
			});
		}
	}

	@Override
	public boolean isStreamStorageFolderReadable() {
		final SDIStorageFolderState<SDIStorageFolder> streamStorageFolderState = getStreamStorageFolderState();
		if (streamStorageFolderState == null || !streamStorageFolderState.isMounted() || !streamStorageFolderState.isReadable()) {
			return false;
		}
		return true;
	}

	@Override
	public boolean isStreamStorageFolderWritable() {
		final SDIStorageFolderState<SDIStorageFolder> streamStorageFolderState = getStreamStorageFolderState();
		if (streamStorageFolderState == null || !streamStorageFolderState.isMounted() || !streamStorageFolderState.isWritable()) {
			return false;
		}
		return true;
	}

	/**
	 * Catalog queries reuse the stream folder's state and checks.
	 */
	@Override
	public SDIStorageFolderState<SDIStorageFolder> getCatalogStorageFolderState() {
		return getStreamStorageFolderState();
	}

	@Override
	public boolean isCatalogStorageFolderReadable() {
		return isStreamStorageFolderReadable();
	}

	@Override
	public boolean isCatalogStorageFolderWritable() {
		return isStreamStorageFolderWritable();
	}

	/**
	 * Reads the custom download folder id from the preferences model before taking the lock. When
	 * that id is set, the folder with that id is chosen; otherwise the folder typed
	 * ROOT_PRIMARY_EXTERNAL is chosen. A custom id absent from the list gives null, so the
	 * download checks return false instead of falling back to the primary folder.
	 */
	@Override
	public SDIStorageFolderState<SDIStorageFolder> getDownloadStorageFolderState() {
		final Integer customDownloadStorageFolderId = SDIApplication.getApplicationModel().getPreferencesModel().getCustomDownloadStorageFolderId();
		synchronized (getLock()) {
			return JSAArrayUtil.find(getStorageFolderStates(), new JSAArrayUtil.FindFunction<SDIStorageFolderState<SDIStorageFolder>>() {
				@Override
				public boolean matches(final SDIStorageFolderState<SDIStorageFolder> input) {
					if (customDownloadStorageFolderId != null) {
						return customDownloadStorageFolderId.equals(input.getStorageFolder().getId());
					} else {
						return input.getStorageFolder().getFolderType().equals(SDIDbeStorageFolder.FolderType.ROOT_PRIMARY_EXTERNAL);
					}
				}
			});
		}
	}

	@Override
	public boolean isDownloadStorageFolderReadable() {
		final SDIStorageFolderState<SDIStorageFolder> downloadStorageFolderState = getDownloadStorageFolderState();
		if (downloadStorageFolderState == null || !downloadStorageFolderState.isMounted() || !downloadStorageFolderState.isReadable()) {
			return false;
		}
		return true;
	}

	@Override
	public boolean isDownloadStorageFolderWritable() {
		final SDIStorageFolderState<SDIStorageFolder> downloadStorageFolderState = getDownloadStorageFolderState();
		if (downloadStorageFolderState == null || !downloadStorageFolderState.isMounted() || !downloadStorageFolderState.isWritable()) {
			return false;
		}
		return true;
	}

	/**
	 * True only when both the stream and the download folder states are present, mounted and
	 * writable.
	 */
	@Override
	public boolean isStreamAndDownloadStorageFoldersWritable() {
		return isStreamStorageFolderWritable() && isDownloadStorageFolderWritable();
	}

	/**
	 * Here "mounted" means the stream folder is present, mounted and writable, so a mounted
	 * read-only folder gives false.
	 */
	@Override
	public boolean isPrimaryExternalStorageMounted() {
		return isStreamStorageFolderWritable();
	}

	/**
	 * Defaults to true when the preference has never been written.
	 */
	public boolean getShowPlayerBar() {
		return getCachedBooleanSharedPreference(SDIApplication.getPrivateSharedPreferences(), "show_player_bar", true);
	}

	public void setShowPlayerBar(final boolean showPlayerBar) {
		setSharedPreference(SDIApplication.getPrivateSharedPreferences(), "show_player_bar", showPlayerBar, SHOW_PLAYER_BAR);
	}

	/**
	 * Flips the stored value through setShowPlayerBar, so the SHOW_PLAYER_BAR event is sent just
	 * as with a direct set.
	 */
	public void toggleShowPlayerBar() {
		setShowPlayerBar(!getShowPlayerBar());
	}

	public boolean isScreenOn() {
		return mIsScreenOn;
	}

	/**
	 * Returns early when the value is unchanged, so SCREEN is dispatched only on a real
	 * transition, carries the new value and fires after the lock is released.
	 */
	public void setIsScreenOn(final boolean isScreenOn) {
		synchronized (getLock()) {
			if (isScreenOn == mIsScreenOn) {
				return;
			}
			mIsScreenOn = isScreenOn;
		}

		dispatchEvent(SCREEN, isScreenOn);
	}

	public boolean isGearFileTransferAvailable() {
		return mIsGearFileTransferAvailable;
	}

	/**
	 * Updates only on a change and, unlike setIsScreenOn, dispatches no event.
	 */
	public void setIsGearFileTransferAvailable(final boolean isAvailable) {
		synchronized (getLock()) {
			if (isAvailable == mIsGearFileTransferAvailable) {
				return;
			}
			mIsGearFileTransferAvailable = isAvailable;
		}
	}

	public boolean isGearPlaylistTransferInProgress() {
		return mIsGearPlaylistTransferInProgress;
	}

	/**
	 * Same change-only update, again with no event.
	 */
	public void setGearPlaylistTransferInProgress(final boolean isGearPlaylistTransferInProgress) {
		synchronized (getLock()) {
			if (isGearPlaylistTransferInProgress == mIsGearPlaylistTransferInProgress) {
				return;
			}
			mIsGearPlaylistTransferInProgress = isGearPlaylistTransferInProgress;
		}
	}

	/**
	 * Fires PARTNER_UPDATE_AVAILABLE with a null payload and stores nothing.
	 */
	public void notifyPartnerUpdateAvailable() {
		dispatchEvent(PARTNER_UPDATE_AVAILABLE, null);
	}

	/**
	 * Read from SDIApplication.getOauthConsumer, not from the preferences that setOauthConsumer
	 * writes; returns null when the application has no consumer.
	 */
	public JSATuple<String, String> getOauthConsumer() {
		final SCMServerUtil.OauthConsumer oauthConsumer = SDIApplication.getOauthConsumer();
		if (oauthConsumer != null) {
			return oauthConsumer.toTuple();
		}
		return null;
	}

	public void setOauthConsumer(final String oauthConsumerKey, final String oauthConsumerKeySecret) {
		// key and secret must be either both set or both null
		if (oauthConsumerKey == null != (oauthConsumerKeySecret == null)) {
			throw new IllegalArgumentException();
		}
		final SharedPreferences sharedPreferences = SDIApplication.getPrivateSharedPreferences();
		// Only the secret write passes an event name, OAUTH_CONSUMER, and it runs after the key is
		// already stored.
		setSharedPreference(sharedPreferences, "OAUTH_CONSUMER_KEY", oauthConsumerKey);
		setSharedPreference(sharedPreferences, "OAUTH_CONSUMER_SECRET", oauthConsumerKeySecret, OAUTH_CONSUMER);
	}

	/**
	 * Prefers the stored PARTNER_CODE; otherwise it falls back to the app_tag string resource and
	 * returns null when that resource is empty.
	 */
	public String getPartnerCode() {
		String partnerCode = getCachedStringSharedPreference(SDIApplication.getPrivateSharedPreferences(), "PARTNER_CODE", null);
		if (partnerCode != null) {
			return partnerCode;
		}
		partnerCode = getContext().getString(R.string.app_tag);
		if (partnerCode == null || partnerCode.length() == 0) {
			return null;
		}
		return partnerCode;
	}

	public void setPartnerCode(final String partnerCode) {
		setSharedPreference(SDIApplication.getPrivateSharedPreferences(), "PARTNER_CODE", partnerCode, PARTNER_CODE);
	}

	/**
	 * Returns the token and secret as a tuple only when both are stored; if either is missing the
	 * result is null.
	 */
	public JSATuple<String, String> getServerAccessToken() {
		final SharedPreferences sharedPreferences = SDIApplication.getPrivateSharedPreferences();
		final String accessToken = getCachedStringSharedPreference(sharedPreferences, "ACCESS_TOKEN", null);
		final String accessTokenSecret = getCachedStringSharedPreference(sharedPreferences, "ACCESS_TOKEN_SECRET", null);
		return (accessToken == null || accessTokenSecret == null ? null : new JSATuple<String, String>(accessToken, accessTokenSecret));
	}

	/**
	 * Comparing the two null tests throws IllegalArgumentException when exactly one argument is
	 * null: (t, null) gives false != true. Both null is allowed, and clearServerAccessToken uses
	 * that to reset the pair; the ACCESS_TOKEN event goes only with the secret write.
	 */
	public void setServerAccessToken(final String accessToken, final String accessTokenSecret) {
		if (accessToken == null != (accessTokenSecret == null)) {
			throw new IllegalArgumentException();
		}
		final SharedPreferences sharedPreferences = SDIApplication.getPrivateSharedPreferences();
		setSharedPreference(sharedPreferences, "ACCESS_TOKEN", accessToken);
		setSharedPreference(sharedPreferences, "ACCESS_TOKEN_SECRET", accessTokenSecret, ACCESS_TOKEN);
	}

	public void clearServerAccessToken() {
		setServerAccessToken(null, null);
	}

	/**
	 * A stored empty token is treated like a missing one and gives null.
	 */
	public String getLastFmToken() {
		final String lastFmToken = getCachedStringSharedPreference(SDIApplication.getPrivateSharedPreferences(), "LASTFM_TOKEN", null);
		if (lastFmToken == null || lastFmToken.equals("")) {
			return null;
		}
		return lastFmToken;
	}

	public void setLastFmToken(final String lastFmToken) {
		setSharedPreference(SDIApplication.getPrivateSharedPreferences(), "LASTFM_TOKEN", lastFmToken, LAST_FM_TOKEN);
	}

	/**
	 * Returns the user name and password as a tuple only when both are stored, and null otherwise.
	 */
	public JSATuple<String, String> getLastFmUser() {
		final SharedPreferences sharedPreferences = SDIApplication.getPrivateSharedPreferences();
		final String lastFmUsername = getCachedStringSharedPreference(sharedPreferences, "LASTFM_USERNAME", null);
		final String lastFmPassword = getCachedStringSharedPreference(sharedPreferences, "LASTFM_PASSWORD", null);
		return (lastFmUsername == null || lastFmPassword == null ? null : new JSATuple<String, String>(lastFmUsername, lastFmPassword));
	}

	/**
	 * Same both-or-neither rule as setServerAccessToken; LAST_FM_USER is passed only with the
	 * password write.
	 */
	public void setLastFmUser(final String lastFmUsername, final String lastFmPassword) {
		if (lastFmUsername == null != (lastFmPassword == null)) {
			throw new IllegalArgumentException();
		}
		final SharedPreferences sharedPreferences = SDIApplication.getPrivateSharedPreferences();
		setSharedPreference(sharedPreferences, "LASTFM_USERNAME", lastFmUsername);
		setSharedPreference(sharedPreferences, "LASTFM_PASSWORD", lastFmPassword, LAST_FM_USER);
	}

	public boolean isSyncPlaylistsRunning() {
		return mSyncPlaylistsRunning;
	}

	/**
	 * Unlike the screen flag, this sets the value without the lock or a change check, so
	 * SYNC_PLAYLISTS_RUNNING is dispatched on every call, carrying the new value.
	 */
	public void setSyncPlaylistsRunning(final boolean syncPlaylistsRunning) {
		mSyncPlaylistsRunning = syncPlaylistsRunning;
		dispatchEvent(SYNC_PLAYLISTS_RUNNING, syncPlaylistsRunning);
	}

	public boolean isDeterminingCountryCode() {
		return mIsDeterminingCountryCode;
	}

	/**
	 * The event carries no payload, so the new value is only available through
	 * isDeterminingCountryCode.
	 */
	public void setDeterminingCountryCode(final boolean isDeterminingCountryCode) {
		mIsDeterminingCountryCode = isDeterminingCountryCode;
		dispatchEvent(ON_DETERMINING_COUNTRY_CODE_CHANGE);
	}

	//region T&C events
	public int getUserAcceptedTermsAndConditionsVersion() {
		// Returns 0 when no version has been stored, including after onUserLogout removes the key.
		return getIntSharedPreference(SDIApplication.getPrivateSharedPreferences(), "KEY_USER_ACCEPTED_TC_VERSION", 0);
	}

	public void setUserAcceptedTermsAndConditionsVersion(final int termsAndConditionsVersion) {
		setSharedPreference(SDIApplication.getPrivateSharedPreferences(), "KEY_USER_ACCEPTED_TC_VERSION", termsAndConditionsVersion);
	}

	/**
	 * False until true is stored; both T&C setters write without an event name.
	 */
	public boolean getUserAcceptedTermsAndConditionsSent() {
		return getBooleanSharedPreference(SDIApplication.getPrivateSharedPreferences(), "KEY_USER_ACCEPTED_TC_ACCEPTANCE_SENT", false);
	}

	public void setUserAcceptedTermsAndConditionsSent(final boolean isAcceptanceSent) {
		setSharedPreference(SDIApplication.getPrivateSharedPreferences(), "KEY_USER_ACCEPTED_TC_ACCEPTANCE_SENT", isAcceptanceSent);
	}

	/**
	 * Removes both T&C keys with the single-argument removeSharedPreference overload and sends no
	 * event; onUserLogout calls it so the next user starts from the defaults of 0 and false.
	 */
	private void clearTermsAndConditionsData() {
		removeSharedPreference("KEY_USER_ACCEPTED_TC_VERSION");
		removeSharedPreference("KEY_USER_ACCEPTED_TC_ACCEPTANCE_SENT");
	}
	//endregion

}
