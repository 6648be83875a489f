/*
 * Tracks whether locker tracks are being synced, and dispatches UPDATING with the new value
 * whenever the flag actually changes.
 */
package uk.co.braratra.android.library.model;

import nz.co.meldavia.android.model.JSAModel;
import nz.co.meldavia.android.model.JSAModelProxy;

public class SDILockerModel extends JSAModelProxy {

	private static final long serialVersionUID = 6227499137786795303L;

	public static final String UPDATING = "updating";

	private transient boolean mSyncingLockerTracks;

	public SDILockerModel(final JSAModel model) {
		super(model);
	}

	public boolean isSyncingLockerTracks() {
		return mSyncingLockerTracks;
	}

	public void setSyncingLockerTracks(final boolean syncingLockerTracks) {
		synchronized (getLock()) {
			// Setting the same value returns early, so no event is sent. The dispatch runs after
			// the lock is released.
			if (syncingLockerTracks == this.mSyncingLockerTracks) {
				return;
			}

			this.mSyncingLockerTracks = syncingLockerTracks;
		}

		dispatchEvent(UPDATING, syncingLockerTracks);
	}
}
