/*
 * Captures a playlist track's identifying data, such as titles, artists, versions and the sdi,
 * media-store, device and unknown ids, so one track can be matched wherever it is stored. The
 * track constructor copies text fields from the SCMPlaylistTrack and ids from an
 * SCMPlaylistTrackBipolarProxy wrapped around it. Values travel two ways: through an Android
 * Parcel, where writeToParcel and the Parcel constructor must keep one field order, and as JSON
 * through the statically injected ObjectMapper under the @JsonProperty keys. The NoException
 * helpers log a failure and return null instead of throwing.
 */
package uk.co.braratra.android.library.playlist;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import javax.inject.Inject;

import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.commons.model.object.playlist.SCMPlaylistTrack;
import uk.co.braratra.commons.model.object.track.SCMCloudTrack;
import uk.co.braratra.commons.model.object.track.SCMDeviceTrack;
import uk.co.braratra.commons.model.proxy.playlist.SCMPlaylistTrackBipolarProxy;

/**
 * Handles persistence of SCMPlaylistTrack for identification in the event that it exists in more than one place
 */
public final class SDIPlaylistTrackBipolarValues implements SCMCloudTrack, SCMDeviceTrack {

    private static final long serialVersionUID = 436486216523236610L;
    /**
     * Shared by every encode and decode call; it is set by the static injection, which must run
     * before either is used.
     */
    @Inject static ObjectMapper sObjectMapper;

    @JsonProperty("title")
    private String mTitle;
    @JsonProperty("artist")
    private String mArtist;
    @JsonProperty("version")
    private String mVersion;
    @JsonProperty("release_title")
    private String mReleaseTitle;
    @JsonProperty("release_artist")
    private String mReleaseArtist;
    @JsonProperty("release_version")
    private String mReleaseVersion;
    /**
     * The track constructor does not set this; it is filled only by JSON decoding or by reading a
     * Parcel.
     */
    @JsonProperty("source")
    private String mSource;
    /**
     * Ids are boxed Long so an absent id stays null in JSON and, through writeValue, in parcels.
     */
    @JsonProperty("sdi_id")
    private Long mSdiId;
    @JsonProperty("release_sdi_id")
    private Long mReleaseSdiId;
    @JsonProperty("image_url")
    private String mImageUrl;
    @JsonProperty("device_id")
    private String mDeviceId;
    @JsonProperty("media_store_id")
    private Long mMediaStoreId;
    @JsonProperty("media_store_release_id")
    private Long mMediaStoreReleaseId;
    @JsonProperty("unknown_track_id")
    private String mUnknownTrackId;
    @JsonProperty("unknown_release_id")
    private String mUnknownReleaseId;

    /**
     * Used by Jackson in decode and by the inject adapter; it leaves every field null.
     */
    @Deprecated @JSAKeep
    public SDIPlaylistTrackBipolarValues() {}

    public SDIPlaylistTrackBipolarValues(SCMPlaylistTrack track) {
        // Ids come from the proxy, while titles, artists and versions come straight from the
        // track.
        final SCMPlaylistTrackBipolarProxy proxy = new SCMPlaylistTrackBipolarProxy(track);
        mTitle = track.getTitle();
        mArtist = track.getArtist();
        mVersion = track.getVersion();
        mReleaseTitle = track.getReleaseTitle();
        mReleaseArtist = track.getReleaseArtist();
        mReleaseVersion = track.getReleaseVersion();
        mSdiId = proxy.getSdiId();
        mReleaseSdiId = proxy.getReleaseSdiId();
        mImageUrl = proxy.getImageUrl();
        mDeviceId = proxy.getDeviceId();
        mMediaStoreId = proxy.getMediaStoreId();
        mMediaStoreReleaseId = proxy.getMediaStoreReleaseId();
        mUnknownTrackId = proxy.getUnknownId();
        mUnknownReleaseId = proxy.getUnknownReleaseId();
    }

    @Override
    public long getSdiId() {
        // Unboxes the stored Long, so a null id throws NullPointerException; the other long
        // getters behave the same way.
        return mSdiId;
    }

    @Override
    public long getReleaseSdiId() {
        return mReleaseSdiId;
    }

    @Override
    public String getImageUrl() {
        return mImageUrl;
    }

    @Override
    public String getDeviceId() {
        return mDeviceId;
    }

    @Override
    public long getMediaStoreId() {
        return mMediaStoreId;
    }

    @Override
    public long getMediaStoreReleaseId() {
        return mMediaStoreReleaseId;
    }

    public String getUnknownId() {
        return mUnknownTrackId;
    }

