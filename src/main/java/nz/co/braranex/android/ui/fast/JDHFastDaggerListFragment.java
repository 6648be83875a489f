/*
 * List fragment that creates a holder of type B on every attach and injects it from the attaching
 * activity's graph.
 */
package nz.co.braranex.android.ui.fast;

import android.app.Activity;
import android.support.v4.app.ListFragment;

import nz.co.braranex.android.util.JDHInjectUtil;

public abstract class JDHFastDaggerListFragment<B> extends ListFragment {
	
	private B mDependencyBucket;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mDependencyBucket = createDependencyBucket();
		JDHInjectUtil.inject(activity, mDependencyBucket);
	}
	
	/**
	 * Null before the first onAttach; replaced by a fresh holder on each later attach.
	 */
	protected final B getDependencyBucket() {
		return mDependencyBucket;
	}
	
	protected abstract B createDependencyBucket();
	
}
