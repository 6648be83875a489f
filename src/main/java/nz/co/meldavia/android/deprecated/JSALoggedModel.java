/*
 * Counts listener calls and event keys for a model and logs them once per period. The constructor
 * starts a ticker whose onTick calls logStatsAndReset. Under the model's lock, that method writes
 * a header line with the summed call count and handling duration, then one line per listener and
 * one per event key, and finally clears the counts. Nothing is logged while loggingEnabled is
 * false.
 */
package nz.co.meldavia.android.deprecated;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.runnable.JSATickerRunnable;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSATimeUtil;

/**
 * once per period, logs how often each listener was called and each event key occurred, then resets the counts
 */
@Deprecated
public abstract class JSALoggedModel extends JSAModel
{

	protected class TickerRunnable extends JSATickerRunnable
	{

		public TickerRunnable(long periodMillis)
		{
			super(periodMillis);
		}

		@Override
		public void onTick()
		{
			logStatsAndReset();
		}

	}

	/**
	 * maps every listener to the number of times it was called
	 */
	protected final Map<JSAOnEventListener<JSAPropertyChangeEvent>, Integer> listenerCalls = new HashMap<JSAOnEventListener<JSAPropertyChangeEvent>, Integer>();

	/**
	 * Maps each event key to how often it occurred in the current period; cleared after every
	 * logged period.
	 */
	protected final Map<String, Integer> eventKeyCounts = new HashMap<String, Integer>();

	/**
	 * length of a logging period in milliseconds
	 */
	protected final int periodMillis;

	/**
	 * calls logStatsAndReset once per period
	 */
	protected final JSATickerRunnable ticker;

	/**
	 * False by default, so logStatsAndReset does nothing until it is set.
	 */
	protected boolean loggingEnabled;

	/**
	 * Milliseconds reported in the header line; zeroed after each logged period.
	 */
	protected long handlingDuration;

	public JSALoggedModel()
	{
		this(5000);
	}

	public JSALoggedModel(int periodMillis)
	{
		super();
		this.periodMillis = periodMillis;
		ticker = new TickerRunnable(this.periodMillis);
		ticker.start();
	}

	protected void logStatsAndReset()
	{
		synchronized (getLock())
		{
			if (loggingEnabled)
			{
				// If either map is empty, the period is skipped without logging or clearing
				// anything.
				if (listenerCalls.size() == 0 || eventKeyCounts.size() == 0)
					return;

				Set<JSAOnEventListener<JSAPropertyChangeEvent>> listeners = listenerCalls.keySet();
				Set<String> eventKeys = eventKeyCounts.keySet();
				List<String> logLines = new ArrayList<String>(listeners.size() + 1);
				int total = 0;

				for (JSAOnEventListener<JSAPropertyChangeEvent> listener : listeners)
				{
					Integer nextValue = listenerCalls.get(listener);
					logLines.add(listener.getClass().getSimpleName() + " : " + nextValue);
					// Example: two listeners with counts 2 and 3 give a total of 5, so the header
					// reads "onEvent called 5 times"; a total of 1 uses "time" instead.
					total = total + nextValue;
				}

				for (String eventKey : eventKeys)
					logLines.add(eventKey + " : " + eventKeyCounts.get(eventKey));

				StringBuilder topLine = new StringBuilder();
				topLine.append("In ");
				topLine.append(JSATimeUtil.formatDuration(periodMillis));
				topLine.append(", onEvent called ");
				topLine.append(total);
				topLine.append(" ");
				topLine.append(total == 1 ? "time " : "times ");
				topLine.append("with total handling duration of ");
				topLine.append(handlingDuration);
				topLine.append("ms");
				// The header is built last because it needs the total, and it is inserted at index
				// 0 so it is logged first.
				logLines.add(0, topLine.toString());

				for (String logLine : logLines)
					JSALogUtil.logInfo(logLine, JSALoggedModel.class);

				listenerCalls.clear();
				eventKeyCounts.clear();
				handlingDuration = 0;
			}
		}
	}
}
