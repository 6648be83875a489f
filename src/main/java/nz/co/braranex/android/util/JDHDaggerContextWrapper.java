/*
 * Context wrapper that carries its own Dagger graph. Because getGraphProvider checks a context
 * before unwrapping it, code handed this wrapper resolves injection here first. The graph is
 * either given directly or built by adding modules to the graph found from the wrapped context.
 */
package nz.co.braranex.android.util;

import android.content.Context;
import android.content.ContextWrapper;

import dagger.ObjectGraph;

import nz.co.braranex.android.application.JDHDaggerGraphProvider;

public class JDHDaggerContextWrapper extends ContextWrapper implements JDHDaggerGraphProvider {
	
	private ObjectGraph mObjectGraph;
	
	public JDHDaggerContextWrapper(Context context, ObjectGraph objectGraph) {
		super(context);
		mObjectGraph = objectGraph;
	}
	
	public JDHDaggerContextWrapper(Context context, Object[] modules) {
		super(context);
		final ObjectGraph baseGraph = JDHInjectUtil.getObjectGraph(context);
		// No modules means the wrapped context's graph is reused as is.
		if(modules.length == 0) {
			mObjectGraph = baseGraph;
		} else {
			mObjectGraph = baseGraph.plus(modules);
		}
	}
	
	@Override
	public ObjectGraph getObjectGraph() {
		return mObjectGraph;
	}
	
	/**
	 * Later lookups through this wrapper return the replacement graph.
	 */
	public void setObjectGraph(ObjectGraph objectGraph) {
		mObjectGraph = objectGraph;
	}
}
