/*
 * Support-library fragment that injects itself from the graph found through the attaching activity
 * in onAttach.
 */
package nz.co.braranex.android.ui;

import android.app.Activity;
import android.support.v4.app.Fragment;

import nz.co.braranex.android.util.JDHInjectUtil;

public class JDHDaggerSupportFragment extends Fragment {
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		JDHInjectUtil.inject(activity, this);
	}
	
}
