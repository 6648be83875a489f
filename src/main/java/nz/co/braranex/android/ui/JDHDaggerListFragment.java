/*
 * List fragment that injects itself from the graph found through the activity passed to onAttach,
 * once the superclass attach has run.
 */
package nz.co.braranex.android.ui;

import android.app.Activity;
import android.support.v4.app.ListFragment;

import nz.co.braranex.android.util.JDHInjectUtil;

public class JDHDaggerListFragment extends ListFragment {
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		JDHInjectUtil.inject(activity, this);
	}
	
}
