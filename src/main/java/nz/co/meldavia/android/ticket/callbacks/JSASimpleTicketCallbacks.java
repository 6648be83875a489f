/*
 * A no-op implementation of the ticket callbacks that holds the handler they run on. Subclasses
 * override only the events they need.
 */
package nz.co.meldavia.android.ticket.callbacks;

import android.os.Handler;
import android.os.Looper;

import nz.co.meldavia.android.ticket.JSATicketCallbacks;

public class JSASimpleTicketCallbacks<T> implements JSATicketCallbacks<T> {

    private final Handler mHandler;

    /**
     * Uses a Handler for the constructing thread's Looper, so that thread must have a Looper.
     */
    public JSASimpleTicketCallbacks() {
        this(new Handler());
    }

    public JSASimpleTicketCallbacks(Looper looper) {
        this(new Handler(looper));
    }

    /**
     * The handler is stored as given and returned unchanged by getCallbackHandler.
     */
    public JSASimpleTicketCallbacks(Handler handler) {
        this.mHandler = handler;
    }

    @Override
    public Handler getCallbackHandler() {
        return mHandler;
    }

    @Override
    public void onStart() {}

    @Override
    public void onComplete(T result) {}

    @Override
    public void onError(Throwable e) {}

    @Override
    public void onCancel() {}

}
