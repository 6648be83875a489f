/*
 * Base fragment whose setInitialSavedState swallows any IllegalStateException from its superclass,
 * leaving that state unapplied instead of failing the caller.
 */
package uk.co.braratra.android.library.ui.core;

import android.support.v4.app.Fragment;

import nz.co.braranex.android.ui.JDHDaggerSupportFragment;

public class SDIBaseDaggerFragment extends JDHDaggerSupportFragment {

	@Override
	public void setInitialSavedState(Fragment.SavedState state) {
		try {
			super.setInitialSavedState(state);
		} catch (IllegalStateException e) {
			// Ignored
		}
	}
}
