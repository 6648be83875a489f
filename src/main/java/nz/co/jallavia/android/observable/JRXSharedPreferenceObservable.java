/*
 * Exposes one SharedPreferences key as an Observable that pushes the key's current value to
 * subscribers whenever that key changes, and also offers direct get, set, remove and contains
 * calls. Factories for each value type (boolean, enum, float, int, long, string, string set) pick
 * a typed worker that reads and writes the key; the Context overloads use the default shared
 * preferences. The constructor registers a change listener on the preferences. That listener
 * filters by key, re-reads the value through the worker and sends it to every observer in the
 * subscription manager, and finalize unregisters it. A default given at creation is what reads
 * return while the key is absent.
 */
package nz.co.jallavia.android.observable;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.lang.ref.WeakReference;
import java.util.Set;

import rx.Observable;
import rx.functions.Action1;
import rx.internal.operators.NotificationLite;

public class JRXSharedPreferenceObservable<T> extends Observable<T> {

  private static final String TAG = JRXSharedPreferenceObservable.class.getSimpleName();

  private static final boolean DEBUG = false;

  /**
   * Serves both as the OnSubscribe handed to the base Observable and as the registry of observers
   * that emitValue pushes to.
   */
  private final SubjectSubscriptionManager<T> mState;

  /**
   * Held in a field so the listener lives as long as this observable; the listener points back
   * only weakly, so it does not keep the observable reachable.
   */
  private final PreferenceChangeListener mPreferenceChangeListener;

  private final SharedPreferenceWorker<T> mWorker;

  private final NotificationLite<T> nl = NotificationLite.instance();

  protected JRXSharedPreferenceObservable(
      SubjectSubscriptionManager<T> state,
      SharedPreferenceWorker<T> worker) {
    super(state);
    mState = state;
    mWorker = worker;
    mPreferenceChangeListener = new PreferenceChangeListener<T>(this);
    // Registration happens at construction, so changes are picked up from creation on, even before
    // anyone subscribes.
    mWorker.mPrefs.registerOnSharedPreferenceChangeListener(mPreferenceChangeListener);
  }

  /**
   * Without a default, reading an absent key yields null.
   */
  public static JRXSharedPreferenceObservable<Boolean> createBoolean(Context context, String key) {
    return createBoolean(
        context,
        key,
        null);
  }

  public static JRXSharedPreferenceObservable<Boolean> createBoolean(
      Context context,
      String key,
      Boolean defaultValue) {
    // Context overloads resolve to the default shared preferences for the context, so observables
    // created this way for the same key read and write the same storage.
    return createBoolean(
        PreferenceManager.getDefaultSharedPreferences(context),
        key,
        defaultValue);
  }

  public static JRXSharedPreferenceObservable<Boolean> createBoolean(
      SharedPreferences prefs,
      String key) {
    return createBoolean(prefs, key, null);
  }

  public static JRXSharedPreferenceObservable<Boolean> createBoolean(
      SharedPreferences prefs,
      String key,
      Boolean defaultValue) {
    // Every typed factory ends in create with the matching worker.
    return create(new BooleanWorker(
        prefs,
        key,
        defaultValue));
  }

  public static <E extends Enum<E>> JRXSharedPreferenceObservable<E> createEnum(
      Context context,
      String key,
      Class<E> enumClass) {
    return createEnum(context, key, enumClass, null);
  }

  public static <E extends Enum<E>> JRXSharedPreferenceObservable<E> createEnum(
      Context context,
      String key,
      Class<E> enumClass,
      E defaultValue) {
    return createEnum(
        PreferenceManager.getDefaultSharedPreferences(context),
        key,
        enumClass,
        defaultValue);
  }

  public static <E extends Enum<E>> JRXSharedPreferenceObservable<E> createEnum(
      SharedPreferences prefs,
      String key,
      Class<E> enumClass) {
    return createEnum(prefs, key, enumClass, null);
  }

  public static <E extends Enum<E>> JRXSharedPreferenceObservable<E> createEnum(
      SharedPreferences prefs,
      String key,
      Class<E> enumClass,
      E defaultValue) {
    return create(new EnumWorker<E>(
        prefs,
        key,
        enumClass,
        defaultValue));
  }

  public static JRXSharedPreferenceObservable<Float> createFloat(
      Context context,
      String key) {
    return createFloat(
        context,
        key,
        null);
  }

  public static JRXSharedPreferenceObservable<Float> createFloat(
      Context context,
      String key,
      Float defaultValue) {
    return createFloat(
        PreferenceManager.getDefaultSharedPreferences(context),
        key,
        defaultValue);
  }

  public static JRXSharedPreferenceObservable<Float> createFloat(SharedPreferences prefs, String key) {
    return createFloat(prefs, key, null);
  }

