/*
 * Represents a locally stored track that cannot be played, streamed or downloaded, on top of the
 * playable data-track base. It adds a source, a track id and a release id. Nearly every playback,
 * streaming, cover, download and external-id query returns false, null or -1, and a row click maps
 * to the unplayable toast. getFileForPlayback is the one method that can return something: it
 * resolves a local file for a cached locker track. Parceling appends the three strings after the
 * base data, and CREATOR rebuilds the track through the protected Parcel constructor.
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
import java.util.Set;

import uk.co.braratra.android.library.SDITrackHelper;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderStatePortal;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.stream.SDIMediaServer;
import uk.co.braratra.android.library.stream.SDIStreamService;
import uk.co.braratra.android.library.stream.util.SDIStreamUtil;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDITrackUtil;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistUnknownTrack;

/**
 * Describes a locally stored track which cannot be played or streamed.
 */
public class SDIPlayableDataPlaylistUnknownTrack extends SDIPlayableDataPlaylistTrack implements SCMPlaylistUnknownTrack, SDIPlayableItem
{
	private static final long serialVersionUID = -1342541357434331200L;

	public interface Composition extends SDIPlayableDataPlaylistTrack.Composition, SDIDataPlaylistUnknownTrack.Composition
	{
	}

	/**
	 * mTrackId holds the value from getUnknownId and mReleaseId holds the value from
	 * getUnknownReleaseId. All three fields come from the Composition or the Parcel.
	 */
	private final String mSource;
	private final String mTrackId;
	private final String mReleaseId;

	public SDIPlayableDataPlaylistUnknownTrack(final Composition composition)
	{
		super(composition);

		mSource = composition.getSource();
		mTrackId = composition.getUnknownId();
		mReleaseId = composition.getUnknownReleaseId();
	}

	@Override
	public String getSource()
	{
		return mSource;
	}

	@Override
	public String getUnknownId()
	{
		return mTrackId;
	}

	@Override
	public Set<String> getRenovationBroadcastActions()
	{
		// This returns null rather than an empty set, and getRenovationEvents does the same, so
		// callers must check for null before iterating.
		return null;
	}

	@Override
	public Set<String> getRenovationEvents()
	{
		return null;
	}

	@Override
	public int getTrackType()
	{
		// 1 is also the type SDIPlayablePlaylistTrack reports for a track that is not a cloud
		// track.
		return 1;
	}

	@Override
	public String getUnknownReleaseId()
	{
		return mReleaseId;
	}

	@Override
	public boolean isPlayable()
	{
		return false;
	}

	@Override
	public boolean isPlayable(final boolean networkAllowed,
	                          final boolean downloadAllowed,
	                          final SDIStorageFolderStatePortal storageFolderState,
	                          final boolean streamingAllowed)
	{
		return false;
	}

	@Override
	public boolean isStorageFolderReadable(final SDIStorageFolderStatePortal storageFolderState)
	{
		// storageFolderState is dereferenced only for a locker track. A track outside the locker
		// returns false without touching it.
		return isInLocker() && storageFolderState.isPrimaryExternalStorageMounted();
	}

	@Override
	public String getCoverUrl(final int maxSize)
	{
		return null;
	}

	@Override
	public String getRawCoverUrl()
	{
		return null;
	}

	@Override
	public File getFileForPlayback(final Context context)
	{
		// The null return applies to a track outside the locker or not cached on the device;
		// only a cached locker track reaches the path lookup.
		if(!isInLocker() || !isCachedOnDevice())
		{
			return null;
		}
		else
		{
			// The helper's path may be null. In that case the method returns null instead of
			// passing null to the File constructor, which would throw.
			final String localFilePath = SDITrackHelper.getLocalTrackFilePath(context, this);
			return localFilePath== null ? null : new File(localFilePath);
		}
	}

	@Override
	public String getMediaServerUrl(final Context functionalContext) throws IOException
	{
		return null;
	}

	@Override
	public SDIStreamService.Streamable buildStreamable(final Context functionalContext,
	                                  final SDIStreamUtil.HttpGetRequestContents requestContents,
	                                  final int rawCodeForThisUser,
	                                  final InputStream inputStream,
	                                  final OutputStream outputStream,
	                                  final SQLiteDatabase database) throws SDIMediaServer.StreamableException
	{
		return null;
	}

	@Override
	public SDITrackUtil.TrackRowClickAction getTrackRowClickAction(final Context functionalContext,
	                                                  final boolean networkAllowed,
	                                                  final boolean downloadAllowed,
	                                                  final SDIStorageFolderStatePortal storageFolderState)
	{
		// The network, download and storage flags are ignored, and every row click asks for the
		// unplayable toast.
		return SDITrackUtil.TrackRowClickAction.TOAST_TRACK_UNPLAYABLE;
	}

	@Override
	public boolean isDownloadable()
	{
		return false;
	}

	@Override
	public boolean isDownloadable(final boolean networkAllowed, final boolean downloadAllowed, final SDIStorageFolderStatePortal storageFolderState)
	{
		return false;
	}

	@Override
	public long getExternalTrackId()
	{
		// -1 is the same no-id sentinel the base class uses for missing locker ids, and it is
		// returned for all three external ids.
		return -1L;
	}

	@Override
	public long getExternalReleaseId()
	{
		return -1L;
	}

	@Override
	public long getExternalArtistId()
	{
		return -1L;
	}

	@Override
	public boolean renovate(final Intent restoredIntent, final String eventName, final Object object)
	{
		return false;
	}

	/**
	 * Does nothing; this track has no data source to set.
	 *
	 * @param mediaPlayer The media player to set the source on
	 */
	@Override
	public void setDataSource(final Context context, final MediaPlayer mediaPlayer) throws IOException
	{
	}

	@Override
	public boolean isStreamable()
	{
		return false;
	}

	@Override
	public void onTrackPrepared(final SDIPlayerService.RemoteMediaPlayerType mediaPlayerType)
	{
		// The event is recorded with the title even though isPlayable reports false.
		SDIAnalyticsUtil.trackEventPlayLocalTrack(mediaPlayerType, getTitle());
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

	@Override
	public void writeToParcel(final Parcel dest, final int flags)
	{
		// The superclass writes first so its fields come before these three strings, which the
		// Parcel constructor reads in the same order.
		super.writeToParcel(dest, flags);
		dest.writeString(mSource);
		dest.writeString(mTrackId);
		dest.writeString(mReleaseId);
	}

	protected SDIPlayableDataPlaylistUnknownTrack(final Parcel in)
	{
		// Reading order must mirror writeToParcel: base data, then source, track id and release
		// id.
		super(in);

		mSource = in.readString();
		mTrackId = in.readString();
		mReleaseId = in.readString();
	}

	@SuppressWarnings("UnusedDeclaration")
	public static Parcelable.Creator<SDIPlayableDataPlaylistUnknownTrack> CREATOR = new Parcelable.Creator<SDIPlayableDataPlaylistUnknownTrack>()
	{
		@Override
		public SDIPlayableDataPlaylistUnknownTrack createFromParcel(final Parcel parcel)
		{
			return new SDIPlayableDataPlaylistUnknownTrack(parcel);
		}

		@Override
		public SDIPlayableDataPlaylistUnknownTrack[] newArray(final int size)
		{
			return new SDIPlayableDataPlaylistUnknownTrack[size];
		}
	};
}
