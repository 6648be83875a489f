package nz.co.meldavia.android.model;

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

abstract class JSAModelBaseEventMethod extends JSAModelBase {
    
	protected JSAModelBaseEventMethod() {
		// Passes false for allowManyUnmanagedListeners.
		super(false);
	}
	
    protected JSAModelBaseEventMethod(final boolean allowManyUnmanagedListeners){
        super(allowManyUnmanagedListeners);
    }
    
    /**
     * <p>Creates a composite event listener implementation for a JSAModelBase.</p>
     * 
     * @return the composite event listener implementation for a JSAModelBase
     */
    @Override
    protected final JSACompositeEventListener<JSAPropertyChangeEvent> createCompositeEventListener(){
        return new ModelEventListener();
    }
    
    /**
     * Keeps one method container per listener, next to the registry held by the superclass.
     */
    private static class ModelEventListener extends JSACompositeEventListener<JSAPropertyChangeEvent> {
    	
    	private final Map<JSAOnEventListener<JSAPropertyChangeEvent>, ModelEventMethodContainer> containers;
    	
    	ModelEventListener() {
    		// A WeakHashMap lets a listener that is no longer referenced be collected. Its entry
    		// then drops out. This works only because the container holds the listener weakly.
    		containers = new WeakHashMap<JSAOnEventListener<JSAPropertyChangeEvent>, ModelEventMethodContainer>();
    	}
    	
    	@Override
        public synchronized boolean addEventListener(JSAOnEventListener<JSAPropertyChangeEvent> eventListener, boolean doAllowMany) {
    		//ensure that this event listener can be added
    		if(!super.addEventListener(eventListener, doAllowMany)){
    			//the event listener cannot be added, return false
    			return false;
    		}
    		//event listener has been added, so also create a model event method container
    		//this container is used for dispatching events
    		ModelEventMethodContainer container = new ModelEventMethodContainer(eventListener);
    		// The container is built only after the superclass accepts the listener, so rejected
    		// listeners are never scanned. Adding the same listener again replaces its container.
    		containers.put(eventListener, container);
    		//return true to signal that the listener was added
    		return true;
    	}
    	
    	@Override
        public synchronized boolean removeEventListener(JSAOnEventListener<JSAPropertyChangeEvent> eventListener){
    		//ensure that the event listener is in fact listening
    		//and can be removed
    		if(!super.removeEventListener(eventListener)){
    			//the event listener cannot be removed
    			return false;
    		}
    		//remove the event listener as well as its container
    		containers.remove(eventListener);
    		//return true to signal that the listener was removed
        	return true;
    	}

    	@Override
		public void onEvent(JSAPropertyChangeEvent eventType) {
    		//obtain a snapshot of the current containers
    		List<ModelEventMethodContainer> containerList;
    		// The snapshot is taken under the lock and dispatch runs outside it. Listeners can
    		// then add or remove listeners while an event is being handled. A listener removed
    		// during dispatch may still get the current event.
    		synchronized(this){
    			containerList = new ArrayList<ModelEventMethodContainer>(containers.values());
    		}
    		//dispatch the event to all containers in a thread-safe manner
			for(ModelEventMethodContainer container : containerList){
				container.dispatchEvent(eventType);
			}
		}
    }
    
    private static class ModelEventMethodContainer {
    	
    	/**
    	 * Weak, so the container does not keep its own WeakHashMap key reachable.
    	 */
    	private final WeakReference<JSAOnEventListener<JSAPropertyChangeEvent>> listenerRef;
    	
    	private final Map<String, List<Method>> methodsByName;
    	
    	private final boolean hasOnEventMethod;
    	
