/*
 * Deprecated support fragment that injects itself from the attaching activity's graph, right after
 * super.onAttach.
 */
package nz.co.braranex.android.ui;

import android.app.Activity;
import android.support.v4.app.Fragment;

import nz.co.braranex.android.util.JDHInjectUtil;

@Deprecated
public class JDHDaggerFragment extends Fragment {
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		JDHInjectUtil.inject(activity, this);
	}
	
}
