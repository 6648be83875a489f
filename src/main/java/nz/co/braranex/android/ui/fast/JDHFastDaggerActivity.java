/*
 * Base activity that builds a graph before super.onCreate but injects a separate holder of type B,
 * made by createDependencyBucket, instead of the activity itself. Static fields are not injected.
 * The graph stays reachable through getObjectGraph until onDestroy, and the holder stays for the
 * life of the activity.
 */
package nz.co.braranex.android.ui.fast;

import android.app.Activity;
import android.os.Bundle;

import dagger.ObjectGraph;

import nz.co.braranex.android.application.JDHDaggerGraphProvider;
import nz.co.braranex.android.util.JDHInjectUtil;

public abstract class JDHFastDaggerActivity<B> extends Activity implements JDHDaggerGraphProvider {
	
	private ObjectGraph mObjectGraph;
	private B mDependencyBucket;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mObjectGraph = createObjectGraph(getDaggerModules());
		// The holder is created on every onCreate, before injection, so a subclass's
		// createDependencyBucket must not expect injected values yet.
		mDependencyBucket = createDependencyBucket();
		mObjectGraph.inject(mDependencyBucket);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		mObjectGraph = null;
	}
	
	protected ObjectGraph createObjectGraph(Object[] modules) {
		final ObjectGraph baseGraph = JDHInjectUtil.getObjectGraph(getBaseContext());
		if(modules.length == 0) {
			return baseGraph;
		}
		return baseGraph.plus(modules);
	}
	
	public ObjectGraph getObjectGraph() {
		return mObjectGraph;
	}
	
	/**
	 * Null until onCreate has run.
	 */
	protected final B getDependencyBucket() {
		return mDependencyBucket;
	}
	
	protected abstract B createDependencyBucket();
	
	protected Object[] getDaggerModules() {
		return new Object[0];
	}
	
}
