/*
 * Defines the contract for a track that can be bought, played, shared and serialized, and supplies
 * SimplePurchasableTrack, a deprecated implementation whose members return null, zero or false
 * apart from a few fixed values. The stub's price members compute nothing themselves: they pass
 * the instance to SDIPurchasableItem.Helper, which reads the package list and, for the display
 * variants, the application's runtime config. Because the stub's package list is always empty,
 * each of those Helper paths ends in its not-purchasable branch. Parcel support writes and reads
 * nothing, so a parcelled stub comes back as a fresh default instance.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderStatePortal;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.stream.SDIMediaServer;
import uk.co.braratra.android.library.stream.SDIStreamService;
import uk.co.braratra.android.library.stream.util.SDIStreamUtil;
import uk.co.braratra.android.library.util.SDITrackUtil;

/**
 * An interface encapsulating the contract between all purchasable Track objects.
 * <p/>
 * This interface contains methods for display, purchasability, playback,
 * general locker capability and download capability.
 *
 * @see SDIPurchasableItem
 * @see SDITrack
 */
public interface SDIPurchasableTrack extends SDIPurchasableItem, SDIPlayableItem, SDISharableTrack, Serializable {

	/**
	 * gets whether the track has already been downloaded.
	 * 
	 * @return whether the asset has been downloaded
	 */
	@Override
	public boolean isDownloaded();

	/**
	 * gets the audio file's playback media type.
	 * 
	 * @return the media type, or null
	 */
	@Override
	public String getTrackMediaType();

	@Override
	public boolean isDownloadable(boolean allowStream, boolean allowCached, SDIStorageFolderStatePortal roSdioStorageFolderStateProvider);

	@Override
	public boolean isPlayable(boolean allowStream, boolean allowCached, SDIStorageFolderStatePortal roSDIOStorageFolderStateProvider, boolean alsoRequireServiceCommunicability);

	@Override
	public boolean isAudioTrack();

	@Override
	public boolean isCachedOnDevice();

	/**
	 * gets the track disc number
	 */
	public String getDiscNumber();

	/**
	 * sets the release date of the track.
	 */
	public void setReleaseDate(Date releaseDate);

	/**
	 * 
	 * @return the locker track ID for the track
	 */
	@Override
	public long getLockerTrackId();

	@Override
	public SDITrack.CacheState getLockerTrackCacheState(SDITrack.CacheState defaultState);

	public boolean hasRemainingDownloads();

	/**
	 * 
	 * @return the main artist ID
	 */
	public long getArtistSdiId();

	/**
	 * gets the track title.
	 *
	 */
	public String getTitle();

	/**
	 * gets the track SDI ID.
	 *
	 * @return the track ID
	 */
	public long getSdiId();

	public String getTrackNumber();

	public String getVersion();

	public boolean hasMultipleArtists();

	public String getTrackArtist();

	public String getDuration();

	@Override
	public boolean isInLocker();

	@Override
	public boolean isLockerTrackInDownloadQueue();

	@Override
	public String getRawCoverUrl();

	/**
	 * Implements the whole contract with no fields, so all instances answer every call identically
	 * and can be passed wherever a track object is required but no track data exists.
	 */
	@Deprecated
	public static class SimplePurchasableTrack implements SDIPurchasableTrack {

		/**
		 * Fixed so that serialized instances still deserialize after recompilation; changing it
		 * makes previously serialized instances fail with InvalidClassException.
		 */
		private static final long serialVersionUID = -3872578774084353914L;

		public SimplePurchasableTrack() {
			// do nothing
		}

		public boolean isPurchasable() {
			// Helper.isPurchasable reads getPackages(), which is always empty here, so it returns
			// false at its size check without consulting SDIPackageUtil.
			return Helper.isPurchasable(this);
		}

		public float getDisplayPrice() {
			// The Helper overload first reads isSalePriceConsidered() from SDIApplication's
			// runtime config, so that config must be reachable even though the not-purchasable
			// branch then returns 0.0f regardless of its value.
			return Helper.getDisplayPrice(this);
		}

		public String getFormattedDisplayPrice() {
			// Resolves to Helper's NOT_AVAILABLE value, "N/A", because the purchasability check
			// fails before any package is examined.
			return Helper.getFormattedDisplayPrice(this);
		}

		@Override
		public boolean isShareable() {
			// getRawShareUrl() is null in this class, and TextUtils.isEmpty treats null as empty,
			// so this is false unless a subclass supplies a share URL.
			return !TextUtils.isEmpty(getRawShareUrl());
		}

		@Override
		public String getDisplayShareUrl() {
			// Formatting of the share URL is delegated to the runtime config, which receives this
			// whole instance.
			return SDIApplication.getRuntimeConfig().getDisplayShareUrl(this);
		}

		@Override
		public String getRawShareUrl() {
			return null;
		}

		public String getCurrencyCode() {
			return null;
		}

		public Float getPrice() {
			return null;
		}

		public Float getRetailPrice() {
			return null;
		}

		public String getFormattedPrice() {
			return null;
		}

		public String getFormattedRetailPrice() {
			return null;
		}

		public boolean getOnSale() {
			return false;
		}

		public boolean isDownloadable() {
			return false;
		}

		public boolean isDownloaded() {
			return false;
		}

		public long getSdiId() {
			return 0;
		}

		public String getMediaServerUrl(Context context) throws IOException {
			return null;
		}

		public String getTrackMediaType() {
			return null;
		}

		public boolean isReleased() {
			return false;
		}

		public boolean isDownloadable(boolean allowStream, boolean allowCached, SDIStorageFolderStatePortal roSdioStorageFolderStateProvider) {
			return false;
		}

		public boolean isCachedOnDevice() {
			return false;
		}

