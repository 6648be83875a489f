/*
 * Mutable holder for one track's catalogue data (title, version, artist, price, duration, disc and
 * track numbers, cover and media URLs), its selection, playback and loading flags, and its locker
 * and download status. Values go in through setters and come back through getters, with no checks
 * on them. isFree is the one derived value: it reads the raw and formatted prices together with an
 * application string resource.
 */
package uk.co.braratra.android.library.server;

import nz.co.meldavia.android.util.JSAObjectUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;

public class SDITrackListItem {
    
    /**
     * Fields are package-private, so classes in this package can read and write them without the
     * accessors.
     */
    boolean buySelected = false;
    
    boolean isPlaying = false;
    
    boolean isLoading = false;
    
    String mediaURL = null;
    
    String coverUrl = null;
    
    String title;
    
    String version;
    
    String trackArist;
    
    /**
     * Kept as text. isFree parses it with Double.parseDouble, so only a plain decimal such as 0 or
     * 1.29 can count as free there.
     */
    String price;
    
    /**
     * Starts at 0 when never set, unlike artistSdiId, id and releaseId, which start at -1.
     */
    long sdiId;
    
    boolean isSelected = false;
    
    String duration;
    
    String trackNumber;
    
    String discNumber;
    
    /**
     * Display form of the price; isFree compares it with the app's localised free string before it
     * looks at price.
     */
    String formattedPrice;

    long artistSdiId = -1;

    boolean inLocker = false;

    boolean downloaded = false;

    boolean inDownloadQueue = false;

    long id = -1;

    long releaseId = -1;

    long downloadDate = 0;

    boolean hasMultipleArtists = false;

    public boolean hasMultipleArtists() {
        return hasMultipleArtists;
    }

    public void setHasMultipleArtists(boolean hasMultipleArtists) {
        this.hasMultipleArtists = hasMultipleArtists;
    }

    public String getTitle() {
        return title;
    }
    
    public String getVersion() {
        return version;
    }
    
    public void setVersion(String version) {
        this.version = version;
    }

    public String getPrice() {
        return price;
    }

    public long getSdiId() {
        return sdiId;
    }
    
    public String getTrackArist() {
        return trackArist;
    }
    
    public void setTrackArist(String trackArist) {
        this.trackArist = trackArist;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setSdiId(long sdiId) {
        this.sdiId = sdiId;
    }

    public String getDuration() {
        return duration;
    }
    
    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getTrackNumber() {
        return trackNumber;
    }

    public void setTrackNumber(String trackNumber) {
        this.trackNumber = trackNumber;
    }

    public String getDiscNumber() {
        return discNumber;
    }

    public void setDiscNumber(String discNumber) {
        this.discNumber = discNumber;
    }
    
    public boolean isBuySelected() {
        return buySelected;
    }
    
    public void setBuySelected(boolean buySelected) {
        this.buySelected = buySelected;
    }
    
    public String getFormattedPrice() {
        return formattedPrice;
    }
    
    public void setFormattedPrice(String formattedPrice) {
        this.formattedPrice = formattedPrice;
    }
    
    public boolean isPlaying() {
        return isPlaying;
    }
    
    public void setPlaying(boolean isPlaying) {
        this.isPlaying = isPlaying;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    public String getMediaURL() {
        return mediaURL;
    }

    public void setMediaURL(String mediaURL) {
        this.mediaURL = mediaURL;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
    
    public boolean isInLocker() {
        return inLocker;
    }

    public void setInLocker(boolean inLocker) {
        this.inLocker = inLocker;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isInDownloadQueue() {
        return inDownloadQueue;
    }

    public void setInDownloadQueue(boolean inDownloadQueue) {
        this.inDownloadQueue = inDownloadQueue;
    }

    public long getReleaseId() {
        return releaseId;
    }

    public void setReleaseId(long releaseId) {
        this.releaseId = releaseId;
    }

    public long getDownloadDate() {
        return downloadDate;
    }

    public void setDownloadDate(long downloadDate) {
        this.downloadDate = downloadDate;
    }

    public long getArtistSdiId() {
        return artistSdiId;
    }

    public void setArtistSdiId(long artistSdiId) {
        this.artistSdiId = artistSdiId;
    }

    /**
     * True when formattedPrice equals the free string, or else when price parses to zero. Because
     * of the short-circuit, a matching formattedPrice means price is never parsed. For example,
     * price 0.00 parses to 0.0 and gives true, while 1.29 gives false. A null price makes
     * parseDouble throw NullPointerException and a non-numeric one NumberFormatException; both are
     * caught and give false.
     */
    public boolean isFree(){
        try {
            // A failure in the application or resource lookup also ends in the catch below.
            if (JSAObjectUtil.equals(formattedPrice, SDIApplication.getApplication().getApplicationContext().getString(R.string.free)) || Double.parseDouble(price) == 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }
}
