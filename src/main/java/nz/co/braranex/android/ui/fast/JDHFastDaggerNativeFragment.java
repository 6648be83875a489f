/*
 * Framework fragment that makes a new holder of type B in onAttach and fills it from the
 * activity's graph.
 */
package nz.co.braranex.android.ui.fast;

import android.app.Activity;
import android.app.Fragment;

import nz.co.braranex.android.util.JDHInjectUtil;

public abstract class JDHFastDaggerNativeFragment<B> extends Fragment {
	
	private B mDependencyBucket;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mDependencyBucket = createDependencyBucket();
		JDHInjectUtil.inject(activity, mDependencyBucket);
	}
	
	/**
	 * Null until onAttach has run at least once.
	 */
	protected final B getDependencyBucket() {
		return mDependencyBucket;
	}
	
	protected abstract B createDependencyBucket();
	
}