		public CharSequence getTrackTitleUserFormatted() {
			return null;
		}

		public CharSequence getReleaseTitleUserFormatted() {
			return null;
		}

		public CharSequence getArtistNamesUserFormatted() {
			return null;
		}

		public String getDiscNumber() {
			return null;
		}

		public String getCoverUrl(int imageUrlType) {
			return null;
		}

		public void setReleaseDate(Date releaseDate) {

		}

		public long getLockerTrackId() {
			return 0;
		}

		/**
		 * Ignores defaultState and returns null, so callers must not expect the default they pass
		 * to come back.
		 */
		public SDITrack.CacheState getLockerTrackCacheState(SDITrack.CacheState defaultState) {
			return null;
		}

		public boolean hasRemainingDownloads() {
			return true;
		}

		public long getArtistSdiId() {
			return 0;
		}

		public long getReleaseSdiId() {
			return 0;
		}

		@Override
		public long getLockerArtistId() {
			return 0;
		}

		@Override
		public long getLockerReleaseId() {
			return 0;
		}

		public String getTrackArtist() {
			return null;
		}

		@Override
		public String getVersion() {
			return null;
		}

		public boolean hasMultipleArtists() {
			return false;
		}

		public String getDuration() {
			return null;
		}

		public String getRawCoverUrl() {
			return null;
		}

		public String getTitle() {
			return null;
		}

		public String getTrackNumber() {
			return null;
		}

		public boolean isInLocker() {
			return false;
		}

		public boolean isLockerTrackInDownloadQueue() {
			return false;
		}

		public Date getReleaseDateDate() {
			return null;
		}

		public boolean isDisplayPriceFree() {
			// With sale prices considered the Helper checks the sale price, otherwise the retail
			// price, but both paths begin with the purchasability check and so return false for
			// this empty-package class.
			return SDIPurchasableItem.Helper.isDisplayPriceFree(this);
		}

		@Override
		public boolean isAudioTrack() {
			return false;
		}

		@Override
		public boolean isStreamable() {
			return true;
		}

		public long getExternalTrackId() {
			return 0;
		}

		@Override
		public int getTrackType() {
			return 0;
		}

		@Override
		public boolean isPlayable() {
			return false;
		}

		public boolean isStorageFolderReadable(SDIStorageFolderStatePortal roSDIOStorageFolderStateProvider) {
			return false;
		}

		public File getFileForPlayback(Context context) {
			return null;
		}

		@Override
		public boolean isPlayable(boolean allowStream, boolean allowCached, SDIStorageFolderStatePortal roSDIOStorageFolderStateProvider, boolean alsoRequireServiceCommunicability) {
			return false;
		}

		@Override
		public void onTrackPrepared(SDIPlayerService.RemoteMediaPlayerType type) {

		}

		@Override
		public void onPlaybackComplete(SDIPlayerService.RemoteMediaPlayerType type) {

		}

		@Override
		public void setDataSource(Context context, MediaPlayer mediaPlayer) throws IOException {

		}

		@Override
		public SDITrackUtil.TrackRowClickAction getTrackRowClickAction(Context context, boolean allowStream, boolean allowCache, SDIStorageFolderStatePortal roSdioStorageFolderStateProvider) {
			return null;
		}

		@Override
		public boolean isPlaybackEquivalent(SDIPlayableItem to) {
			return false;
		}

		@Override
		public String getArtistNames() {
			return null;
		}

		@Override
		public Set<String> getRenovationEvents() {
			return null;
		}

		@Override
		public Set<String> getRenovationBroadcastActions() {
			return null;
		}

		@Override
		public long getExternalArtistId() {
			return 0;
		}

		@Override
		public long getExternalReleaseId() {
			return 0;
		}

		@Override
		public String getReleaseTitle() {
			return null;
		}

		@Override
		public String getTrackTitle() {
			return null;
		}

		@Override
		public String getTrackVersion() {
			return null;
		}

		@Override
		public SDIStreamService.Streamable buildStreamable(Context context, SDIStreamUtil.HttpGetRequestContents inboundRequestContents, int protocol, InputStream input, OutputStream output, SQLiteDatabase db) throws SDIMediaServer.StreamableException {
			return null;
		}

		@Override
		public boolean renovate(Intent renovationIntent, String renovatedRequestName, Object renovationArgument) {
			return false;
		}

		@Override
		public List<? extends SDIPackage> getPackages() {
			// A new empty list on each call means anything a caller adds to it is discarded, and
			// the Helper price methods always see zero packages.
			return new ArrayList<SDIPackage>();
		}

		/**
		 * gets the track SDI ID.
		 *
		 * @return the track ID
		 */
		@Override
		public long getTrackSdiId() {
			// Routed through getSdiId() so a subclass overriding that one method changes both IDs;
			// here both are 0.
			return this.getSdiId();
		}

		/**
		 * Writes nothing, matching the Parcel constructor that reads nothing; any field added
		 * later must be written here and read there in the same order.
		 */
		public void writeToParcel(Parcel out, int flags) {

		}

		public int describeContents() {
			return 0;
		}

		protected SimplePurchasableTrack(Parcel in) {

		}

		/**
		 * Creator the Android framework uses to rebuild instances from a Parcel; createFromParcel
		 * goes through the protected Parcel constructor, and newArray returns an array whose
		 * elements are all null.
		 */
		public static final Parcelable.Creator<SimplePurchasableTrack> CREATOR = new Parcelable.Creator<SimplePurchasableTrack>() {
			public SimplePurchasableTrack createFromParcel(Parcel source) {
				return new SimplePurchasableTrack(source);
			}

			public SimplePurchasableTrack[] newArray(int size) {
				return new SimplePurchasableTrack[size];
			}
		};
	}
}
