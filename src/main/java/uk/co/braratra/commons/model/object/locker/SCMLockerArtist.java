/*
 * Read-only view of an artist in the locker: a numeric id, a name and the form of the name as it
 * appears.
 */
package uk.co.braratra.commons.model.object.locker;

//##############################################################################

public interface SCMLockerArtist
{
	long getSdiId();
	String getName();
	String getNameAppearsAs();
}

//##############################################################################
