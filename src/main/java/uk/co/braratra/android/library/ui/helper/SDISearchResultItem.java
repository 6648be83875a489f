package uk.co.braratra.android.library.ui.helper;

/**
 * Plain holder for one search result row; -1 and null mark a field that was never set, since only
 * the full constructor fills them in.
 */
public class SDISearchResultItem {
	
	private String titleOrName = null;
	private String trackVersion = null;
	/**
	 * Stays -1 when built with the no-argument constructor, so callers should treat -1 as no id.
	 */
	private long sdiId = -1;
	private int type = -1;
	private int entityType = -1;
	private long localId = -1;
	private long releaseId = -1;
	private long releaseSdiId = -1;
	private long artistSdiId = -1;
	private String artistName = null;
	private String artistImageUrl = null;
	private String releaseTitleOrArtistName = null;
	private String releaseVersion = null;
	private String releaseImageUrl = null;
	private String duration = null;
	private String price = null;
	private String formattedPrice = null;
	private String releaseDate = null;
	/**
	 * Not set by either constructor; only setBuySelected changes it, so every new item starts
	 * unselected.
	 */
	private boolean buySelected = false;
	/**
	 * Not taken by the full constructor; only setShareUrl fills it, so it is null until then.
	 */
	private String shareUrl = null;
	
	public SDISearchResultItem() {
	}
	
	/**
	 * Note the argument order differs from the field order: entityType comes before type, and
	 * releaseDate before formattedPrice, so positional calls are easy to swap.
	 */
	public SDISearchResultItem(String titleOrName, String trackVersion, long sdiId, int entityType, int type, long localId, long releaseId, long releaseSdiId, String artistImageUrl, String releaseTitleOrArtistName, String releaseVersion, String releaseImageUrl, String duration, String price, String releaseDate, String formattedPrice, String artistName, long artistSdiId) {
		
		// A null or empty title is rejected here, but the no-argument constructor and
		// setTitleOrName bypass this check.
		if (titleOrName == null || titleOrName.length() == 0) {
			throw new IllegalStateException("Can't create result with no text");
		}
		
		// Only 0, 1 and 2 are accepted; setEntityType does not repeat this range check, so later
		// values may fall outside it.
		if (entityType < 0 || entityType > 2) {
			throw new IllegalStateException("Type must be an album, artist or track");
		}
		
		this.titleOrName = titleOrName;
		this.trackVersion = trackVersion;
		this.sdiId = sdiId;
		this.type = type;
		this.entityType = entityType;
		this.localId = localId;
		this.releaseId = releaseId;
		this.releaseSdiId = releaseSdiId;
		this.artistImageUrl = artistImageUrl;
		this.releaseTitleOrArtistName = releaseTitleOrArtistName;
		this.releaseVersion = releaseVersion;
		this.releaseImageUrl = releaseImageUrl;
		this.duration = duration;
		this.price = price;
		this.formattedPrice = formattedPrice;
		this.releaseDate = releaseDate;
		this.artistName = artistName;
		this.artistSdiId = artistSdiId;
	}
	
	/**
	 * @return the titleOrName
	 */
	public String getTitleOrName() {
		return titleOrName;
	}

	/**
	 * @return the trackVersion
	 */
	public String getTrackVersion() {
		return trackVersion;
	}
	
	/**
	 * @param trackVersion the trackVersion to set
	 */
	public void setTrackVersion(String trackVersion) {
		this.trackVersion = trackVersion;
	}

