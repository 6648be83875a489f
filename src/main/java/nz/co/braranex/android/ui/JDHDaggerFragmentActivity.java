/*
 * Base fragment activity that builds a Dagger ObjectGraph from the base context's graph plus any
 * modules returned by getDaggerModules. It injects itself and its static fields before
 * super.onCreate runs. It then acts as the graph provider for its fragments and contexts until
 * onDestroy nulls the graph.
 */
package nz.co.braranex.android.ui;

import android.os.Bundle;

import dagger.ObjectGraph;

import nz.co.braranex.android.application.JDHDaggerGraphProvider;
import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.app.JSAFragmentActivity;

public abstract class JDHDaggerFragmentActivity extends JSAFragmentActivity implements JDHDaggerGraphProvider {

	private ObjectGraph mObjectGraph;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, so fragments that are restored and attached during the
		// superclass onCreate can already find this graph.
		mObjectGraph = createObjectGraph(getDaggerModules());
		mObjectGraph.inject(this);
		mObjectGraph.injectStatics();
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		mObjectGraph = null;
	}
	
	protected ObjectGraph createObjectGraph(Object[] modules) {
		ObjectGraph baseObjectGraph = JDHInjectUtil.getObjectGraph(getBaseContext());
		// With no extra modules this activity shares the base graph object rather than a child
		// graph.
		if(modules.length == 0) {
			return baseObjectGraph;
		}
		return baseObjectGraph.plus(modules);
	}
	
	public ObjectGraph getObjectGraph() {
		return mObjectGraph;
	}
	
	protected Object[] getDaggerModules() {
		return new Object[0];
	}
	
}
