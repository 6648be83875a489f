package nz.co.meldavia.android.runnable;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;

import nz.co.meldavia.android.util.JSAThreadUtil;

/**
 * A runnable class to show a toast message.  This can be helpfull if you
 * wish to show a toast from a non UI thread.
 * 
 * <pre>
 *    ::Example::
 *    
 *    Activity activity = ...;
 *    Handler handler = ...;       // Try using an activity's handler
 *     
 *    ...
 *     
 *    InnerShowToastRunnable.show(activity, handler, "Hello, World!");
 * </pre>
 */
@Deprecated
class InnerShowToastRunnable
        implements Runnable {

    //////////////////////////////////////////////////////////
    // Constants
    //////////////////////////////////////////////////////////

    private static final int DEFAULT_GRAVITY = Gravity.BOTTOM
            | Gravity.CENTER_HORIZONTAL;

    //////////////////////////////////////////////////////////
    // Fields
    //////////////////////////////////////////////////////////

    private final Context mContext;
    /**
     * The text is fixed at construction, so a later change to the caller's CharSequence object is
     * not reflected.
     */
    private final CharSequence mText;
    private final int mDuration;
    private final int mGravity;
    private final int mXOffset;
    private final int mYOffset;

    //////////////////////////////////////////////////////////
    // Constructors
    //////////////////////////////////////////////////////////

    /**
     * Instantiates a new show toast runnable.
     * 
     * @param context the context
     * @param text the text
     */
    public InnerShowToastRunnable(Context context,
                                  CharSequence text) {
        // The short forms fill in LENGTH_SHORT, bottom-centre gravity and zero offsets.
        this(context, text, Toast.LENGTH_SHORT);
    }

    /**
     * Instantiates a new show toast runnable.
     * 
     * @param context the context
     * @param resId the res id
     */
    public InnerShowToastRunnable(Context context,
                                  int resId) {
        // The resource string is resolved now, on the calling thread, not when the toast is shown.
        this(context, context.getString(resId), Toast.LENGTH_SHORT);
    }

    /**
     * Instantiates a new show toast runnable.
     * 
     * @param context the context
     * @param resId the res id
     * @param duration the duration
     */
    public InnerShowToastRunnable(Context context,
                                  int resId,
                                  int duration) {
        this(context, context.getString(resId), duration);
    }

    /**
     * Instantiates a new show toast runnable.
     * 
     * @param context the context
     * @param text the text
     * @param duration the duration
     */
    public InnerShowToastRunnable(Context context,
                                  CharSequence text,
                                  int duration) {
        // DEFAULT_GRAVITY places the toast at the bottom, centred horizontally, with no offset.
        this(context, text, duration, DEFAULT_GRAVITY, 0, 0);
    }

    /**
     * Instantiates a new show toast runnable.
     * 
     * @param context the context
     * @param text the text
     * @param duration the duration
     * @param gravity the gravity
     * @param xOffset the x offset
     * @param yOffset the y offset
     */
    public InnerShowToastRunnable(Context context,
                                  CharSequence text,
                                  int duration,
                                  int gravity,
                                  int xOffset,
                                  int yOffset) {
        // Holding the application context keeps a posted runnable from keeping an activity alive
        // after it finishes.
        mContext = context.getApplicationContext();
        mText = text;
        mDuration = duration;
        mGravity = gravity;
        mXOffset = xOffset;
        mYOffset = yOffset;
    }

    //////////////////////////////////////////////////////////
    // Static methods
    //////////////////////////////////////////////////////////

    /**
     * Show toast.
     * 
     * @param context the context
     * @param handler the handler
     * @param text the text
     */
    public static void show(Context context,
                            Handler handler,
                            CharSequence text) {
        // The null checks run on the caller's thread so a bad argument fails at the call site
        // rather than later inside the handler's loop.
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }

        if (handler == null) {
            throw new NullPointerException("handler cannot be null");
        }

        if (text == null) {
            throw new NullPointerException("text cannot be null");
        }
        // The toast is built and shown on whatever thread the handler runs on, which must be one
        // that can show a toast.
        handler.post(new InnerShowToastRunnable(context, text));
    }

    /**
     * Show toast.
     * 
     * @param context the context
     * @param handler the handler
     * @param resId the res id
     */
    public static void show(Context context,
                            Handler handler,
                            int resId) {
        // Resource overloads do not check resId; an unknown id fails here when the constructor
        // resolves the string.
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }

        if (handler == null) {
            throw new NullPointerException("handler cannot be null");
        }
        handler.post(new InnerShowToastRunnable(context, resId));
    }

    /**
     * Show toast.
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
        handler.post(new InnerShowToastRunnable(context, resId, duration));
    }

    /**
     * Show toast.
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
        handler.post(new InnerShowToastRunnable(context, text, duration));
    }

    /**
     * Show toast.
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
        handler.post(new InnerShowToastRunnable(context,
                text,
                duration,
                gravity,
                xOffset,
                yOffset));
    }

    /**
     * Show toast.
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
        // Without a handler, the work is passed to JSAThreadUtil.runOnUiThread to reach the UI
        // thread.
        JSAThreadUtil.runOnUiThread(new InnerShowToastRunnable(context, text));
    }

    /**
     * Show toast.
     * 
     * @param context the context
     * @param resId the res id
     */
    public static void show(Context context,
                            int resId) {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
        JSAThreadUtil.runOnUiThread(new InnerShowToastRunnable(context, resId));
    }

    /**
     * Show toast.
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
        JSAThreadUtil.runOnUiThread(new InnerShowToastRunnable(context,
                resId,
                duration));
    }

    /**
     * Show toast.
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
        JSAThreadUtil.runOnUiThread(new InnerShowToastRunnable(context,
                text,
                duration));
    }

    /**
     * Show toast.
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
        JSAThreadUtil.runOnUiThread(new InnerShowToastRunnable(context,
                text,
                duration,
                gravity,
                xOffset,
                yOffset));
    }

    //////////////////////////////////////////////////////////
    // Instance methods
    //////////////////////////////////////////////////////////

    /**
     * Creates a toast.
     * 
     * @return a toast
     */
    protected Toast build() {
        // A new Toast is made on every run, so running the same instance twice shows two toasts.
        Toast toast = Toast.makeText(mContext, mText, mDuration);
        // Gravity and offsets are applied before show, so the position is set when the toast first
        // appears.
        toast.setGravity(mGravity, mXOffset, mYOffset);
        return toast;
    }

    /** {@inheritDoc} */
    @Override
    public void run() {
        // run must execute on a thread that can show a toast, normally the UI thread.
        build().show();
    }

    //////////////////////////////////////////////////////////
    // Accessor methods
    //////////////////////////////////////////////////////////

    /**
     * Gets the context.
     *
     * @return the context
     */
    protected final Context getContext() {
        // Gives subclasses the application context kept in the constructor, not the one that was
        // passed in.
        return mContext;
    }
}
