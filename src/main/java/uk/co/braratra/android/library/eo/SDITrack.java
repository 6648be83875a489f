/*
 * Models one track row of the sditrack SQLite table and moves it between the database, cursors,
 * Parcels and Java serialization. Static methods create and upgrade the table, write rows through
 * insert, update and delete, and build raw SQL that joins sditrack with sdirelease,
 * sditrackartist, sdiartist and sdidownloadtrack for track lists, search, releases and artists.
 * Rows come back either as cursors for adapters or as TaggedTrack objects: loadTaggedFrom copies
 * every column into a name-to-text map, loadInto fills the typed fields, and the TaggedTrack
 * getters prefer the map's aliased columns over those fields. CacheState and DownloadAction turn
 * the stored cache column into playback and download decisions.
 */
package uk.co.braratra.android.library.eo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAStringUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDITrackHelper;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderStatePortal;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadTrackJob;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDISharableTrack;
import uk.co.braratra.android.library.util.SDICharacterUtil;
import uk.co.braratra.android.library.util.SDIDownloadUtil;
import uk.co.braratra.android.library.util.SDIPlayableUtil;
import uk.co.braratra.android.library.util.SDITrackUtil;

/**
 * Track entity that also carries the sditrack column names, the aliases used by its queries and
 * the static database helpers. Instances can be passed in a Parcel or by Java serialization;
 * releaseSdiId is the only field that insert, update and the Parcel format leave out.
 */
@SuppressWarnings("serial")
public class SDITrack implements Serializable, SDISharableTrack, Parcelable {

    /**
     * How much of a track is held on the device, stored in the sditrack_cachestate column as the
     * constant's name. The constants run from most to least complete, and the checks below treat
     * DOWNLOAD as covering STREAM and STREAM as covering PREVIEW.
     */
    public enum CacheState {
        DOWNLOAD_TRACK_CACHED,
        STREAM_TRACK_CACHED,
        PREVIEW_TRACK_CACHED,
        NO_TRACK_CACHED,;

        public boolean isNoTrackCached() {
            return this.equals(NO_TRACK_CACHED);
        }

        /**
         * True for every state except NO_TRACK_CACHED, so a stream or download cache also passes a
         * preview check.
         */
        public boolean isPreviewTrackCachedOrHigher() {
            return !this.equals(NO_TRACK_CACHED);
        }

        /**
         * True for STREAM_TRACK_CACHED and DOWNLOAD_TRACK_CACHED only; PREVIEW_TRACK_CACHED and
         * NO_TRACK_CACHED give false.
         */
        public boolean isStreamTrackCachedOrHigher() {
            return this.equals(STREAM_TRACK_CACHED) || this.equals(DOWNLOAD_TRACK_CACHED);
        }

        public boolean isDownloadTrackCached() {
            return this.equals(DOWNLOAD_TRACK_CACHED);
        }

        /**
         * Turns a stored name back into a constant and never throws: a null value or a string that
         * is not an exact constant name yields defaultValue.
         */
        public static CacheState parse(String value, CacheState defaultValue) {
            if (value == null) {
                return defaultValue;
            }

            // valueOf matches the name exactly, case included, so "stream_track_cached" or ""
            // falls to the catch below and returns defaultValue.
            try {
                return CacheState.valueOf(value);
            } catch (IllegalArgumentException e) {
                return defaultValue;
            }
        }
    }

    /**
     * What a download request should do for a track, given how much of it is already cached.
     */
    public enum DownloadAction {
        DOWNLOAD,
        UPGRADE_DOWNLOAD_QUALITY,
        NO_ACTION;

        /**
         * Maps the cache state to an action: NO_TRACK_CACHED and PREVIEW_TRACK_CACHED give
         * DOWNLOAD, DOWNLOAD_TRACK_CACHED gives NO_ACTION, and STREAM_TRACK_CACHED gives NO_ACTION
         * when preserveDownloadQuality is true and UPGRADE_DOWNLOAD_QUALITY otherwise.
         */
        public static DownloadAction getDownloadAction(CacheState cacheState, boolean preserveDownloadQuality) {
            // A track whose cache column was null is handled like one with nothing cached, so it
            // yields DOWNLOAD.
            if (cacheState == null) {
                cacheState = CacheState.NO_TRACK_CACHED;
            }

            if (cacheState.equals(CacheState.NO_TRACK_CACHED)) {
                return DOWNLOAD;
            } else if (cacheState.equals(CacheState.PREVIEW_TRACK_CACHED)) {
                return DOWNLOAD;
            } else if (cacheState.equals(CacheState.DOWNLOAD_TRACK_CACHED)) {
                return NO_ACTION;
            }

            // Only STREAM_TRACK_CACHED reaches this point, since each other state has already
            // returned above.
            if (preserveDownloadQuality) {
                return NO_ACTION;
            }

            return UPGRADE_DOWNLOAD_QUALITY;
        }
    }

    /**
     * Track loaded from a query cursor that also keeps every column of that row as text in a map.
     * Overridden getters read aliased or joined columns from the map first and fall back to the
     * typed fields, which lets it expose release and artist data the base class has no fields for.
     */
    public static class TaggedTrack extends SDITrack implements Parcelable {

        private static final long serialVersionUID = -6637818342164054089L;
        /**
         * Column name to column text for one cursor row, as filled by loadTaggedFrom; may hold
         * keys whose value is null.
         */
        private final HashMap<String, String> mTagMap;

        /**
         * Keeps the passed map itself, so changes the caller makes to it later show through the
         * tag getters.
         */
        public TaggedTrack(HashMap<String, String> tagMap) {
            super();

            this.mTagMap = tagMap;
        }

        public TaggedTrack() {
            this(new HashMap<String, String>());
        }

        /**
         * Reads the base fields first and then the Bundle holding the map, the same order
         * writeToParcel writes them; swapping either side breaks unparceling.
         */
        public TaggedTrack(Parcel parcel) {
            super(parcel);

            final Bundle bundle = parcel.readBundle();
            // The map was stored with putSerializable under "map" by writeToParcel, so the cast to
            // HashMap holds for parcels this class wrote.
            mTagMap = (HashMap<String, String>) bundle.getSerializable("map");
        }

        /**
         * Tagged override of {@link uk.co.braratra.android.library.eo.SDITrack#get_id()} that prefers {@link #AS_SDITRACK_ID} values.
         *
         * @return track db id
         */
        @Override
        public long get_id() {
            // The release and all-tracks queries expose the row id under the sditrack_id alias;
            // when the map lacks that key the field set by loadInto is used.
            return getLongTagValue(AS_SDITRACK_ID, super.get_id());
        }

        /**
         * Tagged override of {@link uk.co.braratra.android.library.eo.SDITrack#getSdiId()} that prefers {@link #AS_SDITRACK_SDIID} values.
         *
         * @return track sdi id
         */
        @Override
        public long getSdiId() {
            // Only the direct and proxy release query selects sditrack_sdiid, so tracks from other
            // queries use the sdiid field.
            return getLongTagValue(AS_SDITRACK_SDIID, super.getSdiId());
        }

        /**
         * Tagged override of {@link uk.co.braratra.android.library.eo.SDITrack#getPurchaseDate()} that prefers {@link #AS_SDITRACK_PURCHASE_DATE} values.
         *
         * @return track purchase date
         */
        @Override
        public long getPurchaseDate() {
            // Falls back to the purchasedate field, which loadInto sets when the cursor has that
            // column under its plain name.
            return getLongTagValue(AS_SDITRACK_PURCHASE_DATE, super.getPurchaseDate());
        }

        /**
         * Tagged override of {@link uk.co.braratra.android.library.eo.SDITrack#getDownloadDate()} that prefers {@link #AS_SDITRACK_DOWNLOAD_DATE} values.
         *
         * @return track download date
         */
        @Deprecated
        @Override
        public long getDownloadDate() {
            return getLongTagValue(AS_SDITRACK_DOWNLOAD_DATE, super.getDownloadDate());
        }

        /**
         * Tagged override of {@link uk.co.braratra.android.library.eo.SDITrack#getTitle()} that prefers {@link #AS_SDITRACK_TITLE} values.
         *
         * @return track title
         */
        @Override
        public String getTitle() {
            // Falls back to the title field when the cursor had no sditrack_title alias.
            return getTagValue(AS_SDITRACK_TITLE, super.getTitle());
        }

        /**
         * Tagged override of {@link uk.co.braratra.android.library.eo.SDITrack#getTrackNumber()} that prefers {@link #AS_SDITRACK_TRACKNUMBER} values.
         *
         * @return track number on disc
         */
        @Override
        public int getTrackNumber() {
            // The sditrack_tracknumber alias is the position within the disc computed as
            // tracknumber % 100, so it can differ from the raw tracknumber field; for a stored 203
            // this returns 3 while the field holds 203.
            return getIntTagValue(AS_SDITRACK_TRACKNUMBER, super.getTrackNumber());
        }

        /**
         * Tagged override of {@link uk.co.braratra.android.library.eo.SDITrack#getVersion()} that prefers {@link #AS_SDITRACK_VERSION} values.
         *
         * @return track version
         */
        @Override
        public String getVersion() {
            return getTagValue(AS_SDITRACK_VERSION, super.getVersion());
        }

        /**
         * Tagged override of {@link uk.co.braratra.android.library.eo.SDITrack#getUrl()} that prefers {@link #AS_SDITRACK_URL} values.
         *
         * @return web location of remote resource
         */
        @Override
        public String getUrl() {
            // Falls back to the url field when the map has no sditrack_url alias.
            return getTagValue(AS_SDITRACK_URL, super.getUrl());
        }

        /**
         * Tagged override of {@link uk.co.braratra.android.library.eo.SDITrack#getReleaseSdiId()} that prefers sdirelease_sdiid values.
         *
         * @return the track's remote release id
         */
        @Override
        public long getReleaseSdiId() {
            // Reads the sdirelease_sdiid alias that the release and lookup queries give to the
            // release's sdiid, so it does not clash with the track's own sdiid column; without it
            // the field's -1 default remains.
            return getLongTagValue("sdirelease_sdiid", super.getReleaseSdiId());
        }

        /**
         * Tagged override of {@link uk.co.braratra.android.library.eo.SDITrack#getRemainingDownloads()} that prefers {@link #AS_SDITRACK_REMAINING_DOWNLOADS} values.
         *
         * @return the track's number of downloads remaining
         */
        @Override
        public int getRemainingDownloads() {
            // Falls back to the remainingdownloads field when the map lacks the alias key.
            return getIntTagValue(AS_SDITRACK_REMAINING_DOWNLOADS, super.getRemainingDownloads());
        }

        /**
         * Retrieve the release date for this {@link uk.co.braratra.android.library.eo.SDITrack.TaggedTrack}
         *
         * @return the release date as a String or null if unavailable
         */
        public String getReleaseDate() {
            // Reads the sdirelease releaseddate column carried in the map; there is no typed field
            // for it, so null when the query did not select it.
            return getTagValue("releaseddate", null);
        }

        /**
         * Retrieve the artist name for this {@link uk.co.braratra.android.library.eo.SDITrack.TaggedTrack}
         *
         * @return the artist name as a String or null if unavailable
         */
        public String getArtistName() {
            // In the queries shown here the only column named "name" is sdiartist.name, so this is
            // the linked artist's name.
            return getTagValue("name", null);
        }

