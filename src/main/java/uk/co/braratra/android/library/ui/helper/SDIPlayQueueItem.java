/*
 * Abstract playable item that also lets callers set the locker track and release ids; concrete
 * subclasses supply all the other methods.
 */
package uk.co.braratra.android.library.ui.helper;

import nz.co.meldavia.android.proguard.JSAKeepNames;

/**
 * Represents a playable item.
 */
@JSAKeepNames
public abstract class SDIPlayQueueItem implements SDIPlayableItem {

	private static final long serialVersionUID = -4259082263618282714L;

	public abstract void setLockerTrackId(final long lockerTrackId);

    public abstract void setLockerReleaseId(final long lockerReleaseId);
}
