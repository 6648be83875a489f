/*
 * Support fragment that builds a holder of type B on attach and injects it from the graph found
 * through the activity.
 */
package nz.co.braranex.android.ui.fast;

import android.app.Activity;
import android.support.v4.app.Fragment;

import nz.co.braranex.android.util.JDHInjectUtil;

public abstract class JDHFastDaggerSupportFragment<B> extends Fragment {
	
	private B mDependencyBucket;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mDependencyBucket = createDependencyBucket();
		JDHInjectUtil.inject(activity, mDependencyBucket);
	}
	
	/**
	 * Null until onAttach; each attach replaces it.
	 */
	protected final B getDependencyBucket() {
		return mDependencyBucket;
	}
	
	protected abstract B createDependencyBucket();
	
}
