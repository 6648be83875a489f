/*
 * Fans each lifecycle event out to a list of child callers, and fires the on-called callbacks once
 * every child has reported delivery. The on-called callbacks come from two places: the set given
 * to the constructor and the set passed with each event. buildOnCalledCaller merges these into one
 * caller. buildOnChildCalledCallbacks then gives each child a counting callback, and the last
 * child to report triggers the merged caller. With no children, the merged caller fires at once.
 */
package nz.co.meldavia.android.ticket.callbacks;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import nz.co.meldavia.android.ticket.JSATicketCallbacks;
import nz.co.meldavia.android.ticket.JSATicketCaller;

public class JSARecursiveTicketCaller<T> implements JSATicketCaller<T> {

    /**
     * A fixed set of on-called callbacks notified for every event; it may be null.
     */
    private final JSATicketCallbacks<? super T> mOnCalledCallbacks;

    /**
     * The order in which callers are added is the order in which each event is dispatched to the
     * children.
     */
    private final List<JSATicketCaller<T>> mChildCallers = new ArrayList<JSATicketCaller<T>>();

    public JSARecursiveTicketCaller(JSATicketCallbacks<? super T> onCalledCallbacks) {
        this.mOnCalledCallbacks = onCalledCallbacks;
    }

    public JSARecursiveTicketCaller() {
        this(null);
    }

    /**
     * Returns this so that additions can be chained.
     */
    public JSARecursiveTicketCaller<T> addCaller(JSATicketCaller<T> caller) {
        mChildCallers.add(caller);
        return this;
    }

    /**
     * Wraps plain callbacks in a JSACallbackTicketCaller that does not force a post.
     */
    public JSARecursiveTicketCaller<T> addCallbacks(JSATicketCallbacks<? super T> callbacks) {
        return addCaller(new JSACallbackTicketCaller<T>(callbacks));
    }

    @Override
    public void onStart(JSATicketCallbacks<? super T> onCalledCallbacks) {

        // This is null when neither the per-call nor the constructor callbacks exist. In that case
        // the children receive null and nothing is counted.
        JSATicketCaller<T> onCalledCaller = buildOnCalledCaller(onCalledCallbacks);
        JSATicketCallbacks<T> onChildCalledCallbacks =
                onCalledCaller != null ? buildOnChildCalledCallbacks(onCalledCaller, onCalledCallbacks) : null;

        // With no children nothing would ever count down, so the merged caller fires directly.
        if (mChildCallers.size() == 0) {
            if (onCalledCaller != null) onCalledCaller.onStart(null);

        } else {

            // Every child gets the same counting callbacks, so the on-called step fires only after
            // all of them have reported.
            for (JSATicketCaller<T> caller : mChildCallers) {
                caller.onStart(onChildCalledCallbacks);
            }
        }
    }

    @Override
    public void onComplete(T result, JSATicketCallbacks<? super T> onCalledCallbacks) {

        JSATicketCaller<T> onCalledCaller = buildOnCalledCaller(onCalledCallbacks);
        JSATicketCallbacks<T> onChildCalledCallbacks =
                onCalledCaller != null ? buildOnChildCalledCallbacks(onCalledCaller, onCalledCallbacks) : null;

        if (mChildCallers.size() == 0) {
            if (onCalledCaller != null) onCalledCaller.onComplete(result, null);

        } else {

            // Example with two children: the counter starts at 2, the first report lowers it to 1
            // and the second to 0. Only then is onComplete passed on, with the result the last
            // child reported.
            for (JSATicketCaller<T> caller : mChildCallers) {
                caller.onComplete(result, onChildCalledCallbacks);
            }
        }
    }

