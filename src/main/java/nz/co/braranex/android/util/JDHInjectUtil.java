/*
 * Static helpers that find the Dagger graph for a Context and use it to inject objects or fetch
 * instances. getGraphProvider is the shared lookup: the context itself, then each base context
 * down a chain of ContextWrappers, then the application context. inject, getGraphObject and
 * getGraphObjectOrDefault throw when no provider or graph is found. inject and getGraphObject add
 * the provider and the original context to Dagger's error messages.
 */
package nz.co.braranex.android.util;

import android.content.Context;
import android.content.ContextWrapper;

import dagger.ObjectGraph;

import nz.co.braranex.android.application.JDHDaggerGraphProvider;

public class JDHInjectUtil {
	
	public static void inject(Context context, Object object) {
		if(context == null) {
			throw new NullPointerException("context cannot be null");
		}
		
		if(object == null) {
			throw new NullPointerException("object cannot be null");
		}
		
		final JDHDaggerGraphProvider provider = getGraphProvider(context);
		if(provider == null) {
			throw new IllegalArgumentException("context or application context must be dagger graph provider: " + context);
		}
		final ObjectGraph graph = provider.getObjectGraph();
		if(graph == null) {
			throw new IllegalArgumentException("graph from provider cannot be null: " + provider);
		}
		try {
			graph.inject(object);
		} catch(IllegalArgumentException e) {
			// The cause is kept and the message names the graph searched, so a missing binding can
			// be traced to the right provider.
			throw new IllegalArgumentException(e.getMessage() + " Graph provided by: " + provider + " from original context: " + context, e);
		}
	}
	
	/**
	 * A null context is rejected by getGraphProvider with a NullPointerException.
	 */
	public static <T> T getGraphObject(Context context, Class<T> type) {
		final JDHDaggerGraphProvider provider = getGraphProvider(context);
		if(provider == null) {
			throw new IllegalArgumentException("context or application context must be dagger graph provider: " + context);
		}
		final ObjectGraph graph = provider.getObjectGraph();
		if(graph == null) {
			throw new IllegalArgumentException("graph from provider cannot be null: " + provider);
		}
		try {
			return graph.get(type);
		} catch(IllegalArgumentException e) {
			throw new IllegalArgumentException(e.getMessage() + " Graph provided by: " + provider + " from original context: " + context, e);
		}
	}
	
	public static <T> T getGraphObjectOrDefault(Context context, Class<T> type, T defaultValue) {
		final JDHDaggerGraphProvider provider = getGraphProvider(context);
		if(provider == null) {
			throw new IllegalArgumentException("context or application context must be dagger graph provider: " + context);
		}
		final ObjectGraph graph = provider.getObjectGraph();
		if(graph == null) {
			throw new IllegalArgumentException("graph from provider cannot be null: " + provider);
		}
		try {
			return graph.get(type);
		} catch(IllegalArgumentException e) {
			// Only the lookup itself falls back; a missing provider or a null graph above still
			// throws.
			return defaultValue;
		}
	}
	
	/**
	 * A provider whose graph is null passes through here unchecked, unlike inject.
	 */
	public static ObjectGraph getObjectGraph(Context context) {
		if(context == null) {
			throw new NullPointerException("context cannot be null");
		}
		final JDHDaggerGraphProvider provider = getGraphProvider(context);
		if(provider == null) {
			throw new IllegalArgumentException("context or application context must be dagger graph provider: " + context);
		}
		return provider.getObjectGraph();
	}
	
	/**
	 * Example: a ContextThemeWrapper around a provider activity is not itself a provider, so the
	 * loop unwraps it once and returns the activity.
	 */
	public static JDHDaggerGraphProvider getGraphProvider(Context context) {
		if(context == null) {
			throw new NullPointerException("context cannot be null");
		}
		// The application is read up front because the loop reassigns context.
		JDHDaggerGraphProvider applicationContext = null;
		final Context application = context.getApplicationContext();
		if(application instanceof JDHDaggerGraphProvider) {
			applicationContext = (JDHDaggerGraphProvider) application;
		}
		while (!(context instanceof JDHDaggerGraphProvider)) {
			if (context instanceof ContextWrapper) {
				context = ((ContextWrapper) context).getBaseContext();
				continue;
			}
			// A non-wrapper that is not a provider ends the search with the application, or null
			// if it is not a provider either.
			return applicationContext;
		}
		return (JDHDaggerGraphProvider) context;
	}
	
}