    public String getUnknownReleaseId() {
        return mUnknownReleaseId;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getArtist() {
        return mArtist;
    }

    @Override
    public String getVersion() {
        return mVersion;
    }

    @Override
    public String getReleaseTitle() {
        return mReleaseTitle;
    }

    @Override
    public String getReleaseArtist() {
        return mReleaseArtist;
    }

    @Override
    public String getReleaseVersion() {
        return mReleaseVersion;
    }

    //region Parcelable
    @Override
    public int describeContents() {
        // No file descriptors or other special contents are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here is the wire format: the Parcel constructor reads in exactly this
        // sequence, and any added field must go in the same slot on both sides.
        dest.writeString(this.mTitle);
        dest.writeString(this.mArtist);
        dest.writeString(this.mVersion);
        dest.writeString(this.mReleaseTitle);
        dest.writeString(this.mReleaseArtist);
        dest.writeString(this.mReleaseVersion);
        dest.writeString(this.mSource);
        // writeValue tags the value's type and accepts null, so an unset Long id round-trips as
        // null.
        dest.writeValue(this.mSdiId);
        dest.writeValue(this.mReleaseSdiId);
        dest.writeString(this.mImageUrl);
        dest.writeString(this.mDeviceId);
        dest.writeValue(this.mMediaStoreId);
        dest.writeValue(this.mMediaStoreReleaseId);
        dest.writeString(this.mUnknownTrackId);
        dest.writeString(this.mUnknownReleaseId);
    }

    /**
     * Reads must follow writeToParcel's order exactly.
     */
    protected SDIPlaylistTrackBipolarValues(Parcel in) {
        this.mTitle = in.readString();
        this.mArtist = in.readString();
        this.mVersion = in.readString();
        this.mReleaseTitle = in.readString();
        this.mReleaseArtist = in.readString();
        this.mReleaseVersion = in.readString();
        this.mSource = in.readString();
        // readValue returns Object; the cast restores the Long written by writeValue.
        this.mSdiId = (Long) in.readValue(Long.class.getClassLoader());
        this.mReleaseSdiId = (Long) in.readValue(Long.class.getClassLoader());
        this.mImageUrl = in.readString();
        this.mDeviceId = in.readString();
        this.mMediaStoreId = (Long) in.readValue(Long.class.getClassLoader());
        this.mMediaStoreReleaseId = (Long) in.readValue(Long.class.getClassLoader());
        this.mUnknownTrackId = in.readString();
        this.mUnknownReleaseId = in.readString();
    }

    /**
     * Android calls createFromParcel to rebuild an instance from a parcel, and newArray when it
     * needs an array of them.
     */
    public static Parcelable.Creator<SDIPlaylistTrackBipolarValues> CREATOR = new Parcelable.Creator<SDIPlaylistTrackBipolarValues>() {
        public SDIPlaylistTrackBipolarValues createFromParcel(Parcel source) {
            return new SDIPlaylistTrackBipolarValues(source);
        }

        public SDIPlaylistTrackBipolarValues[] newArray(int size) {
            return new SDIPlaylistTrackBipolarValues[size];
        }
    };
    //endregion

    //region utility
    public static String encodeNoException(SDIPlaylistTrackBipolarValues values) {
        // Null is rejected before encoding, so only encoding errors reach the catch.
        if (values == null) throw new NullPointerException("values cannot be null");
        String json = null;
        try {
            json = encode(values);
        } catch (JsonProcessingException e) {
            // The error is logged and json stays null, which is what the caller gets back.
            JSALogUtil.e("error encoding bipolar values", e);
        }
        return json;
    }

    public static String encode(SDIPlaylistTrackBipolarValues values) throws JsonProcessingException {
        if (values == null) throw new NullPointerException("values cannot be null");
        // Needs sObjectMapper already injected; Jackson failures surface as
        // JsonProcessingException.
        return sObjectMapper.writeValueAsString(values);
    }

    public static SDIPlaylistTrackBipolarValues decodeNoException(String values) {
        if (values == null) throw new NullPointerException("values cannot be null");
        SDIPlaylistTrackBipolarValues bipolarValues = null;
        try {
            // decode throws IOException, which also covers Jackson's JsonProcessingException for
            // malformed JSON; on either, the error is logged and null is returned.
            bipolarValues = decode(values);
        } catch (IOException e) {
            JSALogUtil.e("error decoding bipolar values", e);
        }
        return bipolarValues;
    }

    public static SDIPlaylistTrackBipolarValues decode(String values) throws IOException {
        if (values == null) throw new NullPointerException("values cannot be null");
        // Jackson builds the instance with the no-argument constructor, then fills the fields
        // whose keys appear in the JSON.
        return sObjectMapper.readValue(values, SDIPlaylistTrackBipolarValues.class);
    }
    //endregion
}
