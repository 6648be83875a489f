package nz.co.meldavia.android.util;

/**
 * Provides utility methods and wrappers for performing operations involving a {@link Boolean Boolean}. The wrappers
 * provide <code>not</code>, <code>and</code>, <code>or</code> and <code>xor</code>.
 */
public class JSABooleanUtil {

	/**
	 * Checks if a class is a <code>boolean</code> class, either the {@link Boolean} class or the primitive
	 * <code>boolean</code> class.
	 *
	 * @param klass
	 *            The class to be checked.
	 * @return <code>true</code> if the class is a <code>boolean</code> class, <code>false</code> otherwise.
	 */
	public static boolean isBoolean(final Class<?> klass) {
		// Both the boxed and primitive forms count, as reflection reports them as separate
		// classes; a null class throws.
		return klass.equals(Boolean.class) || klass.equals(boolean.class);
	}

	/**
	 * Synchronised version of {@link nz.co.meldavia.android.util.JSABooleanUtil.BooleanWrapper
	 * BooleanWrapper}. See it for documentation.
	 * <p>
	 * Modifying methods are wrapped around {@code synchronized(this)}.
	 *
	 * @see JSABooleanUtil.BooleanWrapper
	 */
	public static class SynchronisedBooleanWrapper extends BooleanWrapper {
		/**
		 * Only writes are synchronised; getValue stays unsynchronised, so a reader may see a stale
		 * value.
		 */
		public SynchronisedBooleanWrapper() {
			super();
		}

		public SynchronisedBooleanWrapper(final boolean value) {
			super(value);
		}

		@Override
		public void setValue(final boolean value) {
			synchronized (this) {
				super.setValue(value);
			}
		}

		@Override
		public boolean orValue(final boolean value) {
			synchronized (this) {
				return super.orValue(value);
			}
		}

		@Override
		public boolean andValue(final boolean value) {
			synchronized (this) {
				return super.andValue(value);
			}
		}

		@Override
		public boolean xorValue(final boolean value) {
			synchronized (this) {
				return super.xorValue(value);
			}
		}

		@Override
		public boolean notValue() {
			synchronized (this) {
				return super.notValue();
			}
		}
	}

	/**
	 * Mutable wrapper of a {@link Boolean Boolean}. You can set values and perform operations on the value.
	 * This class is not synchronised; see {@link SynchronisedBooleanWrapper} for that.
	 */
	public static class BooleanWrapper {

		/* Instance variables */

		private boolean mValue;

		/* Constructors */

		/** Creates a BooleanWrapper with default value set to <code>false</code>. */
		public BooleanWrapper() {
			this(false);
		}

		/**
		 * Creates a BooleanWrapper with default value set to <code>initValue</code>.
		 *
		 * @param initValue
		 *            The initial value of this wrapper.
		 */
		public BooleanWrapper(final boolean initValue) {
			mValue = initValue;
		}

		/* Getters and Setters */

		/** @return The value set by initializer or other method. */
		public boolean getValue() {
			return mValue;
		}

		/** Sets the value of this boolean. */
		public void setValue(final boolean value) {
			mValue = value;
		}

		/* Logic gate methods */

		/**
		 * Sets <code>value</code> to: <code>value</code> or <code>value2</code>, then returns it.
		 *
		 * @param value2
		 *            The second value to compare to the value in this object.
		 * @return The resulting value.
		 */
		public boolean orValue(final boolean value2) {
			mValue = mValue || value2;
			return mValue;
		}

		/**
		 * Sets <code>value</code> to: <code>value</code> and <code>value2</code>, then returns it.
		 *
		 * @param value2
		 *            The second value to compare to the value in this object.
		 * @return The resulting value.
		 */
		public boolean andValue(final boolean value2) {
			mValue = mValue && value2;
			return mValue;
		}

		/**
		 * Sets <code>value</code> to: <code>value</code> xor <code>value2</code>, then returns it.
		 *
		 * @param value2
		 *            The second value to compare to the value in this object.
		 * @return The resulting value.
		 */
		public boolean xorValue(final boolean value2) {
			// Xor with true flips the value and with false leaves it unchanged.
			mValue = value2 ^ mValue;
			return mValue;
		}

		/**
		 * Sets <code>value</code> to: !<code>value</code>, then returns it.
		 *
		 * @return The resulting value.
		 */
		public boolean notValue() {
			mValue = !mValue;
			return mValue;
		}

		/* Overridden methods */

		@Override
		public int hashCode() {
			return JSAHashUtil.hashCode(mValue);
		}

		@Override
		public boolean equals(final Object o) {
			// A synchronised and a plain wrapper with the same value are equal, since only the
			// value is compared.
			if (!(o instanceof BooleanWrapper)) { return false; }
			return ((BooleanWrapper)o).mValue == mValue;
		}

		@Override
		public String toString() {
			return Boolean.toString(mValue);
		}
	}
}
