/*
 * Event naming a changed property with an optional new value; two events, or an event and a
 * string, match when the names match.
 */
package nz.co.meldavia.android.event.events;

@SuppressWarnings({"unused", "WeakerAccess"})
@Deprecated
public class JSAPropertyChangeEvent extends JSAEvent {
	private String mPropertyName;
	private Object mValue;

	public JSAPropertyChangeEvent(String propertyName) {
		this(propertyName, null);
	}

	public JSAPropertyChangeEvent(String propertyName, Object value) {
		// A null name is rejected because equals and hashCode dereference it.
		if (propertyName == null) {
			throw new IllegalArgumentException();
		}

		mPropertyName = propertyName;
		mValue = value;
	}

	public String getPropertyName() {
		return mPropertyName;
	}

	public Object getValue() {
		return mValue;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof JSAPropertyChangeEvent) {
			// Only the property name counts; the value is ignored here and in hashCode.
			return ((JSAPropertyChangeEvent) o).mPropertyName.equals(mPropertyName);
		}
		else if (o instanceof String) {
			// Comparing against a plain String lets a name like "title" match an event for that
			// property directly.
			return ((String) o).equals(mPropertyName);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return mPropertyName.hashCode();
	}

	@Override
	public String toString() {
		return mPropertyName + " " + mValue;
	}
}
