package nz.co.meldavia.android.deprecated;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseArray;

import java.util.Map;

import nz.co.meldavia.android.event.JSACompositeEventListener;
import nz.co.meldavia.android.event.JSAICompositeEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;

/**
 * a base model that dispatches property change events to its listeners on the thread that created it
 */
@Deprecated
public abstract class JSAModelBase implements JSAICompositeEventListener<JSAPropertyChangeEvent>
{

	protected static final class DispatchEventRunnable implements Runnable
	{

		protected final JSAModelBase model;
		protected final String propertyName;
		protected final Object value;

		protected DispatchEventRunnable(JSAModelBase model, String propertyName, Object value)
		{
			if (model == null || propertyName == null)
				throw new IllegalArgumentException();

			this.model = model;
			this.propertyName = propertyName;
			this.value = value;
		}

		@Override
		public void run()
		{
			model.dispatchPropertyChange(propertyName, value);
		}

	}

	/**
	 * Initialised through an overridable method while the base class is being constructed, so
	 * subclass fields are not yet set when it runs.
	 */
	protected final JSACompositeEventListener<JSAPropertyChangeEvent> eventListener = createEventListener();

	/**
	 * Bound to the creating thread's looper, so the model must be created on a thread that has
	 * one.
	 */
	protected final Handler mainHandler = new Handler();

	/**
	 * Thread id of the creator; events raised on any other thread are posted back to it.
	 */
	protected final int mainThreadId = android.os.Process.myTid();

	protected final HandlerThread backgroundThread = new HandlerThread("JSAModelBackgroundThread");

	protected final Handler backgroundHandler;

	protected final SparseArray<Map<String, Object>> sparseValues;

	public JSAModelBase()
	{
		// The background thread must be started before its looper can be taken for the handler.
		backgroundThread.start();
		backgroundHandler = new Handler(backgroundThread.getLooper());
		sparseValues = new SparseArray<Map<String, Object>>();
	}

	/**
	 * dispatches a property change event, posting it to the creating thread when called from another thread
	 * 
	 * @return always true
	 */
	protected boolean dispatchPropertyChange(String eventType, Object data)
	{
		// On the creating thread the event is delivered at once; elsewhere it is queued and
		// delivered later on that thread.
		if (android.os.Process.myTid() == mainThreadId)
			eventListener.onEvent(new JSAPropertyChangeEvent(eventType, data));
		else
			mainHandler.post(new DispatchEventRunnable(this, eventType, data));

		return true;
	}

	protected JSACompositeEventListener<JSAPropertyChangeEvent> createEventListener()
	{
		return new JSACompositeEventListener<JSAPropertyChangeEvent>();
	}

	/**
	 * the object to synchronize on when accessing the model's state
	 */
	protected final Object getLock()
	{
		return this;
	}
}
