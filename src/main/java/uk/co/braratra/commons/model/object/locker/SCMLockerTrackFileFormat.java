/*
 * Describes one downloadable file format by id, format name, bitrate and whether it is DRM-free.
 */
package uk.co.braratra.commons.model.object.locker;

//##############################################################################

public interface SCMLockerTrackFileFormat
{
	long getSdiId();
	String getFileFormat();
	int getBitrate();
	boolean isDrmFree();
}

//##############################################################################
