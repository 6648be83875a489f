/*
 * Adapts a SCMPlaylistTrack that is not in the locker to the playable-item interface by delegating
 * to the wrapped track. Most answers branch on whether that track is a SCMCloudTrack. Cloud tracks
 * supply version, artist, release title, cover, external ids, a catalog media-server URL and a
 * network-only streamable, while other tracks give null or -1. Locker, cache and download queries
 * return fixed values. Playback runs through setDataSource, which takes getMediaServerUrl's result
 * and hands it to the MediaPlayer when it is non-null. Parceling writes only the wrapped track.
 */
package uk.co.braratra.android.library.playlist;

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
import java.util.Set;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderStatePortal;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.stream.SDIMediaServer;
import uk.co.braratra.android.library.stream.SDIStreamService;
import uk.co.braratra.android.library.stream.util.SDIStreamUtil;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.util.SDITrackUtil;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistTrack;
import uk.co.braratra.commons.model.object.track.SCMCloudTrack;

/**
 * Playable wrapper around a {@code SCMPlaylistTrack} which is not held in the locker and is never cached.
 */
public class SDIPlayablePlaylistTrack implements SDIPlayableItem
{
	private static final long serialVersionUID = 4091583447265098760L;
	/**
	 * This is the only state: every getter reads from it, and it is the only thing parceled and
	 * restored.
	 */
	private final SCMPlaylistTrack mTrack;

	public SDIPlayablePlaylistTrack(final SCMPlaylistTrack track)
	{
		mTrack = track;
	}

	private boolean isCloudTrack()
	{
		return mTrack instanceof SCMCloudTrack;
	}

	@Override
	public boolean isPlayable()
	{
		return true;
	}

	@Override
	public boolean isPlayable(final boolean networkAllowed,
	                          final boolean downloadAllowed,
	                          final SDIStorageFolderStatePortal storageFolderState,
	                          final boolean streamingAllowed)
	{
		// Only networkAllowed decides playability and the other flags are ignored, which fits the
		// network-only catalog streamable built below.
		return networkAllowed;
	}

	@Override
	public String getTrackTitle()
	{
		return mTrack.getTitle();
	}

	/**
	 * Only cloud tracks carry a version; for any other track this returns null.
	 * <p/>
	 * {@inheritDoc}
	 */
	@Override
	public String getTrackVersion()
	{
		return isCloudTrack() ? ((SCMCloudTrack)mTrack).getVersion() : null;
	}

	@Override
	public String getArtistNames()
	{
		return isCloudTrack() ? ((SCMCloudTrack)mTrack).getArtist() : null;
	}

	@Override
	public String getReleaseTitle()
	{
		// Non-cloud tracks give null here. The user-formatted getters below pass these raw values
		// through unchanged, so they can return null as well.
		return isCloudTrack() ? ((SCMCloudTrack)mTrack).getReleaseTitle() : null;
	}

	@Override
	public CharSequence getTrackTitleUserFormatted()
	{
		// Unlike the data-track base class, no formatting helper is applied; the plain title is
		// returned as the CharSequence.
		return getTrackTitle();
	}

	@Override
	public CharSequence getReleaseTitleUserFormatted()
	{
		return getReleaseTitle();
	}

	@Override
	public CharSequence getArtistNamesUserFormatted()
	{
		return getArtistNames();
	}

	@Override
	public Date getReleaseDateDate()
	{
		return null;
	}

	@Override
	public String getRawCoverUrl()
	{
		return isCloudTrack() ? ((SCMCloudTrack)mTrack).getImageUrl() : null;
	}

	@Override
	public String getCoverUrl(final int maxSize)
	{
		// the cloud image URL is expected to contain the "$size$" replacement token
		return isCloudTrack() ? ((SCMCloudTrack)mTrack).getImageUrl().replace("$size$", Integer.toString(SDICoverHelper.getReleaseImageSize(maxSize))) : null;
	}

	@Override
	public boolean isCachedOnDevice()
	{
		return false;
	}

	@Override
	public File getFileForPlayback(final Context context)
	{
		return null;
	}

	@Override
	public void setDataSource(final Context context, final MediaPlayer mediaPlayer) throws IOException
	{
		// A non-cloud track yields a null URL, so the player is left without a data source and no
		// exception is thrown.
		final String mediaServerUrl = getMediaServerUrl(context);
		if(mediaServerUrl != null)
		{
			mediaPlayer.setDataSource(mediaServerUrl);
		}
	}

	@Override
	public String getMediaServerUrl(final Context context) throws IOException
	{
		// The URL is built by the media server singleton from the cloud track's Sdi id. An
		// IOException from the build propagates out through setDataSource.
		return isCloudTrack() ? SDIMediaServer.getInstance().buildMediaServerUrlCatalog(((SCMCloudTrack)mTrack).getSdiId()) : null;
	}
	@Override
	public SDIStreamService.Streamable buildStreamable(final Context functionalContext,
	                                  final SDIStreamUtil.HttpGetRequestContents requestContents,
	                                  final int rawCodeForThisUser,
	                                  final InputStream inputStream,
	                                  final OutputStream outputStream,
	                                  final SQLiteDatabase database) throws SDIMediaServer.StreamableException
	{
		// The streamable always comes from the network catalog using the cloud track's Sdi id. A
		// non-cloud track gets null.
		return isCloudTrack() ? SDIMediaServer.buildNetworkOnlyCatalogPlaybackStreamable(functionalContext,
		                                                                                 requestContents,
		                                                                                 rawCodeForThisUser,
		                                                                                 inputStream,
		                                                                                 outputStream,
		                                                                                 ((SCMCloudTrack)mTrack).getSdiId(),
		                                                                                 database) : null;
	}