    @Override
    public void onError(Throwable error, JSATicketCallbacks<? super T> onCalledCallbacks) {

        JSATicketCaller<T> onCalledCaller = buildOnCalledCaller(onCalledCallbacks);
        JSATicketCallbacks<T> onChildCalledCallbacks =
                onCalledCaller != null ? buildOnChildCalledCallbacks(onCalledCaller, onCalledCallbacks) : null;

        if (mChildCallers.size() == 0) {
            if (onCalledCaller != null) onCalledCaller.onError(error, null);

        } else {

            for (JSATicketCaller<T> caller : mChildCallers) {
                caller.onError(error, onChildCalledCallbacks);
            }
        }
    }

    @Override
    public void onCancel(JSATicketCallbacks<? super T> onCalledCallbacks) {

        JSATicketCaller<T> onCalledCaller = buildOnCalledCaller(onCalledCallbacks);
        JSATicketCallbacks<T> onChildCalledCallbacks =
                onCalledCaller != null ? buildOnChildCalledCallbacks(onCalledCaller, onCalledCallbacks) : null;

        if (mChildCallers.size() == 0) {
            if (onCalledCaller != null) onCalledCaller.onCancel(null);

        } else {

            for (JSATicketCaller<T> caller : mChildCallers) {
                caller.onCancel(onChildCalledCallbacks);
            }
        }
    }

    /**
     * Combines the two on-called sets. It returns null if both are absent, a single wrapper if
     * only one is present, or a nested recursive caller holding the per-call set first and the
     * constructor set second.
     */
    private JSATicketCaller<T> buildOnCalledCaller(JSATicketCallbacks<? super T> onCalledCallbacks) {

        if (onCalledCallbacks == null && mOnCalledCallbacks == null) {
            return null;

        } else if (onCalledCallbacks == null) {
            return new JSACallbackTicketCaller<T>(mOnCalledCallbacks);

        } else if (mOnCalledCallbacks == null) {
            return new JSACallbackTicketCaller<T>(onCalledCallbacks);

        } else {
            // The nested caller has no on-called callbacks of its own and passes null to its
            // children, so the merging never nests further.
            JSARecursiveTicketCaller<T> result = new JSARecursiveTicketCaller<T>();
            result.addCallbacks(onCalledCallbacks);
            result.addCallbacks(mOnCalledCallbacks);
            return result;
        }
    }

    /**
     * Returns callbacks that count down from the number of children. A new counter is built for
     * every event, so counts never carry over from one event to the next.
     */
    private JSATicketCallbacks<T> buildOnChildCalledCallbacks(final JSATicketCaller<T> onCalledCaller,
                                                              JSATicketCallbacks<? super T> onCalledCallbacks) {
        // Precondition: at least one on-called set exists. The event methods only call this after
        // buildOnCalledCaller has returned non-null, which implies that one does.
        if (mOnCalledCallbacks == null && onCalledCallbacks == null) {
            throw new IllegalStateException("on called caller cannot be non-null if " +
                    "there are no on called callbacks to call");
        }

        // The constructor set's handler is preferred. The counting callbacks only report it
        // through getCallbackHandler.
        Handler callbackHandler = mOnCalledCallbacks != null ?
                mOnCalledCallbacks.getCallbackHandler() : onCalledCallbacks.getCallbackHandler();

        final AtomicInteger remaining = new AtomicInteger(mChildCallers.size());
        return new JSASimpleTicketCallbacks<T>(callbackHandler) {
            @Override
            public void onStart() {
                // decrementAndGet is atomic, so even when children report from different threads,
                // only the report that brings the count to zero triggers the merged caller.
                if (remaining.decrementAndGet() == 0) {
                    onCalledCaller.onStart(null);
                }
            }
            @Override
            public void onComplete(T result) {
                if (remaining.decrementAndGet() == 0) {
                    // Passing null ends the chain, because the merged caller has nothing further
                    // to notify.
                    onCalledCaller.onComplete(result, null);
                }
            }
            @Override
            public void onError(Throwable e) {
                if (remaining.decrementAndGet() == 0) {
                    onCalledCaller.onError(e, null);
                }
            }
            @Override
            public void onCancel() {
                if (remaining.decrementAndGet() == 0) {
                    onCalledCaller.onCancel(null);
                }
            }
        };
    }

}
