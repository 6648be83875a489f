/*
 * Pairs a download URL for a locker track with the SCMLockerTrackFileFormat of the file it serves.
 */
package uk.co.braratra.commons.model.object.locker;

//##############################################################################

public interface SCMLockerTrackDownloadUrl
{
	String getUrl();
	SCMLockerTrackFileFormat getFileFormat();
}

//##############################################################################
