/*
 * A shop track that can be previewed: it exposes the inherited shop fields through the track,
 * share, preview-playback, purchase and package interfaces, and parcels itself through a pair of
 * static methods that must write and read fields in the same order. For playback, the URL and the
 * streamable are chosen by asking the shop home model whether the track or its release was bought
 * in this session; if so, the full stream is used, otherwise the preview. Display titles are
 * formatted on first request and kept in transient fields, with string resources as fallbacks for
 * empty values. Package lists fall back to the legacy price helper when no packages have been set.
 */
package uk.co.braratra.android.library.eo;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import nz.co.meldavia.android.util.JSAArrayUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.model.SDIPackaged;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderStatePortal;
import uk.co.braratra.android.library.model.SDIShopHomeModel;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.stream.SDIMediaServer;
import uk.co.braratra.android.library.stream.SDIStreamService;
import uk.co.braratra.android.library.stream.util.SDIStreamUtil;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIPreviewPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableItem;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableTrack;
import uk.co.braratra.android.library.ui.helper.SDISharableTrack;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIHtmlUtil;
import uk.co.braratra.android.library.util.SDIPlayableUtil;
import uk.co.braratra.android.library.util.SDITrackUtil;

public class SDIPreviewTrackShopItem extends SDIShopItem implements SDIPurchasableTrack, SDISharableTrack, SDIPreviewPlayableItem, SDIPurchasableItem.Setter, SDIPackaged
{
    /**
     * Caches filled by the first call to each UserFormatted getter; nothing in this class resets
     * them, so set title, version, release and artist before the first display call.
     */
    private transient String mFormattedReleaseTitle;
    private transient String mFormattedArtistTitle;
    private transient String mFormattedTrackTitle;


/*
    Constants
*/

	private static final long serialVersionUID = -7383376712705517567L;

	/**
	 * Rebuilds items through the Parcel constructor, which reads fields in the order writeToParcel
	 * wrote them.
	 */
	public static final Parcelable.Creator<SDIPreviewTrackShopItem> CREATOR = new Parcelable.Creator<SDIPreviewTrackShopItem>()
	{
		public SDIPreviewTrackShopItem createFromParcel(Parcel in)
		{
			return new SDIPreviewTrackShopItem(in);
		}

		public SDIPreviewTrackShopItem[] newArray(int size)
		{
			return new SDIPreviewTrackShopItem[size];
		}
	};


/*
    Members
*/

	private Date mReleaseDate;
    private String mTrackMediaType;
	private String mTrackNumber;
	private String mDiscNumber;
    /**
     * Final list whose contents are replaced by setPackages; it is not parcelled, so an
     * unparcelled item starts with it empty.
     */
    private final ArrayList<SDIPackage> mPackages = new ArrayList<SDIPackage>();


/*
    SDIPreviewTrackShopItem Methods
 */

    public SDIPreviewTrackShopItem()
	{
        super();
	}

    public SDIPreviewTrackShopItem(final Parcel in)
	{
		super();

		// Delegates to the static reader so both directions of parcelling sit together and keep
		// one field order.
		SDIPreviewTrackShopItem.readFromParcel(this, in);
	}

	public long getTrackSdiId()
	{
		// Returns the same inherited value as getSdiId.
		return super.getTrackSdiId();
	}

    public boolean isPurchasable()
    {
        // Each price getter hands this item to SDIPurchasableItem.Helper, which reads it back
        // through the purchasable interfaces.
        return SDIPurchasableItem.Helper.isPurchasable(this);
    }

    public float getDisplayPrice()
    {
        return SDIPurchasableItem.Helper.getDisplayPrice(this);
    }

    public String getFormattedDisplayPrice()
    {
        return SDIPurchasableItem.Helper.getFormattedDisplayPrice(this);
    }

    public boolean isDisplayPriceFree()
    {
        return SDIPurchasableItem.Helper.isDisplayPriceFree(this);
    }

	public String getVersion()
	{
		return super.getTrackVersion();
	}

	public long getSdiId()
	{
		return super.getTrackSdiId();
	}

	public String getTrackArtist()
	{
		return super.getArtistName();
	}

	public String getTitle()
	{
		return super.getTrackTitle();
	}

	public String getRawCoverUrl()
	{
		return super.getImageUrl();
	}

	public String getTrackNumber()
	{
		return mTrackNumber;
	}