        /**
         * Retrieve the disc number for this {@link uk.co.braratra.android.library.eo.SDITrack.TaggedTrack}
         *
         * @return the disc number, or 0 if unavailable
         */
        public int getDiscNumber() {
            // Disc number exists only as the computed sditrack_discnumber alias; tracks from
            // queries without it report 0.
            return getIntTagValue(SDITrack.AS_SDITRACK_DISCNUMBER, 0);
        }

        /**
         * The default is used only when the key is absent; a key that is present with a null value
         * returns null, not the default.
         */
        protected String getTagValue(String tag, String defaultValueIfTagOrValueIsMissing) {
            if (mTagMap == null || !mTagMap.containsKey(tag)) {
                return defaultValueIfTagOrValueIsMissing;
            }

            return mTagMap.get(tag);
        }

        /**
         * Parses the tag as an int. A present but null or non-numeric value, such as "" or "3.5",
         * throws inside parseInt, is logged and gives the default, while "12" gives 12.
         */
        protected int getIntTagValue(String tag, int defaultValueIfTagOrValueIsMissing) {
            if (mTagMap == null || !mTagMap.containsKey(tag)) {
                return defaultValueIfTagOrValueIsMissing;
            }

            try {
                return Integer.parseInt(mTagMap.get(tag));

            } catch (Exception e) {
                JSALogUtil.e("error parsing tag value", e);
            }

            return defaultValueIfTagOrValueIsMissing;
        }

        /**
         * Same rules as getIntTagValue for longs. A track from getById with no matching release
         * has sdirelease_sdiid mapped to null, so parseLong throws, the error is logged and the
         * default is returned.
         */
        protected long getLongTagValue(String tag, long defaultValueIfTagOrValueIsMissing) {
            if (mTagMap == null || !mTagMap.containsKey(tag)) {
                return defaultValueIfTagOrValueIsMissing;
            }

            try {
                return Long.parseLong(mTagMap.get(tag));

            } catch (Exception e) {
                JSALogUtil.e("error parsing tag value", e);
            }

            return defaultValueIfTagOrValueIsMissing;
        }

        @SuppressWarnings("UnusedDeclaration")
        public boolean isAvailable() {
            // Missing sdirelease_available means available; only a stored value that parses to 0
            // makes the track unavailable.
            return getIntTagValue("sdirelease_available", 1) != 0;
        }

        /**
         * Simple check used without cache or network context: the track must be an audio track and
         * its release date must have passed according to SDIRelease.isReleased.
         */
        public boolean isPlayable() {
            if (!isAudioTrack()) {
                return false;
            }

            return SDIRelease.isReleased(getReleaseDate());
        }

        public boolean isPlayable(boolean allowPreviewTracks, boolean allowDownloadTracksOnly, SDIStorageFolderStatePortal storageFolderState, boolean allowRemote) {
            final String releaseDate = getReleaseDate();
            final boolean isReleaseDatePassed = SDIRelease.isReleased(releaseDate);

            // Read from the application model on every call, so a change to the mobile streaming
            // setting takes effect at the next check.
            final boolean isMobileStreamingEnabled = SDIApplication.getApplicationModel()
                    .getStreamModel()
                    .isStreamOverMobileNetworkEnabled();

            // All decision inputs come from this track and the arguments; a null cache state is
            // passed as NO_TRACK_CACHED so the helper never sees null.
            return SDIPlayableUtil.isTrackPlayable(getTrackType(),
                    isReleaseDatePassed, isAudioTrack(), getCacheState(CacheState.NO_TRACK_CACHED),
                    allowPreviewTracks, allowDownloadTracksOnly, storageFolderState,
                    isMobileStreamingEnabled, isAvailable(), isStreamable(), allowRemote);
        }

        public boolean isPlaybackEquivalent(SDIPlayableItem item) {
            // Compares by track type and effective sdi id, so a tag-provided sditrack_sdiid takes
            // part in the comparison.
            return SDIPlayableUtil.isPlaybackEquivalent(item, getTrackType(), getSdiId(), false);
        }

        public boolean isDownloadable() {
            // Only tracks of TRACK_TYPE_7DI whose release date has passed can be downloaded; local
            // tracks always give false.
            return this.getTrackType() == TRACK_TYPE_7DI && SDIRelease.isReleased(this.getReleaseDate());
        }

        public boolean isDownloadable(boolean wifiOnly, boolean allowMetered, boolean userAllowsDownload) {
            // Adds the network condition from SDIDownloadUtil and the caller's user flag to the
            // basic check; all three must hold.
            return isDownloadable() && SDIDownloadUtil.isNetworkDownloadPossible(wifiOnly, allowMetered) && userAllowsDownload;
        }

        @Override
        public void writeToParcel(final Parcel parcel, final int flags) {
            // Base fields go first and the map Bundle last, matching the read order in
            // TaggedTrack(Parcel).
            super.writeToParcel(parcel, flags);

            final Bundle bundle = new Bundle();
            bundle.putSerializable("map", mTagMap);
            parcel.writeBundle(bundle);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * A separate CREATOR is needed so unparceling yields a TaggedTrack with its map;
         * SDITrack.CREATOR would build a plain SDITrack and leave the Bundle unread.
         */
        public static final Creator<TaggedTrack> CREATOR = new Creator<TaggedTrack>() {
            @Override
            public TaggedTrack createFromParcel(final Parcel parcel) {
                return new TaggedTrack(parcel);
            }

            @Override
            public TaggedTrack[] newArray(final int size) {
                return new TaggedTrack[size];
            }
        };
    }

    private static final long serialVersionUID = 5753902055231558311L;

    // sditrack table schema stuff
    public static final String SDITRACK = "sditrack";
    /**
     * Plain sditrack column names; loadInto looks columns up by these names, so any query meant
     * for loadInto has to select them without renaming.
     */
    public static final String ID = "_id";
    public static final String SDIID = "sdiid";
    public static final String STREAMABLE = "streamable";
    public static final String TITLE = "title";
    public static final String VERSION = "version";
    public static final String URL = "url";
    public static final String PLAYCOUNT = "playcount";
    public static final String DURATION = "duration";
    public static final String SIZE = "size";
    public static final String RELEASEID = "releaseid";
    public static final String PURCHASEDATE = "purchasedate";
    /**
     * Still written by insert and update and read by the all-tracks and recently downloaded
     * queries, where a non-zero value marks a downloaded track.
     */
    @Deprecated
    public static final String DOWNLOADDATE = "downloaddate";
    public static final String TRACKTYPE = "tracktype";
    public static final String TRACKNUMBER = "tracknumber";
    public static final String TRACK_MEDIA_TYPE = "track_media_type";
    public static final String SHARE_URL = "shareurl";
    public static final String REMAINING_DOWNLOADS = "remainingdownloads";
    /**
     * Holds a CacheState name or NULL; queries also reuse this name as an alias for a computed
     * cache state so loadInto picks it up.
     */
    public static final String CACHE_STATE = "sditrack_cachestate";
    /**
     * Title with diacritics removed, written by insert and update and used ahead of title for the
     * sort title when not NULL.
     */
    public static final String STRIPPED_TITLE = "stripped_title";

    // various column aliases for sditrack stuff
    public static final String AS_SDITRACK_ID = "sditrack_id";
    public static final String AS_SDITRACK_SDIID = "sditrack_sdiid";
    public static final String AS_SDITRACK_TITLE = "sditrack_title";
    public static final String AS_SDITRACK_URL = "sditrack_url";
    public static final String AS_SDITRACK_VERSION = "sditrack_version";
    public static final String AS_SDITRACK_PURCHASE_DATE = "sditrack_purchase_date";
    @Deprecated
    public static final String AS_SDITRACK_DOWNLOAD_DATE = "sditrack_download_date";
    public static final String AS_SDITRACK_TRACKNUMBER = "sditrack_tracknumber";
    /**
     * Computed in the release query from tracknumber, not stored in any table.
     */
    public static final String AS_SDITRACK_DISCNUMBER = "sditrack_discnumber";
    public static final String AS_SDITRACK_REMAINING_DOWNLOADS = "sditrack_remaining_downloads";
    /**
     * Computed in the all-tracks query as stripped_title when present, else title; ordering and
     * search use it.
     */
    public static final String AS_SDITRACK_SORT_TITLE = "sditrack_sort_title";

    // track types
    public static final int TRACK_TYPE_7DI = 0;
    public static final int TRACK_TYPE_LOCAL = 1;

    // track media types
    public static final String TRACK_MEDIA_TYPE_AUDIO = "audio";
    public static final String TRACK_MEDIA_TYPE_VIDEO = "video";
    public static final String TRACK_MEDIA_TYPE_PDF = "pdf";
    public static final String TRACK_MEDIA_TYPE_UNKNOWN = "unknown";

    // streamable types
    public static final int TRACK_STREAMABLE_FALSE = 0;
    public static final int TRACK_STREAMABLE_TRUE = 1;

    /**
     * Database row id; stays 0 in a new object until insert or loadInto sets it, and insert stores
     * -1 when the insert fails.
     */
    private long _id;
    private long sdiId;
    private String title;
    private String version;
    private long playcount;
    private long duration;
    private long size;
    private long releaseId;
    private long purchaseDate;
    /**
     * Zero means never downloaded; the all-tracks query exposes downloaddate != 0 as its
     * downloaded flag.
     */
    private long downloadDate;
    private String url;
    private int trackType;
    private int trackNumber;
    private String mTrackMediaType;
    private String mTrackShareUrl;
    private int remainingDownloads;
    /**
     * Null means the cache state is unknown; most readers substitute NO_TRACK_CACHED through
     * getCacheState(default).
     */
    private CacheState mCacheState;
    /**
     * Persisted as 1 or 0 through isStreamableDbValue; defaults to false until set.
     */
    private boolean mStreamable;

    // not present in database
    private long releaseSdiId = -1;

    /**
     * New tracks start as TRACK_TYPE_7DI with no ids (-1), track number -1 and five remaining
     * downloads; cache state, media type, share url and _id keep their Java defaults of null and
     * 0.
     */
    public SDITrack() {
        super();

        sdiId = -1;
        title = "";
        version = "";
        url = "";
        playcount = 0;
        duration = 0;
        size = 0;
        releaseId = -1;
        releaseSdiId = -1;
        purchaseDate = 0;
        downloadDate = 0;
        trackType = TRACK_TYPE_7DI;
        trackNumber = -1;
        remainingDownloads = 5;
    }

    /**
     * Fields come from readFromParcel in the exact order writeToParcel used; the field initializer
     * leaves releaseSdiId at -1.
     */
    public SDITrack(final Parcel in) {
        SDITrack.readFromParcel(this, in);
    }

    @Deprecated
    public long getDownloadDate() {
        return downloadDate;
    }

    @SuppressWarnings("UnusedDeclaration")
    public CacheState getCacheState() {
        return mCacheState;
    }

    /**
     * Used by the play and download checks so that a null state never reaches CacheState methods.
     */
    public CacheState getCacheState(CacheState defaultCacheState) {
        return mCacheState != null ? mCacheState : defaultCacheState;
    }