    	private ModelEventMethodContainer(final JSAOnEventListener<JSAPropertyChangeEvent> listener) {
    		if(listener == null)
    			throw new IllegalArgumentException();

    		this.methodsByName = new HashMap<String, List<Method>>();
    		this.listenerRef = new WeakReference<JSAOnEventListener<JSAPropertyChangeEvent>>(listener);
    		
    		boolean hasOnEventMethod = false;
    		
    		//only if the class hasn't been annotated with @IgnoreEventMethods
    		//should the event methods be considered for registration
    		//otherwise assign an empty array
    		JSAModel.IgnoreEventMethods ignoreEventMethodsAnnotation = listener.getClass().getAnnotation(JSAModel.IgnoreEventMethods.class);
    		Method[] declaredMethods;
    		if(ignoreEventMethodsAnnotation != null){
    			// With @IgnoreEventMethods nothing is registered, so every event goes to onEvent.
    			declaredMethods = new Method[0];
    		}else{
    			// Only methods declared on the listener's own class are scanned; inherited methods
    			// are not. Private methods are included.
    			declaredMethods = listener.getClass().getDeclaredMethods();
    		}    		
    		for(Method method : declaredMethods){
    			//if the method is accompanied by the annotation
			    //then process it
    			if(!method.getName().startsWith("onEvent"))
    				continue;
    			JSAModel.EventMethod eventMethodAnnotation = method.getAnnotation(JSAModel.EventMethod.class);
    			if(eventMethodAnnotation != null){
    				// A length of 7 means the method is named exactly onEvent. An annotated
    				// onEvent is then called only for its listed property names, not for every
    				// event.
    				if(method.getName().length() == 7){
    					hasOnEventMethod = true;
    				}
    				// Only methods whose names start with onEvent and that carry @EventMethod are
    				// registered.
    				this.registerMethod(method, eventMethodAnnotation);
    			}
    		}
    		
    		this.hasOnEventMethod = hasOnEventMethod;
    	}
    	
    	private void registerMethod(final Method method, final JSAModel.EventMethod eventMethodAnnotation){
    		if(method == null || eventMethodAnnotation == null)
    			throw new IllegalArgumentException();
    		
    		Class<?>[] params = method.getParameterTypes();
			// The method needs exactly one parameter of exactly JSAPropertyChangeEvent; a subclass
			// type is rejected. setAccessible lets private methods be invoked.
			if(params.length == 1 && params[0].equals(JSAPropertyChangeEvent.class)){
				//valid method found, make it accessible for invocation
	    		method.setAccessible(true);
			}else{
				JSALogUtil.logWarning("the method " + method.getName() + " has an invalid signature for @EventMethod annotation");
				return;
			}
			//update the methods map
			for(String s : eventMethodAnnotation.value()){
				List<Method> l = this.methodsByName.get(s);
				if(l != null){
					l.add(method);
				}else{
					l = new ArrayList<Method>();
					l.add(method);
					this.methodsByName.put(s, l);
				}
			}
    	}
    	
    	private void dispatchEvent(final JSAPropertyChangeEvent eventType){
    		JSAOnEventListener<JSAPropertyChangeEvent> listener = this.listenerRef.get();
    		// The listener has been collected, so nothing is dispatched.
    		if(listener == null)
    			return;
    		if(!this.hasOnEventMethod){
    			// The generic onEvent receives every event unless onEvent itself is annotated.
    			listener.onEvent(eventType);
    		}
    		List<Method> methods = this.methodsByName.get(eventType.getPropertyName());
    		if(methods == null)
    			return;
    		for(Method method : methods){
    			try {
    				// A failing method is logged and the loop moves on to the rest. Exceptions
    				// thrown inside the method arrive wrapped in InvocationTargetException.
    				method.invoke(listener, eventType);
    			} catch (IllegalArgumentException e) {
    				logInvocationError(e, method);
    			} catch (IllegalAccessException e) {
    				logInvocationError(e, method);
    			} catch (InvocationTargetException e) {
    				logInvocationError(e, method);
    			}
    		}
    	} 
    	
    	private void logInvocationError(final Exception e, final Method method){
    		JSAOnEventListener<JSAPropertyChangeEvent> listener = this.listenerRef.get();
    		// Fallback text for when the listener has already been collected.
    		String objName = (listener != null) ? listener.getClass().getSimpleName() : " nulled reference";
    		JSALogUtil.logException("error invoking annotated event method " + method.getName() +
        	" on object " + objName, e);
    	}
    }
}
