/*
 * Pairs a shop preview track with its matching locker track and presents the two as one
 * purchasable, playable item. Shop data such as titles, prices, share URLs, release state,
 * packages and renovation handling comes from the preview track. Everything about the owned copy
 * comes from the locker track and its row id: cache state, download queue, playability, media
 * server URLs, streaming and local files. Both halves must be supplied when the object is built,
 * and they are parcelled in a fixed order, preview first. A few answers are fixed rather than
 * delegated, such as being in the locker and having no locker artist id.
 */
package uk.co.braratra.android.library.eo;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Set;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDITrackHelper;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderStatePortal;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.stream.SDIMediaServer;
import uk.co.braratra.android.library.stream.SDIStreamService;
import uk.co.braratra.android.library.stream.util.SDIStreamUtil;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableTrack;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIDownloadUtil;
import uk.co.braratra.android.library.util.SDIPlayableUtil;
import uk.co.braratra.android.library.util.SDITrackUtil;

public class SDIPreviewTrackShopItemWrapper implements SDIPurchasableTrack {

	private static final long serialVersionUID = -6372748301221842315L;

	/**
	 * Source of shop metadata and pricing; most getters below return its value unchanged.
	 */
	private final SDIPreviewTrackShopItem mPreviewTrack;

	/**
	 * Owned copy whose row id from get_id keys the download queue, the media server URL and the
	 * local playback file.
	 */
	private final SDITrack.TaggedTrack mLockerTrack;

	public SDIPreviewTrackShopItemWrapper(
			final SDIPreviewTrackShopItem previewTrack,
			final SDITrack.TaggedTrack lockerTrack) {

		// Both halves are mandatory, since nearly every method below dereferences one or the
		// other. Rejecting null here stops a later delegating call from failing with a
		// NullPointerException.
		if (previewTrack == null || lockerTrack == null) {
			throw new IllegalArgumentException();
		}

		mPreviewTrack = previewTrack;
		mLockerTrack = lockerTrack;
	}

	// region - Parcelable

