package uk.co.braratra.android.library.ui.helper;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.SDIRelease;

/**
 * An interface encapsulating the contract between all purchasable Release objects.
 * This interface contains methods for display ({@link #getArtistName()}, {@link #getTitle()}, {@link #getLabel()},
 * {@link #getVersion()}, {@link #getReleaseDate()}, {@link #getImageUrl()}, {@link #getTrackCount()}), locker-related
 * ({@link #isInLocker()}), and purchasability ({@link #isPurchasable()},
 * {@link #getPrice()}, {@link #getFormattedPrice()}, {@link #getRetailPrice()}, {@link #getFormattedRetailPrice()},
 * {@link #getCurrencyCode()}, {@link #getOnSale()}, {@link #isDisplayPriceFree()}).
 *
 * @see SDIPurchasableItem
 * @see SDIRelease
 */
public interface SDIPurchasableRelease extends SDIPurchasableItem, SDISharableRelease, Serializable {

	/*
	 * getter methods
	 */

	/**
	 * gets the main artist name.
     * 
     * @return the main artist name
     */
    public String getArtistName();
    
    /**
     * gets the main artist identifier.
     * 
     * @return the main artist identifier
     */
    public long getArtistSdiId();
    
    /**
     * get the explicit state of the release.
     * 
     * @return whether the release is explicit
     */
    public Boolean getExplicit();
    
	/**
	 * gets the formats pertaining to the release.
	 * 
	 * @return the formats list
	 */
	public List<SDIFormat> getFormats();
	
	/**
	 * gets the cover image to use.
	 * 
	 * @return the URL of the cover image
	 */
	public String getImageUrl();
	
	/**
	 * gets the cache state of the locker release.
	 * 
	 * @return the locker release cache state
	 */
	public SDIRelease.CacheState getLockerReleaseCacheState();
	
	/**
	 * gets the record label.
     * 
     * @return the label name
	 */
	public String getLabel();

	/**
	 * get the locker release ID.
	 * 
	 * @return the locker release ID
	 */
	public long getLockerReleaseId();

	/**
	 * gets the release date as a date.
	 * 
	 * @return the release date
	 * 
	 * @see #getReleaseDate()
	 */
	public Date getReleaseDateDate();
	
	/**
	 * gets the release date, formatted as a raw string.
     * 
     * @return the raw release date
	 */
	public String getReleaseDate();
	
	/**
	 * gets the release SDI ID.
	 * 
	 * @return the release ID
	 */
	public long getSdiId();

	/**
	 * gets the release title.
	 * 
	 * @return the release title
	 */
	public String getTitle();

	/**
	 * gets the track count for the release.
	 * 
	 * @return the release's track count
	 */
	public int getTrackCount();
	
	/**
	 * sets the track count value.
	 * 
	 * @param trackCount the track count value to set
	 */
	public void setTrackCount(int trackCount);

	/**
	 * gets the release's version.
     * 
     * @return the release's version
	 */
	public String getVersion();
	
	/**
	 * gets whether or not the release is currently in the locker.
	 * 
	 * @return whether the release is in the locker
	 */
	public boolean isInLocker();

	/**
	 * gets whether the locker release cache state is downloaded.
	 * 
	 * @return whether the locker release cache state is downloaded
	 */
	public boolean isLockerReleaseCacheStateDownloaded();

	/**
	 * gets whether the locker release is fully purchased.
	 *
	 * @return whether the release is fully purchased
	 */
	public boolean isLockerReleaseFullyPurchased();

}
