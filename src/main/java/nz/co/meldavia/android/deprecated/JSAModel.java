/*
 * Lets property-change listeners receive events through annotated methods chosen by property name.
 * When ModelEventListener accepts a listener, a container scans that class's own declared methods
 * whose names start with onEvent and carry EventMethod, mapping each listed name to its methods.
 * On every event the composite copies its containers under its lock and dispatches outside it.
 * Each container calls the listener's plain onEvent unless that method is itself annotated, then
 * invokes by reflection the methods registered for the event's property name. Listeners are held
 * weakly, so a collected listener is skipped.
 */
package nz.co.meldavia.android.deprecated;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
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
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * a model whose listeners may declare annotated onEvent... methods that are invoked for specific property names
 */
@Deprecated
public abstract class JSAModel extends JSAModelBase
{

	/**
	 * indicates that the method is an event method
	 */
	@Target(value = ElementType.METHOD)
	@Retention(value = RetentionPolicy.SOURCE)
	public static @interface Event
	{
	}

	/**
	 * Read at runtime from the listener's own class; when present, no annotated methods are
	 * registered and only the plain onEvent is called.
	 */
	@Target(value = ElementType.TYPE)
	@Retention(value = RetentionPolicy.RUNTIME)
	public static @interface IgnoreEventMethods
	{
	}

	/**
	 * Runtime retention lets the container find this through reflection, whereas Event has source
	 * retention and is not visible at runtime.
	 */
	@Target(value = ElementType.METHOD)
	@Retention(value = RetentionPolicy.RUNTIME)
	public static @interface EventMethod
	{
		public String[] eventNames();
	}

	public static class Trojan
	{
	}

	private static class ModelEventMethodContainer
	{

		/**
		 * Weak, so the container does not keep its listener alive; dispatch does nothing once the
		 * listener is collected.
		 */
		private final WeakReference<JSAOnEventListener<JSAPropertyChangeEvent>> listenerRef;
		private final Map<String, List<Method>> methodsByEvent;
		/**
		 * True when the method named exactly onEvent is annotated; dispatch then stops calling it
		 * for every event.
		 */
		private final boolean plainOnEventAnnotated;

		private ModelEventMethodContainer(JSAOnEventListener<JSAPropertyChangeEvent> listener)
		{
			if (listener == null)
				throw new IllegalArgumentException();

			methodsByEvent = new HashMap<String, List<Method>>();
			listenerRef = new WeakReference<JSAOnEventListener<JSAPropertyChangeEvent>>(listener);

			boolean plainOnEventAnnotated = false;

			// if the class has been marked as "ignore annotated methods", use an empty array so none are registered
			boolean ignoreAnnotatedMethods = (listener.getClass().getAnnotation(IgnoreEventMethods.class) != null);
			// getDeclaredMethods returns only methods declared by the listener's own class, so
			// annotated methods inherited from a superclass are not registered.
			Method[] ignoreAnnotationMethods = ignoreAnnotatedMethods ? new Method[] {} : listener.getClass().getDeclaredMethods();

			for (Method method : ignoreAnnotationMethods)
			{
				String methodName = method.getName();
				if (methodName.startsWith("onEvent"))
				{
					// if a method looks like an event method and is annotated, register it to listen to specific events
					EventMethod handledEvents = method.getAnnotation(EventMethod.class);
					if (handledEvents != null)
					{
						if (methodName.length() == 7)
							plainOnEventAnnotated = true;
						registerMethod(method, handledEvents);
					}
				}
			}

			this.plainOnEventAnnotated = plainOnEventAnnotated;
		}

