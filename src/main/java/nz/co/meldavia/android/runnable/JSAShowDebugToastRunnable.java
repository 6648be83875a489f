package nz.co.meldavia.android.runnable;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import nz.co.meldavia.android.util.JSAApplicationUtil;
import nz.co.meldavia.android.util.JSAThreadUtil;

/**
 * A runnable class to show a toast message but ONLY if
 * {@link JSAApplicationUtil#isDebugBuild(Context)} reports a debug build.
 */
@Deprecated
public class JSAShowDebugToastRunnable
        extends InnerShowToastRunnable {

    //////////////////////////////////////////////////////////
    // Static fields
    //////////////////////////////////////////////////////////

    private static String sMessagePrefix;

    //////////////////////////////////////////////////////////
    // Constructors
    //////////////////////////////////////////////////////////

    /**
     * Instantiates a new show debug toast runnable.
     * 
     * @param context the context
     * @param text the text
     */
    public JSAShowDebugToastRunnable(Context context,
                                     CharSequence text) {
        // Each overload ends in a constructor that adds the prefix, so resource and text forms are
        // treated the same way.
        this(context, text, Toast.LENGTH_SHORT);
    }

    /**
     * Instantiates a new show debug toast runnable.
     * 
     * @param context the context
     * @param resId the res id
     */
    public JSAShowDebugToastRunnable(Context context,
                                     int resId) {
        // The string is resolved on the calling thread; the prefix is added when the delegated
        // constructor runs.
        this(context, context.getString(resId), Toast.LENGTH_SHORT);
    }

    /**
     * Instantiates a new show debug toast runnable.
     * 
     * @param context the context
     * @param resId the res id
     * @param duration the duration
     */
    public JSAShowDebugToastRunnable(Context context,
                                     int resId,
                                     int duration) {
        this(context, context.getString(resId), duration);
    }

    /**
     * Instantiates a new show debug toast runnable.
     * 
     * @param context the context
     * @param text the text
     * @param duration the duration
     */
    public JSAShowDebugToastRunnable(Context context,
                                     CharSequence text,
                                     int duration) {
        // The prefix is read at construction, so a later setMessagePrefix call does not change
        // runnables already made. With prefix "[dbg] " and text "Saved", the toast reads "[dbg]
        // Saved".
        super(context,
                sMessagePrefix == null
                        ? text
                        : sMessagePrefix + text,
                duration);
    }

    /**
     * Instantiates a new show debug toast runnable.
     * 
     * @param context the context
     * @param text the text
     * @param duration the duration
     * @param gravity the gravity
     * @param xOffset the x offset
     * @param yOffset the y offset
     */
    public JSAShowDebugToastRunnable(Context context,
                                     CharSequence text,
                                     int duration,
                                     int gravity,
                                     int xOffset,
                                     int yOffset) {
        // Same prefix rule as the shorter constructor; string concatenation turns a styled
        // CharSequence into a plain String.
        super(context,
                sMessagePrefix == null
                        ? text
                        : sMessagePrefix + text,
                duration,
                gravity,
                xOffset,
                yOffset);
    }

    //////////////////////////////////////////////////////////
    // Static methods
    //////////////////////////////////////////////////////////

    /**
     * Show debug toast.
     * 
     * @param context the context
     * @param handler the handler
     * @param text the text
     */
    public static void show(Context context,
                            Handler handler,
                            CharSequence text) {
        // Arguments are checked even for non-debug builds, so misuse still fails before anything
        // is posted.
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }

        if (handler == null) {
            throw new NullPointerException("handler cannot be null");
        }

        if (text == null) {
            throw new NullPointerException("text cannot be null");
        }
        // The build check happens only when the runnable runs, not here; the runnable is always
        // posted.
        handler.post(new JSAShowDebugToastRunnable(context, text));
    }

    /**
     * Show debug toast.
     * 
     * @param context the context
     * @param handler the handler
     * @param resId the res id
     */
    public static void show(Context context,
                            Handler handler,
                            int resId) {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }

        if (handler == null) {
            throw new NullPointerException("handler cannot be null");
        }
        handler.post(new JSAShowDebugToastRunnable(context, resId));
    }

    /**
     * Show debug toast.
     * 
     * @param context the context
     * @param handler the handler
     * @param resId the res id
     * @param duration the duration
     */
    public static void show(Context context,
                            Handler handler,
                            int resId,
                            int duration) {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }

        if (handler == null) {
            throw new NullPointerException("handler cannot be null");
        }
        handler.post(new JSAShowDebugToastRunnable(context,
                resId,
                duration));
    }

    /**
     * Show debug toast.
     * 
     * @param context the context
     * @param handler the handler
     * @param text the text
     * @param duration the duration
     */
    public static void show(Context context,
                            Handler handler,
                            CharSequence text,
                            int duration) {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }

        if (handler == null) {
            throw new NullPointerException("handler cannot be null");
        }

        if (text == null) {
            throw new NullPointerException("text cannot be null");
        }
        handler.post(new JSAShowDebugToastRunnable(context,
                text,
                duration));
    }

    /**
     * Show debug toast.
     * 
     * @param context the context
     * @param handler the handler
     * @param text the text
     * @param duration the duration
     * @param gravity the gravity
     * @param xOffset the x offset
     * @param yOffset the y offset
     */
    public static void show(Context context,
                            Handler handler,
                            CharSequence text,
                            int duration,
                            int gravity,
                            int xOffset,
                            int yOffset) {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }

        if (handler == null) {
            throw new NullPointerException("handler cannot be null");
        }

        if (text == null) {
            throw new NullPointerException("text cannot be null");
        }
        handler.post(new JSAShowDebugToastRunnable(context,
                text,
                duration,
                gravity,
                xOffset,
                yOffset));
    }

    /**
     * Show debug toast.
     * 
     * @param context the context
     * @param text the text
     */
    public static void show(Context context,
                            CharSequence text) {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }

        if (text == null) {
            throw new NullPointerException("text cannot be null");
        }
        // The debug check runs wherever runOnUiThread executes the runnable, not on the calling
        // thread.
        JSAThreadUtil.runOnUiThread(new JSAShowDebugToastRunnable(context,
                text));
    }

    /**
     * Show debug toast.
     * 
     * @param context the context
     * @param resId the res id
     */
    public static void show(Context context,
                            int resId) {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
        JSAThreadUtil.runOnUiThread(new JSAShowDebugToastRunnable(context,
                resId));
    }

    /**
     * Show debug toast.
     * 
     * @param context the context
     * @param resId the res id
     * @param duration the duration
     */
    public static void show(Context context,
                            int resId,
                            int duration) {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
        JSAThreadUtil.runOnUiThread(new JSAShowDebugToastRunnable(context,
                resId,
                duration));
    }

    /**
     * Show debug toast.
     * 
     * @param context the context
     * @param text the text
     * @param duration the duration
     */
    public static void show(Context context,
                            CharSequence text,
                            int duration) {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }

        if (text == null) {
            throw new NullPointerException("text cannot be null");
        }
        JSAThreadUtil.runOnUiThread(new JSAShowDebugToastRunnable(context,
                text,
                duration));
    }

    /**
     * Show debug toast.
     * 
     * @param context the context
     * @param text the text
     * @param duration the duration
     * @param gravity the gravity
     * @param xOffset the x offset
     * @param yOffset the y offset
     */
    public static void show(Context context,
                            CharSequence text,
                            int duration,
                            int gravity,
                            int xOffset,
                            int yOffset) {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }

        if (text == null) {
            throw new NullPointerException("text cannot be null");
        }
        JSAThreadUtil.runOnUiThread(new JSAShowDebugToastRunnable(context,
                text,
                duration,
                gravity,
                xOffset,
                yOffset));
    }

    //////////////////////////////////////////////////////////
    // Instance methods
    //////////////////////////////////////////////////////////

    /** {@inheritDoc} */
    @Override
    public void run() {
        // Replaces the parent's run so that nothing is built or shown unless this is a debug
        // build.
        showDebug(getContext(), this);
    }

    private static void showDebug(Context context,
                                  JSAShowDebugToastRunnable run) {
        // The check repeats on every run, so a non-debug build never creates a Toast object at
        // all.
        if (!JSAApplicationUtil.isDebugBuild(context)) {
            return;
        }
        run.build().show();
    }

    //////////////////////////////////////////////////////////
    // Accessor methods
    //////////////////////////////////////////////////////////

    /**
     * Sets the message prefix.
     *
     * @param prefix the new message prefix
     */
    public static void setMessagePrefix(String prefix) {
        // This static field is shared by every later instance and is not synchronized, so calls
        // should be made from a single thread. Null turns the prefix off.
        sMessagePrefix = prefix;
    }
}
