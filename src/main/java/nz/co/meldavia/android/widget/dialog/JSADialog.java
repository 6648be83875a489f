/*
 * An AlertDialog base whose buttons are installed, just before the dialog builds itself, by a
 * pluggable serializable DialogConfigurator, which falls back to a single OK button when none is
 * given. Button clicks dismiss the dialog and then fan a DialogEvent out to the registered
 * Listeners. The nested DialogFragment keeps its title, theme, id, data, configurator and callback
 * flag in the fragment's argument Bundle so they survive recreation. Its final onCreateDialog
 * takes the dialog from a subclass hook, applies those arguments and forwards the dialog's events,
 * plus cancels, to the hosting activity when it implements DialogFragmentEventListener.
 */
package nz.co.meldavia.android.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Subclasses supply the content and constructors; which buttons appear and what events they raise
 * is decided by the configurator at onCreate time.
 */
public abstract class JSADialog extends AlertDialog {

    private static final boolean DEBUG = false;
    /**
     * A HashSet, so registering the same listener twice keeps one entry; each access is guarded by
     * the monitor of this dialog.
     */
    private final Set<Listener> mListeners = new HashSet<Listener>();
    /**
     * Stays null unless a constructor or setDialogConfigurator provides one; onCreate then falls
     * back to a fresh DefaultDialogConfigurator.
     */
    private DialogConfigurator mDialogConfigurator;

    @SuppressWarnings("deprecation")
    protected JSADialog(final Context context) {
        super(context);
    }

    @SuppressWarnings("deprecation")
    protected JSADialog(final Context context, final int theme) {
        super(context, theme);
    }