	public String getDiscNumber()
	{
		return mDiscNumber;
	}

	public String getTrackMediaType()
	{
		return mTrackMediaType;
	}

	public boolean isReleased()
	{
		// A null release date is passed straight to SDIRelease.isReleased; items unparcelled
		// without a date reach it as null.
		return SDIRelease.isReleased(mReleaseDate);
	}

	public Date getReleaseDateDate()
	{
		return mReleaseDate;
	}

	public void setReleaseDate(final Date releaseDateDate)
	{
		mReleaseDate = releaseDateDate;
	}

	public void setTitle(final String title)
	{
		super.setTrackTitle(title);
	}

	public void setTrackMediaType(final String trackMediaType)
	{
		mTrackMediaType = trackMediaType;
	}

	public void setTrackNumber(final String trackNumber)
	{
		mTrackNumber = trackNumber;
	}

	public void setRawCoverUrl(final String rawCoverUrl)
	{
		// Stored through the release image setter and read back by getRawCoverUrl through
		// getImageUrl.
		super.setReleaseImageUrl(rawCoverUrl);
	}

	public void setDiscNumber(final String discNumber)
	{
		mDiscNumber = discNumber;
	}


/*
    SDISharableTrack Implementation
 */

    public long getExternalTrackId()
    {
        // The shareable ids are the same shop ids used for playback and purchase.
        return this.getSdiId();
    }

    public long getExternalReleaseId()
    {
        return this.getReleaseSdiId();
    }

    public long getExternalArtistId()
    {
        return this.getArtistSdiId();
    }

    public String getArtistNames()
    {
        return this.getArtistName();
    }


/*
    Display Formats
 */

    public CharSequence getTrackTitleUserFormatted()
    {
        // Lazy cache: for title "Song" and version "Remix" the first call stores "Song (Remix)"
        // and later calls return it without reformatting.
        if (mFormattedTrackTitle != null)
        {
            return mFormattedTrackTitle;
        }

        mFormattedTrackTitle = getTrackTitleUserFormatted(getTitle(), getTrackVersion());
        return mFormattedTrackTitle;

    }

    public CharSequence getReleaseTitleUserFormatted()
    {
        if (mFormattedReleaseTitle != null)
        {
            return mFormattedReleaseTitle;
        }

        mFormattedReleaseTitle = getReleaseTitleUserFormatted(getReleaseTitle());
        return mFormattedReleaseTitle;
    }

    public CharSequence getArtistNamesUserFormatted()
    {
        if (mFormattedArtistTitle != null)
        {
            return mFormattedArtistTitle;
        }

        mFormattedArtistTitle = getArtistNamesUserFormatted(getArtistName());
        return mFormattedArtistTitle;
    }

    public String getCoverUrl(int coverSize)
    {
        // Returns null when there is no raw URL, so callers must handle a missing cover; otherwise
        // the URL is rewritten for the requested size.
        if (TextUtils.isEmpty(getRawCoverUrl()))
        {
            return null;
        }

        return SDICoverHelper.getUrlSwappedForImageSize(getRawCoverUrl(), coverSize);
    }

    public boolean isStorageFolderReadable(final SDIStorageFolderStatePortal portal)
    {
        return portal.isPreviewStorageFolderReadable();
    }

    // low level player related methods

    public void setDataSource(final Context context, final MediaPlayer mediaPlayer) throws IOException
    {
        // Delegates to the static overload, which decides between the session-purchased stream URL
        // and the preview URL.
        SDIPreviewTrackShopItem.setDataSource(context, mediaPlayer, getSdiId(), getReleaseSdiId());
    }

    public String getMediaServerUrl(final Context context) throws IOException
    {
        return getMediaServerUrl(context, getSdiId(), getReleaseSdiId());
    }

    public SDIStreamService.Streamable buildStreamable(final Context context, final SDIStreamUtil.HttpGetRequestContents httpGetRequestContents, final int wantedContentLength, final InputStream trackInputStream, final OutputStream clientOutputStream, final SQLiteDatabase sqLiteDatabase) throws SDIMediaServer.StreamableException
    {
        return buildStreamable(context, httpGetRequestContents, wantedContentLength, trackInputStream, clientOutputStream, sqLiteDatabase, getSdiId(), getReleaseSdiId());
    }

