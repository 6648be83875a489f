/*
 * Ticket master that, on top of the simple ticket master, reports each ticket's lifecycle on an
 * EventBus. getRegistrationPack adds one extra callback to whatever the caller supplies; when the
 * ticket starts, completes, fails or is cancelled, that callback posts a matching event carrying
 * the ticket id. The posted events are small immutable classes sharing a base that gives equality
 * by ticket id and answers the kind checks by interface type. The id is only known after the
 * superclass builds the pack, so it is filled into a shared wrapper afterwards.
 */
package nz.co.meldavia.android.eventbus.ticket.callbacks;

import android.os.Handler;
import android.os.Looper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.ticket.JSACancelTicketEvent;
import nz.co.meldavia.android.ticket.JSACompleteTicketEvent;
import nz.co.meldavia.android.ticket.JSAErrorTicketEvent;
import nz.co.meldavia.android.ticket.JSAStartTicketEvent;
import nz.co.meldavia.android.ticket.JSATicketCallbacks;
import nz.co.meldavia.android.ticket.JSATicketEvent;
import nz.co.meldavia.android.ticket.JSATicketMaster;
import nz.co.meldavia.android.ticket.callbacks.JSASimpleTicketCallbacks;
import nz.co.meldavia.android.ticket.callbacks.JSASimpleTicketMaster;
import nz.co.meldavia.android.util.JSAObjectUtil;

public class JSAEventBusTicketMaster extends JSASimpleTicketMaster {
	private final EventBus mEventBus;

	/**
	 * Uses the process-wide default EventBus.
	 */
	public JSAEventBusTicketMaster() {
		this(EventBus.getDefault());
	}

	public JSAEventBusTicketMaster(EventBus eventBus) {
		// Binds the handler given to the superclass to the main thread's Looper.
		this(eventBus, new Handler(Looper.getMainLooper()));
	}

	public JSAEventBusTicketMaster(EventBus eventBus, Handler handler) {
		super(handler);
		mEventBus = eventBus;
	}

	@Override
	public synchronized <T> JSATicketMaster.RegistrationPack<T> getRegistrationPack(List<JSATicketCallbacks<? super T>> callbacks) {
		// Holds the ticket id; the anonymous callbacks read it, but it is only set after
		// super.getRegistrationPack returns.
		final JSAObjectUtil.ObjectWrapper<Long> ticketIdWrapper = new JSAObjectUtil.ObjectWrapper<>();

		JSASimpleTicketCallbacks<T> baseCallbacks = new JSASimpleTicketCallbacks<T>(Looper.getMainLooper()) {
			@Override
			public void onStart() {
				Long ticketId = ticketIdWrapper.getObject();
				if (ticketId == null) {
					// Each callback throws if fired before the id is set, rather than posting an
					// event with no id.
					throw new IllegalStateException("onStart called before ticket id set: " + this);
				}

				mEventBus.post(new StartTicketEvent(ticketId));
			}

			@Override
			public void onComplete(T result) {
				Long ticketId = ticketIdWrapper.getObject();
				if (ticketId == null) {
					throw new IllegalStateException("onComplete called before ticket id set: " + this);
				}

				mEventBus.post(new CompleteTicketEvent<>(ticketId, result));
			}

			@Override
			public void onError(Throwable t) {
				Long ticketId = ticketIdWrapper.getObject();
				if (ticketId == null) {
					throw new IllegalStateException("onError called before ticket id set: " + this);
				}

				mEventBus.post(new ErrorTicketEvent(ticketId, t));
			}

			@Override
			public void onCancel() {
				Long ticketId = ticketIdWrapper.getObject();
				if (ticketId == null) {
					throw new IllegalStateException("onCancel called before ticket id set: " + this);
				}

				mEventBus.post(new CancelTicketEvent(ticketId));
			}
		};

		List<JSATicketCallbacks<? super T>> allCallbacks = new ArrayList<>();
		// A null list is treated as empty; the entries go into a new list, so the caller's list is
		// not changed.
		if (callbacks != null) {
			for (JSATicketCallbacks<? super T> tick : callbacks) {
				allCallbacks.add(tick);
			}
		}
		// The event-posting callback goes after the caller's callbacks in the list.
		allCallbacks.add(baseCallbacks);

		JSATicketMaster.RegistrationPack<T> pack = super.getRegistrationPack(allCallbacks);
		// Set once, after the pack exists; for example, a pack with ticket id 42 makes every later
		// event carry 42.
		ticketIdWrapper.setObject(pack.getTicketId());
		return pack;
	}

	private static final class CancelTicketEvent extends TicketEventImpl implements JSACancelTicketEvent {
		public CancelTicketEvent(long registryId) {
			super(registryId);
		}
	}

	private static final class ErrorTicketEvent extends TicketEventImpl implements JSAErrorTicketEvent {
		private final Throwable mException;

		public ErrorTicketEvent(long registryId, Throwable exception) {
			super(registryId);
			mException = exception;
		}

		@Override
		public Throwable getException() {
			return mException;
		}
	}

	private static final class CompleteTicketEvent<T> extends TicketEventImpl implements JSACompleteTicketEvent<T> {
		private final T mResult;

		public CompleteTicketEvent(long registryId, T result) {
			super(registryId);
			mResult = result;
		}

		@Override
		public T getResult() {
			return mResult;
		}
	}

	private static final class StartTicketEvent extends TicketEventImpl implements JSAStartTicketEvent {
		public StartTicketEvent(long registryId) {
			super(registryId);
		}
	}


	private static class TicketEventImpl implements JSATicketEvent {
		private final long mTicketId;

		public TicketEventImpl(long ticketId) {
			mTicketId = ticketId;
		}

		@Override
		public long getTicketId() {
			return mTicketId;
		}

		@Override
		public boolean isStart() {
			// Kind checks test the concrete event against the marker interfaces, so a
			// StartTicketEvent answers true only to isStart.
			return this instanceof JSAStartTicketEvent;
		}

		@Override
		public boolean isComplete() {
			return this instanceof JSACompleteTicketEvent;
		}

		@Override
		public boolean isError() {
			return this instanceof JSAErrorTicketEvent;
		}

		@Override
		public boolean isCancel() {
			return this instanceof JSACancelTicketEvent;
		}

		@Override
		public String toString() {
			return "ticket event: " + mTicketId;
		}

		@Override
		public boolean equals(Object o) {
			// Equality looks only at the ticket id, so a start event and a complete event for the
			// same ticket are equal.
			if (!(o instanceof JSATicketEvent)) {
				return false;
			}

			JSATicketEvent event = (JSATicketEvent) o;
			return mTicketId == event.getTicketId();
		}

		@Override
		public int hashCode() {
			// The long id is narrowed to int by keeping its low 32 bits; for example, id
			// 4294967297 hashes to 1.
			return (int) mTicketId;
		}
	}
}
