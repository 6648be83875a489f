package uk.co.braratra.android.library.ui.core;

import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockListFragment;

public class SDIListFragment extends SherlockListFragment
{
	@Override
	public void setInitialSavedState(Fragment.SavedState state)
	{
		// An IllegalStateException from restoring state is swallowed, so the fragment starts
		// without that saved state.
		try
		{
			// restoring the saved state may throw; the state is dropped in that case
			super.setInitialSavedState(state);
		} catch(IllegalStateException e)
		{
			// silent
		}
	}
}