    @SuppressWarnings("UnusedDeclaration")
    public boolean isCacheStateDownloaded() {
        // A null state counts as NO_TRACK_CACHED, so a track with no stored state is not
        // downloaded.
        return getCacheState(CacheState.NO_TRACK_CACHED).isDownloadTrackCached();
    }

    public long getDuration() {
        return duration;
    }

    public long get_id() {
        return this._id;
    }

    public long getPlaycount() {
        return playcount;
    }

    public long getPurchaseDate() {
        return purchaseDate;
    }

    public long getReleaseId() {
        return releaseId;
    }

    @Override
    public long getReleaseSdiId() {
        return releaseSdiId;
    }

    public long getSdiId() {
        return sdiId;
    }

    public long getSize() {
        return size;
    }

    public String getTitle() {
        return title;
    }

    public String getTrackMediaType() {
        return mTrackMediaType;
    }

    public int getTrackNumber() {
        return trackNumber;
    }

    public int getTrackType() {
        return trackType;
    }

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }

    public boolean isAudioTrack() {
        // Decided by SDITrackUtil from the media type string, which can be null for tracks never
        // given one.
        return SDITrackUtil.isAudioTrack(mTrackMediaType);
    }

    @SuppressWarnings("UnusedDeclaration")
    public int getRemainingDownloads() {
        return remainingDownloads;
    }

    public DownloadAction getDownloadAction(boolean preserveDownloadQuality) {
        // Uses the raw field, so a null cache state is treated as nothing cached and gives
        // DOWNLOAD.
        return DownloadAction.getDownloadAction(mCacheState, preserveDownloadQuality);
    }

    public boolean isStreamable() {
        return mStreamable;
    }

    /**
     * Converts the flag to the 1 or 0 stored in the streamable column and written to the Parcel.
     */
    protected int isStreamableDbValue() {
        return convertIsStreamableToDbValue(mStreamable);
    }

    @Override
    public boolean isShareable() {
        // A null or empty raw share url makes the track not shareable.
        return !TextUtils.isEmpty(mTrackShareUrl);
    }

    @Override
    public String getRawShareUrl() {
        return mTrackShareUrl;
    }

    @Override
    public String getDisplayShareUrl() {
        // The display form is built by the runtime configuration from this track; the raw url is
        // kept as stored.
        return SDIApplication.getRuntimeConfig().getDisplayShareUrl(this);
    }

    /*
     * SDISharableTrack required method implementations
     * */
    @Override
    public long getTrackSdiId() {
        // Returns the plain field, unlike getSdiId which TaggedTrack may answer from its tags.
        return sdiId;
    }

    public void set_id(long id) {
        this._id = id;
    }

    @Deprecated
    public SDITrack setDownloadDate(long downloadDate) {
        this.downloadDate = downloadDate;

        return this;
    }

