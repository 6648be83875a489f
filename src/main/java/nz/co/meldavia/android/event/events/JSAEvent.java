/*
 * Base type for events; it carries no data of its own.
 */
package nz.co.meldavia.android.event.events;

@Deprecated
public class JSAEvent {

	public JSAEvent() {

	}
}
