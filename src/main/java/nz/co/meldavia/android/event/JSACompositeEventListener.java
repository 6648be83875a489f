package nz.co.meldavia.android.event;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.event.events.JSAEvent;
import nz.co.meldavia.android.util.JSAWeakUtil;

@Deprecated
@SuppressWarnings({"unused", "WeakerAccess"})
public class JSACompositeEventListener<E extends JSAEvent>
implements JSAICompositeEventListener<E>, JSAOnEventListener<E> {
	// Listeners registered as weak are held only through WeakReference, so they can be collected
	// while still registered; strong ones stay until unregistered.
	private List<WeakReference<JSAOnEventListener<E>>> mWeakListeners;
	private List<JSAOnEventListener<E>> mListeners;

	/**
	 * Public Constructor
	 */
	public JSACompositeEventListener() {
		mWeakListeners = new ArrayList<>();
		mListeners = new ArrayList<>();
	}

	//region ---------------------- Registering Methods ----------------------
	@Override
	public synchronized boolean registerListener(JSAOnEventListener<E> listener) {
	    return registerListener(listener, false);
	}

	@Override
	public synchronized boolean registerListener(JSAOnEventListener<E> listener, boolean weak) {
	    // Duplicates are rejected across both lists, so a listener lives in at most one of them.
	    if (isListenerRegistered(listener)) {
		return false;
	    }

	    //Already registered listeners were rejected above, so it can only end up in one list
	    if (weak) {
			mWeakListeners.add(new WeakReference<>(listener));
	    }
	    else {
			mListeners.add(listener);
	    }

	    return true;
	}

	@Override
	public synchronized boolean isListenerRegistered(JSAOnEventListener<E> listener) {
		return JSAWeakUtil.contains(mWeakListeners, listener) || mListeners.contains(listener);
	}
	//endregion

	//region ---------------------- Unregistering Methods ----------------------
	@Override
	public synchronized boolean unregisterListener(JSAOnEventListener<E> listener) {
		// Tries the weak list first; the strong list is searched only if nothing was removed
		// there.
		return JSAWeakUtil.remove(mWeakListeners, listener) || mListeners.remove(listener);
	}

	/**
	 * Returns a list of the listeners in this groups. Useful for debugging or
	 * for off setting the listeners to another composite listener.
	 */
	public synchronized List<JSAOnEventListener<E>> getRegisteredListeners() {
		// Collected weak entries are left out, so the result can be shorter than the number of
		// registrations.
		ArrayList<JSAOnEventListener<E>> listeners = JSAWeakUtil.strip(mWeakListeners);
		listeners.addAll(mListeners);
		return listeners;
	}

	/**
	 * Transfers all the held listeners to another composite listener
	 */
	public synchronized void transferListeners(JSACompositeEventListener<E> listener) {
		// A null target is rejected before anything moves, so this group keeps its listeners on
		// failure.
		if (listener == null) {
			throw new IllegalArgumentException();
		}

		//First Transfer the weak references
		for (WeakReference<JSAOnEventListener<E>> listenerRef : mWeakListeners) {
			JSAOnEventListener<E> onEventListener = listenerRef.get();
			if (onEventListener != null) {
				// Cleared references are skipped and dropped by the clear below; live ones stay
				// weak in the target.
				listener.registerListener(onEventListener, true);
			}
		}
		//Then transfer the statics
		for (JSAOnEventListener<E> onEventListener : mListeners) {
			listener.registerListener(onEventListener);
		}

		//Finally clear out the listeners
		mWeakListeners.clear();
		// Listeners the target already held are not re-added there but are still removed from this
		// group.
		mListeners.clear();
	}
	//endregion

	@Override
	public void onEvent(E event) {
		// Iterates a fresh snapshot without holding the lock, so a listener may register or
		// unregister during dispatch without a ConcurrentModificationException.
		for (JSAOnEventListener<E> listener : getRegisteredListeners()) {
			listener.onEvent(event);
		}
	}
}
