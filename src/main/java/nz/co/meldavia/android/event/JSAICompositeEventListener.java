/*
 * Contract for a group that holds event listeners, strongly or weakly, and reports whether each
 * register, check or unregister call took effect.
 */
package nz.co.meldavia.android.event;

import nz.co.meldavia.android.event.events.JSAEvent;

@Deprecated
public interface JSAICompositeEventListener<E extends JSAEvent> {

	public boolean registerListener(JSAOnEventListener<E> listener);

	public boolean registerListener(JSAOnEventListener<E> listener, boolean weak);

	public boolean isListenerRegistered(JSAOnEventListener<E> listener);

	public boolean unregisterListener(JSAOnEventListener<E> listener);

}
