/*
 * Support Fragment whose setInitialSavedState swallows IllegalStateException, so a failed restore
 * leaves the fragment unchanged.
 */
package uk.co.braratra.android.library.ui.core;

import android.support.v4.app.Fragment;

public class SDIBaseFragment extends Fragment {

	@Override
	public void setInitialSavedState(Fragment.SavedState state) {
		try {
			super.setInitialSavedState(state);
		} catch (IllegalStateException e) {
		}
	}
}