    public boolean isShareable()
    {
        // Shareable only when the runtime config yields a non-empty share URL for this item.
        return !TextUtils.isEmpty(getDisplayShareUrl());
    }

    public String getDisplayShareUrl()
    {
        return SDIApplication.getRuntimeConfig().getDisplayShareUrl(this);
    }

    public SDITrackUtil.TrackRowClickAction getTrackRowClickAction(final Context context, final boolean networkAvailable, final boolean sdCardStorageFolderAvailable, final SDIStorageFolderStatePortal storageFolderStatePortal)
    {
        // isPlayable here depends only on networkAvailable; the other arguments are ignored by the
        // override below.
        final boolean isPlayable = isPlayable(networkAvailable, sdCardStorageFolderAvailable, storageFolderStatePortal, false);
        final SDITrack.CacheState lockerTrackCacheState = getLockerTrackCacheState(SDITrack.CacheState.NO_TRACK_CACHED);
        // getLockerTrackCacheState always returns null for this class, so the working state here
        // is NO_TRACK_CACHED.
        final SDITrack.CacheState workingLockerTrackCacheState = (lockerTrackCacheState != null ? lockerTrackCacheState : SDITrack.CacheState.NO_TRACK_CACHED);

        // check whether this item is equivalent to the track currently loaded in the player

        final SDIPlayableItem currentTrackItem = SDIApplication.getApplicationModel().getPlayerModel().getCurrentTrackItem();
        // Seeking is offered only when the player already holds an equivalent item; a null current
        // item means no seek.
        final boolean canSeek = currentTrackItem != null && isPlaybackEquivalent(currentTrackItem);

        // return the appropriate track row click action

        return SDITrackUtil.getTrackRowClickAction(context, this.isReleased(), this.isAudioTrack(), this.isStreamable(), isPlayable, workingLockerTrackCacheState, canSeek, false);
    }

    public boolean isPlaybackEquivalent(SDIPlayableItem that)
    {
        final SDIShopHomeModel shopHomeModel = SDIApplication.getApplicationModel().getShopHomeModel();
        // A purchase in this session of either the track or its whole release counts.
        final boolean isSessionPurchased = shopHomeModel.isSessionPurchased(getSdiId()) || shopHomeModel.isSessionPurchased(getReleaseSdiId());

        // Compares using track type 0 and this track's id; the final flag is true only while the
        // item is not session-purchased.
        return SDIPlayableUtil.isPlaybackEquivalent(that, getTrackType(), getSdiId(), !isSessionPurchased);
    }

/*
    Overrides
 */

	public int describeContents()
	{
		// No file descriptors are written to the parcel.
		return 0;
	}

	public void writeToParcel(final Parcel out, int flags)
	{
		SDIPreviewTrackShopItem.writeToParcel(this, out, flags);
	}

/*
    Static Parcelable Methods
 */

    private static final void writeToParcel(final SDIPreviewTrackShopItem item, final Parcel out, int flags)
    {
        // Field order here must match readFromParcel exactly; a new field has to be added at the
        // same position in both.
        out.writeString(item.mTrackMediaType);
        out.writeString(item.mTrackNumber);
        out.writeString(item.mDiscNumber);

        // A null date is encoded as -1L, so a date of exactly one millisecond before the epoch
        // would read back as null.
        out.writeLong(item.mReleaseDate != null ? item.mReleaseDate.getTime() : -1L);

        // Inherited fields follow the local ones; the cached display strings and the package list
        // are not written.
        out.writeLong(item.getSdiId());
        out.writeString(item.getTitle());
        out.writeString(item.getTrackVersion());
        out.writeLong(item.getReleaseSdiId());
        out.writeString(item.getReleaseTitle());
        out.writeLong(item.getArtistSdiId());
        out.writeString(item.getArtistName());
        out.writeString(item.getRawShareUrl());
        out.writeString(item.getRawCoverUrl());
    }

	private static void readFromParcel(final SDIPreviewTrackShopItem item, final Parcel in)
	{
        item.mTrackMediaType = in.readString();
        item.mTrackNumber = in.readString();
        item.mDiscNumber = in.readString();

        final long releaseDateTime = in.readLong();
        item.mReleaseDate = (releaseDateTime != -1L ? new Date(releaseDateTime) : null);

		// Each read mirrors the write at the same position, for example the track id written from
		// getSdiId is restored through setTrackSdiId.
		item.setTrackSdiId(in.readLong());
		item.setTrackTitle(in.readString());
		item.setTrackVersion(in.readString());
		item.setReleaseSdiId(in.readLong());
        item.setReleaseTitle(in.readString());
		item.setArtistSdiId(in.readLong());
		item.setArtistName(in.readString());
		item.setRawShareUrl(in.readString());
		// Restores the cover through setRawCoverUrl, matching the getRawCoverUrl value written
		// last.
		item.setRawCoverUrl(in.readString());
	}


/*
    Null Overrides
 */

