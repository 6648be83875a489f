/*
 * Base activity that builds a Dagger ObjectGraph before the superclass onCreate runs, injects
 * itself and its static fields from that graph, and then serves the graph to other code as a
 * JDHDaggerGraphProvider until onDestroy clears it. Subclasses add their own bindings by
 * overriding getDaggerModules, and createObjectGraph layers those onto the graph found from the
 * base context.
 */
package nz.co.braranex.android.ui;

import android.os.Bundle;

import dagger.ObjectGraph;

import nz.co.braranex.android.application.JDHDaggerGraphProvider;
import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.app.JSAActivity;

public abstract class JDHDaggerActivity extends JSAActivity implements JDHDaggerGraphProvider {
	
	private ObjectGraph mObjectGraph;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Injection runs before super.onCreate, so injected fields are already set when the
		// superclass onCreate runs.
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
		// An empty module array reuses the base graph itself instead of making a plus'd child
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
