/*
 * Issues ticket ids, builds the caller that delivers each ticket's events, and keeps registered
 * tickets in a map until a terminal event arrives. A registration pack takes the next id and wraps
 * the listeners in a JSARecursiveTicketCaller whose on-called callback is a cleaner. Once every
 * listener has received complete, error or cancel, the cleaner removes the ticket from the map and
 * terminates it. register adds the ticket to the map under the pack's id. The master's monitor
 * guards both the map and the id counter.
 */
package nz.co.meldavia.android.ticket.callbacks;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LongSparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import nz.co.meldavia.android.ticket.JSACompleteTicketEvent;
import nz.co.meldavia.android.ticket.JSATicket;
import nz.co.meldavia.android.ticket.JSATicketCallbacks;
import nz.co.meldavia.android.ticket.JSATicketCaller;
import nz.co.meldavia.android.ticket.JSATicketEvent;
import nz.co.meldavia.android.ticket.JSATicketMaster;

public class JSASimpleTicketMaster implements JSATicketMaster {

    /**
     * The handler on which the cleaner runs; the default constructor uses the main looper.
     */
    private final Handler mOnCalledHandler;

    /**
     * Holds only registered tickets, which the cleaner removes on complete, error or cancel.
     */
    private final LongSparseArray<TicketImpl<?>> mTicketMap = new LongSparseArray<TicketImpl<?>>();

    /**
     * Incremented only in the pack constructor, which runs under the master's lock because the
     * synchronized getRegistrationPack calls it.
     */
    private long mNextTicketId;

    public JSASimpleTicketMaster(Handler onCalledHandler) {
        this.mOnCalledHandler = onCalledHandler;
    }

    public JSASimpleTicketMaster() {
        this(new Handler(Looper.getMainLooper()));
    }

    @Override
    public synchronized <T> JSATicket<T> contains(long ticketId) {
        // The cast is unchecked, so T is whatever the caller asks for. Returns null when no ticket
        // is registered under the id.
        return (JSATicket<T>) mTicketMap.get(ticketId);
    }

    @Override
    public final <T> RegistrationPack<T> getRegistrationPack() {
        // The cast only selects the list overload; a null list means there are no listeners.
        return getRegistrationPack((List<JSATicketCallbacks<? super T>>)null);
    }

    @Override
    public final <T> RegistrationPack<T> getRegistrationPack(JSATicketCallbacks<? super T> callbacks) {
        if (callbacks == null) return getRegistrationPack((List<JSATicketCallbacks<? super T>>)null);

        // Builds a one-element list so that all overloads share the list path.
        List<JSATicketCallbacks<? super T>> observers = new ArrayList<JSATicketCallbacks<? super T>>();
        observers.add(callbacks);
        return getRegistrationPack(observers);
    }

    @Override
    public synchronized <T> RegistrationPack<T> getRegistrationPack(List<JSATicketCallbacks<? super T>> callbacks) {
        return new RegistrationPackImpl<T>(callbacks);
    }

    private class RegistrationPackImpl<T> implements RegistrationPack<T> {

        private final long mTicketId;

        private final JSATicketCaller<T> mTicketCaller;

