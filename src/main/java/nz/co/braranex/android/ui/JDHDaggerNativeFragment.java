/*
 * Framework (non-support) fragment that injects itself from the graph found through its attaching
 * activity.
 */
package nz.co.braranex.android.ui;

import android.app.Activity;
import android.app.Fragment;

import nz.co.braranex.android.util.JDHInjectUtil;

public class JDHDaggerNativeFragment extends Fragment {
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		JDHInjectUtil.inject(activity, this);
	}
	
}
