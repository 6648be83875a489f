package nz.co.meldavia.android.model;

import android.content.Context;

import java.io.Serializable;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nz.co.meldavia.android.tuple.JSATuple;

/**
 * A model class.
 * The annotation {@link Event} can be used to
 * indicate fields and properties that trigger observation.
 *
 */
@Deprecated
public abstract class JSAModel extends JSAModelBaseSerialize implements Serializable
{
	private static final long serialVersionUID = -3782700165369705457L;
	
	/**
	 * Runtime retention is required because JSAEventMethodListener reads this annotation by
	 * reflection.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(value = { ElementType.METHOD })
	public static @interface EventMethod
	{
		String[] value();
	}
	
	@Retention(RetentionPolicy.RUNTIME)
	@Target(value = { ElementType.TYPE })
	public static @interface IgnoreEventMethods
	{
		
	}
	
	/**
	 * Source retention only, so this annotation cannot be read at run time.
	 */
	@Retention(RetentionPolicy.SOURCE)
	@SuppressWarnings("javadoc")
	@Target(value = { ElementType.FIELD, ElementType.METHOD })
	public static @interface Event
	{
		String[] value();
	}
	
	/**
	 * @param context
	 *            the context to use
	 */
	public JSAModel(Context context)
	{
		super(context);
	}
	
	/**
	 * Prefer overriding {@link #onLoadModelInto(JSAModel, Set)} for
	 * subclasses of this class.
	 */
	@Override
	protected final List<JSATuple<String, Object>> onLoadModelInto(JSAModelBaseSerialize newModelState,
			Set<String> remainingPersistentData)
	{
		// The cast assumes every model state passed in is a JSAModel.
		final List<JSATuple<String, Object>> propertyData =
				onLoadModelInto((JSAModel)newModelState, remainingPersistentData);
		
		// A null from the subclass hook falls back to the base loading; an empty list does not.
		if (propertyData == null)
			return super.onLoadModelInto(newModelState, remainingPersistentData);
		else
			return propertyData;
	}
	
	/**
	 * Hook for restoring model state from implementation specific persistent
	 * data.
	 * 
	 * @param newModelState
	 *            the new model state to be loaded into
	 * @param persistentData
	 *            implementation specific data to restore
	 * @return a list of {@link JSATuple} containing model property keys and
	 *         values, or {@code null} (the default) to fall back to the
	 *         superclass handling
	 */
	protected List<JSATuple<String, Object>> onLoadModelInto(JSAModel newModelState, Set<String> persistentData)
	{
		return null;
	}
	
	/**
	 * Static wrappers that let callers outside the model reach its load, save, reset and
	 * dispatch-listener methods.
	 */
	public static class Trojan
	{
		public static void loadModelInto(JSAModel toLoad, OnLoadModelIntoListener listener)
		{
			toLoad.loadModelInto(listener);
		}
		
		public static void loadModelIntoBackground(JSAModel toLoad, OnLoadModelIntoListener listener)
		{
			toLoad.loadModelIntoBackground(listener);
		}
		
		public static void loadModelIntoBackground(JSAModel toLoad, long delay, OnLoadModelIntoListener listener)
		{
			toLoad.loadModelIntoBackground(delay, listener);
		}
		
		public static void saveModel(JSAModel toSave, OnSaveModelListener listener)
		{
			toSave.saveModel(listener);
		}
		
		public static void resetPersistentData(JSAModel toReset)
		{
			toReset.resetPersistentData();
		}
		
		public static void resetPersistentData(JSAModel toReset, Set<String> staticDataToIgnore)
		{
			toReset.resetPersistentData(staticDataToIgnore);
		}
		
		public static void registerEventDispatchListener(JSAModel model, EventDispatchListener listener)
		{
			model.registerEventDispatchListener(listener);
		}
		
		public static void unregisterEventDispatchListener(JSAModel model, EventDispatchListener listener)
		{
			model.unregisterEventDispatchListener(listener);
		}
		
		public static boolean runOnBackgroundThread(JSAModel model, Runnable r)
		{
			return model.runOnBackgroundThread(r);
		}
	}
	
	/**
	 * Collects the names of dispatched properties; a property dispatched more than once is kept
	 * once.
	 */
	public static class SimpleEventDispatchListener implements EventDispatchListener
	{
		private final Set<String> mDispatchedEvents = new HashSet<String>();
		
		@Override
		public void addDispatchedEvent(String property)
		{
			mDispatchedEvents.add(property);
		}
		
		@Override
		public Set<String> getDispatchedEvents()
		{
			// Returns the live set, so later dispatches show up in it.
			return mDispatchedEvents;
		}
	}
}