        public RegistrationPackImpl(List<JSATicketCallbacks<? super T>> callbacks) {
            // Ids start at 0 and rise by one for each pack, whether or not the pack is ever
            // registered.
            mTicketId = mNextTicketId++;

            JSARecursiveTicketCaller<T> recursiveCaller;

            // Runs after all listeners have been given the event, because it is the recursive
            // caller's on-called callback. It ignores onStart, since a start is not terminal.
            JSATicketCallbacks<T> ticketCleaner = new JSASimpleTicketCallbacks<T>(mOnCalledHandler) {
                @Override
                public void onComplete(T result) {
                    synchronized(JSASimpleTicketMaster.this) {
                        TicketImpl<T> ticket = (TicketImpl<T>) mTicketMap.get(mTicketId);
                        // Either nothing is registered under this id, or an earlier terminal event
                        // has already removed it, so there is nothing to clean.
                        if (ticket == null) return;

                        mTicketMap.remove(mTicketId);
                        // terminate drops the canceler and sets the flag, so a later cancel() on
                        // this ticket returns immediately.
                        ticket.terminate();
                    }
                }
                @Override
                public void onError(Throwable e) {
                    synchronized(JSASimpleTicketMaster.this) {
                        TicketImpl<T> ticket = (TicketImpl<T>) mTicketMap.get(mTicketId);
                        if (ticket == null) return;

                        mTicketMap.remove(mTicketId);
                        ticket.terminate();
                    }
                }
                @Override
                public void onCancel() {
                    synchronized(JSASimpleTicketMaster.this) {
                        TicketImpl<T> ticket = (TicketImpl<T>) mTicketMap.get(mTicketId);
                        if (ticket == null) return;

                        mTicketMap.remove(mTicketId);
                        ticket.terminate();
                    }
                }
            };

            recursiveCaller = new JSARecursiveTicketCaller<T>(ticketCleaner);

            if (callbacks != null) {

                for (JSATicketCallbacks<? super T> listener : callbacks) {
                    // true makes each listener's events always be posted to that listener's own
                    // handler.
                    recursiveCaller.addCaller(new JSACallbackTicketCaller<T>(listener, true));
                }
            }

            // With no listeners, the cleaner fires immediately on each event.
            mTicketCaller = recursiveCaller;
        }

        @Override
        public long getTicketId() {
            return mTicketId;
        }

        @Override
        public JSATicketCaller<T> getTicketCaller() {
            return mTicketCaller;
        }

        @Override
        public JSATicket<T> register(Canceler canceler) {
            synchronized(JSASimpleTicketMaster.this) {
                // A pack can register only while no ticket with its id is in the map; a second
                // register throws.
                if (mTicketMap.indexOfKey(mTicketId) >= 0) {
                    throw new IllegalStateException("ticket with id: " + mTicketId);
                }
                TicketImpl<T> result = new TicketImpl<T>(mTicketId, canceler);
                mTicketMap.put(mTicketId, result);
                return result;
            }
        }
    }

    /**
     * A ticket whose cancel runs the registration's canceler at most once; termination is a
     * one-way flag.
     */
    private static class TicketImpl<T> implements JSATicket<T> {

        private final long mId;

        private final AtomicBoolean mTerminated = new AtomicBoolean(false);

        private Canceler mCanceler;

        public TicketImpl(long id, Canceler canceler) {
            this.mId = id;
            this.mCanceler = canceler;
        }

        @Override
        public long getId() {
            return mId;
        }

        @Override
        public void cancel() {
            // getAndSet lets only the first call proceed, so a call after cancel or terminate
            // returns at once.
            if (mTerminated.getAndSet(true)) return;

            Canceler canceler = mCanceler;
            // A null canceler means the ticket cannot be cancelled, so this throws.
            if (canceler == null) {
                throw new IllegalStateException("ticket: " + mId +
                        " cannot be cancelled. no canceler supplied in registration.");
            }
            canceler.cancel();

            // The map entry is not removed here; that is left to the cleaner when an onCancel
            // event arrives.
            terminate();
        }

        public void terminate() {
            mTerminated.set(true);
            mCanceler = null;
        }

        @Override
        public boolean belongsTo(JSATicketEvent event) {
            return mId == event.getTicketId();
        }

        @Override
        public JSACompleteTicketEvent<T> toComplete(JSATicketEvent event) {
            // Only a completion event carrying this ticket's id may be cast; any other event
            // throws.
            if (mId != event.getTicketId() || !event.isComplete()) {
                throw new IllegalStateException("invalid ticket event: " + event + " for id: " + mId);
            }
            return (JSACompleteTicketEvent<T>) event;
        }

        @Override
        public String toString() {
            return "ticket: " + mId;
        }

        @Override
        public boolean equals(Object o) {
            // Equality is by id against any JSATicket, not only against TicketImpl.
            if (!(o instanceof JSATicket)) return false;
            JSATicket<T> other = (JSATicket<T>) o;

            return mId == other.getId();
        }

        @Override
        public int hashCode() {
            // Truncates the long id to an int. Equal ids still give equal hashes, which keeps this
            // consistent with equals.
            return (int) mId;
        }

    }

}