    public File getFileForPlayback(final Context context)
    {
        // A preview has no local file; playback goes through the media server URL instead.
        return null;
    }

    public Set<String> getRenovationBroadcastActions()
    {
        return null;
    }

    public Set<String> getRenovationEvents()
    {
        return null;
    }

    public long getLockerArtistId()
    {
        // Every locker id is -1L because a shop preview is never a locker track.
        return -1L;
    }

    public long getLockerReleaseId()
    {
        return -1L;
    }

    public long getLockerTrackId()
    {
        return -1L;
    }

    public SDITrack.CacheState getLockerTrackCacheState(final SDITrack.CacheState defaultCacheState)
    {
        // Ignores the supplied default and returns null; getTrackRowClickAction maps that null to
        // NO_TRACK_CACHED.
        return null;
    }

    public int getTrackType()
    {
        // Type 0 is what isPlaybackEquivalent passes on for comparison with the current player
        // item.
        return 0;
    }


/*
    Boolean Overrides
 */

    public boolean isAudioTrack()
    {
        // Previews are always streamable audio and never downloadable or cached.
        return true;
    }

    public boolean isCachedOnDevice()
    {
        return false;
    }

    public boolean isDownloadable()
    {
        return false;
    }

    public boolean isDownloadable(final boolean networkAvailable, final boolean sdCardStorageVolumeAvailable, final SDIStorageFolderStatePortal storageFolderStatePortal)
    {
        return false;
    }

    public boolean isDownloaded()
    {
        return false;
    }

    public boolean isInLocker()
    {
        return false;
    }

    public boolean isStreamable()
    {
        return true;
    }

    public boolean isPlayable()
    {
        return true;
    }

    public boolean isPlayable(final boolean networkAvailable, final boolean storageFolderWritable, final SDIStorageFolderStatePortal storageFolderStatePortal, boolean sessionPurchased)
    {
        // Playable exactly when the network is available, whatever the storage state or session
        // purchase flag.
        return networkAvailable;
    }

    public boolean hasRemainingDownloads()
    {
        return true;
    }

    public boolean isLockerTrackInDownloadQueue()
    {
        return false;
    }



    public boolean hasMultipleArtists()
    {
        return false;
    }

    public boolean renovate(final Intent intent, final String action, final Object extra)
    {
        return false;
    }


/*
    Statics
 */

    public static void setDataSource(final Context context, final MediaPlayer mediaPlayer, final long trackSdiId, final long releaseSdiId) throws IOException
    {
        // Throws IOException from getMediaServerUrl or from the player if the URL cannot be set.
        mediaPlayer.setDataSource(getMediaServerUrl(context, trackSdiId, releaseSdiId));
    }

    public static String getMediaServerUrl(final Context context, final long trackSdiId, final long releaseSdiId) throws IOException
    {
        final SDIApplicationModel applicationModel = SDIApplication.getApplicationModel();
        final SDIShopHomeModel shopHomeModel = applicationModel.getShopHomeModel();
        // Checks the track id first and the release id second; either purchase switches to the
        // full stream.
        final boolean isSessionPurchased = (shopHomeModel.isSessionPurchased(trackSdiId) || shopHomeModel.isSessionPurchased(releaseSdiId));

        if (isSessionPurchased)
        {
            return SDIMediaServer.getInstance().buildMediaServerUrlSessionPurchasedStream(trackSdiId);
        }

        // Without a session purchase only the preview URL is built.
        return SDIMediaServer.getInstance().buildMediaServerUrlPreview(trackSdiId);
    }

