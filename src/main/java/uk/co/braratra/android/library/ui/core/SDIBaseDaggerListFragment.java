/*
 * List fragment base whose setInitialSavedState swallows an IllegalStateException from its
 * superclass, so the state is simply left unapplied.
 */
package uk.co.braratra.android.library.ui.core;

import android.support.v4.app.Fragment;

import nz.co.braranex.android.ui.JDHDaggerListFragment;

public class SDIBaseDaggerListFragment extends JDHDaggerListFragment {

	@Override
	public void setInitialSavedState(Fragment.SavedState state) {
		try {
			super.setInitialSavedState(state);
		} catch (IllegalStateException e) {
			// Ignored
		}
	}
}
