/*
 * Represents a track stored on the device in the play queue. It keeps the media store ids, the
 * locker ids, the titles and the media type, and builds the display titles once at construction,
 * falling back to "unknown" resource strings. Each playback call looks up the local file path
 * through SDITrackHelper and turns it into a media server URL, a local-file streamable or a plain
 * File; a null path gives null. Cover, share, download, streaming and renovation queries answer
 * null or false, and playability with arguments depends only on primary external storage being
 * mounted. Equality and hashing use only the media store track id.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Set;

import nz.co.meldavia.android.util.JSAHashUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDITrackHelper;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderStatePortal;
import uk.co.braratra.android.library.model.SDIPlayerModel;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.stream.SDIMediaServer;
import uk.co.braratra.android.library.stream.SDIStreamService;
import uk.co.braratra.android.library.stream.util.SDIStreamUtil;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIHtmlUtil;
import uk.co.braratra.android.library.util.SDIPlayableUtil;
import uk.co.braratra.android.library.util.SDITrackUtil;

public class SDILocalPlayQueueItem extends SDIPlayQueueItem {

	private static final long serialVersionUID = 36109725145583107L;

	/**
	 * Not final, unlike the media store ids, because setLockerTrackId can replace it after
	 * construction; it is parcelled, so a changed value survives a parcel round trip.
	 */
	private long mTrackId;
	private final long mMediaStoreTrackId;
	private final String mTrackTitle;
	private final String mTrackMediaType;
	
	/**
	 * Not final because setLockerReleaseId can replace it after construction.
	 */
	private long mReleaseId;
	private final long mMediaStoreReleaseId;
	private final String mReleaseTitle;

	private final long mArtistId;
	private final String mArtistTitle;

	/**
	 * The three formatted titles are computed once in the constructor from the application's
	 * resources, so the application object must be available whenever an item is built, including
	 * from a parcel.
	 */
	private final String mFormattedTrackTitle;
	private final String mFormattedReleaseTitle;
	private final String mFormattedArtistTitle;
	
	/**
	 * @param trackId The locker track id.
	 * @param mediaStoreTrackId The media store track id.
	 * @param artistId The locker artist id.
	 * @param artistTitle The artist title of the track.
	 * @param releaseId The locker release id.
	 * @param mediaStoreAlbumId The media store album id.
	 * @param releaseTitle The album title.
	 * @param trackTitle The title of the track.
	 * @param trackMediaType The media type of the played track.
	 */
	public SDILocalPlayQueueItem(long trackId, long mediaStoreTrackId, String trackTitle, String trackMediaType, long releaseId, long mediaStoreAlbumId, String releaseTitle, long artistId, String artistTitle) {
		mTrackId = trackId;
		mMediaStoreTrackId = mediaStoreTrackId;
		mTrackTitle = trackTitle;
		mTrackMediaType = trackMediaType;
		mReleaseId = releaseId;
		mMediaStoreReleaseId = mediaStoreAlbumId;
		mReleaseTitle = releaseTitle;
		mArtistId = artistId;
		mArtistTitle = artistTitle;

		// Version is passed as null, so the result is the plain title or the unknown-track string
		// and never gets a version suffix, which matches getTrackVersion returning null.
		mFormattedTrackTitle = getFormattedTrackTitle(trackTitle, null);
		mFormattedReleaseTitle = getFormattedReleaseTitle(releaseTitle);
		mFormattedArtistTitle = getFormattedArtistTitle(artistTitle);
	}

	@Override
	public long getExternalArtistId() {
		// There is no external artist id for a local track, so -1 is returned.
		return -1;
	}

	@Override
	public long getExternalTrackId() {
		return mMediaStoreTrackId;
	}

	@Override
	public long getExternalReleaseId() {
		return mMediaStoreReleaseId;
	}

	@Override
	public String getTrackTitle() {
		return mTrackTitle;
	}

	@Override
	public String getTrackMediaType() {
		return mTrackMediaType;
	}

	@Override
	public int getTrackType() {
		// local track type
		return SDITrack.TRACK_TYPE_LOCAL;
	}

	@Override
	public String getTrackVersion() {
		return null;
	}

	@Override
	public String getArtistNames() {
		return mArtistTitle;
	}

	@Override
	public String getReleaseTitle() {
		return mReleaseTitle;
	}

	@Override
	public String getCoverUrl(int maxImageSize) {
		return null;
	}

	@Override
	public String getRawCoverUrl() {
		return null;
	}

	@Override
	public String getDisplayShareUrl() {
		return null;
	}

	@Override
	public String getRawShareUrl() {
		return null;
	}

	@Override
	public Date getReleaseDateDate() {
		return null;
	}


	@Override
	public boolean isDownloadable() {
		return false;
	}

	@Override
	public boolean isDownloadable(boolean restrictToLocker, boolean onWiFiOnly, SDIStorageFolderStatePortal storageFolderStatePortal) {
		return false;
	}


	@Override
	public boolean isAudioTrack() {
		return SDITrackUtil.isAudioTrack(mTrackMediaType);
	}

	@Override
	public boolean isShareable() {
		return false;
	}

	@Override
	public boolean isStreamable() {
		return false;
	}

	@Override
	public boolean isDownloaded() {
		// Answers true without checking the file; whether the file is really there only shows when
		// the local path is looked up.
		return true;
	}

	@Override
	public boolean isCachedOnDevice() {
		return true;
	}

	@Override
	public boolean isLockerTrackInDownloadQueue() {
		return false;
	}

	@Override
	public boolean renovate(Intent broadcastIntent, String broadcastRenovationAction, Object dataState) {
		return false;
	}
	
	@Override
	public Set<String> getRenovationBroadcastActions() {
		return null;
	}
	
	@Override
	public Set<String> getRenovationEvents() {
		return null;
	}
	
	@Override
	public void setDataSource(Context context, MediaPlayer mediaPlayer) throws IOException {
		// When no local path is found the method returns without setting a data source on the
		// player and without throwing.
		String mediaServerUrl = getMediaServerUrl(context);
		if(null != mediaServerUrl) {
			mediaPlayer.setDataSource(mediaServerUrl);
		}
	}
	
	@Override
	public String getMediaServerUrl(Context context) throws IOException {
		String localTrackFilePath = SDITrackHelper.getLocalTrackFilePath(context, this);
		// The path is looked up on every call rather than stored, so a file removed since the item
		// was queued is seen here as null.
		return localTrackFilePath != null ? SDIMediaServer.getInstance().buildMediaServerUrl(new File(localTrackFilePath), null) : null;
	}
	
	@Override
	public boolean isStorageFolderReadable(SDIStorageFolderStatePortal  portal) {
		// A null portal throws NullPointerException here, and through isPlayable with arguments as
		// well.
		return portal.isPrimaryExternalStorageMounted();
	}

	@Override
	public boolean isPlayable() {
		return true;
	}
	
	@Override
	public boolean isPlayable(boolean restrictToLockerTracks, boolean onWiFiOnly, SDIStorageFolderStatePortal storageFolderStatePortal, boolean includeDownloadNetworkSettings) {
		// The locker, Wi-Fi and network setting flags are ignored; only storage readability
		// decides, while the no-argument isPlayable answers true regardless.
		return isStorageFolderReadable(storageFolderStatePortal);
	}

	@Override
	public CharSequence getTrackTitleUserFormatted() {
		return mFormattedTrackTitle;
	}

	@Override
	public CharSequence getReleaseTitleUserFormatted() {
		return mFormattedReleaseTitle;
	}

	@Override
	public CharSequence getArtistNamesUserFormatted() {
		return mFormattedArtistTitle;
	}
	
	@Override
	public SDIStreamService.Streamable buildStreamable(Context context, SDIStreamUtil.HttpGetRequestContents httpGetRequestContents, int requestId, InputStream inputStream, OutputStream outputStream, SQLiteDatabase reusableStreamerDB) 
	throws SDIMediaServer.StreamableException {
		String localTrackFilePath = SDITrackHelper.getLocalTrackFilePath(context, this);
		// Callers get a null streamable, not an exception, when the track path cannot be resolved.
		if(null == localTrackFilePath) {
			return null;
		}
		else {
			return SDIMediaServer.buildLocalFilePlaybackStreamable(context, httpGetRequestContents, requestId, inputStream, outputStream, new File(localTrackFilePath), null);
		}
	}

	@Override
	public File getFileForPlayback(Context context) {
		String localTrackFilePath = SDITrackHelper.getLocalTrackFilePath(context, this);
		if(null == localTrackFilePath) {
			return null;
		}
		else {
			return new File(localTrackFilePath);
		}
	}

	@Override
	public long getLockerTrackId() {
		return mTrackId;
	}

	@Override
	public long getLockerReleaseId() {
		return mReleaseId;
	}
	
	@Override
	public long getLockerArtistId() {
		return mArtistId;
	}

	@Override
	public SDITrack.CacheState getLockerTrackCacheState(SDITrack.CacheState defaultValue) {
		// The default value is ignored; a local track always reports its download cached.
		return SDITrack.CacheState.DOWNLOAD_TRACK_CACHED;
	}

	@Override
	public void setLockerTrackId(long trackId) {
		mTrackId = trackId;
	}

	@Override
	public void setLockerReleaseId(long releaseId) {
		mReleaseId = releaseId;
	}

	@Override
	public boolean isInLocker() {
		return true;
	}

	@Override
	public boolean isPlaybackEquivalent(SDIPlayableItem playableItem) {
		// Equivalence is checked by track type and media store track id, the same id used by
		// equals.
		return SDIPlayableUtil.isPlaybackEquivalent(playableItem, getTrackType(), getExternalTrackId(), false);
	}
	
	@Override
	public SDITrackUtil.TrackRowClickAction getTrackRowClickAction(Context context, boolean restrictToLockerTracks, boolean onWiFiOnly, SDIStorageFolderStatePortal storageFolderStatePortal) {

		// The current track is read from the application's player model so the row can show
		// whether this item is what is playing now.
		SDIPlayerModel playerModel = SDIApplication.getApplicationModel().getPlayerModel();
		
		// Network download settings are excluded, which makes no difference here since only
		// storage state is checked.
		boolean playable = isPlayable(restrictToLockerTracks, onWiFiOnly, storageFolderStatePortal, false);
		SDIPlayableItem currentItem = playerModel.getCurrentTrackItem();
		// A null current item means nothing is playing, so the row is not marked as current.
		boolean isCurrentlyPlaying = currentItem != null && isPlaybackEquivalent(currentItem);
		
		return SDITrackUtil.getTrackRowClickAction(context, true, isAudioTrack(), isStreamable(), playable, isCurrentlyPlaying, true, false);
	}

	@Override
	public void onTrackPrepared(SDIPlayerService.RemoteMediaPlayerType remoteMediaPlayerType) {
		// The raw title is sent, which can be null, rather than the formatted title with its
		// unknown fallback.
		SDIAnalyticsUtil.trackEventPlayLocalTrack(remoteMediaPlayerType, mTrackTitle);
	}

	@Override
	public void onPlaybackComplete(SDIPlayerService.RemoteMediaPlayerType remoteMediaPlayerType) {
	}

	/**
	 * A null title gives the unknown-track string, but an empty title stays empty; for example
	 * "Song" with version "Live" gives "Song (Live)", and with a null or empty version gives
	 * "Song".
	 */
	private static String getFormattedTrackTitle(String title, String version) {
		Resources resources = SDIApplication.getApplication().getApplicationContext().getResources();
		if(title == null) {
			return resources.getString(R.string.unknown_track_name);
		}
		else {
			return version != null && version.length() != 0 ? title + " (" + version + ")" : title;
		}
	}

	/**
	 * A non-null title is HTML-unescaped, so "Rock &amp; Roll" becomes "Rock & Roll"; an empty
	 * title stays empty and only null gives the unknown-album string.
	 */
	private static String getFormattedReleaseTitle(String title) {
		if(title != null) {
			return SDIHtmlUtil.unescapeHtml4(title);
		}
		else {
			Resources resources = SDIApplication.getApplication().getApplicationContext().getResources();
			return resources.getString(R.string.unknown_album_name);
		}
	}
	
	/**
	 * Both null and empty titles give the unknown-artist string; unlike the release title, the
	 * artist title is not unescaped.
	 */
	private static String getFormattedArtistTitle(String title) {
		if(null == title || title.length() == 0) {
			Resources resources = SDIApplication.getApplication().getApplicationContext().getResources();
			return resources.getString(R.string.unknown_artist_name);
		}
		else {
			return title;
		}
	}

	@Override
	public int hashCode() {
		// Only the media store track id is hashed, matching equals, so items with the same media
		// store id but different locker ids hash alike.
		return JSAHashUtil.hashCode(mMediaStoreTrackId);
	}

	@Override
	public boolean equals(Object obj) {
		// A null argument also fails the instanceof test, so equals(null) returns false.
		if(obj instanceof SDILocalPlayQueueItem == false) {
			return false;
		}
		SDILocalPlayQueueItem lockerPlayQueueItem = (SDILocalPlayQueueItem) obj;
		// Two items are equal when they share a media store track id, whatever their titles or
		// locker ids.
		return mMediaStoreTrackId == lockerPlayQueueItem.mMediaStoreTrackId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The nine fields must be written in exactly the order createFromParcel reads them;
			// the formatted titles are not written because the constructor rebuilds them.
			dest.writeLong(mTrackId);
			dest.writeLong(mMediaStoreTrackId);
			dest.writeString(mTrackTitle);
			dest.writeString(mTrackMediaType);
			dest.writeLong(mReleaseId);
			dest.writeLong(mMediaStoreReleaseId);
			dest.writeString(mReleaseTitle);
			dest.writeLong(mArtistId);
			dest.writeString(mArtistTitle);
		}

		public static final Parcelable.Creator<SDILocalPlayQueueItem> CREATOR = new Parcelable.Creator<SDILocalPlayQueueItem>() {

			@Override
			public SDILocalPlayQueueItem createFromParcel(Parcel source) {
				// Reads follow the write order in writeToParcel field by field, so a change to one
				// side must be made to the other.
				long trackId = source.readLong();
				long mediaStoreTrackId = source.readLong();
				String trackTitle = source.readString();
				String trackMediaType = source.readString();
				long albumId = source.readLong();
				long mediaStoreAlbumId = source.readLong();
				String albumTitle = source.readString();
				long artistId = source.readLong();
				String artistTitle = source.readString();
				return new SDILocalPlayQueueItem(trackId, mediaStoreTrackId, trackTitle, trackMediaType, albumId, mediaStoreAlbumId, albumTitle, artistId, artistTitle);
			}

			@Override
			public SDILocalPlayQueueItem[] newArray(int size) {
				return new SDILocalPlayQueueItem[size];
			}
		};
}
