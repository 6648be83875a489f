/*
 * Callback contract for receiving events of one JSAEvent subtype.
 */
package nz.co.meldavia.android.event;

import nz.co.meldavia.android.event.events.JSAEvent;

@Deprecated
public interface JSAOnEventListener<E extends JSAEvent> {
	void onEvent(E event);
}