    public static SDIStreamService.Streamable buildStreamable(final Context context, final SDIStreamUtil.HttpGetRequestContents httpGetRequestContents, final int wantedContentLength, final InputStream trackInputStream, final OutputStream clientOutputStream, final SQLiteDatabase sqLiteDatabase, final long trackSdiId, final long releaseSdiId) throws SDIMediaServer.StreamableException
    {
        final SDIApplicationModel applicationModel = SDIApplication.getApplicationModel();
        final SDIShopHomeModel shopHomeModel = applicationModel.getShopHomeModel();
        // Repeats the same purchase check as getMediaServerUrl so the URL and the streamable agree
        // on full or preview content.
        final boolean isSessionPurchased = (shopHomeModel.isSessionPurchased(trackSdiId) || shopHomeModel.isSessionPurchased(releaseSdiId));

        if (isSessionPurchased)
        {
            // Purchased playback is network only, so the cache flag below does not apply to it.
            return SDIMediaServer.buildNetworkOnlyStreamPlaybackStreamable(context, httpGetRequestContents, wantedContentLength, trackInputStream, clientOutputStream, trackSdiId, sqLiteDatabase);
        }

        // determine whether to write the preview (play cache) stream to device or not.

        final boolean cacheStreamedTracks = applicationModel.getStreamModel().isCacheStreamedMusic() && applicationModel.isPreviewStorageFolderWritable();

        // return the play preview streamable

        return SDIMediaServer.buildPreviewPlaybackStreamable(context, httpGetRequestContents, wantedContentLength, trackInputStream, clientOutputStream, cacheStreamedTracks, trackSdiId, sqLiteDatabase);
    }

    /**
     * For title "Song" and empty version the result is "Song"; for empty title and version "Live"
     * the version is dropped and the unknown track string is returned.
     */
    public static String getTrackTitleUserFormatted(final String trackTitle, final String trackVersion)
    {
        String trackDisplayTitle = trackTitle;

        if (!TextUtils.isEmpty(trackTitle) && !TextUtils.isEmpty(trackVersion))
        {
            trackDisplayTitle = trackTitle + " (" + trackVersion + ")";
        }

        if (!TextUtils.isEmpty(trackDisplayTitle))
        {
            // HTML4 entities are unescaped, so "Rock &amp; Roll" displays as "Rock & Roll".
            return SDIHtmlUtil.unescapeHtml4(trackDisplayTitle);
        }

        final Context applicationContext = SDIApplication.getApplication().getApplicationContext();
        final Resources applicationResources = applicationContext.getResources();

        return applicationResources.getString(R.string.unknown_track_name);
    }

    public static String getReleaseTitleUserFormatted(final String releaseTitle)
    {
        // Same pattern as the track title but with no version and the unknown album fallback.
        if (!TextUtils.isEmpty(releaseTitle))
        {
            return SDIHtmlUtil.unescapeHtml4(releaseTitle);
        }

        final Context applicationContext = SDIApplication.getApplication().getApplicationContext();
        final Resources applicationResources = applicationContext.getResources();

        return applicationResources.getString(R.string.unknown_album_name);
    }

    public static String getArtistNamesUserFormatted(final String artistName)
    {
        if (!TextUtils.isEmpty(artistName))
        {
            // Unlike the titles, artist names are returned without HTML unescaping.
            return artistName;
        }

        final Context applicationContext = SDIApplication.getApplication().getApplicationContext();
        final Resources applicationResources = applicationContext.getResources();

        return applicationResources.getString(R.string.unknown_artist_name);
    }


/*
   Playback Callbacks
 */

    public void onTrackPrepared(final SDIPlayerService.RemoteMediaPlayerType type)
    {
        // Logs a preview-play analytics event with the raw title, not the formatted one.
        SDIAnalyticsUtil.trackEventPlayPreviewTrack(type, getTitle());
    }

    /**
     * No action is needed when a preview finishes.
     */
    public void onPlaybackComplete(final SDIPlayerService.RemoteMediaPlayerType type)
    {

    }

    /*
   Packages
*/

    public void setPackages(final List<? extends SDIPackage> packages)
    {
        // Clears before adding, so a null argument empties the list and then throws
        // NullPointerException from addAll.
        mPackages.clear();
        mPackages.addAll(packages);
    }

    @Override
    public List<? extends SDIPackage> getPackages()
    {
        // The legacy helper's package is used only when a helper exists and no packages were set;
        // once setPackages gives a non-empty list, that list wins.
        if (mLegacyPriceHelper != null && JSAArrayUtil.isEmpty(mPackages))
        {
            return mLegacyPriceHelper.getPackage();
        }

        return mPackages;
    }
}