		private void registerMethod(Method method, EventMethod eventMethod)
		{
			if (method == null || eventMethod == null)
				throw new IllegalArgumentException();

			Class<?>[] params = method.getParameterTypes();
			// The single parameter must be exactly JSAPropertyChangeEvent; a subtype or supertype
			// is logged as invalid and the method is skipped.
			if (params.length != 1 || !params[0].equals(((Class<?>) JSAPropertyChangeEvent.class)))
			{
				JSALogUtil.logWarning("the method " + method.getName() + " has an invalid signature for @EventMethod annotation");
				return;
			}

			method.setAccessible(true);

			String[] eventNames = eventMethod.eventNames();
			// One method may be listed under several names; a name repeated in eventNames adds it
			// twice to that list, so it runs twice for such an event.
			for (String eventName : eventNames)
			{
				List<Method> methods = methodsByEvent.get(eventName);
				if (methods != null)
					methods.add(method);
				else
				{
					methods = new ArrayList<Method>();
					methods.add(method);
					methodsByEvent.put(eventName, methods);

				}
			}
		}

		private void dispatch(JSAPropertyChangeEvent event)
		{
			JSAOnEventListener<JSAPropertyChangeEvent> listener = listenerRef.get();
			// Example: with onEvent annotated for "name", a "name" event invokes it once by
			// reflection and an "age" event does not invoke it at all.
			if (listener != null)
			{
				// the plain onEvent is only called here when it is not itself an annotated event method
				if (!plainOnEventAnnotated)
					listener.onEvent(event);

				// invoke the annotated methods registered for this event's name
				List<Method> methods = methodsByEvent.get(event.getPropertyName());
				if (methods != null)
					for (Method method : methods)
					{
						// Reflection failures, including an exception thrown inside the handler,
						// are caught per method and logged, so later methods still run; an
						// exception from the plain onEvent call is not caught here.
						try
						{
							method.invoke(listener, event);
						}
						catch (IllegalArgumentException e)
						{
							logInvocationError(e, method);
						}
						catch (IllegalAccessException e)
						{
							logInvocationError(e, method);
						}
						catch (InvocationTargetException e)
						{
							logInvocationError(e, method);
						}
					}
			}
		}

		private void logInvocationError(Exception e, Method method)
		{
			JSAOnEventListener<JSAPropertyChangeEvent> listener = listenerRef.get();
			String listenerDebugString = (listener != null ? listener.getClass().getSimpleName() : " nulled reference");
			JSALogUtil.logError("error invoking annotated event method " + method.getName() + " on object " + listenerDebugString);
		}
	}

	/**
	 * keeps a container of annotated event methods for every added listener and passes each event on to all of them
	 */
	private static class ModelEventListener extends JSACompositeEventListener<JSAPropertyChangeEvent>
	{
		private final Map<JSAOnEventListener<JSAPropertyChangeEvent>, ModelEventMethodContainer> containers;

		private ModelEventListener()
		{
			// Weak keys let entries drop out when a listener is collected, matching the weak
			// reference held inside each container.
			containers = new WeakHashMap<JSAOnEventListener<JSAPropertyChangeEvent>, ModelEventMethodContainer>();
		}

		@Override
		public synchronized boolean add(JSAOnEventListener<JSAPropertyChangeEvent> listener)
		{
			return add(listener, false);
		}

		@Override
		public synchronized boolean add(JSAOnEventListener<JSAPropertyChangeEvent> listener, boolean oldEventsOnAdd)
		{
			// A container is built, and the class scanned, only when the composite accepts the
			// listener.
			if (super.add(listener, oldEventsOnAdd))
			{
				containers.put(listener, new ModelEventMethodContainer(listener));
				return true;
			}

			return false;
		}

		@Override
		public synchronized boolean remove(JSAOnEventListener<JSAPropertyChangeEvent> listener)
		{
			if (super.remove(listener))
			{
				containers.remove(listener);
				return true;
			}

			return false;
		}

		/**
		 * Does not call the composite's own onEvent; each listener is reached through its
		 * container, which calls the plain onEvent itself.
		 */
		@Override
		public void onEvent(JSAPropertyChangeEvent event)
		{
			List<ModelEventMethodContainer> dispatchContainers;
			synchronized (this)
			{
				// Copying under the lock lets dispatch run unlocked, so handlers can add or remove
				// listeners without changing the list being iterated.
				dispatchContainers = new ArrayList<ModelEventMethodContainer>(containers.values());
			}

			for (ModelEventMethodContainer nextContainer : dispatchContainers)
				nextContainer.dispatch(event);
		}

	}
}
