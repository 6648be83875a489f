/*
 * Read-only view of one purchased track in the locker. It carries a purchase id next to the
 * track's own id, a purchase date and the remaining download count.
 */
package uk.co.braratra.commons.model.object.locker;

import java.util.Calendar;
import java.util.List;

//##############################################################################

public interface SCMLockerTrack
{
	long getPurchaseSdiId();
	long getSdiId();
	String getTitle();
	String getVersion();
	Calendar getPurchaseDate();
	SCMLockerArtist getArtist();
	int getDuration();
	int getTrackNumber();
	boolean isCompleteAlbumPurchase();
	int getRemainingDownloadCount();
	/**
	 * Each entry pairs a URL with the file format it serves, so one track can offer several
	 * formats.
	 */
	List<? extends SCMLockerTrackDownloadUrl> getDownloadUrls();
}

//##############################################################################