  public static JRXSharedPreferenceObservable<Float> createFloat(
      SharedPreferences prefs,
      String key,
      Float defaultValue) {
    return create(new FloatWorker(
        prefs,
        key,
        defaultValue));
  }

  public static JRXSharedPreferenceObservable<Integer> createInteger(
      Context context, String key) {
    return createInteger(context, key, null);
  }

  public static JRXSharedPreferenceObservable<Integer> createInteger(
      Context context,
      String key,
      Integer defaultValue) {
    return createInteger(
        PreferenceManager.getDefaultSharedPreferences(context),
        key,
        defaultValue);
  }

  public static JRXSharedPreferenceObservable<Integer> createInteger(SharedPreferences prefs, String key) {
    return createInteger(prefs, key, null);
  }

  public static JRXSharedPreferenceObservable<Integer> createInteger(
      SharedPreferences prefs,
      String key,
      Integer defaultValue) {
    return create(new IntegerWorker(
        prefs,
        key,
        defaultValue));
  }

  public static JRXSharedPreferenceObservable<Long> createLong(Context context, String key) {
    return createLong(context, key, null);
  }

  public static JRXSharedPreferenceObservable<Long> createLong(
      Context context,
      String key,
      Long defaultValue) {
    return createLong(
        PreferenceManager.getDefaultSharedPreferences(context),
        key,
        defaultValue);
  }

  public static JRXSharedPreferenceObservable<Long> createLong(SharedPreferences prefs, String key) {
    return createLong(prefs, key, null);
  }

  public static JRXSharedPreferenceObservable<Long> createLong(
      SharedPreferences prefs,
      String key,
      Long defaultValue) {
    return create(new LongWorker(
        prefs,
        key,
        defaultValue));
  }

  public static JRXSharedPreferenceObservable<String> createString(Context context, String key) {
    return createString(context, key, null);
  }

  public static JRXSharedPreferenceObservable<String> createString(
      Context context,
      String key,
      String defaultValue) {
    return createString(
        PreferenceManager.getDefaultSharedPreferences(context),
        key,
        defaultValue);
  }

  public static JRXSharedPreferenceObservable<String> createString(SharedPreferences prefs, String key) {
    return createString(prefs, key, null);
  }

  public static JRXSharedPreferenceObservable<String> createString(
      SharedPreferences prefs,
      String key,
      String defaultValue) {
    return create(new StringWorker(
        prefs,
        key,
        defaultValue));
  }

  public static JRXSharedPreferenceObservable<Set<String>> createStringSet(
      Context context,
      String key) {
    return createStringSet(context, key, null);
  }

  public static JRXSharedPreferenceObservable<Set<String>> createStringSet(
      Context context,
      String key,
      Set<String> defaultValue) {
    return createStringSet(
        PreferenceManager.getDefaultSharedPreferences(context),
        key,
        defaultValue);
  }

  public static JRXSharedPreferenceObservable<Set<String>> createStringSet(SharedPreferences prefs, String key) {
    return createStringSet(prefs, key, null);
  }

  public static JRXSharedPreferenceObservable<Set<String>> createStringSet(
      SharedPreferences prefs,
      String key,
      Set<String> defaultValue) {
    return create(new StringSetWorker(
        prefs,
        key,
        defaultValue));
  }

  /**
   * Each observable gets its own subscription manager, so two observables for the same key keep
   * separate observer sets.
   */
  private static <T> JRXSharedPreferenceObservable<T> create(SharedPreferenceWorker<T> worker) {
    final SubjectSubscriptionManager<T> state = new SubjectSubscriptionManager<T>();
    // On termination, emit the latest value to the newly subscribed Observer.
    state.onTerminated = new Action1<SubjectSubscriptionManager.SubjectObserver<T>>() {
      @Override
      public void call(SubjectSubscriptionManager.SubjectObserver<T> o) {
        o.emitFirst(state.get(), state.nl);
      }
    };
    return new JRXSharedPreferenceObservable<T>(state, worker);
  }

  public T getValue() {
    return mWorker.getValue();
  }

  /**
   * Uses the given default instead of the one fixed at creation when the key is absent; the string
   * and string-set workers pass it straight to the preferences getter.
   */
  public T getValue(T defaultValue) {
    return mWorker.getValue(defaultValue);
  }

  /**
   * Writes through the worker; emission to subscribers comes from the change listener, not from
   * this call.
   */
  public void setValue(T value) {
    mWorker.setValue(value);
  }

  public void removeValue() {
    mWorker.removeValue();
  }

  public boolean contains() {
    return mWorker.contains();
  }

  /**
   * Calls onNext on each observer the manager holds; no onCompleted is ever sent, so the stream
   * stays open.
   */
  private void emitValue(T event) {
    for (SubjectSubscriptionManager.SubjectObserver<T> observer : mState.observers()) {
      observer.onNext(event);
    }
  }