	@Override
	public boolean isStreamable()
	{
		return false;
	}

	// region Locker Information
	@Override
	public boolean isInLocker()
	{
		return false;
	}

	@Override
	public long getLockerTrackId()
	{
		return -1L;
	}

	@Override
	public long getLockerReleaseId()
	{
		return -1L;
	}

	@Override
	public long getLockerArtistId()
	{
		return -1L;
	}

	@Override
	public SDITrack.CacheState getLockerTrackCacheState(final SDITrack.CacheState currentCacheState)
	{
		// The caller's currentCacheState is ignored. Unlike the data-track base, which returns
		// null outside the locker, this always reports NO_TRACK_CACHED, so isDownloaded-style
		// checks see an uncached state.
		return SDITrack.CacheState.NO_TRACK_CACHED;
	}

	@Override
	public boolean isLockerTrackInDownloadQueue()
	{
		return false;
	}

	@Override
	public SDITrackUtil.TrackRowClickAction getTrackRowClickAction(final Context functionalContext,
	                                                  final boolean networkAllowed,
	                                                  final boolean downloadAllowed,
	                                                  final SDIStorageFolderStatePortal storageFolderState)
	{
		// Callers get no click action for this item and must handle null.
		return null;
	}
	// endregion

	// region Sharing
	@Override
	public boolean isShareable()
	{
		// Cloud tracks count as shareable even though getRawShareUrl returns null. The displayed
		// URL is produced by the runtime config from this item.
		return isCloudTrack();
	}

	@Override
	public String getDisplayShareUrl()
	{
		return SDIApplication.getRuntimeConfig().getDisplayShareUrl(this);
	}

	@Override
	public String getRawShareUrl()
	{
		return null;
	}
	// endregion	

	@Override
	public int getTrackType()
	{
		// Type 0 marks a cloud track and 1 any other track, which matches the 1 reported by the
		// unknown-track class.
		return isCloudTrack() ? 0 : 1;
	}

	@Override
	public String getTrackMediaType()
	{
		return "audio";
	}

	@Override
	public boolean isAudioTrack()
	{
		return true;
	}

	@Override
	public boolean isDownloadable()
	{
		return false;
	}



	@Override
	public boolean isDownloadable(final boolean networkAllowed,
	                              final boolean downloadAllowed,
	                              final SDIStorageFolderStatePortal storageFolderState)
	{
		return false;
	}

	@Override
	public boolean isStorageFolderReadable(final SDIStorageFolderStatePortal storageFolderState)
	{
		return false;
	}

	@Override
	public long getExternalTrackId()
	{
		// The external ids come from the cloud track's Sdi ids. Non-cloud tracks and every artist
		// id use -1.
		return isCloudTrack() ? ((SCMCloudTrack)mTrack).getSdiId() : -1L;
	}

	@Override
	public long getExternalReleaseId()
	{
		return isCloudTrack() ? ((SCMCloudTrack)mTrack).getReleaseSdiId() : -1L;
	}

	/**
	 * @return always -1, as no artist id is available for this track.
	 */
	@Override
	public long getExternalArtistId()
	{
		return -1L;
	}

	@Override
	public boolean isDownloaded()
	{
		return false;
	}

	@Override
	public boolean renovate(final Intent restoredIntent, final String eventName, final Object object)
	{
		return false;
	}

	@Override
	public void onTrackPrepared(final SDIPlayerService.RemoteMediaPlayerType mediaPlayerType)
	{
	}

	@Override
	public void onPlaybackComplete(final SDIPlayerService.RemoteMediaPlayerType mediaPlayerType)
	{
	}

	@Override
	public boolean isPlaybackEquivalent(final SDIPlayableItem remoteTrack)
	{
		return false;
	}

	public static Parcelable.Creator<SDIPlayablePlaylistTrack> CREATOR = new Parcelable.Creator<SDIPlayablePlaylistTrack>()
	{
		@Override
		public SDIPlayablePlaylistTrack createFromParcel(final Parcel parcel)
		{
			// The creator reaches the private Parcel constructor, which restores the wrapped track
			// written by writeToParcel.
			return new SDIPlayablePlaylistTrack(parcel);
		}

		@Override
		public SDIPlayablePlaylistTrack[] newArray(final int size)
		{
			return new SDIPlayablePlaylistTrack[size];
		}
	};

	@Override
	public Set<String> getRenovationBroadcastActions()
	{
		return null;
	}

	@Override
	public Set<String> getRenovationEvents()
	{
		return null;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags)
	{
		// The wrapped track is written as a Parcelable with the caller's flags, and the Parcel
		// constructor reads it back using SCMPlaylistTrack's class loader.
		dest.writeParcelable(mTrack, flags);
	}

	private SDIPlayablePlaylistTrack(final Parcel in)
	{
		mTrack = in.readParcelable(SCMPlaylistTrack.class.getClassLoader());
	}
}