    public void setCacheState(CacheState cacheState) {
        mCacheState = cacheState;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setPlaycount(long playcount) {
        this.playcount = playcount;
    }

    public void setPurchaseDate(long purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public void setReleaseId(long releaseId) {
        this.releaseId = releaseId;
    }

    public void setReleaseSdiId(long releaseSdiId) {
        this.releaseSdiId = releaseSdiId;
    }

    public void setSdiId(long sdiId) {
        this.sdiId = sdiId;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTrackMediaType(String trackMediaType) {
        this.mTrackMediaType = trackMediaType;
    }

    public void setTrackNumber(int trackNumber) {
        this.trackNumber = trackNumber;
    }

    public void setRawShareUrl(String trackShareUrl) {
        this.mTrackShareUrl = trackShareUrl;
    }

    public void setTrackType(int trackType) {
        this.trackType = trackType;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        // Shows the title, which can be null after loading a row with a NULL title.
        return this.getTitle();
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setRemainingDownloads(int remainingDownloads) {
        this.remainingDownloads = remainingDownloads;
    }

    public void setStreamable(boolean streamable) {
        this.mStreamable = streamable;
    }

    /**
     * Reads the stored int form: 1 becomes true and every other value, including 0 and negatives,
     * becomes false.
     */
    protected void setStreamable(int streamableDbValue) {
        this.mStreamable = convertIsStreamableFromDbValue(streamableDbValue);
    }

    /**
     * Maps a file format to a media type: null means audio, an unsupported format gives null, a
     * format listed in VIDEO_FORMATS gives video, one in OTHER_FORMATS gives pdf, and any other
     * supported format falls back to audio.
     */
    public static String getTrackMediaTypeForFormat(final String format) {
        // if we do not know the format, we can only assume its audio
        if (format == null) {
            return SDITrack.TRACK_MEDIA_TYPE_AUDIO;
        }

        // sd api does not support this format...
        if (!SDITrackFormat.isTrackFormatSupported(format)) {
            // Returning null here, rather than audio, lets callers tell an unsupported format
            // apart from an unknown one.
            return null;
        }

        // check against supported video formats...
        String videoFormat = JSAArrayUtil.find(SDIConstants.VIDEO_FORMATS, new JSAArrayUtil.FindFunction<String>() {
            @Override
            public boolean matches(String item) {
                return item.equalsIgnoreCase(format);
            }
        });

        if (videoFormat != null) {
            return SDITrack.TRACK_MEDIA_TYPE_VIDEO;
        }

        // check against supported other formats...
        String otherFormat = JSAArrayUtil.find(SDIConstants.OTHER_FORMATS, new JSAArrayUtil.FindFunction<String>() {
            @Override
            public boolean matches(String item) {
                return item.equalsIgnoreCase(format);
            }
        });

        if (otherFormat != null) {
            return SDITrack.TRACK_MEDIA_TYPE_PDF;
        }

        // default to assuming audio
        return SDITrack.TRACK_MEDIA_TYPE_AUDIO;
    }

    @Deprecated
    public static boolean updateTrackMediaType(SQLiteDatabase db, final SDITrack track) {
        List<SDIFormat> formats = SDITrackFormat.getFormatsForTrackId(db, track.get_id());

        String mediaType;
        if (!formats.isEmpty()) {
            mediaType = getTrackMediaTypeForFormat(formats.get(0).getFileFormat());
        } else {
            mediaType = getTrackMediaFormatFromTrackFilename(track);
        }

        track.setTrackMediaType(mediaType);

        // update the field in the track table...
        ContentValues values = new ContentValues();
        values.put(SDITrack.TRACK_MEDIA_TYPE, track.getTrackMediaType());
        // Both sdiid and _id must match, so a track whose _id was never set updates no row; the
        // method returns true whatever the row count.
        db.update(SDITrack.SDITRACK, values, SDITrack.SDIID + " = ? AND " + SDITrack.ID + " = ?", new String[]{
                String.valueOf(track.getSdiId()), String.valueOf(track.get_id())
        });

        return true;
    }

    /**
     * Recomputes the streamable flag from the track's stored formats and writes it to its row. No
     * formats counts as streamable.
     */
    public static boolean updateStreamable(SQLiteDatabase db, SDITrack track) throws IOException {
        List<SDIFormat> formats = SDITrackFormat.getFormatsForTrackId(db, track.get_id());

        boolean streamable;
        if (formats.isEmpty()) {
            // if we don't know, assume streamable...
            streamable = true;
        } else {
            streamable = SDIFormat.containsStreamableFormat(formats);
        }

        track.setStreamable(streamable);

        // update the field in the track table...
        ContentValues values = new ContentValues();
        values.put(SDITrack.STREAMABLE, track.isStreamableDbValue());
        int updated = db.update(SDITrack.SDITRACK, values, "sdiid = ? AND _id = ?", new String[]{
                String.valueOf(track.getSdiId()), String.valueOf(track.get_id())
        });

        // Any count other than exactly one, such as 0 when the ids do not match a row, is reported
        // as an IOException after the object has already been changed.
        if (updated != 1) {
            throw new IOException("Error updating track streamable data:  SDI ID: " + track.getSdiId() + " BD ID: " + track.get_id());
        }

        return true;
    }

    @Deprecated
    public static String getTrackMediaFormatFromTrackFilename(SDITrack track) {
        Context appContext = SDIApplication.getApplication().getApplicationContext();

        String filePath = null;
        if (track.getTrackType() == SDITrack.TRACK_TYPE_7DI) {
            // assumes the mp3 extension to build the downloaded file path
            File destinationDirectory = SDIDownloadTrackJob.getDestinationDirectoryNoException(appContext);
            String destinationFilename = SDIDownloadTrackJob.getDestinationFilename(track.getTitle(), track.getSdiId(), "mp3");
            filePath = new File(destinationDirectory, destinationFilename).getAbsolutePath();

        } else {
            // is a local file...
            filePath = SDITrackHelper.getLocalTrackFilePath(appContext,
                    track.getTitle(), track.getSdiId(), track.getTrackType());
        }

        return getTrackMediaFormatFromFilePath(filePath);
    }

    @Deprecated
    public static String getTrackMediaFormatFromFilePath(String path) {
        // Uses the last dot, so for "/music/a.b.flac" the format is "flac". A path with no dot or
        // with an unsupported extension gives an empty string.
        int extPos = path.lastIndexOf('.');
        if (extPos == -1) {
            return "";
        }

        String format = path.substring(extPos + 1);
        // Checked here as well so that an unsupported extension yields "" instead of the null
        // getTrackMediaTypeForFormat would return.
        if (!SDITrackFormat.isTrackFormatSupported(format)) {
            return "";
        }

        return SDITrack.getTrackMediaTypeForFormat(format);
    }

    /**
     * Derives a track share url from its album url and version: an empty album url gives null, an
     * empty version returns the album url unchanged, and otherwise an h parameter with the track
     * index is appended.
     */
    public static String getTrackShareUrlFromRelease(String albumShareUrl, String trackVersion) {
        if (TextUtils.isEmpty(albumShareUrl)) {
            return null;

        } else if (TextUtils.isEmpty(trackVersion)) {
            return albumShareUrl;
        }

        // each track under a given release is represented by a two digit index
        String trackIndex = trackVersion.replace(".", "");
        // Dots are removed and a single digit is zero-padded: version "3" becomes "03" and "1.2"
        // becomes "12", while "1.12" becomes "112" with no padding or trimming.
        trackIndex = (trackIndex.length() == 1) ? "0" + trackIndex : trackIndex;

        final boolean includesQueryString = albumShareUrl.contains("?");
        // Adds "&h=" when the album url already has a query string and "?h=" otherwise; for a
        // version of "3" the suffix is "?h=03".
        return albumShareUrl + (includesQueryString ? "&" : "?") + "h=" + trackIndex;
    }

    /**
     * Writes every persisted field as a new row and stores the returned row id in _id.
     * SQLiteDatabase.insert returns -1 on failure, so _id then becomes -1 and that value is
     * returned.
     */
    public long insert(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(SDIID, getSdiId());
        values.put(TITLE, getTitle());
        values.put(VERSION, getVersion());
        values.put(PLAYCOUNT, getPlaycount());
        values.put(DURATION, getDuration());
        values.put(SIZE, getSize());
        values.put(RELEASEID, getReleaseId());
        values.put(URL, getUrl());
        values.put(PURCHASEDATE, getPurchaseDate());
        values.put(DOWNLOADDATE, getDownloadDate());
        values.put(TRACKTYPE, getTrackType());
        values.put(TRACKNUMBER, getTrackNumber());
        values.put(SDITrack.TRACK_MEDIA_TYPE, getTrackMediaType());
        values.put(SDITrack.SHARE_URL, getRawShareUrl());
        values.put(SDITrack.REMAINING_DOWNLOADS, getRemainingDownloads());
        values.put(SDITrack.CACHE_STATE, mCacheState != null ? mCacheState.toString() : null);
        values.put(SDITrack.STREAMABLE, isStreamableDbValue());
        // Keeps the stripped title in step with the title so the sort title CASE in the all-tracks
        // query can use it.
        values.put(SDITrack.STRIPPED_TITLE, getTitle() != null ? SDICharacterUtil.stripDiacritics(getTitle()) : null);

        // guid is automatically generated and is a sqlite autoincrement field...
        set_id(db.insert(SDITRACK, SDIID, values));

        return get_id();
    }

    /**
     * Writes the same columns as insert to the row matching both this track's sdiid and _id; a
     * track not yet inserted matches nothing and no row changes.
     */
    public void update(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(SDIID, getSdiId());
        values.put(TITLE, getTitle());
        values.put(VERSION, getVersion());
        values.put(PLAYCOUNT, getPlaycount());
        values.put(DURATION, getDuration());
        values.put(SIZE, getSize());
        values.put(RELEASEID, getReleaseId());
        values.put(URL, getUrl());
        values.put(PURCHASEDATE, getPurchaseDate());
        values.put(DOWNLOADDATE, getDownloadDate());
        values.put(TRACKTYPE, getTrackType());
        values.put(TRACKNUMBER, getTrackNumber());
        values.put(SDITrack.TRACK_MEDIA_TYPE, getTrackMediaType());
        values.put(SDITrack.SHARE_URL, getRawShareUrl());
        values.put(SDITrack.REMAINING_DOWNLOADS, getRemainingDownloads());
        values.put(SDITrack.CACHE_STATE, mCacheState != null ? mCacheState.toString() : null);
        values.put(SDITrack.STREAMABLE, isStreamableDbValue());
        values.put(SDITrack.STRIPPED_TITLE, getTitle() != null ? SDICharacterUtil.stripDiacritics(getTitle()) : null);

        String where = SDIID + "=?" + " AND " + ID + "=?";
        String[] whereArgs = {String.valueOf(getSdiId()), String.valueOf(get_id())};

        db.update(SDITRACK, values, where, whereArgs);
    }

    /**
     * Deletes by row id; returns false when the database is closed or no row had that id, true
     * when at least one row was removed.
     */
    public static boolean delete(long guid, SQLiteDatabase db) {
        if (!db.isOpen()) {
            return false;
        }

        boolean delete;
        // table name, whereclause, args for where
        int noDeleted = db.delete(SDITRACK, ID + "=?", new String[]{String.valueOf(guid)});

        if (noDeleted == 0) {
            delete = false;
        } else {
            delete = true;
        }

        return delete;
    }

    @Deprecated
    public static Cursor getAllTracksTitleSdiIdByType(int trackType) {
        // Uses the application's readable database; the caller must close the returned cursor.
        return getAllTracksTitleSdiIdByType(SDIApplication.getDbHelper().getReadableDatabase(), trackType);
    }

    /**
     * Lists title, sdiid and _id for one track type, with the type bound as a parameter.
     */
    public static Cursor getAllTracksTitleSdiIdByType(SQLiteDatabase db, int trackType) {
        final StringBuilder builder = new StringBuilder();
        builder.append("SELECT ");
        builder.append(TITLE);
        builder.append(",");
        builder.append(SDIID);
        builder.append(",");
        builder.append(ID);
        builder.append(" ");
        builder.append("FROM ");
        builder.append(SDITRACK);
        builder.append(" ");
        builder.append("WHERE ");
        builder.append(TRACKTYPE);
        builder.append("=?");

        return db.rawQuery(builder.toString(), new String[]{
                String.valueOf(trackType)
        });
    }

    /**
     * Returns null rather than a cursor when the database is closed.
     */
    public static Cursor getAllTracksTitleSdiId(SQLiteDatabase db) {
        if (!db.isOpen()) {
            return null;
        }

        return db.rawQuery("SELECT title,sdiid,_id FROM sditrack", null);
    }

    /**
     * Builds the shared track list query without ORDER BY, ending in WHERE conditions so callers
     * can append further AND clauses. Tracks come with their release, artist and computed sort
     * title and cache state; a track linked to several artists appears once per artist, and one
     * with no sditrackartist row does not appear.
     */
    public static String getAllTracksQueryString(boolean filterLocal, boolean cachedOnly) {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT ");
        // The row id is exposed only as sditrack_id, so TaggedTrack.get_id reads it from the map
        // while loadInto finds no plain _id column.
        builder.append(SDITRACK).append(".").append(ID).append(" AS ").append(AS_SDITRACK_ID).append(", ");
        builder.append(SDITRACK).append(".").append(SDIID).append(", ");
        builder.append(SDITRACK).append(".").append(TITLE).append(", ");
        builder.append(SDITRACK).append(".").append(RELEASEID).append(", ");
        builder.append("sdirelease").append(".").append(SDIID).append(", ");
        builder.append(SDITRACK).append(".").append(TRACKTYPE).append(", ");
        builder.append("sdirelease").append(".").append(TITLE).append(", ");
        builder.append(SDITRACK).append(".").append(DOWNLOADDATE).append(", ");
        builder.append("sdirelease").append(".").append("image").append(", ");
        builder.append("sdiartist").append(".").append("name").append(", ");
        builder.append("sdiartist").append(".").append(ID).append(", ");
        builder.append(SDITRACK).append(".").append(DURATION).append(", ");
        builder.append("sdirelease").append(".").append("releaseddate").append(", ");
        builder.append("sdirelease").append(".").append("label").append(", ");
        builder.append("sdiartist").append(".").append(SDIID).append(", ");
        builder.append("sdirelease").append(".").append(URL).append(", ");
        builder.append(SDITRACK).append(".").append(VERSION).append(", ");
        builder.append(SDITRACK).append(".").append(TRACK_MEDIA_TYPE).append(", ");
        builder.append(SDITRACK).append(".").append(SHARE_URL).append(", ");
        builder.append(SDITRACK).append(".").append(REMAINING_DOWNLOADS).append(", ");
        // Yields 1 when downloaddate is non-zero and 0 otherwise, under the column name
        // downloaded.
        builder.append("(").append(SDITRACK).append(".").append(DOWNLOADDATE).append(" != 0) as downloaded, ");
        builder.append("sdirelease").append(".").append("sdirelease_available").append(", ");
        builder.append(SDITRACK).append(".").append(STREAMABLE).append(", ");
        // Falls back to the raw title for rows written before stripped_title existed, where it is
        // NULL.
        builder.append("CASE WHEN ").append(SDITRACK).append(".").append(STRIPPED_TITLE).append(" IS NOT NULL THEN ");
        builder.append(SDITRACK).append(".").append(STRIPPED_TITLE).append(" ELSE ").append(SDITRACK).append(".").append(TITLE);
        builder.append(" END AS ").append(AS_SDITRACK_SORT_TITLE).append(", ");
        // Local tracks always report DOWNLOAD_TRACK_CACHED here, whatever is stored in their row.
        builder.append("CASE WHEN ").append(SDITRACK).append(".").append(TRACKTYPE).append(" = ").append(TRACK_TYPE_7DI).append(" THEN ").append(SDITRACK).append(".").append(CACHE_STATE);
        builder.append(" ELSE '").append(CacheState.DOWNLOAD_TRACK_CACHED.toString()).append("' END AS ").append(CACHE_STATE);
        builder.append(" ");
        builder.append("FROM ");
        // Comma-separated tables with join conditions in WHERE act as inner joins.
        builder.append(SDITRACK).append(", ");
        builder.append("sditrackartist").append(", ");
        builder.append("sdiartist").append(", ");
        builder.append("sdirelease").append(" ");
        builder.append("WHERE ").append(SDITRACK).append(".").append(RELEASEID).append(" = ").append("sdirelease").append(".").append(ID).append(" ");
        builder.append("AND ").append("sditrackartist").append(".").append("artistid").append(" = ").append("sdiartist").append(".").append(ID).append(" ");
        builder.append("AND ").append("sditrackartist").append(".").append("trackid").append(" = ").append(SDITRACK).append(".").append(ID).append(" ");
        builder.append("AND ").append("sdirelease").append(".").append(ID).append(" = ").append(SDITRACK).append(".").append(RELEASEID).append(" ");

        // if we only want 7D releases we must append a WHERE clause...
        if (!filterLocal) {
            // With filterLocal false only TRACK_TYPE_7DI rows remain; with filterLocal true both
            // types are returned.
            builder.append("AND ").append(SDITRACK).append(".").append(TRACKTYPE).append(" = ").append(TRACK_TYPE_7DI).append(" ");
        }

        // only local tracks or tracks with a stream or download cached
        if (cachedOnly) {
            // Keeps local tracks plus tracks whose stored state is stream or download cached; a
            // NULL or preview state is excluded.
            builder.append("AND ( ");
            builder.append(SDITRACK).append(".").append(TRACKTYPE).append(" = ").append(TRACK_TYPE_LOCAL).append(" ");
            builder.append("OR ").append(SDITRACK).append(".").append(CACHE_STATE).append(" IN ('").append(CacheState.STREAM_TRACK_CACHED.toString())
                    .append("', '").append(CacheState.DOWNLOAD_TRACK_CACHED.toString()).append("') ");
            builder.append(") ");
        }

        return builder.toString();
    }

    public static Cursor getAllTracksCursor(SQLiteDatabase db, int orderBy, boolean filterLocal, boolean cachedOnly) {
        // orderBy must be one of the three shared sort types, or building the query throws
        // IllegalArgumentException.
        return db.rawQuery(getAllTracksQueryString(orderBy, filterLocal, cachedOnly), null);
    }

    public static String getAllTracksQueryString(int orderBy, boolean filterLocal, boolean cachedOnly) {
        // Because ORDER BY is appended last, this string cannot be extended with further AND
        // clauses.
        return getAllTracksQueryString(filterLocal, cachedOnly) + " ORDER BY " + getAllTracksOrderByStatement(orderBy) + " ";
    }

    public static Cursor getAllAudioTracksCursor(SQLiteDatabase db, boolean filterLocal, boolean cachedOnly) {
        StringBuilder query = new StringBuilder();
        query.append(getAllTracksQueryString(filterLocal, cachedOnly)).append(" ");
        // Appended after any cachedOnly group, restricting results to rows whose stored media type
        // is exactly 'audio'.
        query.append("AND ( ").append(SDITRACK).append(".").append(TRACK_MEDIA_TYPE).append(" = 'audio' ");
        query.append(") ");

        return db.rawQuery(query.toString(), null);
    }

    /**
     * Maps a sort type to an ORDER BY clause; all three end with the case-insensitive sort title
     * as the last tie-breaker.
     */
    private static String getAllTracksOrderByStatement(int orderBy) {
        // alphabetical
        if (orderBy == SDIConstants.SHARED_SORT_TYPE_ATOZ) {
            return AS_SDITRACK_SORT_TITLE + " COLLATE NOCASE";

        // by purchase date
        } else if (orderBy == SDIConstants.SHARED_SORT_TYPE_PURCHASE_DATE) {
            // tracktype sorts ascending, so TRACK_TYPE_7DI (0) tracks come before local (1)
            // tracks, newest purchase first within each group.
            return SDITRACK + "." + TRACKTYPE
                    + ", " + SDITRACK + "." + PURCHASEDATE + " DESC"
                    + ", " + AS_SDITRACK_SORT_TITLE + " COLLATE NOCASE";

        // by download date
        } else if (orderBy == SDIConstants.SHARED_SORT_TYPE_DOWNLOAD_DATE) {
            return SDITRACK + "." + TRACKTYPE
                    + ", " + SDITRACK + "." + DOWNLOADDATE + " DESC"
                    + ", " + AS_SDITRACK_SORT_TITLE + " COLLATE NOCASE";
        }

        // Any other sort value is rejected, so callers must pass one of the three SHARED_SORT_TYPE
        // constants.
        throw new IllegalArgumentException("invalid sort type: " + orderBy);
    }

    /**
     * Returns SQL and its arguments as a tuple for the caller to run. A row matches when the
     * filter appears anywhere in the sort title or artist name; % or _ inside the filter act as
     * LIKE wildcards.
     */
    public static JSATuple<String, String[]> getSearchAllTracksQueryString(final String filter, boolean filterLocal, boolean cachedOnly) {
        StringBuilder query = new StringBuilder();

        query.append(getAllTracksQueryString(filterLocal, cachedOnly)).append(" ");
        // One argument per LIKE placeholder, in placeholder order; a null filter becomes the text
        // "%null%".
        String[] queryArguments = new String[]{
                "%" + filter + "%",
                "%" + filter + "%",
        };

        query.append("AND (");

        query.append(AS_SDITRACK_SORT_TITLE).append(" LIKE ?").append(" OR ");
        query.append("sdiartist").append(".").append("name").append(" LIKE ?").append(" ");

        query.append(")");

        return new JSATuple<String, String[]>(query.toString(), queryArguments);
    }

    @Deprecated
    public static Cursor getTracksForArtistCursor(long artistId) {
        return getTracksForArtistCursor(SDIApplication.getDbHelper().getReadableDatabase(), artistId);
    }

    public static Cursor getTracksForArtistCursor(SQLiteDatabase db, long artistId) {
        // WHERE fragment that keeps rows of the given artist and joins track, link, artist and
        // release tables; the artist id is its only placeholder.
        String query =
                "sditrackartist.artistid"
                        + "=?"
                        + " AND "
                        + "sditrackartist.artistid"
                        + "="
                        + "sdiartist"
                        + "."
                        + ID
                        + " AND "
                        + "sditrackartist.trackid"
                        + "="
                        + SDITRACK
                        + "."
                        + ID
                        + " AND "
                        + "sdirelease"
                        + "."
                        + ID
                        + "="
                        + SDITRACK
                        + "."
                        + RELEASEID;

        String[] queryArgs = {String.valueOf(artistId)};
        String tables = SDITRACK + "," + "sditrackartist" + "," + "sdiartist" + "," + "sdirelease";
        String[] columns =
                new String[]{
                        SDITRACK + "." + ID,
                        SDITRACK + "." + SDIID,
                        SDITRACK + "." + TITLE,
                        SDITRACK + "." + RELEASEID,
                        "sdirelease" + "." + SDIID,
                        SDITRACK + "." + TRACKTYPE,
                        "sdirelease" + "." + TITLE,
                        SDITRACK + "." + DOWNLOADDATE,
                        "sdirelease" + "." + "image",
                        SDITRACK + "." + VERSION,
                        "releaseddate",
                        SDITRACK + "." + CACHE_STATE,
                        SDITRACK + "." + REMAINING_DOWNLOADS,
                        SDITRACK + "." + TRACK_MEDIA_TYPE,
                        SDITRACK + "." + STREAMABLE,
                };

        Cursor cursor = null;
        SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
        sqb.setTables(tables);

        sqb.appendWhere(query);
        // Tracks are returned by tracknumber and then sdiid; the caller owns and must close the
        // cursor.
        cursor =
                sqb.query(db, columns, null, queryArgs, null, null, SDITRACK + "." + TRACKNUMBER + ", " + SDITRACK + "." + SDIID + " ASC");

        return cursor;
    }

    /**
     * Returns each distinct release id used by the given track rows, reading column 0 of the
     * grouped cursor and closing it before returning.
     */
    public static List<Long> getReleaseIdsForTracks(final SQLiteDatabase db, long... sdiTrackIds) {
        Cursor releaseIdCursor = getReleaseIdsForTracksCursor(db, sdiTrackIds);

        try {
            final List<Long> releaseIds = new ArrayList<Long>(releaseIdCursor.getCount());
            // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop
            // body never runs and an empty list is returned.
            for (releaseIdCursor.moveToFirst(); !releaseIdCursor.isAfterLast(); releaseIdCursor.moveToNext()) {
                releaseIds.add(releaseIdCursor.getLong(0));
            }

            return releaseIds;

        } finally {
            releaseIdCursor.close();
        }
    }

    public static Cursor getReleaseIdsForTracksCursor(final SQLiteDatabase db, long... sdiTrackIds) {
        // The values are turned into digit strings with Long.toString and written straight into
        // the IN list; they are matched against the sditrack _id column.
        final String selectIdsWhere = JSAArrayUtil.join(JSAArrayUtil.map(JSAArrayUtil.fromPrimitive(sdiTrackIds), new JSAArrayUtil.MapFunction<Long, String>() {
            @Override
            public String map(Long object) {
                return Long.toString(object);
            }
        }), ",");
        // Grouping by releaseid makes each release appear once however many of the given tracks
        // belong to it.
        return db.query(SDITRACK, new String[]{SDITrack.RELEASEID}, ID + " IN (" + selectIdsWhere + ")", null, SDITrack.RELEASEID, null, null);
    }

    /**
     * Counts rows of one track type; the cast to int assumes the count fits.
     */
    public static int getTrackCount(SQLiteDatabase db, int trackType) {
        String query = "SELECT COUNT(*) FROM " + SDITRACK + " WHERE " + SDITRACK + "." + TRACKTYPE + " = ?";

        return (int) DatabaseUtils.longForQuery(db, query, new String[]{Integer.toString(trackType)});
    }

    public static String getDirectTracksForReleaseQueryString() {
        return getDirectAndOptionallyProxyTracksForReleaseQueryString(false);
    }

    public static String getDirectAndProxyTracksForReleaseQueryString() {
        return getDirectAndOptionallyProxyTracksForReleaseQueryString(true);
    }

    /**
     * Builds the query listing a release's tracks with track, release and artist data. The first
     * placeholder is the release _id; with includeProxy a second placeholder also matches releases
     * whose proxy_release_id equals it, so callers must then bind two arguments.
     */
    public static String getDirectAndOptionallyProxyTracksForReleaseQueryString(boolean includeProxy) {
        StringBuilder builder = new StringBuilder();

        builder.append("SELECT ");
        // track information
        builder.append(SDITRACK).append(".").append(ID).append(", ");
        builder.append(SDITRACK).append(".").append(SDIID).append(", ");
        builder.append(SDITRACK).append(".").append(TITLE).append(", ");
        builder.append(SDITRACK).append(".").append(RELEASEID).append(", ");
        // Renamed so the release's sdiid does not share the name sdiid with the track's column;
        // TaggedTrack.getReleaseSdiId reads this alias.
        builder.append("sdirelease").append(".").append(SDIID).append(" AS ").append("sdirelease").append("_").append(SDIID).append(", ");
        builder.append(SDITRACK).append(".").append(TRACKTYPE).append(", ");
        builder.append("sdiartist").append(".").append("name").append(", ");
        builder.append(SDITRACK).append(".").append(DOWNLOADDATE).append(", ");
        builder.append("sdirelease").append(".").append("image").append(", ");
        builder.append(SDITRACK).append(".").append(PURCHASEDATE).append(", ");
        builder.append(SDITRACK).append(".").append(DURATION).append(", ");
        builder.append(SDITRACK).append(".").append(VERSION).append(", ");
        builder.append("sdirelease").append(".").append("releaseddate").append(", ");
        // android cursor adapter compatibility...
        builder.append(SDITRACK).append(".").append(ID).append(" AS ").append(AS_SDITRACK_ID).append(", ");
        builder.append(SDITRACK).append(".").append(SDIID).append(" AS ").append(AS_SDITRACK_SDIID).append(", ");
        builder.append(SDITRACK).append(".").append(DOWNLOADDATE).append(" AS ").append(AS_SDITRACK_DOWNLOAD_DATE).append(", ");
        builder.append(SDITRACK).append(".").append(PURCHASEDATE).append(" AS ").append(AS_SDITRACK_PURCHASE_DATE).append(", ");
        builder.append(SDITRACK).append(".").append(TITLE).append(" AS ").append(AS_SDITRACK_TITLE).append(", ");
        builder.append(SDITRACK).append(".").append(URL).append(" AS ").append(AS_SDITRACK_URL).append(", ");
        builder.append(SDITRACK).append(".").append(VERSION).append(" AS ").append(AS_SDITRACK_VERSION).append(", ");
        builder.append(SDITRACK).append(".").append(TRACK_MEDIA_TYPE).append(", ");
        builder.append(SDITRACK).append(".").append(SHARE_URL).append(", ");
        builder.append(SDITRACK).append(".").append(REMAINING_DOWNLOADS).append(", ");
        // android cursor adapter compatibility... + track&disc number sortability...
        builder.append("sdirelease").append(".").append("sdirelease_available").append(", ");
        builder.append(SDITRACK).append(".").append(STREAMABLE).append(", ");
        // Splits tracknumber into a disc number: values below 1 give 0, 1 to 99 give disc 1, 100
        // to 999 give tracknumber / 100 and larger values give tracknumber / 1000, using integer
        // division. For example 7 gives 1, 203 gives 2 and 1205 gives 1.
        builder.append("CASE WHEN ").append(SDITRACK).append(".").append(TRACKNUMBER).append(" < 1");
        builder.append(" THEN 0");
        builder.append(" WHEN ").append(SDITRACK).append(".").append(TRACKNUMBER).append(" < 100");
        builder.append(" THEN 1");
        builder.append(" WHEN ").append(SDITRACK).append(".").append(TRACKNUMBER).append(" < 1000");
        builder.append(" THEN ").append(SDITRACK).append(".").append(TRACKNUMBER).append(" / 100");
        builder.append(" ELSE ").append(SDITRACK).append(".").append(TRACKNUMBER).append(" / 1000");
        builder.append(" END AS ").append(AS_SDITRACK_DISCNUMBER).append(", ");
        // Track position on the disc: values below 1 give 0 and others give tracknumber % 100, so
        // 7 gives 7, 203 gives 3 and 1205 gives 5.
        builder.append("CASE WHEN ").append(SDITRACK).append(".").append(TRACKNUMBER).append(" < 1");
        builder.append(" THEN 0");
        builder.append(" ELSE ").append(SDITRACK).append(".").append(TRACKNUMBER).append(" % 100");
        builder.append(" END AS ").append(AS_SDITRACK_TRACKNUMBER).append(", ");
        // As in the all-tracks query, local tracks always report DOWNLOAD_TRACK_CACHED.
        builder.append("CASE WHEN ").append(SDITRACK).append(".").append(TRACKTYPE).append(" = ").append(TRACK_TYPE_7DI).append(" THEN ").append(SDITRACK).append(".").append(CACHE_STATE);
        builder.append(" ELSE '").append(CacheState.DOWNLOAD_TRACK_CACHED.toString()).append("' END AS ").append(CACHE_STATE);
        builder.append(" ");
        builder.append("FROM ");
        builder.append("sdirelease").append(" ");
        // relations
        builder.append("INNER JOIN ").append(SDITRACK).append(" ON ").append(SDITRACK).append(".").append(RELEASEID).append(" = ").append("sdirelease").append(".").append(ID).append(" ");
        builder.append("INNER JOIN ").append("sditrackartist").append(" ON ").append("sditrackartist").append(".").append("trackid").append(" = ").append(SDITRACK).append(".").append(ID).append(" ");
        builder.append("INNER JOIN ").append("sdiartist").append(" ON ").append("sdiartist").append(".").append(ID).append(" = ").append("sditrackartist").append(".").append("artistid").append(" ");
        // selection args
        builder.append("WHERE ").append("sdirelease").append(".").append(ID).append(" = ? ");

        if (includeProxy) {
            builder.append(" OR ").append("sdirelease").append(".").append("proxy_release_id").append("= ? ");
        }

        builder.append("ORDER BY ");

        // prioritize track ordering in multidisc situations (give _greater_ priority to disc versus index on disc)
        builder.append(SDITrack.AS_SDITRACK_DISCNUMBER);
        builder.append(", ");
        builder.append(SDITrack.AS_SDITRACK_TRACKNUMBER);
        builder.append(", ");
        // Ties on disc and position fall back to sdiid, then track type, then title.
        builder.append(SDITRACK).append(".").append(SDIID);
        builder.append(", ");
        builder.append(SDITRACK).append(".").append(TRACKTYPE);
        builder.append(", ");
        builder.append(SDITRACK).append(".").append(TITLE);

        return builder.toString();
    }

    @Deprecated
    public static Cursor getDirectTracksForReleaseCursor(long releaseId) {
        return getDirectTracksForReleaseCursor(SDIApplication.getDbHelper().getReadableDatabase(), releaseId);
    }

    /**
     * Binds a single argument, which fits the direct query's one placeholder.
     */
    public static Cursor getDirectTracksForReleaseCursor(SQLiteDatabase db, long releaseId) {

        String[] queryArgs = new String[]{String.valueOf(releaseId)};

        return db.rawQuery(getDirectTracksForReleaseQueryString(), queryArgs);
    }

    @Deprecated
    public static List<TaggedTrack> getDirectTracksForRelease(long releaseId) {
        return getDirectTracksForRelease(SDIApplication.getDbHelper().getReadableDatabase(), releaseId);
    }

    /**
     * Runs the direct query and turns each row into a TaggedTrack; the cursor is closed even when
     * loading a row throws.
     */
    public static List<TaggedTrack> getDirectTracksForRelease(SQLiteDatabase db, long releaseId) {

        String[] queryArgs = new String[]{String.valueOf(releaseId)};

        Cursor cursor = db.rawQuery(getDirectTracksForReleaseQueryString(), queryArgs);

        final List<TaggedTrack> tracks = new ArrayList<TaggedTrack>();

        try {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                tracks.add(loadTaggedFrom(cursor));
            }
        } finally {
            cursor.close();
        }

        return tracks;
    }

    @Deprecated
    public static Cursor getDirectAndProxyTracksForReleaseCursor(long sdiReleaseId) {
        return getDirectAndProxyTracksForReleaseCursor(SDIApplication.getDbHelper().getReadableDatabase(), sdiReleaseId);
    }

    public static Cursor getDirectAndProxyTracksForReleaseCursor(SQLiteDatabase db, long sdiReleaseId) {

        // The same id fills both the release _id placeholder and the proxy_release_id placeholder.
        String[] queryArgs = new String[]{String.valueOf(sdiReleaseId), String.valueOf(sdiReleaseId)};

        return db.rawQuery(getDirectAndProxyTracksForReleaseQueryString(), queryArgs);
    }

    @Deprecated
    public static List<TaggedTrack> getDirectAndProxyTracksForRelease(long sdiReleaseId) {
        return getDirectAndProxyTracksForRelease(SDIApplication.getDbHelper().getReadableDatabase(), sdiReleaseId);
    }

    public static List<TaggedTrack> getDirectAndProxyTracksForRelease(SQLiteDatabase db, long sdiReleaseId) {

        String[] queryArgs = new String[]{String.valueOf(sdiReleaseId), String.valueOf(sdiReleaseId)};

        Cursor cursor = db.rawQuery(getDirectAndProxyTracksForReleaseQueryString(), queryArgs);

        final List<TaggedTrack> tracks = new ArrayList<TaggedTrack>();

        try {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                tracks.add(loadTaggedFrom(cursor));
            }

        } finally {
            cursor.close();
        }

        return tracks;
    }

    /**
     * Returns the row ids of every track whose releaseid is in the list; a null database or array
     * throws IllegalArgumentException.
     */
    public static long[] getDirectTrackIdsForReleases(SQLiteDatabase db, long... releaseIds) {
        if (db == null || releaseIds == null) {
            throw new IllegalArgumentException();
        }

        final Cursor cursor = getDirectTrackIdsForReleasesCursor(db, releaseIds);
        long[] trackIds = new long[cursor.getCount()];

        try {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                // The cursor position indexes the array, which was sized from the row count, so
                // each row fills one slot in order.
                trackIds[cursor.getPosition()] = cursor.getLong(0);
            }

        } finally {
            cursor.close();
        }

        return trackIds;
    }

    public static Cursor getDirectTrackIdsForReleasesCursor(SQLiteDatabase db, long... releaseIds) {
        if (db == null || releaseIds == null) {
            throw new IllegalArgumentException();
        }

        // whereArgs carries one string per release id, in order, to fill the placeholders built by
        // JSAStringUtil.repeat.
        String where = SDITrack.RELEASEID + " IN (" + JSAStringUtil.repeat("?", ", ", releaseIds.length) + ")";
        String[] whereArgs = new String[releaseIds.length];
        for (int i = 0; i < releaseIds.length; ++i) {
            whereArgs[i] = Long.toString(releaseIds[i]);
        }

        return db.query(SDITrack.SDITRACK, new String[]{SDITrack.ID}, where, whereArgs, null, null, null);

    }

    /**
     * Counts rows with any of the given release ids using the same placeholder construction as the
     * id query above.
     */
    public static int getDirectTrackCountForReleases(SQLiteDatabase db, long... releaseIds) {
        if (db == null || releaseIds == null) {
            throw new IllegalArgumentException();
        }

        String where = SDITrack.RELEASEID + " IN (" + JSAStringUtil.repeat("?", ", ", releaseIds.length) + ")";
        String[] whereArgs = new String[releaseIds.length];
        for (int i = 0; i < releaseIds.length; ++i) {
            whereArgs[i] = Long.toString(releaseIds[i]);
        }

        String query = "SELECT COUNT(*) FROM " + SDITRACK + " WHERE " + where;

        return (int) DatabaseUtils.longForQuery(db, query, whereArgs);
    }

    /**
     * Loads one track by row id together with its release's sdiid. The LEFT OUTER JOIN keeps a
     * track with no matching release; its sdirelease_sdiid tag is then null and getReleaseSdiId
     * falls back to -1. Returns null when no row has the id.
     */
    public static TaggedTrack getById(SQLiteDatabase db, long id) {
        Cursor cursor = null;

        String query = "SELECT " + SDITrack.SDITRACK + ".*" + ", " + "sdirelease" + "." + SDIID + " AS " + "sdirelease" + "_" + SDIID + " FROM " + SDITRACK
                + " LEFT OUTER JOIN " + "sdirelease" + " ON " + "sdirelease" + "." + ID + " = " + SDITRACK + "." + RELEASEID + " WHERE " + SDITRACK
                + "." + ID + " = ?";

        String[] queryArgs = new String[]{String.valueOf(id)};

        try {
            cursor = db.rawQuery(query, queryArgs);

            // Only the first row is loaded; the finally block closes the cursor on every path,
            // returned value or thrown exception.
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }

            if (cursor.getCount() == 0) {
                return null;
            }

            return loadTaggedFrom(cursor);

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Looks a track up by its sdiid and type. The INNER JOIN returns null for a track whose
     * release row is missing, unlike getById; with several matches only the first row is loaded.
     */
    public static TaggedTrack getBySdiIdAndType(SQLiteDatabase db, long id, int type) {

        Cursor cursor = null;

        String query = "SELECT " + SDITrack.SDITRACK + ".*" + ", " + "sdirelease" + "." + SDIID + " AS " + "sdirelease" + "_" + SDIID + " FROM " + SDITRACK
                + " INNER JOIN " + "sdirelease" + " ON " + "sdirelease" + "." + ID + " = " + SDITRACK + "." + RELEASEID + " WHERE " + SDITRACK + "."
                + SDITrack.SDIID + " = ? AND " + SDITRACK + "." + SDITrack.TRACKTYPE + " = ?";

        String[] queryArgs = new String[]{String.valueOf(id), String.valueOf(type)};

        try {
            cursor = db.rawQuery(query, queryArgs);

            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }

            if (cursor.getCount() == 0) {
                return null;
            }

            return loadTaggedFrom(cursor);

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    @Deprecated
    public static SDITrack loadFrom(final Cursor cursor) {
        final SDITrack track = new SDITrack();
        loadInto(track, cursor);

        return track;
    }

    /**
     * Reads the cursor's current row, which the caller positions. Every column, numeric ones
     * included, is stored as text in the tag map before the typed fields are filled.
     */
    private static TaggedTrack loadTaggedFrom(final Cursor cursor) {

        final HashMap<String, String> tags = new HashMap<String, String>();
        for (int i = 0; i < cursor.getColumnCount(); ++i) {
            // If two columns share a name, such as sdiid from both track and release, the later
            // column overwrites the earlier one in the map.
            tags.put(cursor.getColumnName(i), cursor.getString(i));
        }

        final TaggedTrack track = new TaggedTrack(tags);
        loadInto(track, cursor);

        return track;
    }

    /**
     * Copies each recognised column of the current row into the matching field; columns that are
     * missing, including ones present only under an alias, leave the field unchanged.
     */
    private static void loadInto(final SDITrack track, final Cursor cursor) {

        // A null or column-less cursor leaves the track exactly as constructed.
        if (cursor == null || cursor.getColumnCount() == 0) {
            return;
        }

        if (cursor.getColumnIndex(ID) != -1) {
            track.set_id(cursor.getLong(cursor.getColumnIndex(ID)));
        }

        if (cursor.getColumnIndex(URL) != -1) {
            track.setUrl(cursor.getString(cursor.getColumnIndex(URL)));
        }

        if (cursor.getColumnIndex(TITLE) != -1) {
            track.setTitle(cursor.getString(cursor.getColumnIndex(TITLE)));
        }

        if (cursor.getColumnIndex(PLAYCOUNT) != -1) {
            track.setPlaycount(cursor.getInt(cursor.getColumnIndex(PLAYCOUNT)));
        }

        if (cursor.getColumnIndex(DURATION) != -1) {
            track.setDuration(cursor.getInt(cursor.getColumnIndex(DURATION)));
        }

        if (cursor.getColumnIndex(SIZE) != -1) {
            track.setSize(cursor.getInt(cursor.getColumnIndex(SIZE)));
        }

        if (cursor.getColumnIndex(RELEASEID) != -1) {
            track.setReleaseId(cursor.getLong(cursor.getColumnIndex(RELEASEID)));
        }

        if (cursor.getColumnIndex(SDIID) != -1) {
            track.setSdiId(cursor.getLong(cursor.getColumnIndex(SDIID)));
        }

        if (cursor.getColumnIndex(VERSION) != -1) {
            track.setVersion(cursor.getString(cursor.getColumnIndex(VERSION)));
        }

        if (cursor.getColumnIndex(PURCHASEDATE) != -1) {
            track.setPurchaseDate(cursor.getLong(cursor.getColumnIndex(PURCHASEDATE)));
        }

        if (cursor.getColumnIndex(DOWNLOADDATE) != -1) {
            track.setDownloadDate(cursor.getLong(cursor.getColumnIndex(DOWNLOADDATE)));
        }

        if (cursor.getColumnIndex(TRACKTYPE) != -1) {
            track.setTrackType(cursor.getInt(cursor.getColumnIndex(TRACKTYPE)));
        }

        if (cursor.getColumnIndex(TRACKNUMBER) != -1) {
            track.setTrackNumber(cursor.getInt(cursor.getColumnIndex(TRACKNUMBER)));
        }

        if (cursor.getColumnIndex(TRACK_MEDIA_TYPE) != -1) {
            track.setTrackMediaType(cursor.getString(cursor.getColumnIndex(TRACK_MEDIA_TYPE)));
        }

        if (cursor.getColumnIndex(SHARE_URL) != -1) {
            track.setRawShareUrl(cursor.getString(cursor.getColumnIndex(SHARE_URL)));
        }

        if (cursor.getColumnIndex(REMAINING_DOWNLOADS) != -1) {
            track.setRemainingDownloads(cursor.getInt(cursor.getColumnIndex(REMAINING_DOWNLOADS)));
        }

        if (cursor.getColumnIndex(CACHE_STATE) != -1) {
            // A non-null stored value must be an exact CacheState name, since valueOf throws
            // IllegalArgumentException for anything else; NULL sets the state to null.
            track.setCacheState(cursor.isNull(cursor.getColumnIndex(CACHE_STATE)) ? null : CacheState.valueOf(cursor.getString(cursor.getColumnIndex(CACHE_STATE))));
        }

        if (cursor.getColumnIndex(STREAMABLE) != -1) {
            // The stored int goes through setStreamable(int), so only 1 yields true.
            track.setStreamable(cursor.getInt(cursor.getColumnIndex(STREAMABLE)));
        }
    }

    @Deprecated
    public static long getIdForSdiIdAndType(long sdiId, int type) {
        return getIdForSdiIdAndType(SDIApplication.getDbHelper().getReadableDatabase(), sdiId, type);
    }

    /**
     * Returns the row id of the first track with this sdiid and type, or -1 when none exists.
     */
    public static long getIdForSdiIdAndType(SQLiteDatabase db, long sdiId, int type) {
        Cursor cursor = null;
        try {
            String rawSql = "SELECT _id  FROM sditrack WHERE sdiid=? AND tracktype=?";
            String[] args = new String[]{String.valueOf(sdiId), String.valueOf(type)};

            cursor = db.rawQuery(rawSql, args);

            return cursor.moveToFirst() ? cursor.getLong(cursor.getColumnIndex(ID)) : -1;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Deprecated
    public static boolean isTrackLocal(long sdiId, int type) {
        return isTrackLocal(SDIApplication.getDbHelper().getReadableDatabase(), sdiId, type);
    }

    /**
     * Returns true only when exactly one row has this sdiid and type; zero rows give false, and
     * more than one logs a warning and also gives false.
     */
    public static boolean isTrackLocal(SQLiteDatabase db, long sdiId, int type) {
        Cursor cursor = null;
        boolean exists = false;

        try {

            String rawSql = "SELECT _id  FROM sditrack WHERE sdiid=? AND tracktype=?";
            String[] args = new String[]{String.valueOf(sdiId), String.valueOf(type)};

            cursor = db.rawQuery(rawSql, args);
            cursor.moveToFirst();

            int count = cursor.getCount();
            if (count == 0) {
                exists = false;
            } else if (1 == count) {
                exists = true;
            } else {
                Log.w("7DI", "more than 1 track stored with sdid: " + sdiId);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return exists;
    }

    /**
     * Returns every row id of the table; a null database throws IllegalArgumentException.
     */
    public static long[] getAllTrackIds(SQLiteDatabase db) {
        if (db == null) {
            throw new IllegalArgumentException();
        }

        Cursor cursor = db.rawQuery("SELECT " + SDITrack.SDITRACK + "." + SDITrack.ID + " FROM " + SDITrack.SDITRACK, new String[]{});

        long[] trackIds = null;

        try {
            trackIds = new long[cursor.getCount()];

            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                trackIds[cursor.getPosition()] = cursor.getLong(0);
            }

        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return trackIds;
    }

    /**
     * Lists TRACK_TYPE_7DI audio tracks with a non-zero download date, newest download first, with
     * release and artist data. A track with several artists takes one result slot per artist.
     */
    public static Cursor getRecentlyDownloadedTracksCursor(SQLiteDatabase db, int maxRequired) {
        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        query.append(SDITRACK).append(".").append(ID).append(", ");
        query.append(SDITRACK).append(".").append(SDIID).append(", ");
        query.append(SDITRACK).append(".").append(TITLE).append(", ");
        query.append(SDITRACK).append(".").append(RELEASEID).append(", ");
        query.append("sdirelease").append(".").append(SDIID).append(", ");
        query.append(SDITRACK).append(".").append(TRACKTYPE).append(", ");
        query.append("sdiartist").append(".").append("name").append(", ");
        query.append(SDITRACK).append(".").append(DOWNLOADDATE).append(", ");
        query.append("sdirelease").append(".").append("image").append(", ");
        query.append("sdiartist").append(".").append(SDIID).append(", ");
        query.append("sdirelease").append(".").append(URL).append(", ");
        query.append(SDITRACK).append(".").append(VERSION).append(", ");
        query.append(SDITRACK).append(".").append(TRACK_MEDIA_TYPE).append(", ");
        query.append(SDITRACK).append(".").append(SHARE_URL).append(", ");
        query.append(SDITRACK).append(".").append(TRACKNUMBER).append(", ");
        query.append(SDITRACK).append(".").append(CACHE_STATE).append(", ");
        query.append("sdirelease").append(".").append(TITLE).append(", ");
        query.append("sdiartist").append(".").append(ID).append(", ");
        query.append(SDITRACK).append(".").append(REMAINING_DOWNLOADS).append(", ");
        query.append("sdirelease").append(".").append("sdirelease_available").append(", ");
        query.append(SDITRACK).append(".").append(STREAMABLE).append(" ");
        query.append("FROM ");
        query.append(SDITRACK).append(", ");
        query.append("sditrackartist").append(", ");
        query.append("sdiartist").append(", ");
        query.append("sdirelease").append(" ");
        query.append("WHERE ");
        query.append("sditrackartist").append(".").append("artistid").append(" = ").append("sdiartist").append(".").append(ID).append(" ");
        query.append("AND ").append("sditrackartist").append(".").append("trackid").append(" = ").append(SDITRACK).append(".").append(ID).append(" ");
        query.append("AND ").append("sdirelease").append(".").append(ID).append(" = ").append(SDITRACK).append(".").append(RELEASEID).append(" ");
        query.append("AND ").append(SDITRACK).append(".").append(TRACKTYPE).append(" = ? ");
        query.append("AND ").append(SDITRACK).append(".").append(TRACK_MEDIA_TYPE).append(" = ? ");
        query.append("AND ").append(SDITRACK).append(".").append(DOWNLOADDATE).append(" != 0 ");
        query.append("ORDER BY ").append(SDITRACK).append(".").append(DOWNLOADDATE).append(" DESC ");
        // maxRequired is bound as the third argument; SQLite treats a negative LIMIT as no limit.
        query.append("LIMIT ?");

        return db.rawQuery(query.toString(), new String[]{Integer.toString(TRACK_TYPE_7DI), TRACK_MEDIA_TYPE_AUDIO, Integer.toString(maxRequired)});
    }

    /**
     * Returns, per release id, the number of joined rows passing the cache-state and
     * download-source filters. Null arguments or empty state or source arrays throw
     * IllegalArgumentException, while an empty id array returns an empty map without a query.
     */
    public static Map<Long, Integer> getNonDownloadingDownloadableTrackCounts(SQLiteDatabase db, long[] trackIds, CacheState[] aboveOrEqualCacheStates,
                                                                              SDIDownloadTrack.DownloadSource[] downloadTrackSourcesToNotFilterOut) {

        if (db == null || trackIds == null || aboveOrEqualCacheStates == null || downloadTrackSourcesToNotFilterOut == null) {
            throw new IllegalArgumentException();
        }

        if (aboveOrEqualCacheStates.length == 0 || downloadTrackSourcesToNotFilterOut.length == 0) {
            throw new IllegalArgumentException();
        }

        Map<Long, Integer> downloadableTrackCounts = new HashMap<Long, Integer>();

        if (trackIds.length == 0) {
            return downloadableTrackCounts;
        }

        Cursor cursor = getNonDownloadingDownloadableTrackCountsCursor(db, trackIds, aboveOrEqualCacheStates, downloadTrackSourcesToNotFilterOut);

        try {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                // Column 0 is the release id and column 1 its count from the grouped query.
                downloadableTrackCounts.put(cursor.getLong(0), cursor.getInt(1));
            }

        } finally {
            cursor.close();
        }

        return downloadableTrackCounts;
    }

    /**
     * Builds the grouped count query described in the SQL sketch below, with all values passed as
     * bound arguments.
     */
    private static Cursor getNonDownloadingDownloadableTrackCountsCursor(SQLiteDatabase db, long[] trackIds, CacheState[] aboveOrEqualCacheStates,
                                                                         SDIDownloadTrack.DownloadSource[] downloadTrackSourcesToNotFilterOut) {

        if (db == null || trackIds == null || aboveOrEqualCacheStates == null || downloadTrackSourcesToNotFilterOut == null) {
            throw new IllegalArgumentException();
        }

        if (aboveOrEqualCacheStates.length == 0 || downloadTrackSourcesToNotFilterOut.length == 0) {
            throw new IllegalArgumentException();
        }

        // Arguments must follow placeholder order: first the ids, then the cache-state names, then
        // the download sources. With 2 ids, 1 state and 3 sources the array has 6 entries at
        // indexes 0-1, 2 and 3-5.
        String[] whereArgs = new String[trackIds.length + aboveOrEqualCacheStates.length + downloadTrackSourcesToNotFilterOut.length];

        for (int i = 0; i < trackIds.length; ++i) {
            whereArgs[i] = Long.toString(trackIds[i]);
        }

        for (int i = 0; i < aboveOrEqualCacheStates.length; ++i) {
            // toString gives the constant name for these enums, which is how cache states are
            // stored.
            whereArgs[trackIds.length + i] = aboveOrEqualCacheStates[i].toString();
        }

        for (int i = 0; i < downloadTrackSourcesToNotFilterOut.length; ++i) {
            whereArgs[trackIds.length + aboveOrEqualCacheStates.length + i] = downloadTrackSourcesToNotFilterOut[i].toString();
        }

        // SELECT sditrack.releaseid, COUNT(*)
        // FROM sditrack LEFT OUTER JOIN sdidownloadtrack
        // ON sdidownloadtrack.trackid = sditrack._id
        // WHERE
        //  sditrack.releaseid IN ( ... ) AND
        //  (
        //      sditrack.sditrack_cachestate IS NULL OR
        //      sditrack.sditrack_cachestate IN ( ... )
        //  ) AND
        //  (
        //      sdidownloadtrack._id IS NULL OR
        //      NOT sdidownloadtrack.downloadsource IN ( ... )
        //  )
        // GROUP BY sditrack.releaseid

        StringBuilder sqlQueryBuilder = new StringBuilder();

        sqlQueryBuilder.append("SELECT ");
        sqlQueryBuilder.append(SDITRACK + "." + RELEASEID).append(", ");
        sqlQueryBuilder.append("COUNT(*)").append(" ");
        sqlQueryBuilder.append("FROM ");
        // The outer join keeps tracks with no sdidownloadtrack row, which pass the filter through
        // the "_id IS NULL" test.
        sqlQueryBuilder.append(SDITRACK).append(" LEFT OUTER JOIN ").append("sdidownloadtrack");
        sqlQueryBuilder.append(" ON ").append("sdidownloadtrack").append(".").append("trackid").append(" = ");
        sqlQueryBuilder.append(SDITRACK).append(".").append(ID).append(" ");
        sqlQueryBuilder.append("WHERE ");
        sqlQueryBuilder.append(SDITRACK + "." + RELEASEID).append(" IN (").append(JSAStringUtil.repeat("?", ", ", trackIds.length)).append(")");
        sqlQueryBuilder.append(" AND (");
        sqlQueryBuilder.append(SDITRACK + "." + CACHE_STATE).append(" IS NULL");
        sqlQueryBuilder.append(" OR ").append(SDITRACK + "." + CACHE_STATE).append(" IN (").append(JSAStringUtil.repeat("?", ", ", aboveOrEqualCacheStates.length));
        sqlQueryBuilder.append("))");
        sqlQueryBuilder.append(" AND (");
        sqlQueryBuilder.append("sdidownloadtrack" + "." + ID).append(" IS NULL");
        sqlQueryBuilder.append(" OR NOT ").append("sdidownloadtrack" + "." + "downloadsource").append(" IN (");
        sqlQueryBuilder.append(JSAStringUtil.repeat("?", ", ", downloadTrackSourcesToNotFilterOut.length)).append("))");
        sqlQueryBuilder.append(" GROUP BY ").append(SDITRACK + "." + RELEASEID);

        return db.rawQuery(sqlQueryBuilder.toString(), whereArgs);
    }

    /**
     * Creates the table with its first columns and then runs every upgrade step, so a new install
     * ends with the same columns as an upgraded one.
     */
    public static void createTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();

        sql.append("CREATE TABLE ").append(SDITRACK).append(" (");
        sql.append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sql.append(TITLE).append(" TEXT, ");
        sql.append(PLAYCOUNT).append(" INTEGER, ");
        sql.append(DURATION).append(" INTEGER, ");
        sql.append(SIZE).append(" INTEGER, ");
        sql.append(RELEASEID).append(" INTEGER, ");
        sql.append(PURCHASEDATE).append(" INTEGER, ");
        sql.append(DOWNLOADDATE).append(" INTEGER, ");
        sql.append(VERSION).append(" TEXT, ");
        sql.append(URL).append(" TEXT, ");
        sql.append(SDIID + " INTEGER").append(");");

        db.execSQL(sql.toString());

        // Passing 1 and 36 makes every guarded step in upgradeTable run once.
        upgradeTable(db, 1, 36);
    }

    /**
     * Applies each step whose range lies between the two versions, in ascending order. For
     * oldVersion 24 and newVersion 36 only the 25to26, 32to33 and 34to35 steps run.
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion <= 3 && newVersion >= 4) {
            upgradeTable_3to4(db, oldVersion, newVersion);
        }
        if (oldVersion <= 4 && newVersion >= 5) {
            upgradeTable_4to5(db, oldVersion, newVersion);
        }
        if (oldVersion <= 15 && newVersion >= 16) {
            upgradeTable_15to16(db, oldVersion, newVersion);
        }
        if (oldVersion <= 23 && newVersion >= 24) {
            upgradeTable_23to24(db, oldVersion, newVersion);
        }
        if (oldVersion <= 25 && newVersion >= 26) {
            upgradeTable_25to26(db, oldVersion, newVersion);
        }
        if (oldVersion <= 32 && newVersion >= 33) {
            upgradeTable_32to33(db, oldVersion, newVersion);
        }
        if (oldVersion <= 34 && newVersion >= 35) {
            upgradeTable_34to35(db, oldVersion, newVersion);
        }
    }

    /**
     * Existing rows get tracktype 0, which is TRACK_TYPE_7DI.
     */
    private static void upgradeTable_3to4(SQLiteDatabase db, int i, int j) {
        // simply add tracktype field
        db.execSQL("ALTER TABLE sditrack ADD COLUMN tracktype INTEGER DEFAULT 0");
    }

    /**
     * Existing rows get tracknumber -1, which the release query reports as disc 0 and position 0.
     */
    private static void upgradeTable_4to5(SQLiteDatabase db, int i, int j) {
        // simply add tracknumber field
        db.execSQL("ALTER TABLE sditrack ADD COLUMN tracknumber INTEGER DEFAULT -1");
    }

    /**
     * Adds the share url and media type columns, then computes a media type for every existing row
     * and writes it back.
     */
    private static void upgradeTable_15to16(SQLiteDatabase db, int i, int j) {
        db.execSQL("ALTER TABLE " + SDITRACK + " ADD COLUMN " + SHARE_URL + " TEXT");
        db.execSQL("ALTER TABLE " + SDITRACK + " ADD COLUMN " + TRACK_MEDIA_TYPE + " TEXT");

        // fill in the media type of every existing track
        Cursor cursor = db.rawQuery("SELECT * FROM " + SDITRACK, null);
        try {
            // moveToNext starts from before the first row, so each row is visited once, including
            // the first.
            while (cursor.moveToNext()) {
                updateTrackMediaType(db, SDITrack.loadFrom(cursor));
            }
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

    }

    private static void upgradeTable_23to24(SQLiteDatabase db, int i, int j) {
        db.execSQL("ALTER TABLE " + SDITRACK + " ADD COLUMN " + CACHE_STATE + " TEXT");
    }

    private static void upgradeTable_25to26(SQLiteDatabase db, int i, int j) {
        db.execSQL("ALTER TABLE " + SDITRACK + " ADD COLUMN " + STRIPPED_TITLE + " TEXT");
    }

    /**
     * Guards against adding the column twice by reading the current column names from an
     * unfiltered query on the table.
     */
    private static void upgradeTable_32to33(SQLiteDatabase db, int i, int j) {
        // only add the column if it is not already there
        Cursor cursor = db.query(SDITRACK, null, null, null, null, null, null);

        try {
            if (cursor.getColumnIndex(REMAINING_DOWNLOADS) == -1) {
                // Existing rows get 10 remaining downloads, while new SDITrack objects start at 5.
                db.execSQL("ALTER TABLE " + SDITRACK + " ADD COLUMN " + REMAINING_DOWNLOADS + " INTEGER DEFAULT 10");
            }

        } finally {
            cursor.close();
        }
    }

    /**
     * Adds the streamable column and fills it from each row's stored formats.
     */
    private static void upgradeTable_34to35(SQLiteDatabase db, int i, int j) {
        db.execSQL("ALTER TABLE " + SDITRACK + " ADD COLUMN " + STREAMABLE + " INTEGER");

        Cursor cursor = db.rawQuery("SELECT * FROM " + SDITRACK, null);
        try {
            while (cursor.moveToNext()) {
                // The catch lies outside the loop, so the first IOException from updateStreamable
                // is logged and stops the pass; later rows keep a NULL streamable value.
                updateStreamable(db, SDITrack.loadTaggedFrom(cursor));
            }

        } catch (IOException e) {
            Crashlytics.logException(e);

        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        SDITrack.writeToParcel(this, dest);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change to one method must
     * be mirrored in the other.
     */
    private static final void readFromParcel(final SDITrack track, final Parcel in) {
        if (in == null || track == null) {
            throw new IllegalArgumentException();
        }

        track._id = in.readLong();
        track.sdiId = in.readLong();
        track.title = in.readString();
        track.version = in.readString();
        track.url = in.readString();
        track.playcount = in.readLong();
        track.duration = in.readLong();
        track.size = in.readLong();
        track.releaseId = in.readLong();
        track.purchaseDate = in.readLong();
        track.downloadDate = in.readLong();
        track.trackType = in.readInt();
        track.trackNumber = in.readInt();
        track.mTrackMediaType = in.readString();
        track.mTrackShareUrl = in.readString();
        track.remainingDownloads = in.readInt();
        // Cache state travels as its name; a null or unknown name becomes null.
        track.mCacheState = CacheState.parse(in.readString(), null);
        // Streamable travels as the 1 or 0 int form and is converted back here.
        track.setStreamable(in.readInt());
    }

    /**
     * Writes every persisted field except releaseSdiId, in the order readFromParcel expects.
     */
    private static final void writeToParcel(final SDITrack track, final Parcel dest) {
        dest.writeLong(track._id);
        dest.writeLong(track.sdiId);
        dest.writeString(track.title);
        dest.writeString(track.version);
        dest.writeString(track.url);
        dest.writeLong(track.playcount);
        dest.writeLong(track.duration);
        dest.writeLong(track.size);
        dest.writeLong(track.releaseId);
        dest.writeLong(track.purchaseDate);
        dest.writeLong(track.downloadDate);
        dest.writeInt(track.trackType);
        dest.writeInt(track.trackNumber);
        dest.writeString(track.mTrackMediaType);
        dest.writeString(track.mTrackShareUrl);
        dest.writeInt(track.remainingDownloads);
        // name() is written so parse can rebuild the constant; a null state is written as a null
        // string.
        dest.writeString(track.mCacheState != null ? track.mCacheState.name() : null);
        dest.writeInt(track.isStreamableDbValue());
    }

    /**
     * Only 1 counts as streamable, so a NULL column read as 0 or any other value gives false.
     */
    public static boolean convertIsStreamableFromDbValue(int dbValue) {
        return dbValue == 1;
    }

    public static int convertIsStreamableToDbValue(boolean streamable) {
        return streamable ? 1 : 0;
    }

    /**
     * Builds plain SDITrack objects; TaggedTrack uses its own CREATOR so its map is restored as
     * well.
     */
    public static final Parcelable.Creator<SDITrack> CREATOR = new Parcelable.Creator<SDITrack>() {
        @Override
        public SDITrack createFromParcel(Parcel in) {
            return new SDITrack(in);
        }

        @Override
        public SDITrack[] newArray(int size) {
            return new SDITrack[size];
        }
    };
}