  /**
   * Unregisters the listener when the observable is garbage collected; until then the preferences
   * keep calling it.
   */
  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    mWorker.mPrefs.unregisterOnSharedPreferenceChangeListener(mPreferenceChangeListener);
  }

  private void onSharedPreferenceChanged(T value) {
    emitValue(value);
  }

  private static final class StringWorker extends SharedPreferenceWorker<String> {

    public StringWorker(SharedPreferences prefs, String key, String defaultValue) {
      super(prefs, key, defaultValue);
    }

    @Override
    public String getValue(String defaultValue) {
      // Strings accept a null fallback directly, so no contains check is needed.
      return mPrefs.getString(
          mKey,
          defaultValue
          );
    }

    @Override
    public void setValue(String value) {
      SharedPreferences.Editor editor = mPrefs.edit();
      editor.putString(
          mKey,
          value
          );
      // apply updates memory at once and writes to disk asynchronously, but exists only from
      // Gingerbread on, so older devices use the synchronous commit; every worker repeats this
      // branch.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        editor.apply();
      }
      else {
        editor.commit();
      }
    }
  }

  private static final class LongWorker extends SharedPreferenceWorker<Long> {

    public LongWorker(SharedPreferences prefs, String key, Long defaultValue) {
      super(prefs, key, defaultValue);
    }

    @Override
    public Long getValue(Long defaultValue) {
      // The presence check and the read run under one lock on the preferences object.
      synchronized (mPrefs) {
        // Primitive getters need a non-null fallback, so contains decides first and 0L is only a
        // required argument. Example: key absent with default 7L returns 7L; key stored as 3L
        // returns 3L.
        return contains() ? mPrefs.getLong(mKey, 0L) : defaultValue;
      }
    }

    @Override
    public void setValue(Long value) {
      SharedPreferences.Editor editor = mPrefs.edit();
      // Null removes the key, so later reads fall back to the default.
      if (value == null) {
        editor.remove(mKey);
      }
      else {
        editor.putLong(
            mKey,
            value
            );
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        editor.apply();
      }
      else {
        editor.commit();
      }
    }
  }

  private static final class IntegerWorker extends SharedPreferenceWorker<Integer> {

    public IntegerWorker(SharedPreferences prefs, String key, Integer defaultValue) {
      super(prefs, key, defaultValue);
    }

    @Override
    public Integer getValue(Integer defaultValue) {
      synchronized (mPrefs) {
        // Same pattern for ints: createInteger(prefs, "count", 5) with no "count" stored reads 5,
        // and a stored 2 reads 2.
        return contains() ? mPrefs.getInt(mKey, 0) : defaultValue;
      }
    }

    @Override
    public void setValue(Integer value) {
      SharedPreferences.Editor editor = mPrefs.edit();
      // As with longs, null clears the key.
      if (value == null) {
        editor.remove(mKey);
      }
      else {
        editor.putInt(
            mKey,
            value
            );
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        editor.apply();
      }
      else {
        editor.commit();
      }
    }
  }

  private static final class FloatWorker extends SharedPreferenceWorker<Float> {

    public FloatWorker(SharedPreferences prefs, String key, Float defaultValue) {
      super(prefs, key, defaultValue);
    }

    @Override
    public Float getValue(Float defaultValue) {
      synchronized (mPrefs) {
        // Absent key returns the caller's default; 0f is only the required fallback argument.
        return contains() ? mPrefs.getFloat(mKey, 0f) : defaultValue;
      }
    }

    @Override
    public void setValue(Float value) {
      SharedPreferences.Editor editor = mPrefs.edit();
      if (value == null) {
        editor.remove(mKey);
      }
      else {
        editor.putFloat(
            mKey,
            value
            );
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        editor.apply();
      }
      else {
        editor.commit();
      }
    }
  }

  /**
   * Stores an enum by its constant name, so a constant OFF becomes the string "OFF"; the setter
   * checks for null before calling this.
   */
  private static String enumToString(Enum<?> value) {
    if (value == null) {
      throw new IllegalArgumentException();
    }
    return value.name();
  }

  /**
   * Reverses enumToString through Enum.valueOf, which throws IllegalArgumentException when the
   * stored name matches no constant of the class.
   */
  private static <T extends Enum<T>> T stringToEnum(String value, Class<T> enumClass) {
    if (enumClass == null) {
      throw new IllegalArgumentException();
    }
    if (value == null) {
      throw new IllegalArgumentException();
    }
    return Enum.valueOf(
        enumClass,
        value
        );
  }

  private static final class EnumWorker<E extends Enum<E>> extends SharedPreferenceWorker<E> {

    /**
     * Required because the constant is rebuilt from its stored name, and generic erasure gives no
     * other access to the enum type.
     */
    private final Class<E> mEnumClass;

    public EnumWorker(SharedPreferences prefs, String key, Class<E> enumClass, E defaultValue) {
      super(prefs, key, defaultValue);
      mEnumClass = enumClass;
    }

    @Override
    public E getValue(E defaultValue) {
      synchronized (mPrefs) {
        // An absent key yields the default, while a key present with a null string yields null
        // rather than the default.
        if (!contains()) {
          return defaultValue;
        }
        String value = mPrefs.getString(
            mKey,
            null
            );
        return value != null ? stringToEnum(
            value,
            mEnumClass
            ) : null;
      }
    }

    @Override
    public void setValue(E value) {
      SharedPreferences.Editor editor = mPrefs.edit();
      // Stores the constant's name, so reading it back via stringToEnum gives the same constant; a
      // null value is passed to putString as null.
      editor.putString(
          mKey,
          value != null ? enumToString(value) : null
          );
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        editor.apply();
      }
      else {
        editor.commit();
      }
    }
  }

  private static final class BooleanWorker extends SharedPreferenceWorker<Boolean> {

    public BooleanWorker(SharedPreferences prefs, String key, Boolean defaultValue) {
      super(prefs, key, defaultValue);
    }

    @Override
    public Boolean getValue(Boolean defaultValue) {
      synchronized (mPrefs) {
        // Absent key returns the caller's default; false is only the required fallback argument.
        return contains() ? mPrefs.getBoolean(
            mKey,
            false
            ) : defaultValue;
      }
    }

    @Override
    public void setValue(Boolean value) {
      SharedPreferences.Editor editor = mPrefs.edit();
      // Null removes the key, so reads return the default.
      if (value == null) {
        editor.remove(mKey);
      }
      else {
        editor.putBoolean(
            mKey,
            value
            );
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        editor.apply();
      }
      else {
        editor.commit();
      }
    }
  }

  private static final class StringSetWorker extends SharedPreferenceWorker<Set<String>> {

    public StringSetWorker(SharedPreferences prefs, String key, Set<String> defaultValue) {
      super(prefs, key, defaultValue);
    }

    @Override
    public Set<String> getValue(Set<String> defaultValue) {
      // The default goes straight to getStringSet, so an absent key returns the caller's own set
      // instance.
      return mPrefs.getStringSet(
          mKey,
          defaultValue
          );
    }

    @Override
    public void setValue(Set<String> values) {
      SharedPreferences.Editor editor = mPrefs.edit();
      editor.putStringSet(
          mKey,
          values
          );
      // Persists with apply, with no Gingerbread branch.
      editor.apply();
    }
  }

  private static final class PreferenceChangeListener<T>
      implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Weak, so this listener does not keep the observable alive; once it is collected, callbacks
     * return early.
     */
    private final WeakReference<JRXSharedPreferenceObservable<T>> mObservable;

    public PreferenceChangeListener(JRXSharedPreferenceObservable<T> observable) {
      mObservable = new WeakReference<JRXSharedPreferenceObservable<T>>(observable);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      JRXSharedPreferenceObservable<T> observable = mObservable.get();
      if (observable == null) {
        return;
      }
      // Callbacks arrive for every key in the preferences file; only this observable's key passes,
      // and a null key is ignored.
      if (key == null || !key.equals(observable.mWorker.mKey)) {
        return;
      }
      // Re-reads through the worker instead of receiving the value, so a removal emits the stored
      // default: removing an int key created with default 5 emits 5.
      observable.onSharedPreferenceChanged(observable.mWorker.getValue());
    }
  }

  /**
   * Typed read/write adapter for one key. Subclasses supply the typed getValue and setValue, while
   * the no-argument read, removal and the presence check are shared.
   */
  private static abstract class SharedPreferenceWorker<T> {

    protected final SharedPreferences mPrefs;
    protected final String mKey;
    /**
     * The default used by the no-argument getValue, and so by every value the change listener
     * emits.
     */
    protected final T mDefaultValue;

    public SharedPreferenceWorker(SharedPreferences prefs, String key, T defaultValue) {
      mPrefs = prefs;
      mKey = key;
      mDefaultValue = defaultValue;
    }

    public final T getValue() {
      return getValue(mDefaultValue);
    }

    abstract T getValue(T defaultValue);

    abstract void setValue(T value);

    /**
     * Removal does not depend on the value type; apply or commit is chosen by SDK level as in the
     * typed setters.
     */
    public final void removeValue() {
      SharedPreferences.Editor editor = mPrefs.edit();
      editor.remove(mKey);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        editor.apply();
      }
      else {
        editor.commit();
      }
    }

    public final boolean contains() {
      return mPrefs.contains(mKey);
    }
  }

}
