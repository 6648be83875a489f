/*
 * Wraps model event dispatch with counters for periodic verbose logging. Every dispatch adds its
 * elapsed time to mDispatchDuration; a handled dispatch while logging is on also bumps a count for
 * each registered listener and for the property. A ticker started in the constructor calls
 * logEvents each interval, which under the model's lock writes a summary line, one line per
 * listener and one per property, then resets the counters. setLogging starts or stops the ticker
 * and clears the counts when turned off.
 */
package nz.co.meldavia.android.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.log.JSAAndroidLogger;
import nz.co.meldavia.android.runnable.JSATickerRunnable;
import nz.co.meldavia.android.util.JSATimeUtil;

/*
 * 
 * Provides information about event delivery to registered listener on a fixed frequency (if change occurred).
 *
 */
@Deprecated
public abstract class JSALoggedModel extends JSAModel
{
	private static final String TAG = "JSALoggedModel";
	
	public static final int DEFAULT_LOG_FREQUENCY = 5000;
	
	private static final long serialVersionUID = 9050360337025251390L;
	
	/**
	 * Transient, so the per-listener counts are not serialized with the model.
	 */
	protected final transient Map<JSAOnEventListener<JSAPropertyChangeEvent>, Integer> mListenerEventCountMap;

	protected final Map<String, Integer> mPropertyEventCountMap;
	
	protected final int mLogFrequency;
	
	protected final transient JSATickerRunnable mTimer;
	
	protected long mDispatchDuration;
	
	protected boolean mLogging;
	
	protected class TickerRunnable extends JSATickerRunnable
	{
		public TickerRunnable(long interval)
		{
			super(interval);
		}
		
		@Override
		public void tick()
		{
			logEvents();
		}
	}
	
	public JSALoggedModel(Context context)
	{
		this(context, DEFAULT_LOG_FREQUENCY);
	}
	
	public JSALoggedModel(Context context, int frequency)
	{
		super(context);
		
		mListenerEventCountMap = new HashMap<JSAOnEventListener<JSAPropertyChangeEvent>, Integer>();
		mPropertyEventCountMap = new HashMap<String, Integer>();
		
		mLogFrequency = frequency;
		
		// The ticker runs from construction although mLogging starts false; logEvents does nothing
		// until logging is enabled.
		mTimer = new TickerRunnable(mLogFrequency);
		
		mTimer.start();
	}
	
	@Override
	public boolean dispatchEvent(String property, Object param)
	{
		synchronized (getLock())
		{
			final long dispatchStart = System.currentTimeMillis();
			
			final boolean handled = super.dispatchEvent(property, param);
			
			// Accumulates on every dispatch, whether or not it was handled or logging is on.
			mDispatchDuration += System.currentTimeMillis() - dispatchStart;
			
			// Each registered listener is counted once per handled dispatch, whether or not it
			// cares about this property; both branches end up returning the value of handled.
			if (handled && mLogging)
			{
				for (JSAOnEventListener<JSAPropertyChangeEvent> l : mListener.getRegisteredListeners())
				{
					final Integer count = mListenerEventCountMap.get(l);
					
					if (count == null)
						mListenerEventCountMap.put(l, 1);
					else
						mListenerEventCountMap.put(l, count + 1);
				}
				
				final Integer count = mPropertyEventCountMap.get(property);
				
				if (count == null)
					mPropertyEventCountMap.put(property, 1);
				else
					mPropertyEventCountMap.put(property, count + 1);
			}
			else
				return handled;
		}
		
		return true;
	}
	
	protected void logEvents()
	{
		synchronized (getLock())
		{
			// Both maps fill together, so an interval without handled dispatches logs nothing and
			// leaves mDispatchDuration unreset.
			if (mLogging && mListenerEventCountMap.size() != 0 && mPropertyEventCountMap.size() != 0)
			{
				final Set<JSAOnEventListener<JSAPropertyChangeEvent>> listeners = mListenerEventCountMap.keySet();
				final Set<String> properties = mPropertyEventCountMap.keySet();
				
				// One slot per listener plus the header; property lines grow the list past this.
				final List<String> messages = new ArrayList<String>(listeners.size() + 1);
				
				int totalEvents = 0;
				
				for (final JSAOnEventListener<JSAPropertyChangeEvent> l : listeners)
				{
					final int count = mListenerEventCountMap.get(l);
					
					messages.add(l.getClass().getSimpleName() + " : " + count);
					
					totalEvents += count;
				}
				
				for (String property : properties)
					messages.add(property + " : " + mPropertyEventCountMap.get(property));
				
				// Totals sum listener counts, so one handled dispatch with two listeners gives
				// "onEvent called 2 times"; exactly 1 gives "time".
				final String r = (totalEvents == 1) ? "time " : "times ";
				
				// Inserted at index 0 so the summary logs first; it reports the configured
				// interval, not measured elapsed time.
				messages.add(0, "In " + JSATimeUtil.humanReadableDuration(mLogFrequency) +
						", onEvent called " + totalEvents + " " + r +
						"with total handling duration of " + mDispatchDuration + "ms");
				
				for (final String message : messages)
					JSAAndroidLogger.instance().v(TAG, message);
				
				// clear data
				mListenerEventCountMap.clear();
				mPropertyEventCountMap.clear();
				mDispatchDuration = 0l;
			}
		}
	}
	
	public boolean getLogging()
	{
		return mLogging;
	}
	
	public void setLogging(boolean logging)
	{
		synchronized (getLock())
		{
			// An unchanged value returns early, so the ticker is neither restarted nor stopped
			// twice.
			if (logging == mLogging)
				return;
			
			mLogging = logging;
			
			if (logging)
			{
				mTimer.start();
			}
			else
			{
				// Counts are dropped on disable so a later enable starts fresh; mDispatchDuration
				// is not reset here.
				mListenerEventCountMap.clear();
				mPropertyEventCountMap.clear();
				mTimer.stop();
			}
		}
	}
}