    protected JSADialog(final Context context, final boolean cancelable, final OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    protected JSADialog(final Context context, final boolean cancelable, final OnCancelListener cancelListener,
                        final DialogConfigurator dialogConfigurator) {
        super(context, cancelable, cancelListener);
        this.mDialogConfigurator = dialogConfigurator;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The configurator calls setButton before super.onCreate, because AlertDialog lays out its
        // buttons from what was recorded by then.
        if (this.mDialogConfigurator != null) {
            this.mDialogConfigurator.configure(this);
        } else {
            // The default is created anew on each onCreate and not stored, so
            // getDialogConfigurator still returns null afterwards.
            new DefaultDialogConfigurator().configure(this);
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Compatibility method: delegates directly to {@link #registerListener(Listener)}
     *
     * @param listener the listener to be registered for event notifications
     * @return the {@code JSADialog} instance to facilitate method concatenation
     */
    public JSADialog addButtonClickHandler(final JSADialog.Listener listener) {
        this.registerListener(listener);
        return this;
    }

    public synchronized boolean isListenerRegistered(final Listener listener) {
        return this.mListeners.contains(listener);
    }

    /**
     * Returns false when the listener was already present, leaving the set unchanged.
     */
    public synchronized boolean registerListener(final Listener listener) {
        return this.mListeners.add(listener);
    }

    /**
     * Returns false when the listener was not registered.
     */
    public synchronized boolean unregisterListener(final Listener listener) {
        return this.mListeners.remove(listener);
    }

    // Notifies a snapshot of the listeners so they may (un)register themselves while being notified
    protected void notifyDialogListeners(final DialogEvent dialogEvent) {
        final Set<Listener> listeners;
        synchronized (this) {
            // The copy is taken under the lock and iterated outside it. A listener added during
            // the loop misses the current event, and one removed during the loop still receives
            // it.
            listeners = new HashSet<Listener>(this.mListeners);
        }
        for (final Listener listener : listeners) {
            listener.onDialogEvent(dialogEvent);
        }
    }

    protected DialogConfigurator getDialogConfigurator() {
        return this.mDialogConfigurator;
    }

    protected void setDialogConfigurator(final DialogConfigurator dialogConfigurator) {
        this.mDialogConfigurator = dialogConfigurator;
    }

    public interface Listener {
        void onDialogEvent(final DialogEvent dialogEvent);
    }

    /**
     * C narrows the configurator type accepted by setDialogConfigurator, while the stored value is
     * read back as a plain DialogConfigurator.
     */
    public static abstract class DialogFragment<C extends DialogConfigurator> extends android.support.v4.app.DialogFragment {
        /**
         * Shared by every overload that takes no tag, so showing a second dialog without a tag
         * replaces the first one under "dialog".
         */
        public static final String DEFAULT_FRAGMENT_TAG = "dialog";
        /**
         * <p>
         * These definitions are marked {@code protected} so that subclasses can use them in the implementation of
         * their {@code getArgument*} and {@code putArgument*} methods.
         * </p>
         *
         * <p>
         * Clients (i.e. {@link JSADialog.DialogFragmentEventListener}s) should use the
         * {@code set*} methods (e.g. {@link #setId(int)}, {@link #setData(Serializable)}) instead of directly modifying
         * instances of these definitions.
         * </p>
         */
        protected static final String ARGUMENT_TITLE = "title", DIALOG_ID = "dialog_id", DIALOG_DATA = "dialog_data",
                ARGUMENT_DIALOG_CONFIGURATOR = "dialog_configurator", ARGUMENT_THEME = "theme",
                ARGUMENT_CANCELABLE = "cancelable", ARGUMENT_INVERSE_BACKGROUND_FORCED = "inverse_background_forced",
                DIALOG_PERFORM_CALLBACK = "dialog_perform_callback";

        /**
         * Stored under DIALOG_ID and passed back to the activity as the id in every dispatched
         * event; it reads as 0 when never set.
         */
        public DialogFragment<C> setId(final int dialogId) {
            this.putArgumentInt(DIALOG_ID, dialogId);
            return this;
        }

        /**
         * Handed back unchanged as the data argument of DialogFragmentEventListener.onDialogEvent,
         * or as null when never set.
         */
        public DialogFragment<C> setData(final Serializable data) {
            this.putArgumentSerializable(DIALOG_DATA, data);
            return this;
        }

        /**
         * The intersection bound makes the compiler require an activity that can receive the
         * callback, and these variants store true in DIALOG_PERFORM_CALLBACK.
         */
        public <F extends FragmentActivity & DialogFragmentEventListener> void showAllowingStateLoss(final F activity) {
            this.showInternal(activity, DEFAULT_FRAGMENT_TAG, true, true);
        }

        public <F extends FragmentActivity & DialogFragmentEventListener> void showAllowingStateLoss(final F activity,
                                                                                                     final String tag) {
            if (tag == null) {
                throw new IllegalArgumentException();
            }
            this.showInternal(activity, tag, true, true);
        }

        public <F extends FragmentActivity & DialogFragmentEventListener> void show(final F activity) {
            this.showInternal(activity, DEFAULT_FRAGMENT_TAG, false, true);
        }

        public <F extends FragmentActivity & DialogFragmentEventListener> void show(final F activity, final String tag) {
            if (tag == null) {
                throw new IllegalArgumentException();
            }
            this.showInternal(activity, tag, false, true);
        }

        /**
         * The NoCallback variants accept any FragmentActivity and store false in
         * DIALOG_PERFORM_CALLBACK, so dispatchDialogEvent stays silent even if the activity
         * implements the listener.
         */
        public void showAllowingStateLossNoCallback(final FragmentActivity activity) {
            this.showInternal(activity, DEFAULT_FRAGMENT_TAG, true, false);
        }

        public void showAllowingStateLossNoCallback(final FragmentActivity activity, final String tag) {
            if (tag == null) {
                throw new IllegalArgumentException();
            }
            this.showInternal(activity, tag, true, false);
        }

        public void showNoCallback(final FragmentActivity activity) {
            this.showInternal(activity, DEFAULT_FRAGMENT_TAG, false, false);
        }

        public void showNoCallback(final FragmentActivity activity, final String tag) {
            if (tag == null) {
                throw new IllegalArgumentException();
            }
            this.showInternal(activity, tag, false, false);
        }

        /**
         * The callback flag is written into the arguments before the fragment is added. Any
         * fragment already under the same tag is removed in the same transaction, so one tag holds
         * one dialog. For example, showing with tag "dialog" while an older dialog sits there
         * removes it and adds this one in a single commit. Without state loss, DialogFragment.show
         * adds the fragment and commits the transaction, which throws after the activity has saved
         * its state; the other path commits with commitAllowingStateLoss instead.
         */
        protected void showInternal(final FragmentActivity activity, final String tag,
                                    final boolean allowingStateLoss, final boolean performCallback) {
            if (tag == null) {
                throw new IllegalArgumentException();
            }
            this.putArgumentBoolean(DIALOG_PERFORM_CALLBACK, performCallback);
            final FragmentManager fm = activity.getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            final Fragment prev = fm.findFragmentByTag(tag);
            if (prev != null) {
                ft.remove(prev);
            }
            if (!allowingStateLoss) {
                this.show(ft, tag);
            } else {
                ft.add(this, tag);
                ft.commitAllowingStateLoss();
            }
        }

        public static boolean removeDialog(final FragmentActivity activity) {
            return removeDialog(activity, DEFAULT_FRAGMENT_TAG);
        }

        public static boolean removeDialog(final FragmentActivity activity, final String tag) {
            return removeDialog(activity.getSupportFragmentManager(), tag);
        }

        public static boolean removeDialog(final FragmentManager fm) {
            return removeDialog(fm, DEFAULT_FRAGMENT_TAG);
        }

        public static boolean removeDialog(final FragmentManager fm, final String tag) {
            return removeDialogInternal(fm, tag, false);
        }

        public static boolean removeDialogAllowingStateLoss(final FragmentActivity activity) {
            return removeDialogAllowingStateLoss(activity, DEFAULT_FRAGMENT_TAG);
        }

        public static boolean removeDialogAllowingStateLoss(final FragmentActivity activity, final String tag) {
            return removeDialogAllowingStateLoss(activity.getSupportFragmentManager(), tag);
        }

        public static boolean removeDialogAllowingStateLoss(final FragmentManager fm) {
            return removeDialogAllowingStateLoss(fm, DEFAULT_FRAGMENT_TAG);
        }

        public static boolean removeDialogAllowingStateLoss(final FragmentManager fm, final String tag) {
            return removeDialogInternal(fm, tag, true);
        }

        /**
         * Returns false and leaves the fragment alone when nothing is found under the tag or when
         * the fragment found is not a DialogFragment. Otherwise it dismisses the fragment,
         * tolerating state loss if asked, and returns true.
         */
        protected static boolean removeDialogInternal(final FragmentManager fm, final String tag,
                                                      final boolean allowingStateLoss) {
            final Fragment prev = fm.findFragmentByTag(tag);
            if (prev == null) {
                return false;
            }
            if (!(prev instanceof android.support.v4.app.DialogFragment)) {
                return false;
            }
            final android.support.v4.app.DialogFragment dialogFragment = (android.support.v4.app.DialogFragment) prev;
            if (allowingStateLoss) {
                dialogFragment.dismissAllowingStateLoss();
            } else {
                dialogFragment.dismiss();
            }
            return true;
        }

        /**
         * Final, so every subclass gets the same wiring. The subclass builds the dialog, then the
         * stored arguments are applied: the title only when one is set, and a stored configurator
         * replaces whatever the constructor set. The dialog's own onCreate runs later, on first
         * show, so a configurator set here is the one that installs the buttons.
         */
        @Override
        public final JSADialog onCreateDialog(final Bundle savedInstanceState) {
            final JSADialog dialog = this.onCreateDialogInternal(savedInstanceState);
            // Reads false when the argument was never stored.
            dialog.setInverseBackgroundForced(this.getArgumentInverseBackgroundForced());
            final String title = this.getArgumentTitle();
            if (title != null) {
                dialog.setTitle(title);
            }
            final DialogConfigurator dialogConfigurator = this.getArgumentDialogConfigurator();
            if (dialogConfigurator != null) {
                dialog.setDialogConfigurator(dialogConfigurator);
            }
            // Each dialog this fragment creates gets its own forwarding listener, so dialog events
            // become activity callbacks through dispatchDialogEvent.
            dialog.registerListener(new Listener() {
                @Override
                public void onDialogEvent(final DialogEvent dialogEvent) {
                    DialogFragment.this.dispatchDialogEvent(dialogEvent);
                }
            });
            return dialog;
        }

        /**
         * Must return a dialog, since onCreateDialog dereferences the result straight away.
         */
        abstract protected JSADialog onCreateDialogInternal(final Bundle savedInstanceState);

        /**
         * Cancels reach the fragment as its OnCancelListener rather than through the dialog's
         * listeners. The event therefore carries no dialog reference, with type CANCEL and the
         * legacy string "cancel".
         */
        @Override
        public void onCancel(final DialogInterface dialog) {
            super.onCancel(dialog);
            this.dispatchDialogEvent(new DialogEvent(null, DialogEvent.EVENT_TYPE_CANCEL, DialogEvent.EVENT_CANCEL));
        }

        private void dispatchDialogEvent(final DialogEvent dialogEvent) {
            // Also returns when the fragment has no activity, because null fails the instanceof
            // test.
            if (!(this.getActivity() instanceof DialogFragmentEventListener)) {
                return;
            }
            // A missing flag counts as true, so a fragment never shown through showInternal still
            // reports to a listening activity.
            if (!this.getArgumentBoolean(DIALOG_PERFORM_CALLBACK, true)) {
                return;
            }
            ((DialogFragmentEventListener) this.getActivity()).onDialogEvent(this.getArgumentInt(DIALOG_ID, 0),
                    this.getArgumentSerializable(DIALOG_DATA), dialogEvent);
        }

        @Override
        public JSADialog getDialog() {
            // The cast holds because onCreateDialog only produces JSADialog instances; it returns
            // null before a dialog exists.
            return (JSADialog) super.getDialog();
        }

        /**
         * <p>
         * Used only by subclasses; clients should use the appropriate {@code set*} methods (e.g. {@link #setId(int)},
         * {@link #setData(Serializable)}) instead.
         * </p>
         *
         * @param title the title
         * @see #getArgumentTitle()
         */
        protected Bundle putArgumentTitle(final String title) {
            return this.putArgumentString(ARGUMENT_TITLE, title);
        }

        protected Bundle putArgumentTitle(final Context context, final int titleResourceId) {
            // The resource is resolved now, and the resulting string, not the resource id, is what
            // gets stored.
            return this.putArgumentString(ARGUMENT_TITLE, context.getString(titleResourceId));
        }

        /**
         * <p>
         * Used only by subclasses; clients should use the appropriate {@code set*} methods (e.g. {@link #setId(int)},
         * {@link #setData(Serializable)}) instead.
         * </p>
         *
         * @param dialogConfigurator the dialog configurator
         * @see #getArgumentDialogConfigurator()
         */
        protected Bundle putArgumentDialogConfigurator(final C dialogConfigurator) {
            return this.putArgumentSerializable(ARGUMENT_DIALOG_CONFIGURATOR, dialogConfigurator);
        }

        /**
         * <p>
         * Used only by subclasses; clients should use the appropriate {@code set*} methods (e.g. {@link #setId(int)},
         * {@link #setData(Serializable)}) instead.
         * </p>
         *
         * @param theme the theme
         * @see #getArgumentTheme()
         */
        protected Bundle putArgumentTheme(final int theme) {
            return this.putArgumentInt(ARGUMENT_THEME, theme);
        }

        /**
         * <p>
         * Used only by subclasses; clients should use the appropriate {@code set*} methods (e.g. {@link #setId(int)},
         * {@link #setData(Serializable)}) instead.
         * </p>
         *
         * @param inverseBackgroundForced {@code true} if inverse background is forced
         * @see #getArgumentInverseBackgroundForced()
         */
        protected Bundle putArgumentInverseBackgroundForced(final boolean inverseBackgroundForced) {
            return this.putArgumentBoolean(ARGUMENT_INVERSE_BACKGROUND_FORCED, inverseBackgroundForced);
        }

        /**
         * Every put helper reuses the existing argument Bundle or creates and attaches a new one,
         * so successive setters accumulate in one Bundle. The returned Bundle is that same
         * instance.
         */
        protected Bundle putArgumentString(final String key, final String value) {
            Bundle args;
            if (this.getArguments() != null) {
                args = this.getArguments();
            } else {
                args = new Bundle();
            }
            args.putString(key, value);
            this.setArguments(args);
            return args;
        }

        protected Bundle putArgumentInt(final String key, final int value) {
            Bundle args;
            if (this.getArguments() != null) {
                args = this.getArguments();
            } else {
                args = new Bundle();
            }
            args.putInt(key, value);
            this.setArguments(args);
            return args;
        }

        protected Bundle putArgumentBoolean(final String key, final boolean value) {
            Bundle args;
            if (this.getArguments() != null) {
                args = this.getArguments();
            } else {
                args = new Bundle();
            }
            args.putBoolean(key, value);
            this.setArguments(args);
            return args;
        }

        protected Bundle putArgumentSerializable(final String key, final Serializable value) {
            Bundle args;
            if (this.getArguments() != null) {
                args = this.getArguments();
            } else {
                args = new Bundle();
            }
            args.putSerializable(key, value);
            this.setArguments(args);
            return args;
        }

        protected Bundle putArgumentCharSequence(final String key, final CharSequence value) {
            Bundle args;
            if (this.getArguments() != null) {
                args = this.getArguments();
            } else {
                args = new Bundle();
            }
            args.putCharSequence(key, value);
            this.setArguments(args);
            return args;
        }

        /**
         * <p>
         * Used only by subclasses; clients should use the appropriate {@code set*} methods (e.g. {@link #setId(int)},
         * {@link #setData(Serializable)}) instead.
         * </p>
         *
         * @return the title, or {@code null} if it has not been set
         * @see #putArgumentTitle(String)
         */
        protected String getArgumentTitle() {
            return this.getArgumentString(ARGUMENT_TITLE, null);
        }

        /**
         * <p>
         * Used only by subclasses; clients should use the appropriate {@code set*} methods (e.g. {@link #setId(int)},
         * {@link #setData(Serializable)}) instead.
         * </p>
         *
         * @return the dialog configurator, or {@code null} if it has not been set
         * @see #putArgumentDialogConfigurator(DialogConfigurator)
         */
        protected DialogConfigurator getArgumentDialogConfigurator() {
            // Only putArgumentDialogConfigurator writes this key, so the cast matches whatever was
            // stored there; it is null when nothing was stored.
            return (DialogConfigurator) this.getArgumentSerializable(ARGUMENT_DIALOG_CONFIGURATOR);
        }

        /**
         * <p>
         * Used only by subclasses; clients should use the appropriate {@code set*} methods (e.g. {@link #setId(int)},
         * {@link #setData(Serializable)}) instead.
         * </p>
         *
         * @return the theme, or {@code 0} if it has not been set
         * @see #putArgumentTheme(int)
         */
        protected int getArgumentTheme() {
            return this.getArgumentInt(ARGUMENT_THEME, 0);
        }

        /**
         * <p>
         * Used only by subclasses; clients should use the appropriate {@code set*} methods (e.g. {@link #setId(int)},
         * {@link #setData(Serializable)}) instead.
         * </p>
         *
         * @return {@code true} if inverse background is forced
         * @see #putArgumentInverseBackgroundForced(boolean)
         */
        protected boolean getArgumentInverseBackgroundForced() {
            return this.getArgumentBoolean(ARGUMENT_INVERSE_BACKGROUND_FORCED, false);
        }

        /**
         * @param key          the key
         * @param defaultValue the default value
         * @return The value associated with the given key, or {@code defaultValue} if no valid string mapping could be
         * found.
         * @see #putArgumentString(String, String)
         */
        protected String getArgumentString(final String key, final String defaultValue) {
            final Bundle args = this.getArguments();
            if (args == null) {
                return defaultValue;
            }
            // The containsKey test means an explicitly stored null is returned as null rather than
            // as the default. For example, after setTitle(null), getArgumentTitle yields null, and
            // onCreateDialog then leaves the title untouched.
            return args.containsKey(key) ? args.getString(key) : defaultValue;
        }

        /**
         * @see #putArgumentInt(String, int)
         */
        protected int getArgumentInt(final String key, final int defaultValue) {
            final Bundle args = this.getArguments();
            // Gives the default both when there are no arguments and when the key is absent.
            return args != null ? args.getInt(key, defaultValue) : defaultValue;
        }

        /**
         * @see #putArgumentBoolean(String, boolean)
         */
        protected boolean getArgumentBoolean(final String key, final boolean defaultValue) {
            final Bundle args = this.getArguments();
            return args != null ? args.getBoolean(key, defaultValue) : defaultValue;
        }

        /**
         * @see #putArgumentSerializable(String, java.io.Serializable)
         */
        protected Serializable getArgumentSerializable(final String key) {
            final Bundle args = this.getArguments();
            // Null when there are no arguments or no entry under the key.
            return args != null ? args.getSerializable(key) : null;
        }

        /**
         * @see #putArgumentCharSequence(String, CharSequence)
         */
        protected CharSequence getArgumentCharSequence(final String key, final CharSequence defaultValue) {
            final Bundle args = this.getArguments();
            if (args == null) {
                return defaultValue;
            }
            // As with strings, an explicitly stored null is returned as null instead of the
            // default.
            return args.containsKey(key) ? args.getCharSequence(key) : defaultValue;
        }

        /**
         * The set* methods are the client-facing fluent API; each writes through to the argument
         * Bundle so the value outlives fragment recreation.
         */
        public DialogFragment<C> setTitle(final String title) {
            this.putArgumentTitle(title);
            return this;
        }

        public DialogFragment<C> setDialogConfigurator(final C dialogConfigurator) {
            this.putArgumentDialogConfigurator(dialogConfigurator);
            return this;
        }

        public DialogFragment<C> setTheme(final int theme) {
            this.putArgumentTheme(theme);
            return this;
        }

        public DialogFragment<C> setInverseBackgroundForced(final boolean inverseBackgroundForced) {
            this.putArgumentInverseBackgroundForced(inverseBackgroundForced);
            return this;
        }
    }

    /**
     * The id and data come from the fragment's arguments and identify which dialog raised the
     * event.
     */
    public interface DialogFragmentEventListener {
        void onDialogEvent(final int id, final Serializable data, final DialogEvent dialogEvent);
    }

    /**
     * Installs a positive and a negative button; the button texts are plain Strings so the whole
     * configurator can be serialized into fragment arguments.
     */
    public static class DecisionDialogConfigurator implements DialogConfigurator {

        private static final long serialVersionUID = 5901699836023802819L;
        private String mPositiveButtonText, mNegativeButtonText;

        public DecisionDialogConfigurator() {
        }

        public DecisionDialogConfigurator(final Context context, int positiveButtonRes, int negativeButtonRes) {
            this(context.getString(positiveButtonRes), context.getString(negativeButtonRes));
        }

        public DecisionDialogConfigurator(String positiveButtonText, String negativeButtonText) {
            this.mPositiveButtonText = positiveButtonText;
            this.mNegativeButtonText = negativeButtonText;
        }

        @Override
        public void configure(final JSADialog dialog) {
            if (mPositiveButtonText == null) {
                // A null text is replaced by the platform OK string and kept in the field, so
                // later configure calls and serialized copies reuse the resolved text.
                mPositiveButtonText = dialog.getContext().getString(android.R.string.ok);
            }
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, mPositiveButtonText,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface _dialog, final int which) {
                            // Passes the JSADialog captured from configure rather than the
                            // DialogInterface argument, because notifyDialogListeners is a
                            // JSADialog method.
                            DecisionDialogConfigurator.this.onPositiveButtonClick(dialog);
                        }
                    });

            if (mNegativeButtonText == null) {
                // A null negative text likewise becomes the platform Cancel string and is kept.
                mNegativeButtonText = dialog.getContext().getString(android.R.string.cancel);
            }
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, mNegativeButtonText,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface _dialog, final int which) {
                            DecisionDialogConfigurator.this.onNegativeButtonClick(dialog);
                        }
                    });
        }

        protected void onPositiveButtonClick(final JSADialog dialog) {
            // The dialog is dismissed before listeners hear of the click, so they see an already
            // dismissed dialog. The event is type POSITIVE with the legacy string "ok".
            dialog.dismiss();
            dialog.notifyDialogListeners(new DialogEvent(dialog, DialogEvent.EVENT_TYPE_POSITIVE, DialogEvent.EVENT_OK));
        }

        protected void onNegativeButtonClick(final JSADialog dialog) {
            // Same order as the positive case; the event is type NEGATIVE, but its legacy string
            // is "cancel", the same string a real cancel carries.
            dialog.dismiss();
            dialog.notifyDialogListeners(new DialogEvent(dialog, DialogEvent.EVENT_TYPE_NEGATIVE, DialogEvent.EVENT_CANCEL));
        }

        /**
         * configure wires no neutral button, so this runs only when a subclass calls it; the event
         * is type NEUTRAL with the legacy string "neutral".
         */
        protected void onNeutralButtonClick(final JSADialog dialog) {
            dialog.dismiss();
            dialog.notifyDialogListeners(new DialogEvent(dialog, DialogEvent.EVENT_TYPE_NEUTRAL, DialogEvent.EVENT_NEUTRAL));
        }
    }

    /**
     * Used by JSADialog.onCreate when no configurator is set. Its single button sits in the
     * NEUTRAL slot, yet a click reports a POSITIVE event with the legacy string "ok".
     */
    public static class DefaultDialogConfigurator implements DialogConfigurator {

        private static final long serialVersionUID = -7719445770044434561L;
        private String mButtonText;

        public DefaultDialogConfigurator() {
        }

        public DefaultDialogConfigurator(final String buttonText) {
            this.mButtonText = buttonText;
        }

        @Override
        public void configure(final JSADialog dialog) {
            if (this.mButtonText == null) {
                // A null text becomes the platform OK string and is kept, as in
                // DecisionDialogConfigurator.
                this.mButtonText = dialog.getContext().getString(android.R.string.ok);
            }
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, this.mButtonText,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface _dialog, final int which) {
                            DefaultDialogConfigurator.this.onPositiveButtonClick(dialog);
                        }
                    });
        }

        protected void onPositiveButtonClick(final JSADialog dialog) {
            dialog.dismiss();
            dialog.notifyDialogListeners(new DialogEvent(dialog, DialogEvent.EVENT_TYPE_POSITIVE, DialogEvent.EVENT_OK));
        }
    }

    /**
     * Extends Serializable so implementations can be stored in fragment arguments with
     * putSerializable; their fields must therefore be serializable too.
     */
    public static interface DialogConfigurator extends Serializable {
        void configure(final JSADialog dialog);
    }

    /**
     * Carries the int event type plus a deprecated legacy string and dialog reference; the dialog
     * reference is null for cancel events raised by the fragment.
     */
    public static class DialogEvent {
        /**
         * @deprecated use {@link #EVENT_TYPE_POSITIVE}
         */
        @Deprecated
        public static final String EVENT_OK = "ok";
        /**
         * @deprecated use {@link #EVENT_TYPE_NEUTRAL}
         */
        @Deprecated
        public static final String EVENT_NEUTRAL = "neutral";
        /**
         * @deprecated use {@link #EVENT_TYPE_CANCEL}
         */
        @Deprecated
        public static final String EVENT_CANCEL = "cancel";
        public static final int EVENT_TYPE_POSITIVE = 0;
        public static final int EVENT_TYPE_NEGATIVE = 1;
        public static final int EVENT_TYPE_NEUTRAL = 2;
        public static final int EVENT_TYPE_CANCEL = 3;
        /**
         * @deprecated
         */
        @Deprecated
        private final JSADialog mDialog;
        private final int mEventType;
        /**
         * @deprecated
         */
        @Deprecated
        private final String mLegacyType;

        /**
         * Protected, so events are built inside this package or by subclasses; the int and string
         * types are passed separately and are not cross-checked.
         */
        protected DialogEvent(final JSADialog dialog, final int eventType, final String legacyType) {
            this.mDialog = dialog;
            this.mEventType = eventType;
            this.mLegacyType = legacyType;
        }

        /**
         * @deprecated
         */
        @Deprecated
        public JSADialog getDialog() {
            return this.mDialog;
        }

        /**
         * @deprecated use {@link #isPositive()}, {@link #isNegative()}, {@link #isNeutral()} instead
         */
        @Deprecated
        public String getType() {
            return this.mLegacyType;
        }

        /**
         * @return the DialogEvent's type {@link #EVENT_TYPE_POSITIVE}, {@link #EVENT_TYPE_NEGATIVE},
         * {@link #EVENT_TYPE_NEUTRAL} or {@link #EVENT_TYPE_CANCEL}
         */
        public int getEventType() {
            return this.mEventType;
        }

        /**
         * Each predicate compares only the int type and ignores the legacy string.
         */
        public boolean isPositive() {
            return this.mEventType == EVENT_TYPE_POSITIVE;
        }

        public boolean isNegative() {
            return this.mEventType == EVENT_TYPE_NEGATIVE;
        }

        public boolean isNeutral() {
            return this.mEventType == EVENT_TYPE_NEUTRAL;
        }

        public boolean isCancel() {
            return this.mEventType == EVENT_TYPE_CANCEL;
        }
    }
}
