/*
 * Read-only view of a locker release that links one SCMLockerArtist to its locker tracks,
 * alongside descriptive text fields and an image URL.
 */
package uk.co.braratra.commons.model.object.locker;

import java.util.Calendar;
import java.util.List;

//##############################################################################

public interface SCMLockerRelease
{
	long getSdiId();
	String getType();
	String getTitle();
	String getVersion();
	Calendar getReleaseDate();
	SCMLockerArtist getArtist();
	/**
	 * The wildcard lets implementations return a list of their own track subtype; callers can read
	 * from it but cannot add to it.
	 */
	List<? extends SCMLockerTrack> getLockerTracks();
	String getImageUrl();
}

//##############################################################################
