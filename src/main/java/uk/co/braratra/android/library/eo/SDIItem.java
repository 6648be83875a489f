/*
 * Abstract, serializable holder for the fields shared by release, track and artist entries:
 * titles, versions, artist naming, release date, label, image URLs, duration, explicit flag and
 * share URL. Apart from isReleased, every method is a plain getter or setter. isReleased passes
 * the stored release date to SDIRelease.isReleased. The numeric ids start at -1 and keep that
 * value until a setter runs.
 */
package uk.co.braratra.android.library.eo;

import java.io.Serializable;

public abstract class SDIItem implements Serializable
{
	/**
	 * Fixed serial version, so serialized instances match this class only while its field layout
	 * stays compatible.
	 */
	private static final long serialVersionUID = 5916568800496949133L;

	/**
	 * Package-private, like artistId and mRawShareUrl, so subclasses in this package can read and
	 * write these fields without the accessors.
	 */
	long				releaseId			= -1;
	long				artistId			= -1;
	private String		releaseTitle;
	private String		releaseVersion;
	private String		trackTitle;
	private String		trackVersion;
	private String		artistName;
	private String		mArtistAppearsAs;
	private String		releaseDate;
	private String		label;
	private long		releaseSdiId		= -1;
	private long		trackSdiId			= -1;
	private long		artistSdiId			= -1;
	private String		releaseImageUrl;
	private String		artistImageUrl;
	private String		duration;
	/**
	 * Boxed so it can hold null when the explicit state was never set, as well as true and false.
	 */
	private Boolean		explicit;
	private boolean		selected			= false;
	/**
	 * Null until setRawShareUrl runs or same-package code assigns it directly.
	 */
	String mRawShareUrl = null;
	
	
	@Deprecated
	public long getReleaseId ()
	{
		return releaseId;
	}
	
	@Deprecated
	public void setReleaseId (long sdiid)
	{
		this.releaseId = sdiid;
	}
	
	public long getArtistId ()
	{
		return artistId;
	}
	
	public void setArtistId (long artistid)
	{
		this.artistId = artistid;
	}
	
	public String getReleaseTitle ()
	{
		return releaseTitle;
	}
	
	public void setReleaseTitle (String title)
	{
		this.releaseTitle = title;
	}
	
	public String getReleaseVersion ()
	{
		return releaseVersion;
	}
	
	public void setReleaseVersion (String releaseVersion)
	{
		this.releaseVersion = releaseVersion;
	}
	
	public String getTrackTitle ()
	{
		return trackTitle;
	}
	
	public void setTrackTitle (String trackTitle)
	{
		this.trackTitle = trackTitle;
	}
	
	public String getTrackVersion ()
	{
		return trackVersion;
	}
	
	public void setTrackVersion (String version)
	{
		this.trackVersion = version;
	}
	
	public String getArtistName ()
	{
		return artistName;
	}
	
	public void setArtistName (String artistName)
	{
		this.artistName = artistName;
	}
	
	public String getArtistAppearsAs()
	{
		return mArtistAppearsAs;
	}
	
	public void setArtistAppearsAs (String artistAppearsAs)
	{
		this.mArtistAppearsAs = artistAppearsAs;
	}
	
	public long getReleaseSdiId ()
	{
		return releaseSdiId;
	}
	
	public void setReleaseSdiId (long releaseSdiId)
	{
		this.releaseSdiId = releaseSdiId;
	}
	
	public long getTrackSdiId ()
	{
		return trackSdiId;
	}
	
	public void setTrackSdiId (long trackSdiId)
	{
		this.trackSdiId = trackSdiId;
	}
	
	public long getArtistSdiId ()
	{
		return artistSdiId;
	}
	
	public void setArtistSdiId (long artistSdiId)
	{
		this.artistSdiId = artistSdiId;
	}
	
	public String getReleaseDate ()
	{
		return releaseDate;
	}
	
	public boolean isReleased()
	{
		// The result depends only on SDIRelease.isReleased applied to the stored date string,
		// which is null if setReleaseDate was never called.
		return SDIRelease.isReleased(releaseDate);
	}
	
	public void setReleaseDate (String releaseDate)
	{
		this.releaseDate = releaseDate;
	}
	
	public String getImageUrl ()
	{
		// Returns the value stored by setReleaseImageUrl; the artist image comes only from
		// getArtistImageUrl.
		return releaseImageUrl;
	}
	
	public void setReleaseImageUrl (String coverUrl)
	{
		this.releaseImageUrl = coverUrl;
	}
	
	public Boolean getExplicit ()
	{
		return explicit;
	}
	
	public void setExplicit (Boolean explicit)
	{
		this.explicit = explicit;
	}
	
	public String getArtistImageUrl ()
	{
		return artistImageUrl;
	}
	
	public void setArtistImageUrl (String artistImageUrl)
	{
		this.artistImageUrl = artistImageUrl;
	}

	public String getLabel ()
	{
		return label;
	}

	public void setLabel (String label)
	{
		this.label = label;
	}
	
	public String getDuration ()
	{
		return duration;
	}
	
	public void setDuration (String duration)
	{
		this.duration = duration;
	}
	
	@Deprecated
	public boolean isSelected ()
	{
		return selected;
	}
	
	@Deprecated
	public void setSelected (boolean selected)
	{
		this.selected = selected;
	}
	
	public String getRawShareUrl ()
	{
		return mRawShareUrl;
	}
	
	public void setRawShareUrl (String rawShareUrl)
	{
		this.mRawShareUrl = rawShareUrl;
	}
}
