/*
 * Fragment activity variant of the holder pattern. It layers getDaggerModules onto the base
 * context's graph, creates a B with createDependencyBucket and injects only that holder before
 * super.onCreate. The graph is served to fragments and contexts through getObjectGraph until
 * onDestroy sets it to null.
 */
package nz.co.braranex.android.ui.fast;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import dagger.ObjectGraph;

import nz.co.braranex.android.application.JDHDaggerGraphProvider;
import nz.co.braranex.android.util.JDHInjectUtil;

public abstract class JDHFastDaggerFragmentActivity<B> extends FragmentActivity implements JDHDaggerGraphProvider {
	
	private ObjectGraph mObjectGraph;
	private B mDependencyBucket;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mObjectGraph = createObjectGraph(getDaggerModules());
		// Created after the graph and before super.onCreate, so fragments restored by the
		// superclass onCreate can already read it through this activity.
		mDependencyBucket = createDependencyBucket();
		mObjectGraph.inject(mDependencyBucket);
		super.onCreate(savedInstanceState);
	}
	
	protected ObjectGraph createObjectGraph(Object[] modules) {
		final ObjectGraph baseGraph = JDHInjectUtil.getObjectGraph(getBaseContext());
		if(modules.length == 0) {
			return baseGraph;
		}
		return baseGraph.plus(modules);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		mObjectGraph = null;
	}
	
	public ObjectGraph getObjectGraph() {
		return mObjectGraph;
	}
	
	/**
	 * Returns null if called before onCreate.
	 */
	protected final B getDependencyBucket() {
		return mDependencyBucket;
	}
	
	protected abstract B createDependencyBucket();
	
	protected Object[] getDaggerModules() {
		return new Object[0];
	}
	
}
