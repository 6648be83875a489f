/*
 * Event that carries a required target object and an optional details object, with equality and
 * hashing based on the target alone.
 */
package nz.co.meldavia.android.event.events;

@Deprecated
public class JSAObjectEvent extends JSAEvent implements Cloneable {
	private Object mTarget;
	private Object mDetails;

	public JSAObjectEvent(Object target) {
		this(target, null);
	}

	public JSAObjectEvent(Object target, Object details) {
		// A null target is rejected so equals and hashCode can dereference it.
		if (target == null) {
			throw new IllegalArgumentException();
		}

		mTarget = target;
		mDetails = details;
	}

	public Object getTarget() {
		return mTarget;
	}

	public Object getDetails() {
		return mDetails;
	}

	@Override
	protected JSAObjectEvent clone() {
		try {
			return (JSAObjectEvent) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException();
		}
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof JSAObjectEvent) {
			// Equality uses only the target, and hashCode likewise uses only the target.
			return ((JSAObjectEvent) o).mTarget.equals(mTarget);
		}
		// Any other argument is compared as if it were the target itself, so an event equals its
		// own target.
		if (o == null) {
			return false;
		}

		return o.equals(mTarget);
	}

	@Override
	public int hashCode() {
		return mTarget.hashCode();
	}
}
