package nz.co.meldavia.android.model;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import nz.co.meldavia.android.event.JSACompositeEventListener;
import nz.co.meldavia.android.event.JSAICompositeEventListener;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSAStringUtil;
import nz.co.meldavia.android.util.JSAThreadUtil;

/**
 * Provides functionality for a model object dispatching events.
 * Provides methods to register event listeners. Events are dispatched through a
 * {@link JSACompositeEventListener}, which is a {@link JSAEventMethodListener} unless
 * {@link #constructEventListener()} is overridden.
 * Optionally manages a {@link android.os.HandlerThread} instance for running work
 * in the background.
 * Provides methods to read and write {@link android.content.SharedPreferences} values.
 * The methods without a {@link SharedPreferences} parameter use {@link #getSharedPreferences()},
 * which must be overridden to use them.
 */
@Deprecated
abstract class JSAModelBase
  implements JSAICompositeEventListener<JSAPropertyChangeEvent> {

  /**
   * A static error message for when no {@link android.content.SharedPreferences}
   * instance is available and an {@link IllegalStateException} is thrown.
   */
  private static final String SHARED_PREFERENCE_ERROR = "error accessing shared preference. override getSharedPreferences() to use";

  /**
   * A reference to the composite event listener.
   * <p>
   * Created by {@link #constructEventListener()} during construction.
   */
  protected final transient JSACompositeEventListener<JSAPropertyChangeEvent> mListener;

  /**
   * A handler for the main looper, used to dispatch events on the UI thread.
   */
  protected final transient Handler mUIThreadHandler;

  /**
   * An optional thread used for handling work in the background.
   * Null if no background thread was requested.
   */
  protected final transient HandlerThread mBackgroundThread;

  /**
   * A handler for the looper of {@link #mBackgroundThread}, used by
   * {@link #runOnBackgroundThread(Runnable)}.
   * Null if no background thread was requested.
   */
  protected final transient Handler mBackgroundThreadHandler;

  /**
   * Constructs a {@link JSAModelBase} instance without a background thread.
   */
  protected JSAModelBase() {
    this(false);
  }

  /**
   * Constructs a {@link JSAModelBase} instance.
   *
   * @param useBackgroundThread Whether a {@link HandlerThread} should be started
   *                            for the {@link #mBackgroundThread} instance.
   */
  protected JSAModelBase(final boolean useBackgroundThread) {
    super();
    // Called before the remaining fields are assigned and, for a subclass, before its own
    // constructor body runs. An override of constructEventListener() must therefore not read
    // subclass fields or mUIThreadHandler, which are still unset at this point.
    mListener = constructEventListener();
    mUIThreadHandler = new Handler(Looper.getMainLooper());
    // The background thread exists only when requested; with false, both mBackgroundThread and
    // mBackgroundThreadHandler stay null for the life of the object, and runOnBackgroundThread()
    // returns false.
    mBackgroundThread = useBackgroundThread ? new HandlerThread("JSAModelBackgroundThread") : null;
    if (mBackgroundThread != null) {
      // The thread must be started before getLooper() is called below. HandlerThread.getLooper()
      // returns null for a thread that is not alive, and the Handler would then have no looper.
      mBackgroundThread.start();
    }
    // Tested on the flag rather than the field, but both agree: mBackgroundThread is non-null
    // exactly when useBackgroundThread is true.
    mBackgroundThreadHandler = useBackgroundThread ? new Handler(mBackgroundThread.getLooper()) : null;
  }

  /**
   * Dispatch a property change event for the property named 'propertyName'.
   * If called on the UI thread, the event is dispatched immediately, otherwise it is
   * posted to the UI thread through {@link #mUIThreadHandler}.
   *
   * @param propertyName The name of the property paired with the event.
   * @return If the event was <b>SYNCHRONOUSLY</b> dispatched.
   */
  protected boolean dispatchEvent(final String propertyName) {
    return dispatchEvent(propertyName, null);
  }

  /**
   * Dispatch a property change event for the property named 'propertyName',
   * with data referenced by the 'data' parameter.
   * If called on the UI thread, the event is dispatched immediately, otherwise it is
   * posted to the UI thread through {@link #mUIThreadHandler}.
   *
   * @param propertyName The name of the property paired with the event.
   * @param data         A value associated with the event.
   * @return If the event was <b>SYNCHRONOUSLY</b> dispatched.
   */
  protected boolean dispatchEvent(final String propertyName, final Object data) {

    // The return value reports this check. True means listeners have already run when the method
    // returns. False means the event is only queued on the main looper.
    final boolean isUIThread = JSAThreadUtil.isUiThread();

    if (isUIThread) {
      // On the UI thread a null propertyName reaches the event unchanged. Off the UI thread,
      // DispatchEventRunnable rejects a null name with IllegalArgumentException, so the caller
      // sees the failure only in that case.
      mListener.onEvent(new JSAPropertyChangeEvent(propertyName, data));
    } else {
      // When run on the UI thread, the runnable calls back into dispatchEvent, which then takes
      // the synchronous branch. Listeners therefore always receive events on the UI thread, in
      // posting order for events posted from the same thread.
      mUIThreadHandler.post(new DispatchEventRunnable(JSAModelBase.this, propertyName, data));
    }

    return isUIThread;
  }

  /**
   * Constructs an instance of {@link JSACompositeEventListener}.
   * Override to provide a custom value.
   *
   * @return A {@link JSACompositeEventListener} instance.
   */
  protected JSACompositeEventListener<JSAPropertyChangeEvent> constructEventListener() {
    // Runs from the constructor, so this is the only chance to choose the listener. mListener is
    // final and cannot be replaced later; listeners can only be moved out through
    // transferListeners().
    return new JSAEventMethodListener();
  }

  /**
   * @return A reference to {@link #mListener}.
   */
  protected JSACompositeEventListener<JSAPropertyChangeEvent> getEventListener() {
    return mListener;
  }

  @Override
  public final boolean isListenerRegistered(final JSAOnEventListener<JSAPropertyChangeEvent> listener) {
    return mListener.isListenerRegistered(listener);
  }

  @Override
  public final boolean registerListener(final JSAOnEventListener<JSAPropertyChangeEvent> listener) {
    return mListener.registerListener(listener);
  }

  @Override
  public boolean registerListener(final JSAOnEventListener<JSAPropertyChangeEvent> listener, final boolean forEvents) {
    // Unlike the other listener methods this one is not final, so a subclass may intercept
    // registrations made with the forEvents flag.
    return mListener.registerListener(listener, forEvents);
  }

  @Override
  public final boolean unregisterListener(final JSAOnEventListener<JSAPropertyChangeEvent> listener) {
    return mListener.unregisterListener(listener);
  }

  /**
   * Transfers the listeners registered with {@link #mListener} to another
   * {@link JSACompositeEventListener} instance.
   *
   * @param newListener The new {@link JSACompositeEventListener} instance to copy the
   *                    listeners to.
   */
  final void transferListeners(final JSACompositeEventListener<JSAPropertyChangeEvent> newListener) {
    // Package-private, so only classes in this package can move listeners off this model, for
    // example when replacing one model instance with another.
    mListener.transferListeners(newListener);
  }

  /**
   * Set a value to the default {@link SharedPreferences} instance without an event to
   * dispatch.
   *
   * @param key   The key paired with the value.
   * @param value The value to set to the preference.
   */
  protected final void setSharedPreference(final String key, final boolean value) {
    setSharedPreference(key, value, null);
  }

  /**
   * Set a value to the default {@link SharedPreferences} instance with an event to
   * dispatch.
   *
   * @param key   The key paired with the value.
   * @param value The value to set to the preference.
   * @param event String to use as the name of the event to dispatch. If
   *              null, no event is dispatched.
   */
  protected final void setSharedPreference(final String key, final boolean value, final String event) {
    // The key is checked before getSharedPreferences() is consulted. A null key therefore yields
    // IllegalArgumentException even when no preferences are available, and a missing preferences
    // object yields IllegalStateException. The same order holds in every key-only overload below.
    if (key == null) {
      throw new IllegalArgumentException();
    }

    final SharedPreferences preferences = getSharedPreferences();
    if (preferences == null) {
      throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
    }

    setSharedPreference(preferences, key, value, event);
  }

  /**
   * Set a value to the default {@link SharedPreferences} instance with an event to
   * dispatch.
   *
   * @param key   The key paired with the value.
   * @param value The value to set to the preference.
   * @param event String to use as the name of the event to dispatch. If
   *              null, no event is dispatched.
   * @param apply Ignored.
   *
   * @deprecated use {@link #setSharedPreference(String, boolean, String)}
   */
  @Deprecated
  protected final void setSharedPreference(final String key, final boolean value, final String event, final boolean apply) {
    setSharedPreference(key, value, event);
  }

  /**
   * Set a value to a defined {@link SharedPreferences} instance without an event to
   * dispatch.
   *
   * @param preferences The preference object to write the value to. Cannot be null.
   * @param key         The key paired with the value.
   * @param value       The value to set to the preference.
   */
  protected final void setSharedPreference(final SharedPreferences preferences, final String key, final boolean value) {
    setSharedPreference(preferences, key, value, null);
  }

  /**
   * Set a value to a defined {@link SharedPreferences} instance with an event to
   * dispatch. Applies the value if possible.
   *
   * @param preferences The preference object to write the value to. Cannot be null.
   * @param key         The key paired with the value.
   * @param value       The value to set to the preference.
   * @param event       String to use as the name of the event to dispatch. If
   *                    null, no event is dispatched.
   */
  protected final void setSharedPreference(final SharedPreferences preferences, final String key, final boolean value, final String event) {
    if (preferences == null || key == null) {
      throw new IllegalArgumentException();
    }

    final SharedPreferences.Editor editor = preferences.edit();

    editor.putBoolean(key, value);

    // apply() updates the in-memory map at once and writes to disk asynchronously; commit() writes
    // synchronously on the calling thread, and its success result is ignored here. Either way, a
    // later get on the same SharedPreferences object sees the new value.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      editor.apply();
    } else {
      editor.commit();
    }

    // The event is sent only after the editor is applied, so a listener that reads the preference
    // back gets the value just written. The value is boxed and passed as the event data.
    if (event != null) {
      dispatchEvent(event, value);
    }
  }

  /**
   * Set a value to a defined {@link SharedPreferences} instance with an event to
   * dispatch.
   *
   * @param preferences The preference object to write the value to. Cannot be null.
   * @param key         The key paired with the value.
   * @param value       The value to set to the preference.
   * @param event       String to use as the name of the event to dispatch. If
   *                    null, no event is dispatched.
   * @param apply       Ignored.
   *
   * @deprecated use {@link #setSharedPreference(SharedPreferences, String, boolean, String)}
   */
  @Deprecated
  protected final void setSharedPreference(final SharedPreferences preferences,
                                           final String key,
                                           final boolean value,
                                           final String event,
                                           final boolean apply) {
    setSharedPreference(preferences, key, value, event);
  }

  /**
   * Set a value to the default {@link SharedPreferences} instance without an event to
   * dispatch. Uses asynchronous methods if the Android SDK API supports it.
   *
   * @param key   The key paired with the value.
   * @param value The value to set to the preference.
   */
  protected final void setSharedPreference(final String key, final float value) {
    setSharedPreference(key, value, null);
  }

  /**
   * Set a value to the default {@link SharedPreferences} instance with an event to
   * dispatch. Uses asynchronous methods if the Android SDK API supports it.
   *
   * @param key   The key paired with the value.
   * @param value The value to set to the preference.
   * @param event String to use as the name of the event to dispatch. If
   *              null, no event is dispatched.
   */
  protected final void setSharedPreference(final String key, final float value, final String event) {
    if (key == null) {
      throw new IllegalArgumentException();
    }

    final SharedPreferences preferences = getSharedPreferences();
    if (preferences == null) {
      throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
    }

    setSharedPreference(preferences, key, value, event);
  }

  /**
   * Set a value to the default {@link SharedPreferences} instance with an event to
   * dispatch. Uses asynchronous methods if the Android SDK API supports it.
   *
   * @param key   The key paired with the value.
   * @param value The value to set to the preference.
   * @param event String to use as the name of the event to dispatch. If
   *              null, no event is dispatched.
   * @param apply Ignored.
   *
   * @deprecated use {@link #setSharedPreference(String, float, String)}
   */
  @Deprecated
  protected final void setSharedPreference(final String key, final float value, final String event, final boolean apply) {
    setSharedPreference(key, value, event);
  }

  /**
   * Set a value to a defined {@link SharedPreferences} instance without an event to
   * dispatch. Uses asynchronous methods if the Android SDK API supports it.
   *
   * @param preferences The preference object to write the value to. Cannot be null.
   * @param key         The key paired with the value.
   * @param value       The value to set to the preference.
   */
  protected final void setSharedPreference(final SharedPreferences preferences, final String key, final float value) {
    setSharedPreference(preferences, key, value, null);
  }

  /**
   * Set a value to a defined {@link SharedPreferences} instance with an event to
   * dispatch. Applies the value if possible.
   * Uses asynchronous methods if the Android SDK API supports it.
   *
   * @param preferences The preference object to write the value to. Cannot be null.
   * @param key         The key paired with the value.
   * @param value       The value to set to the preference.
   * @param event       String to use as the name of the event to dispatch. If
   *                    null, no event is dispatched.
   */
  protected final void setSharedPreference(final SharedPreferences preferences, final String key, final float value, final String event) {
    if (preferences == null || key == null) {
      throw new IllegalArgumentException();
    }

    final SharedPreferences.Editor editor = preferences.edit();

    editor.putFloat(key, value);

    // Same apply/commit choice and same write-before-event order as the boolean variant. The float
    // arrives boxed as a Float in the event data.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      editor.apply();
    } else {
      editor.commit();
    }

    if (event != null) {
      dispatchEvent(event, value);
    }
  }

  /**
   * Set a value to a defined {@link SharedPreferences} instance with an event to
   * dispatch. Uses asynchronous methods if the Android SDK API supports it.
   *
   * @param preferences The preference object to write the value to. Cannot be null.
   * @param key         The key paired with the value.
   * @param value       The value to set to the preference.
   * @param event       String to use as the name of the event to dispatch. If
   *                    null, no event is dispatched.
   * @param apply       Ignored.
   *
   * @deprecated use {@link #setSharedPreference(SharedPreferences, String, float, String)}
   */
  @Deprecated
  protected final void setSharedPreference(final SharedPreferences preferences,
                                           final String key,
                                           final float value,
                                           final String event,
                                           final boolean apply) {
    setSharedPreference(preferences, key, value, event);
  }

  /**
   * Set a value to the default {@link SharedPreferences} instance without an event to
   * dispatch. Uses asynchronous methods if the Android SDK API supports it.
   *
   * @param key   The key paired with the value.
   * @param value The value to set to the preference.
   */
  protected final void setSharedPreference(final String key, final int value) {
    setSharedPreference(key, value, null);
  }

  /**
   * Set a value to the default {@link SharedPreferences} instance with an event to
   * dispatch. Uses asynchronous methods if the Android SDK API supports it.
   *
   * @param key   The key paired with the value.
   * @param value The value to set to the preference.
   * @param event String to use as the name of the event to dispatch. If
   *              null, no event is dispatched.
   */
  protected final void setSharedPreference(final String key, final int value, final String event) {
    if (key == null) {
      throw new IllegalArgumentException();
    }

    final SharedPreferences preferences = getSharedPreferences();
    if (preferences == null) {
      throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
    }

    setSharedPreference(preferences, key, value, event);
  }

  /**
   * Set a value to the default {@link SharedPreferences} instance with an event to
   * dispatch. Uses asynchronous methods if the Android SDK API supports it.
   *
   * @param key   The key paired with the value.
   * @param value The value to set to the preference.
   * @param event String to use as the name of the event to dispatch. If
   *              null, no event is dispatched.
   * @param apply Ignored.
   *
   * @deprecated {@link #setSharedPreference(String, int, String)}
   */
  @Deprecated
  protected final void setSharedPreference(final String key, final int value, final String event, final boolean apply) {
    setSharedPreference(key, value, event);
  }

  /**
   * Set a value to a defined {@link android.content.SharedPreferences} instance without an event to
   * dispatch. Uses asynchronous methods if the Android SDK API supports it.
   *
   * @param preferences The preference object to write the value to. Cannot be null.
   * @param key         The key paired with the value.
   * @param value       The value to set to the preference.
   */
  protected final void setSharedPreference(final SharedPreferences preferences, final String key, final int value) {
    setSharedPreference(preferences, key, value, null);
  }

  /**
   * Set a value to a defined {@link android.content.SharedPreferences} instance with an event to
   * dispatch. Applies the value if possible.
   * Uses asynchronous methods if the Android SDK API supports it.
   *
   * @param preferences The preference object to write the value to. Cannot be null.
   * @param key         The key paired with the value.
   * @param value       The value to set to the preference.
   * @param event       String to use as the name of the event to dispatch. If
   *                    null, no event is dispatched.
   */
  protected final void setSharedPreference(final SharedPreferences preferences, final String key, final int value, final String event) {
    if (preferences == null || key == null) {
      throw new IllegalArgumentException();
    }

    final SharedPreferences.Editor editor = preferences.edit();

    editor.putInt(key, value);

    // Same apply/commit choice and same write-before-event order as the boolean variant. The event
    // data is a boxed Integer.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      editor.apply();
    } else {
      editor.commit();
    }

    if (event != null) {
      dispatchEvent(event, value);
    }
  }

  /**
   * Set a value to a defined {@link android.content.SharedPreferences} instance with an event to
   * dispatch. Uses asynchronous methods if the Android SDK API supports it.
   *
   * @param preferences The preference object to write the value to. Cannot be null.
   * @param key         The key paired with the value.
   * @param value       The value to set to the preference.
   * @param event       String to use as the name of the event to dispatch. If
   *                    null, no event is dispatched.
   * @param apply       Ignored.
   *
   * @deprecated use {@link #setSharedPreference(SharedPreferences, String, int, String)}
   */
  @Deprecated
  protected final void setSharedPreference(final SharedPreferences preferences, final String key, final int value, final String event, final boolean apply) {
    setSharedPreference(preferences, key, value, event);
  }

  /**
   * Set a value to the default {@link SharedPreferences} instance without an event to
   * dispatch. Uses asynchronous methods if the Android SDK API supports it.
   *
   * @param key   The key paired with the value.
   * @param value The value to set to the preference.
   */
  protected final void setSharedPreference(final String key, final long value) {
    setSharedPreference(key, value, null);

  }

  /**
   * Set a value to the default {@link SharedPreferences} instance with an event to
   * dispatch. Uses asynchronous methods if the Android SDK API supports it.
   *
   * @param key   The key paired with the value.
   * @param value The value to set to the preference.
   * @param event String to use as the name of the event to dispatch. If
   *              null, no event is dispatched.
   */
  protected final void setSharedPreference(final String key, final long value, final String event) {
    if (key == null) {
      throw new IllegalArgumentException();
    }

    final SharedPreferences preferences = getSharedPreferences();
    if (preferences == null) {
      throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
    }

    setSharedPreference(preferences, key, value, event);
  }

  /**
   * Set a value to the default {@link SharedPreferences} instance with an event to
   * dispatch. Uses asynchronous methods if the Android SDK API supports it.
   *
   * @param key   The key paired with the value.
   * @param value The value to set to the preference.
   * @param event String to use as the name of the event to dispatch. If
   *              null, no event is dispatched.
   * @param apply Ignored.
   *
   * @deprecated {@link #setSharedPreference(String, long, String)}
   */
  @Deprecated
  protected final void setSharedPreference(final String key, final long value, final String event, final boolean apply) {
    setSharedPreference(key, value, event);
  }

  /**
   * Set a value to a defined {@link android.content.SharedPreferences} instance without an event to
   * dispatch. Uses asynchronous methods if the Android SDK API supports it.
   *
   * @param preferences The preference object to write the value to. Cannot be null.
   * @param key         The key paired with the value.
   * @param value       The value to set to the preference.
   */
  protected final void setSharedPreference(final SharedPreferences preferences, final String key, final long value) {
    setSharedPreference(preferences, key, value, null);
  }

  /**
   * Set a value to a defined {@link android.content.SharedPreferences} instance with an event to
   * dispatch. Applies the value if possible.
   * Uses asynchronous methods if the Android SDK API supports it.
   *
   * @param preferences The preference object to write the value to. Cannot be null.
   * @param key         The key paired with the value.
   * @param value       The value to set to the preference.
   * @param event       String to use as the name of the event to dispatch. If
   *                    null, no event is dispatched.
   */
  protected final void setSharedPreference(final SharedPreferences preferences, final String key, final long value, final String event) {
    if (preferences == null || key == null) {
      throw new IllegalArgumentException();
    }

    final SharedPreferences.Editor editor = preferences.edit();

    editor.putLong(key, value);

    // Same apply/commit choice and same write-before-event order as the boolean variant. The event
    // data is a boxed Long.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      editor.apply();
    } else {
      editor.commit();
    }

    if (event != null) {
      dispatchEvent(event, value);
    }
  }

  /**
   * Set a value to a defined {@link android.content.SharedPreferences} instance with an event to
   * dispatch. Uses asynchronous methods if the Android SDK API supports it.
   *
   * @param preferences The preference object to write the value to. Cannot be null.
   * @param key         The key paired with the value.
   * @param value       The value to set to the preference.
   * @param event       String to use as the name of the event to dispatch. If
   *                    null, no event is dispatched.
   * @param apply       Ignored.
   *
   * @deprecated {@link #setSharedPreference(SharedPreferences, String, long, String)}
   */
  @Deprecated
  protected final void setSharedPreference(final SharedPreferences preferences, final String key, final long value,
                                           final String event, final boolean apply) {
    setSharedPreference(preferences, key, value, event);
  }

  /**
   * Set a value to the default {@link SharedPreferences} instance without an event to
   * dispatch. Uses asynchronous methods if the Android SDK API supports it.
   *
   * @param key   The key paired with the value.
   * @param value The value to set to the preference.
   */
  protected final void setSharedPreference(final String key, final String value) {
    setSharedPreference(key, value, null);

  }

  /**
   * Set a value to the default {@link SharedPreferences} instance with an event to
   * dispatch. Uses asynchronous methods if the Android SDK API supports it.
   *
   * @param key   The key paired with the value.
   * @param value The value to set to the preference.
   * @param event String to use as the name of the event to dispatch. If
   *              null, no event is dispatched.
   */
  protected final void setSharedPreference(final String key, final String value, final String event) {
    if (key == null) {
      throw new IllegalArgumentException();
    }

    final SharedPreferences preferences = getSharedPreferences();
    if (preferences == null) {
      throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
    }

    setSharedPreference(preferences, key, value, event);
  }

  /**
   * Set a value to the default {@link SharedPreferences} instance with an event to
   * dispatch. Uses asynchronous methods if the Android SDK API supports it.
   *
   * @param key   The key paired with the value.
   * @param value The value to set to the preference.
   * @param event String to use as the name of the event to dispatch. If
   *              null, no event is dispatched.
   * @param apply Ignored.
   * @deprecated use {@link #setSharedPreference(String, String, String)}
   */
  @Deprecated
  protected final void setSharedPreference(final String key, final String value, final String event, final boolean apply) {
    setSharedPreference(key, value, event);
  }

  /**
   * Set a value to a defined {@link android.content.SharedPreferences} instance without an event to
   * dispatch. Uses asynchronous methods if the Android SDK API supports it.
   *
   * @param preferences The preference object to write the value to. Cannot be null.
   * @param key         The key paired with the value.
   * @param value       The value to set to the preference.
   */
  protected final void setSharedPreference(final SharedPreferences preferences, final String key, final String value) {
    setSharedPreference(preferences, key, value, null);
  }

  /**
   * Set a value to a defined {@link android.content.SharedPreferences} instance with an event to
   * dispatch. Applies the value if possible.
   * Uses asynchronous methods if the Android SDK API supports it.
   *
   * @param preferences The preference object to write the value to. Cannot be null.
   * @param key         The key paired with the value.
   * @param value       The value to set to the preference.
   * @param event       String to use as the name of the event to dispatch. If
   *                    null, no event is dispatched.
   */
  protected final void setSharedPreference(final SharedPreferences preferences, final String key, final String value, final String event) {
    if (preferences == null || key == null) {
      throw new IllegalArgumentException();
    }

    final SharedPreferences.Editor editor = preferences.edit();

    // A null value is handed straight to putString. The event then carries null data, which a
    // listener cannot tell apart from a removal event.
    editor.putString(key, value);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      editor.apply();
    } else {
      editor.commit();
    }

    if (event != null) {
      dispatchEvent(event, value);
    }
  }

  /**
   * Set a value to a defined {@link android.content.SharedPreferences} instance with an event to
   * dispatch. Uses asynchronous methods if the Android SDK API supports it.
   *
   * @param preferences The preference object to write the value to. Cannot be null.
   * @param key         The key paired with the value.
   * @param value       The value to set to the preference.
   * @param event       String to use as the name of the event to dispatch. If
   *                    null, no event is dispatched.
   * @param apply       Ignored.
   */
  @Deprecated
  protected final void setSharedPreference(final SharedPreferences preferences,
                                           final String key,
                                           final String value,
                                           final String event,
                                           final boolean apply) {
    setSharedPreference(preferences, key, value, event);
  }

  /**
   * Set a value to the default shared preferences instance without an event to
   * dispatch. Uses asynchronous methods if the Android SDK API supports it.
   *
   * @param key   The key paired with the value.
   * @param value The value to set to the preference.
   */
  protected final void setSharedPreference(final String key, final Enum<?> value) {
    // The enum overloads only convert the value to a string and delegate. Reading it back
    // therefore requires getEnumSharedPreference with the same key and the matching enum class.
    setSharedPreference(key, JSAStringUtil.enumToString(value), null);
  }

  /**
   * Set a value to the default shared preferences instance with an event to
   * dispatch. Uses asynchronous methods if the Android SDK API supports it.
   *
   * @param key   The key paired with the value.
   * @param value The value to set to the preference.
   * @param event String to use as the name of the event to dispatch. If
   *              null, no event is dispatched.
   */
  protected final void setSharedPreference(final String key, final Enum<?> value, final String event) {
    setSharedPreference(key, JSAStringUtil.enumToString(value), event);
  }

  /**
   * Set a value to the default shared preferences instance with an event to
   * dispatch. Uses asynchronous methods if the Android SDK API supports it.
   *
   * @param key   The key paired with the value.
   * @param value The value to set to the preference.
   * @param event String to use as the name of the event to dispatch. If
   *              null, no event is dispatched.
   * @param apply Ignored.
   * @deprecated use {@link #setSharedPreference(String, Enum, String)}
   */
  @Deprecated
  protected final void setSharedPreference(final String key, final Enum<?> value, final String event, final boolean apply) {
    setSharedPreference(key, JSAStringUtil.enumToString(value), event);
  }

  /**
   * Set a value to a defined {@link android.content.SharedPreferences} instance without an event to
   * dispatch. Uses asynchronous methods if the Android SDK API supports it.
   *
   * @param preferences The preference object to write the value to. Cannot be null.
   * @param key         The key paired with the value.
   * @param value       The value to set to the preference.
   */
  protected final void setSharedPreference(final SharedPreferences preferences, final String key, final Enum<?> value) {
    // Delegates to the three-argument String overload, so no event is dispatched.
    setSharedPreference(preferences, key, JSAStringUtil.enumToString(value));
  }

  /**
   * Set a value to a defined {@link android.content.SharedPreferences} instance with an event to
   * dispatch. Applies the value if possible.
   * Uses asynchronous methods if the Android SDK API supports it.
   *
   * @param preferences The preference object to write the value to. Cannot be null.
   * @param key         The key paired with the value.
   * @param value       The value to set to the preference.
   * @param event       String to use as the name of the event to dispatch. If
   *                    null, no event is dispatched.
   */
  protected final void setSharedPreference(final SharedPreferences preferences, final String key, final Enum<?> value, final String event) {
    setSharedPreference(preferences, key, JSAStringUtil.enumToString(value), event);
  }

  /**
   * Set a value to a defined {@link android.content.SharedPreferences} instance with an event to
   * dispatch. Uses asynchronous methods if the Android SDK API supports it.
   *
   * @param preferences The preference object to write the value to. Cannot be null.
   * @param key         The key paired with the value.
   * @param value       The value to set to the preference.
   * @param event       String to use as the name of the event to dispatch. If
   *                    null, no event is dispatched.
   * @param apply       Ignored.
   * @deprecated use {@link #setSharedPreference(SharedPreferences, String, Enum, String)}
   */
  @Deprecated
  protected final void setSharedPreference(final SharedPreferences preferences,
                                           final String key,
                                           final Enum<?> value,
                                           final String event,
                                           final boolean apply) {
    setSharedPreference(preferences, key, JSAStringUtil.enumToString(value), event);
  }

  /**
   * Get a value from the default {@link SharedPreferences} instance.
   *
   * @param key          Key paired with the value.
   * @param defaultValue Value to return if no value is found in the
   *                     shared preference.
   * @return The retrieved value, or the default value if none was found.
   * @exception IllegalArgumentException The key was null.
   */
  protected final boolean getBooleanSharedPreference(final String key, final boolean defaultValue) {
    if (key == null) {
      throw new IllegalArgumentException();
    }

    final SharedPreferences preferences = getSharedPreferences();
    if (preferences == null) {
      throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
    }

    return getBooleanSharedPreference(preferences, key, defaultValue);
  }

  /**
   * Get a value from a defined {@link SharedPreferences} instance.
   *
   * @param preferences  The preference object to read the value from. Cannot be null.
   * @param key          Key paired with the value.
   * @param defaultValue Value to return if no value is found in the
   *                     shared preference.
   * @return The retrieved value, or the default value if none was found.
   * @exception IllegalArgumentException The preferences or key was null.
   */
  protected final boolean getBooleanSharedPreference(final SharedPreferences preferences, final String key, final boolean defaultValue) {
    if (preferences == null || key == null) {
      throw new IllegalArgumentException();
    }

    return preferences.getBoolean(key, defaultValue);
  }

  /**
   * Get a value from the default {@link SharedPreferences} instance.
   * <p>
   * Note that since value caching is no longer available, this function does nothing
   * but forward all data unchanged. See the deprecation warning below.
   *
   * @param key          Key paired with the value.
   * @param defaultValue Value to return if no value is found in the
   *                     shared preference.
   * @return The retrieved value, or the default value if none was found.
   * @exception IllegalArgumentException The key was null.
   *
   * @deprecated use {@link #getBooleanSharedPreference(String, boolean)}
   */
  @Deprecated
  protected final boolean getCachedBooleanSharedPreference(final String key, final boolean defaultValue) {
    return getBooleanSharedPreference(key, defaultValue);
  }

  /**
   * Get a value from the default {@link SharedPreferences} instance.
   *
   * @param key          Key paired with the value.
   * @param defaultValue Value to return if no value is found in the
   *                     shared preference.
   * @return The retrieved value, or the default value if none was found.
   * @exception IllegalArgumentException The key was null.
   */
  protected final float getFloatSharedPreference(final String key, final float defaultValue) {
    if (key == null) {
      throw new IllegalArgumentException();
    }

    final SharedPreferences preferences = getSharedPreferences();
    if (preferences == null) {
      throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
    }

    return getFloatSharedPreference(preferences, key, defaultValue);
  }

  /**
   * Get a value from a defined {@link SharedPreferences} instance.
   *
   * @param preferences  The preference object to read the value from. Cannot be null.
   * @param key          Key paired with the value.
   * @param defaultValue Value to return if no value is found in the
   *                     shared preference.
   * @return The retrieved value, or the default value if none was found.
   * @exception IllegalArgumentException The preferences or key was null.
   */
  protected final float getFloatSharedPreference(final SharedPreferences preferences, final String key, final float defaultValue) {
    if (preferences == null || key == null) {
      throw new IllegalArgumentException();
    }

    return preferences.getFloat(key, defaultValue);
  }

  /**
   * Get a value from the default {@link SharedPreferences} instance.
   * <p>
   * Note that since value caching is no longer available, this function does nothing
   * but forward all data unchanged. See the deprecation warning below.
   *
   * @param key          Key paired with the value.
   * @param defaultValue Value to return if no value is found in the
   *                     shared preference.
   * @return The retrieved value, or the default value if none was found.
   * @exception IllegalArgumentException The key was null.
   *
   * @deprecated use {@link #getFloatSharedPreference(String, float)}
   */
  @Deprecated
  protected final float getCachedFloatSharedPreference(final String key, final float defaultValue) {
    return getFloatSharedPreference(key, defaultValue);
  }

  /**
   * Get a value from the default {@link SharedPreferences} instance.
   *
   * @param key          Key paired with the value.
   * @param defaultValue Value to return if no value is found in the
   *                     shared preference.
   * @return The retrieved value, or the default value if none was found.
   * @exception IllegalArgumentException The key was null.
   */
  protected final int getIntSharedPreference(final String key, final int defaultValue) {
    if (key == null) {
      throw new IllegalArgumentException();
    }

    final SharedPreferences preferences = getSharedPreferences();
    if (preferences == null) {
      throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
    }

    return getIntSharedPreference(preferences, key, defaultValue);
  }

  /**
   * Get a value from a defined {@link SharedPreferences} instance.
   *
   * @param preferences  The preference object to read the value from. Cannot be null.
   * @param key          Key paired with the value.
   * @param defaultValue Value to return if no value is found in the
   *                     shared preference.
   * @return The retrieved value, or the default value if none was found.
   * @exception IllegalArgumentException The preferences or key was null.
   */
  protected final int getIntSharedPreference(final SharedPreferences preferences, final String key, final int defaultValue) {
    if (preferences == null || key == null) {
      throw new IllegalArgumentException();
    }

    return preferences.getInt(key, defaultValue);
  }

  /**
   * Get a value from the default {@link SharedPreferences} instance.
   * <p>
   * Note that since value caching is no longer available, this function does nothing
   * but forward all data unchanged. See the deprecation warning below.
   *
   * @param key          Key paired with the value.
   * @param defaultValue Value to return if no value is found in the
   *                     shared preference.
   * @return The retrieved value, or the default value if none was found.
   * @exception IllegalArgumentException The key was null.
   *
   * @deprecated use {@link #getIntSharedPreference(String, int)}
   */
  @Deprecated
  protected final int getCachedIntSharedPreference(final String key, final int defaultValue) {
    return getIntSharedPreference(key, defaultValue);
  }

  /**
   * Get a value in the default {@link SharedPreferences} instance.
   *
   * @param key          Key paired with the value.
   * @param defaultValue Value to return if no value is found in the
   *                     shared preference.
   * @return The retrieved value, or the default value if none was found.
   * @exception IllegalArgumentException The key was null.
   */
  protected final long getLongSharedPreference(final String key, final long defaultValue) {
    if (key == null) {
      throw new IllegalArgumentException();
    }

    final SharedPreferences preferences = getSharedPreferences();
    if (preferences == null) {
      throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
    }

    return getLongSharedPreference(preferences, key, defaultValue);
  }

  /**
   * Get a value from a defined {@link SharedPreferences} instance.
   *
   * @param preferences  The preference object to read the value from. Cannot be null.
   * @param key          Key paired with the value.
   * @param defaultValue Value to return if no value is found in the
   *                     shared preference.
   * @return The retrieved value, or the default value if none was found.
   * @exception IllegalArgumentException The preferences or key was null.
   */
  protected final long getLongSharedPreference(final SharedPreferences preferences, final String key, final long defaultValue) {
    if (preferences == null || key == null) {
      throw new IllegalArgumentException();
    }

    return preferences.getLong(key, defaultValue);
  }

  /**
   * Get a value in the default {@link SharedPreferences} instance.
   * <p>
   * Note that since value caching is no longer available, this function does nothing
   * but forward all data unchanged. See the deprecation warning below.
   *
   * @param key          Key paired with the value.
   * @param defaultValue Value to return if no value is found in the
   *                     shared preference.
   * @return The retrieved value, or the default value if none was found.
   * @exception IllegalArgumentException The key was null.
   *
   * @deprecated use {@link #getLongSharedPreference(String, long)}
   */
  @Deprecated
  protected final long getCachedLongSharedPreference(final String key, final long defaultValue) {
    return getLongSharedPreference(key, defaultValue);
  }

  /**
   * Get a value in the default {@link SharedPreferences} instance.
   *
   * @param key          Key paired with the value.
   * @param defaultValue Value to return if no value is found in the
   *                     shared preference.
   * @return The retrieved value, or the default value if none was found.
   * @exception IllegalArgumentException The key was null.
   */
  protected final String getStringSharedPreference(final String key, final String defaultValue) {
    if (key == null) {
      throw new IllegalArgumentException();
    }

    final SharedPreferences preferences = getSharedPreferences();
    if (preferences == null) {
      throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
    }

    return getStringSharedPreference(preferences, key, defaultValue);
  }

  /**
   * Get a value from a defined {@link SharedPreferences} instance.
   *
   * @param preferences  The preference object to read the value from. Cannot be null.
   * @param key          Key paired with the value.
   * @param defaultValue Value to return if no value is found in the
   *                     shared preference.
   * @return The retrieved value, or the default value if none was found.
   * @exception IllegalArgumentException The preferences or key was null.
   */
  protected final String getStringSharedPreference(final SharedPreferences preferences, final String key, final String defaultValue) {
    if (preferences == null || key == null) {
      throw new IllegalArgumentException();
    }

    return preferences.getString(key, defaultValue);
  }

  /**
   * Get a value in the default {@link SharedPreferences} instance.
   * <p>
   * Note that since value caching is no longer available, this function does nothing
   * but forward all data unchanged. See the deprecation warning below.
   *
   * @param key          Key paired with the value.
   * @param defaultValue Value to return if no value is found in the
   *                     shared preference.
   * @return The retrieved value, or the default value if none was found.
   * @exception IllegalArgumentException The key was null.
   *
   * @deprecated use {@link #getStringSharedPreference(String, String)}
   */
  @Deprecated
  protected final String getCachedStringSharedPreference(final String key, final String defaultValue) {
    return getStringSharedPreference(key, defaultValue);
  }

  /**
   * Get a single value from the default {@link SharedPreferences} instance.
   *
   * @param key          Key paired with the value.
   * @param defaultValue T value to use when no shared preference value was found.
   * @param enumType     Enum type to explicitly use when deserializing the enum value from shared preferences
   * @return The retrieved value, or the default value if none was found.
   */
  protected final <T extends Enum<T>> T getEnumSharedPreference(final String key,
                                                                final T defaultValue,
                                                                final Class<T> enumType) {
    if (key == null || enumType == null) {
      throw new IllegalArgumentException();
    }

    // Reads with a null default so that an absent key can be told apart from a stored string. The
    // conversion back to T, and the fallback to defaultValue, are left to
    // JSAStringUtil.stringToEnum.
    return JSAStringUtil.stringToEnum(getStringSharedPreference(key, null),
                                      defaultValue,
                                      enumType);

  }

  /**
   * Get a single value from a defined {@link android.content.SharedPreferences} instance.
   *
   * @param preferences  The preference object to read the value from. Cannot be null.
   * @param key          Key paired with the value.
   * @param defaultValue T value to use when no shared preference value was found.
   * @param enumType     Enum type to explicitly use when deserializing the enum value from shared preferences
   * @return The retrieved value, or the default value if none was found.
   */
  protected final <T extends Enum<T>> T getEnumSharedPreference(final SharedPreferences preferences,
                                                                final String key,
                                                                final T defaultValue,
                                                                final Class<T> enumType) {
    if (preferences == null || key == null || enumType == null) {
      throw new IllegalArgumentException();
    }

    // Same null-default read as the key-only variant, but from the given preferences instead of
    // getSharedPreferences().
    return JSAStringUtil.stringToEnum(getStringSharedPreference(preferences, key, null),
                                      defaultValue,
                                      enumType);
  }

  /**
   * Get a single value from the default {@link SharedPreferences} instance.
   *
   * @param key          Key paired with the value.
   * @param defaultValue T value to use when no shared preference value was found.
   * @param enumType     Enum type to explicitly use when deserializing the enum value from shared preferences
   * @return The retrieved value, or the default value if none was found.
   *
   * @deprecated use {@link #getEnumSharedPreference(String, Enum, Class)}
   */
  @Deprecated
  protected final <T extends Enum<T>> T getCachedEnumSharedPreference(final String key,
                                                                      final T defaultValue,
                                                                      final Class<T> enumType) {
    // These checks repeat those in getEnumSharedPreference, so the thrown exceptions are the same
    // as calling it directly.
    if (key == null || enumType == null) {
      throw new IllegalArgumentException();
    }

    return getEnumSharedPreference(key, defaultValue, enumType);
  }

  /**
   * Call {@link SharedPreferences.Editor#remove(String)} on the default SharedPreferences instance to
   * remove any saved value with the given key.
   * Does not dispatch any event.
   *
   * @param key The key of the preference to remove.
   */
  protected final void removeSharedPreference(final String key) {
    if (key == null) {
      throw new IllegalArgumentException();
    }

    removeSharedPreference(key, null);
  }

  /**
   * Call {@link SharedPreferences.Editor#remove(String)} on the default SharedPreferences instance to
   * remove any saved value with the given key.
   * Dispatches an event to {@link #getEventListener()} to denote the value no longer exists.
   *
   * @param key   The key of the preference to remove.
   * @param event The event to dispatch that the value no longer exists. If null, no event is dispatched.
   */
  protected final void removeSharedPreference(final String key, final String event) {
    if (key == null) {
      throw new IllegalArgumentException();
    }

    final SharedPreferences preferences = getSharedPreferences();
    if (preferences == null) {
      throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
    }

    removeSharedPreference(preferences, key, event);
  }

  /**
   * @param preferences A valid {@link SharedPreferences} instance to remove the value from.
   * @param key         The key of the preference to remove.
   * @exception IllegalArgumentException Thrown when the key is null.
   * @exception IllegalStateException Thrown when the preferences is null.
   */
  protected final void removeSharedPreference(final SharedPreferences preferences, final String key) {
    if (key == null) {
      throw new IllegalArgumentException();
    }

    // Unlike the four-argument overload, a null preferences object here raises
    // IllegalStateException rather than IllegalArgumentException. The key is checked first.
    if (preferences == null) {
      throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
    }

    removeSharedPreference(preferences, key, null);
  }

  /**
   * Call {@link SharedPreferences.Editor#remove(String)} on a defined SharedPreferences instance to
   * remove any saved value with the given key.
   * Dispatches an event to {@link #getEventListener()} to denote the value no longer exists.
   *
   * @param preferences A valid {@link SharedPreferences} instance to remove the value from.
   * @param key         The key of the preference to remove.
   * @param event       The event to dispatch that the value no longer exists. If null, no event is dispatched.
   */
  protected final void removeSharedPreference(final SharedPreferences preferences, final String key, final String event) {
    if (preferences == null || key == null) {
      throw new IllegalArgumentException();
    }

    final SharedPreferences.Editor editor = preferences.edit();

    // Removing a key that is absent still goes through apply/commit and still dispatches the event
    // when one is given.
    editor.remove(key);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      editor.apply();
    } else {
      editor.commit();
    }

    if (event != null) {
      // The event data is always null for a removal.
      dispatchEvent(event, null);
    }
  }

  /**
   * Get a value from a defined {@link SharedPreferences} instance.
   * <p>
   * Note that since value caching is no longer available, this function does nothing
   * but forward all data unchanged. See the deprecation warning below.
   *
   * @param preferences  The preference object to get the value from. Cannot be null.
   * @param key          Key paired with the value.
   * @param defaultValue Value to return if no value is found.
   * @return The retrieved value, or the default value if none was found.
   * @exception IllegalArgumentException The preferences or key was null.
   *
   * @deprecated use {@link #getBooleanSharedPreference(SharedPreferences, String, boolean)}
   */
  @Deprecated
  protected boolean getCachedBooleanSharedPreference(final SharedPreferences preferences, final String key, final boolean defaultValue) {
    return getBooleanSharedPreference(preferences, key, defaultValue);
  }

  /**
   * Get a value from a defined {@link SharedPreferences} instance.
   * <p>
   * Note that since value caching is no longer available, this function does nothing
   * but forward all data unchanged. See the deprecation warning below.
   *
   * @param preferences  The preference object to get the value from. Cannot be null.
   * @param key          Key paired with the value.
   * @param defaultValue Value to return if no value is found.
   * @return The retrieved value, or the default value if none was found.
   * @exception IllegalArgumentException The preferences or key was null.
   *
   * @deprecated use {@link #getFloatSharedPreference(SharedPreferences, String, float)}
   */
  @Deprecated
  protected float getCachedFloatSharedPreference(final SharedPreferences preferences, final String key, final float defaultValue) {
    return getFloatSharedPreference(preferences, key, defaultValue);
  }

  /**
   * Get a value from a defined {@link SharedPreferences} instance.
   * <p>
   * Note that since value caching is no longer available, this function does nothing
   * but forward all data unchanged. See the deprecation warning below.
   *
   * @param preferences  The preference object to get the value from. Cannot be null.
   * @param key          Key paired with the value.
   * @param defaultValue Value to return if no value is found.
   * @return The retrieved value, or the default value if none was found.
   * @exception IllegalArgumentException The preferences or key was null.
   *
   * @deprecated use {@link #getIntSharedPreference(SharedPreferences, String, int)}
   */
  @Deprecated
  protected int getCachedIntSharedPreference(final SharedPreferences preferences, final String key, final int defaultValue) {
    return getIntSharedPreference(preferences, key, defaultValue);
  }

  /**
   * Get a value from a defined {@link SharedPreferences} instance.
   * <p>
   * Note that since value caching is no longer available, this function does nothing
   * but forward all data unchanged.
   *
   * @param preferences  The preference object to get the value from. Cannot be null.
   * @param key          Key paired with the value.
   * @param defaultValue Value to return if no value is found.
   * @return The retrieved value, or the default value if none was found.
   * @exception IllegalArgumentException The preferences or key was null.
   */
  protected long getCachedLongSharedPreference(final SharedPreferences preferences, final String key, final long defaultValue) {
    // Not final and not marked deprecated, unlike the other cached getters. It only forwards, so
    // overriding it does not change getLongSharedPreference.
    return getLongSharedPreference(preferences, key, defaultValue);
  }

  /**
   * Get a value from a defined {@link SharedPreferences} instance.
   * <p>
   * Note that since value caching is no longer available, this function does nothing
   * but forward all data unchanged.
   *
   * @param preferences  The preference object to get the value from. Cannot be null.
   * @param key          Key paired with the value.
   * @param defaultValue Value to return if no value is found.
   * @return The retrieved value, or the default value if none was found.
   * @exception IllegalArgumentException The preferences or key was null.
   */
  protected String getCachedStringSharedPreference(final SharedPreferences preferences, final String key, final String defaultValue) {
    return getStringSharedPreference(preferences, key, defaultValue);
  }

  /**
   * Run a provided {@link Runnable} instance on {@link #mBackgroundThreadHandler}.
   *
   * @param runnable The {@link Runnable} instance to run. Cannot be null.
   * @return If the {@link Runnable} was posted or not; false if there is no background thread.
   */
  protected boolean runOnBackgroundThread(final Runnable runnable) {
    if (runnable == null) {
      throw new IllegalArgumentException();
    }

    // The handler is null exactly when the model was built without a background thread. The
    // runnable is then dropped, and callers must check the result to know whether it will ever
    // run.
    if (mBackgroundThreadHandler == null) {
      return false;
    }

    // Handler.post's own result is ignored, so true means a post was attempted, not that the
    // looper accepted it.
    mBackgroundThreadHandler.post(runnable);

    return true;
  }

  /**
   * @return An object that can be used to lock on.
   */
  protected final Object getLock() {
    // The lock is the model instance itself. Any synchronized(model) block elsewhere, including
    // ones outside this class, contends for the same monitor.
    return this;
  }

  /**
   * Method for defining a {@link SharedPreferences} instance for use
   * in the default set and get methods. Override to provide one.
   *
   * @return A {@link SharedPreferences} instance that is used.
   * Can be null.
   */
  protected SharedPreferences getSharedPreferences() {
    // The default returns null, which makes every key-only get, set and remove method throw
    // IllegalStateException. Subclasses must override this to use those methods.
    return null;
  }

  /**
   * A runnable that dispatches an event on the thread it is run on.
   */
  protected static final class DispatchEventRunnable
    implements Runnable {

    /**
     * The model firing the event.
     */
    protected final JSAModelBase mModel;

    /**
     * The name of the property change being fired to the listener.
     */
    protected final String mPropertyName;

    /**
     * A value associated with an event.
     */
    protected final Object mValue;

    /**
     * Constructs a {@link DispatchEventRunnable} object.
     *
     * @param model The model to be used. Cannot be null.
     * @param propertyName The name of the property to be used. Cannot be null.
     * @param value A value associated with the event. Can be null.
     */
    protected DispatchEventRunnable(final JSAModelBase model, final String propertyName,
                                    final Object value) {
      super();

      // The property name must be non-null here, although the synchronous path in dispatchEvent
      // accepts null.
      if (model == null || propertyName == null) {
        throw new IllegalArgumentException();
      }

      mModel = model;
      mPropertyName = propertyName;
      mValue = value;
    }

    @Override
    public void run() {
      // Re-enters dispatchEvent rather than calling the listener directly. When this runs on the
      // main looper the call is synchronous; if it were run on another thread, it would post
      // itself again.
      mModel.dispatchEvent(mPropertyName, mValue);
    }
  }
}