	/**
	 * @return the sdiId
	 */
	public long getSdiId() {
		return sdiId;
	}

	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}

	/**
	 * @return the localId
	 */
	public long getLocalId() {
		return localId;
	}

	/**
	 * @return the releaseId
	 */
	public long getReleaseId() {
		return releaseId;
	}
	
	/**
	 * @return the releaseSdiId
	 */
	public long getReleaseSdiId() {
		return releaseSdiId;
	}

	/**
	 * @return the entityType
	 */
	public int getEntityType() {
		return entityType;
	}

	/**
	 * @return the releaseTitleOrArtistName
	 */
	public String getReleaseTitleOrArtistName() {
		return releaseTitleOrArtistName;
	}

	/**
	 * @return the duration
	 */
	public String getDuration() {
		return duration;
	}

	/**
	 * @return the price
	 */
	public String getPrice() {
		return price;
	}

	/**
	 * @return the releaseDate
	 */
	public String getReleaseDate() {
		return releaseDate;
	}

	/**
	 * @return the buySelected
	 */
	public boolean isBuySelected() {
		return buySelected;
	}

	/**
	 * @param buySelected the buySelected to set
	 */
	public void setBuySelected(boolean buySelected) {
		this.buySelected = buySelected;
	}

	/**
	 * @return the formattedPrice
	 */
	public String getFormattedPrice() {
		return formattedPrice;
	}
	
	/**
	 * @return the artistName
	 */
	public String getArtistName() {
		return artistName;
	}
	
	/**
	 * @param artistName the artistName to set
	 */
	public void setArtistName(String artistName) {
		this.artistName = artistName;
	}

	/**
	 * @return the artistSdiId
	 */
	public long getArtistSdiId() {
		return artistSdiId;
	}

	/**
	 * @param artistSdiId the artistSdiId to set
	 */
	public void setArtistSdiId(long artistSdiId) {
		this.artistSdiId = artistSdiId;
	}

	/**
	 * @param price the price to set
	 */
	public void setPrice(String price) {
		this.price = price;
	}

	/**
	 * @param formattedPrice the formattedPrice to set
	 */
	public void setFormattedPrice(String formattedPrice) {
		this.formattedPrice = formattedPrice;
	}

	/**
	 * @return the artistImageUrl
	 */
	public String getArtistImageUrl() {
		return artistImageUrl;
	}

	/**
	 * @return the releaseImageUrl
	 */
	public String getReleaseImageUrl() {
		return releaseImageUrl;
	}

	/**
	 * @param titleOrName the titleOrName to set
	 */
	public void setTitleOrName(String titleOrName) {
		// No emptiness check here, unlike the full constructor, so a null title can be stored
		// after construction.
		this.titleOrName = titleOrName;
	}

	/**
	 * @param sdiId the sdiId to set
	 */
	public void setSdiId(long sdiId) {
		this.sdiId = sdiId;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * @param entityType the entityType to set
	 */
	public void setEntityType(int entityType) {
		// Unlike the constructor, this accepts any int, including values outside 0 to 2.
		this.entityType = entityType;
	}

	/**
	 * @param localId the localId to set
	 */
	public void setLocalId(long localId) {
		this.localId = localId;
	}

	/**
	 * @param releaseId the releaseId to set
	 */
	public void setReleaseId(long releaseId) {
		this.releaseId = releaseId;
	}

	/**
	 * @param releaseSdiId the releaseSdiId to set
	 */
	public void setReleaseSdiId(long releaseSdiId) {
		this.releaseSdiId = releaseSdiId;
	}

	/**
	 * @param artistImageUrl the artistImageUrl to set
	 */
	public void setArtistImageUrl(String artistImageUrl) {
		this.artistImageUrl = artistImageUrl;
	}

	/**
	 * @param releaseTitleOrArtistName the releaseTitleOrArtistName to set
	 */
	public void setReleaseTitleOrArtistName(String releaseTitleOrArtistName) {
		this.releaseTitleOrArtistName = releaseTitleOrArtistName;
	}
	
	/**
	 * @return the releaseVersion
	 */
	public String getReleaseVersion() {
		return releaseVersion;
	}

	/**
	 * @param releaseVersion the releaseVersion to set
	 */
	public void setReleaseVersion(String releaseVersion) {
		this.releaseVersion = releaseVersion;
	}

	/**
	 * @param releaseImageUrl the releaseImageUrl to set
	 */
	public void setReleaseImageUrl(String releaseImageUrl) {
		this.releaseImageUrl = releaseImageUrl;
	}

	/**
	 * @param duration the duration to set
	 */
	public void setDuration(String duration) {
		this.duration = duration;
	}

	/**
	 * @param releaseDate the releaseDate to set
	 */
	public void setReleaseDate(String releaseDate) {
		this.releaseDate = releaseDate;
	}

	/**
	 * @return the shareUrl
	 */
	public String getShareUrl() {
		return shareUrl;
	}

	/**
	 * @param shareUrl the shareUrl to set
	 */
	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}
}
