/*
 * Fans each property change event out to registered listeners and to methods those listeners mark
 * with the EventMethod annotation. On registration, the listener's own declared methods are
 * scanned by reflection for ones whose names start with "onEvent", that carry the annotation and
 * that take a single JSAPropertyChangeEvent; these are indexed by the property names the
 * annotation lists. When an event arrives, a snapshot of the per-listener containers is taken
 * under the instance lock and delivered outside it. Each container calls the listener's plain
 * onEvent unless an annotated method named exactly onEvent exists, then invokes the methods
 * indexed under the event's property name. This class refers to listeners only weakly, so a
 * collected listener simply stops receiving events.
 */
package nz.co.meldavia.android.model;

import java.lang.annotation.Annotation;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import nz.co.meldavia.android.event.JSACompositeEventListener;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.log.JSAAndroidLogger;

/**
 * 
 * Allows listening to multiple property event method.
 *
 */
@Deprecated
public class JSAEventMethodListener extends JSACompositeEventListener<JSAPropertyChangeEvent>
{
	private static final String TAG = "JSAEventMethodListener";
	
	/**
	 * Keyed by listener so unregisterListener can drop its container; WeakHashMap entries also
	 * vanish once a listener is otherwise unreachable.
	 */
	private final Map<JSAOnEventListener<JSAPropertyChangeEvent>, ModelEventMethodContainer> mContainerMap = 
			new WeakHashMap<JSAOnEventListener<JSAPropertyChangeEvent>, JSAEventMethodListener.ModelEventMethodContainer>();
	
	private static class ModelEventMethodContainer
	{
		private static final String ON_EVENT_PREFIX = "onEvent";
		/**
		 * Equals the length of ON_EVENT_PREFIX, so a name of this length that starts with the
		 * prefix is exactly "onEvent".
		 */
		private static final int ON_EVENT_METHOD_NAME_LENGTH = 7;
		
		private final WeakReference<JSAOnEventListener<JSAPropertyChangeEvent>> mListener;
		
		private final Map<String, List<Method>> mEventMethodMap;
		private final boolean mIsOnEventAnnotated;
		
		private ModelEventMethodContainer(JSAOnEventListener<JSAPropertyChangeEvent> listener)
		{
			if (listener == null)
				throw new IllegalArgumentException();
			
			mEventMethodMap = new HashMap<String, List<Method>>();
			
			mListener = new WeakReference<JSAOnEventListener<JSAPropertyChangeEvent>>(listener);
			
			final Annotation ignoreEventAnnotation = listener.getClass().getAnnotation(JSAModel.IgnoreEventMethods.class);
			
			// With IgnoreEventMethods on the class nothing is scanned, so the map stays empty and
			// only the plain onEvent call is made; getDeclaredMethods sees no inherited methods.
			final Method[] methods = (ignoreEventAnnotation != null) ? new Method[]{} : listener.getClass().getDeclaredMethods();
			
			boolean isOnEventAnnotated = false;
			
			for (final Method m : methods)
			{
				if (m.getName().startsWith(ON_EVENT_PREFIX))
				{
					final JSAModel.EventMethod eventMethodAnnotation = m.getAnnotation(JSAModel.EventMethod.class);
					
					if (eventMethodAnnotation != null)
					{
						// Annotating onEvent itself turns off the unconditional listener.onEvent
						// call below, so it then runs only for the properties its annotation
						// lists.
						if (m.getName().length() == ON_EVENT_METHOD_NAME_LENGTH)
							isOnEventAnnotated = true;
						
						addAnnotatedMethodToMap(m, eventMethodAnnotation);
					}
				}
			}
			
			mIsOnEventAnnotated = isOnEventAnnotated;
		}
		
		private void addAnnotatedMethodToMap(Method m, JSAModel.EventMethod eventMethodAnnotation)
		{
			if (m == null || eventMethodAnnotation == null)
				throw new IllegalArgumentException();
			
			final Class<?>[] parameterTypes = m.getParameterTypes();
			
			// The parameter must be exactly JSAPropertyChangeEvent; a subclass or supertype
			// parameter fails equals and the method is only logged.
			final boolean isValid = (parameterTypes.length == 1 && parameterTypes[0].equals(JSAPropertyChangeEvent.class));
			
			if (isValid)
			{
				// Lets private annotated methods be invoked later through reflection.
				m.setAccessible(true);
				
				// A method is added once per listed name, so listing the same name twice, as in
				// {"a", "a"}, puts it in the list twice and it runs twice per event.
				for (final String p : eventMethodAnnotation.value())
				{
					final List<Method> eventMethods = mEventMethodMap.get(p);
					
					if (eventMethods != null)
					{
						eventMethods.add(m);
					}
					else
					{
						final List<Method> methods = new ArrayList<Method>();
						
						methods.add(m);
						
						mEventMethodMap.put(p, methods);
					}
				}
			}
			else
			{
				JSAAndroidLogger.instance().w(
						TAG,
						"the method " + m.getName() + " has an invalid signature for @EventMethod annotation");
			}
		}
		
		private void onEvent(JSAPropertyChangeEvent event)
		{
			// The container outlives nothing useful once the listener is collected; delivery just
			// stops.
			final JSAOnEventListener<JSAPropertyChangeEvent> listener = mListener.get();
			
			if (listener == null)
				return;
			
			if (!mIsOnEventAnnotated)
				listener.onEvent(event);// only fire in case onEvent() is not annotated
			
			final List<Method> methods = mEventMethodMap.get(event.getPropertyName());
			
			if (methods == null)
				return;
			
			// A failure in one method is logged and the remaining methods still run;
			// InvocationTargetException wraps what the listener's method itself threw.
			for (final Method m : methods)
			{
				try
				{
					m.invoke(listener, event);
				}
				catch (IllegalArgumentException e)
				{
					logOnEventException(e, m);
				}
				catch (IllegalAccessException e)
				{
					logOnEventException(e, m);
				}
				catch (InvocationTargetException e)
				{
					logOnEventException(e, m);
				}
			}
		}
		
		private void logOnEventException(Exception e, Method m)
		{
			final JSAOnEventListener<JSAPropertyChangeEvent> listener = mListener.get();
			
			final String listenerName = (listener != null) ? listener.getClass().getSimpleName() : " nulled reference";
			
			JSAAndroidLogger.instance().e(
					TAG,
					"error invoking annotated event method " + m.getName() + " on object " + listenerName,
					e);
		}
	}
	
	@Override
	public synchronized boolean registerListener(JSAOnEventListener<JSAPropertyChangeEvent> listener, boolean preventDuplicate)
	{
		if (!super.registerListener(listener, preventDuplicate))
			return false;
		
		// Runs only after the superclass accepted the listener; put replaces any earlier
		// container, keeping at most one per listener.
		mContainerMap.put(listener, new ModelEventMethodContainer(listener));
		
		return true;
	}
	
	@Override
	public synchronized boolean unregisterListener(JSAOnEventListener<JSAPropertyChangeEvent> listener)
	{
		if (!super.unregisterListener(listener))
			return false;
		
		mContainerMap.remove(listener);
		
		return true;
	}
	
	@Override
	public void onEvent(JSAPropertyChangeEvent event)
	{
		final List<ModelEventMethodContainer> containers;
		
		synchronized (this)
		{
			// Copying under the lock lets handlers register or unregister listeners during
			// delivery without changing the collection being iterated.
			containers = new ArrayList<ModelEventMethodContainer>(mContainerMap.values());
		}
		
		// deliver outside the lock, on a snapshot of the containers
		for (final ModelEventMethodContainer c : containers)
			c.onEvent(event);
		
	}
}
