/*
 * Forwards each lifecycle event to one set of callbacks on that set's handler, and then, in the
 * same runnable, to the optional on-called callbacks. As a result, the on-called callbacks always
 * run after the main callback and on the main callbacks' handler thread. JSARecursiveTicketCaller
 * relies on this to count children that have finished. The flag chooses between always posting to
 * the handler and leaving the decision to JSAThreadUtil.runOnThread.
 */
package nz.co.meldavia.android.ticket.callbacks;

import nz.co.meldavia.android.ticket.JSATicketCallbacks;
import nz.co.meldavia.android.ticket.JSATicketCaller;
import nz.co.meldavia.android.util.JSAThreadUtil;

public class JSACallbackTicketCaller<T> implements JSATicketCaller<T> {

    /**
     * Must not be null, because every event calls getCallbackHandler on it.
     */
    private final JSATicketCallbacks<? super T> mCallbacks;
    /**
     * When true, the runnable is always posted and so is queued, even if the caller is already on
     * the handler's thread.
     */
    private final boolean mPostToCurrentThread;

    /**
     * Defaults to not forcing a post.
     */
    public JSACallbackTicketCaller(JSATicketCallbacks<? super T> callbacks) {
        this(callbacks, false);
    }

    public JSACallbackTicketCaller(JSATicketCallbacks<? super T> callbacks, boolean postToCurrentThread) {
        this.mCallbacks = callbacks;
        this.mPostToCurrentThread = postToCurrentThread;
    }

    @Override
    public void onStart(final JSATicketCallbacks<? super T> onCalledCallbacks) {
        Runnable runOnThread = new Runnable() {

            @Override
            public void run() {
                mCallbacks.onStart();
                // Runs after mCallbacks.onStart in the same runnable, so the on-called listener
                // only learns of the event once it has been delivered.
                if (onCalledCallbacks != null) onCalledCallbacks.onStart();
            }
        };
        if (mPostToCurrentThread) {
            mCallbacks.getCallbackHandler().post(runOnThread);

        } else {
            // The handler and runnable are handed to JSAThreadUtil.runOnThread, which decides how
            // they are run.
            JSAThreadUtil.runOnThread(mCallbacks.getCallbackHandler(), runOnThread);
        }
    }

    @Override
    public void onComplete(final T result, final JSATicketCallbacks<? super T> onCalledCallbacks) {
        Runnable runOnThread = new Runnable() {

            @Override
            public void run() {
                mCallbacks.onComplete(result);
                if (onCalledCallbacks != null) onCalledCallbacks.onComplete(result);
            }
        };
        if (mPostToCurrentThread) {
            mCallbacks.getCallbackHandler().post(runOnThread);

        } else {
            JSAThreadUtil.runOnThread(mCallbacks.getCallbackHandler(), runOnThread);
        }
    }

    @Override
    public void onError(final Throwable error, final JSATicketCallbacks<? super T> onCalledCallbacks) {
        Runnable runOnThread = new Runnable() {

            @Override
            public void run() {
                mCallbacks.onError(error);
                if (onCalledCallbacks != null) onCalledCallbacks.onError(error);
            }
        };
        if (mPostToCurrentThread) {
            mCallbacks.getCallbackHandler().post(runOnThread);

        } else {
            JSAThreadUtil.runOnThread(mCallbacks.getCallbackHandler(), runOnThread);
        }
    }

    @Override
    public void onCancel(final JSATicketCallbacks<? super T> onCalledCallbacks) {
        Runnable runOnThread = new Runnable() {

            @Override
            public void run() {
                mCallbacks.onCancel();
                if (onCalledCallbacks != null) onCalledCallbacks.onCancel();
            }
        };
        if (mPostToCurrentThread) {
            mCallbacks.getCallbackHandler().post(runOnThread);

        } else {
            JSAThreadUtil.runOnThread(mCallbacks.getCallbackHandler(), runOnThread);
        }
    }

}