	public static final Parcelable.Creator<SDIPreviewTrackShopItemWrapper> CREATOR
			= new Parcelable.Creator<SDIPreviewTrackShopItemWrapper>() {
		@Override
		public SDIPreviewTrackShopItemWrapper createFromParcel(final Parcel parcel) {
			return new SDIPreviewTrackShopItemWrapper(parcel);
		}

		@Override
		public SDIPreviewTrackShopItemWrapper[] newArray(final int i) {
			return new SDIPreviewTrackShopItemWrapper[i];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	public SDIPreviewTrackShopItemWrapper(final Parcel parcel) {
		if (parcel == null) {
			throw new IllegalArgumentException();
		}

		// The read order must match the static writeToParcel: the preview track first, then the
		// locker track. Each read is given its own class's loader so the nested parcelables can be
		// rebuilt.
		mPreviewTrack = parcel.readParcelable(SDIPreviewTrackShopItem.class.getClassLoader());
		mLockerTrack = parcel.readParcelable(SDITrack.TaggedTrack.class.getClassLoader());
	}

	@Override
	public void writeToParcel(final Parcel parcel, final int i) {
		// Hands off to the static helper, which writes the two nested parcelables in the order the
		// Parcel constructor reads them back.
		SDIPreviewTrackShopItemWrapper.writeToParcel(this, parcel, i);
	}

	private static final void writeToParcel(final SDIPreviewTrackShopItemWrapper previewTrackShopItemWrapper,
	                                        final Parcel parcel,
	                                        final int flags) {

		// The caller's flags are passed unchanged to both nested writes.
		parcel.writeParcelable(previewTrackShopItemWrapper.mPreviewTrack, flags);
		parcel.writeParcelable(previewTrackShopItemWrapper.mLockerTrack, flags);
	}

	// endregion - Parcelable

	public SDIPreviewTrackShopItem getPreviewTrack() {
		return mPreviewTrack;
	}

	/**
	 * Returns the tagged locker track through its plain SDITrack type.
	 */
	public SDITrack getLockerTrack() {
		return mLockerTrack;
	}

	@Override
	public String getCurrencyCode() {
		return mPreviewTrack.getCurrencyCode();
	}

	@Override
	public boolean isPurchasable() {
		return mPreviewTrack.isPurchasable();
	}

	@Override
	@Deprecated
	public Float getRetailPrice() {
		return mPreviewTrack.getRetailPrice();
	}

	@Override
	public float getDisplayPrice() {
		return mPreviewTrack.getDisplayPrice();
	}

	@Override
	@Deprecated
	public String getFormattedRetailPrice() {
		return mPreviewTrack.getFormattedRetailPrice();
	}

	@Override
	public String getFormattedDisplayPrice() {
		return mPreviewTrack.getFormattedDisplayPrice();
	}

	@Override
	public boolean getOnSale() {
		return mPreviewTrack.getOnSale();
	}

	@Override
	public boolean isDisplayPriceFree() {
		return mPreviewTrack.isDisplayPriceFree();
	}

	@Override
	public String getTitle() {
		return mPreviewTrack.getTitle();
	}

	@Override
	public String getVersion() {
		return mPreviewTrack.getVersion();
	}

	@Override
	public long getSdiId() {
		return mPreviewTrack.getSdiId();
	}

	@Override
	public long getArtistSdiId() {
		return mPreviewTrack.getArtistSdiId();
	}

	@Override
	public String getRawCoverUrl() {
		return mPreviewTrack.getRawCoverUrl();
	}

	@Override
	public String getDuration() {
		return mPreviewTrack.getDuration();
	}

	@Override
	public String getTrackArtist() {
		return mPreviewTrack.getTrackArtist();
	}

	@Override
	public String getTrackNumber() {
		return mPreviewTrack.getTrackNumber();
	}

	@Override
	public String getDiscNumber() {
		return mPreviewTrack.getDiscNumber();
	}

	@Override
	public long getLockerArtistId() {
		// Fixed at -1 rather than read from either track.
		return -1;
	}

	@Override
	public boolean hasRemainingDownloads() {
		// True only for a strictly positive count; a count of zero or below means no downloads are
		// left.
		return mLockerTrack.getRemainingDownloads() > 0;
	}

	@Override
	@Deprecated
	public Float getPrice() {
		return mPreviewTrack.getPrice();
	}

	@Override
	@Deprecated
	public String getFormattedPrice() {
		return mPreviewTrack.getFormattedPrice();
	}

	@Override
	public String getTrackMediaType() {
		return mPreviewTrack.getTrackMediaType();
	}

	@Override
	public boolean isAudioTrack() {
		// Worked out from getTrackMediaType rather than asked of the preview track, so it follows
		// whatever media type that method returns.
		return SDITrackUtil.isAudioTrack(getTrackMediaType());
	}

	@Override
	public boolean hasMultipleArtists() {
		return mPreviewTrack.hasMultipleArtists();
	}

	@Override
	public boolean isInLocker() {
		// Fixed true, because every instance holds a locker track next to the preview.
		return true;
	}

	@Override
	public boolean isReleased() {
		return mPreviewTrack.isReleased();
	}

	@Override
	public Date getReleaseDateDate() {
		return mPreviewTrack.getReleaseDateDate();
	}

	@Override
	public void setReleaseDate(final Date releaseDate) {
		mPreviewTrack.setReleaseDate(releaseDate);
	}

	@Override
	public boolean isShareable() {
		return mPreviewTrack.isShareable();
	}

	@Override
	public String getRawShareUrl() {
		return mPreviewTrack.getRawShareUrl();
	}

	@Override
	public String getDisplayShareUrl() {
		return mPreviewTrack.getDisplayShareUrl();
	}

	@Override
	public long getReleaseSdiId() {
		return mPreviewTrack.getReleaseSdiId();
	}

	@Override
	public long getTrackSdiId() {
		return mPreviewTrack.getTrackSdiId();
	}

	@Override
	public long getExternalTrackId() {
		return mPreviewTrack.getExternalTrackId();
	}

	@Override
	public long getExternalReleaseId() {
		return mPreviewTrack.getExternalReleaseId();
	}

	@Override
	public long getExternalArtistId() {
		return mPreviewTrack.getExternalArtistId();
	}

	@Override
	public int getTrackType() {
		return mPreviewTrack.getTrackType();
	}

	@Override
	public String getTrackTitle() {
		return mPreviewTrack.getTrackTitle();
	}

	@Override
	public String getTrackVersion() {
		return mPreviewTrack.getTrackVersion();
	}

	@Override
	public String getArtistNames() {
		return mPreviewTrack.getArtistNames();
	}

	@Override
	public String getReleaseTitle() {
		return mPreviewTrack.getReleaseTitle();
	}

	@Override
	public CharSequence getTrackTitleUserFormatted() {
		return mPreviewTrack.getTrackTitleUserFormatted();
	}

	@Override
	public CharSequence getReleaseTitleUserFormatted() {
		return mPreviewTrack.getReleaseTitleUserFormatted();
	}

	@Override
	public CharSequence getArtistNamesUserFormatted() {
		return mPreviewTrack.getArtistNamesUserFormatted();
	}

	@Override
	public String getCoverUrl(int dimension) {
		return mPreviewTrack.getCoverUrl(dimension);
	}

	@Override
	public SDITrackUtil.TrackRowClickAction getTrackRowClickAction(final Context context,
	                                                  boolean forceRemoteQuery,
	                                                  boolean canDownloadEntitledContent,
	                                                  final SDIStorageFolderStatePortal portal) {

		// The row click action is decided from the locker track, not the shop item, together with
		// the caller's flags and storage portal.
		return SDITrackUtil.getTrackRowClickAction(context, mLockerTrack, forceRemoteQuery, canDownloadEntitledContent, portal);
	}

	@Override
	public boolean renovate(final Intent intent,
	                        final String action,
	                        final Object payload) {

		return mPreviewTrack.renovate(intent, action, payload);
	}

	@Override
	public Set<String> getRenovationBroadcastActions() {
		return mPreviewTrack.getRenovationBroadcastActions();
	}

	@Override
	public Set<String> getRenovationEvents() {
		return mPreviewTrack.getRenovationEvents();
	}

	@Override
	public long getLockerReleaseId() {
		return mLockerTrack.getReleaseId();
	}

	@Override
	public long getLockerTrackId() {
		return mLockerTrack.get_id();
	}

	@Override
	public SDITrack.CacheState getLockerTrackCacheState(final SDITrack.CacheState defaultCacheState) {
		return mLockerTrack.getCacheState(defaultCacheState);
	}

	@Override
	public boolean isLockerTrackInDownloadQueue() {
		// The queue is searched by the locker row id, the same key used for the media server URL
		// and the local playback file.
		return SDIApplication.getDownloadQueue().isTrackQueuedWithId(mLockerTrack.get_id());
	}

	@Override
	public boolean isPlayable(final boolean forceRemoteQuery,
	                          final boolean canDownloadEntitledContent,
	                          final SDIStorageFolderStatePortal storageFolderStateProvider,
	                          final boolean allowStreaming) {

		// Playability is decided wholly by the locker track, with every flag passed through.
		return mLockerTrack.isPlayable(forceRemoteQuery, canDownloadEntitledContent, storageFolderStateProvider, allowStreaming);
	}

	@Override
	public boolean isPlayable() {
		return mLockerTrack.isPlayable();
	}

	@Override
	public boolean isDownloaded() {
		// An unknown cache state defaults to NO_TRACK_CACHED, so a track with no recorded state
		// counts as not downloaded.
		return getLockerTrackCacheState(SDITrack.CacheState.NO_TRACK_CACHED).isDownloadTrackCached();
	}

	@Override
	public boolean isDownloadable(final boolean canDownloadEntitledContent,
	                              final boolean forceRemoteQuery,
	                              final SDIStorageFolderStatePortal storageFolderStateProvider) {

		// Unlike the no-argument form, this checks three things itself: the release is out, a
		// network download is possible for the given flags, and both the stream and download
		// folders are writable. The portal is dereferenced, so it must not be null.
		return isReleased() && SDIDownloadUtil.isNetworkDownloadPossible(canDownloadEntitledContent, forceRemoteQuery)
				&& storageFolderStateProvider.isStreamAndDownloadStorageFoldersWritable();
	}

	@Override
	public boolean isDownloadable() {
		// The no-argument form defers entirely to the locker track's own rule.
		return mLockerTrack.isDownloadable();
	}

	@Override
	public boolean isStorageFolderReadable(final SDIStorageFolderStatePortal storageFolderStateProvider) {
		// Only the download folder is checked; the stream folder is not consulted.
		return storageFolderStateProvider.isDownloadStorageFolderReadable();
	}

	@Override
	public boolean isCachedOnDevice() {
		// Uses the same NO_TRACK_CACHED default as isDownloaded, then lets SDIPlayableUtil decide
		// which cache states count as on the device.
		return SDIPlayableUtil.isTrackCachedOnDevice(getLockerTrackCacheState(SDITrack.CacheState.NO_TRACK_CACHED));
	}

	@Override
	public boolean isStreamable() {
		// Streamability comes from the shop item, while the actual stream is built from the locker
		// track in buildStreamable.
		return mPreviewTrack.isStreamable();
	}

	@Override
	public boolean isPlaybackEquivalent(final SDIPlayableItem other) {
		return mLockerTrack.isPlaybackEquivalent(other);
	}

	@Override
	public void onTrackPrepared(final SDIPlayerService.RemoteMediaPlayerType playbackDestination) {
		final Context context = SDIApplication.getApplication().getApplicationContext();
		final SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();

		final boolean isWifiConnected = SDIApplication.getDeviceState().isWifiConnected();
		// Resolves which cache entry playback will use, given the current Wi-Fi state. A null
		// result means nothing could be resolved, so no analytics event is sent.
		final SDIDbeCacheTrack requestedTrack = SDIMediaServer.resolveCacheTrackRequestPlayback(context, db, mLockerTrack, isWifiConnected);
		if (requestedTrack == null) {
			return;
		}

		final long trackSdiId = requestedTrack.getDerivedFormat().getSdiId();
		// A stream source is logged with the Wi-Fi state and whether the track is cached; any
		// other source is logged as a downloaded play. In both cases the id logged is the derived
		// format's SDI id, not the locker row id.
		if (requestedTrack.getTrackSource().equals(SDIDbeCacheTrack.TrackSource.STREAM)) {
			SDIAnalyticsUtil.trackEventPlayStreamTrack(playbackDestination, isWifiConnected, trackSdiId, isCachedOnDevice());
		} else {
			SDIAnalyticsUtil.trackEventPlayDownloadedTrack(playbackDestination, requestedTrack.getDerivedFormat().getSdiId());
		}
	}

	@Override
	public void onPlaybackComplete(final SDIPlayerService.RemoteMediaPlayerType playbackDestination) {
		// No-op.
	}

	@Override
	public void setDataSource(final Context context, final MediaPlayer mediaPlayer) throws IOException {
		// A null URL returns quietly, leaving the MediaPlayer's data source unset instead of
		// throwing.
		final String mediaServerUrl = getMediaServerUrl(context);
		if (mediaServerUrl == null) {
			return;
		}

		mediaPlayer.setDataSource(mediaServerUrl);
	}

	@Override
	public String getMediaServerUrl(final Context context) throws IOException {
		// Playback always goes through the local media server, keyed by the locker row id rather
		// than by any shop URL.
		return SDIMediaServer.getInstance().buildMediaServerUrl(mLockerTrack.get_id());
	}

	@Override
	public SDIStreamService.Streamable buildStreamable(final Context context,
	                                  final SDIStreamUtil.HttpGetRequestContents requestContents,
	                                  final int bandwidthSpeedInKilobits,
	                                  final InputStream inputStream,
	                                  final OutputStream outputStream,
	                                  final SQLiteDatabase db) throws SDIMediaServer.StreamableException {

		final SDIApplicationModel model = SDIApplication.getApplicationModel();
		// Streamed audio is cached only when three things hold: this user setting is on, both
		// storage folders are writable, and there is disk space for a stream. For example, with
		// the setting on but no free space the combined flag is false and nothing is cached.
		boolean isCacheStreamedMusic = model.getStreamModel().isCacheStreamedMusic();
		boolean isDiskSpaceAvailable = SDIDownloadUtil.isDiskSpaceAvailableForStream(context);

		return SDIMediaServer.buildServerPlaybackStreamable(context, requestContents, bandwidthSpeedInKilobits, inputStream, outputStream,
				isCacheStreamedMusic && model.isStreamAndDownloadStorageFoldersWritable() && isDiskSpaceAvailable,
				mLockerTrack.get_id(), db);
	}

	@Override
	public File getFileForPlayback(final Context context) {
		// A null result stands for "no local file", and a path is built only when the cache state
		// reports the track as on the device.
		if (!isCachedOnDevice()) {
			return null;
		}

		// The file is looked up by the locker row id, the same key used for the media server URL.
		return SDITrackHelper.getLocalFileForServerTrack(context, getLockerTrackId());
	}

	@Override
	public List<? extends SDIPackage> getPackages() {
		return mPreviewTrack.getPackages();
	}
}
