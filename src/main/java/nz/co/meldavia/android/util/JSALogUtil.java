/*
 * Thin static layer over android.util.Log that adds numbering, timing and call-site details to
 * messages. Each level call (i, e, v, d, w, wtf) takes one running index from nextIndex and writes
 * the same indexed text once under each tag. logTime keeps the last timestamp per timer id in
 * sTimeMap and appends the time since the previous call on that id, formatted by
 * humanReadableDuration; resetTime drops an id so its next logTime prints no duration. The
 * stackTrace, id and currentMethod families build text from the call stack or an identity hash and
 * always log it at verbose level.
 */
package nz.co.meldavia.android.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All state is static, and every method except getCurrentMethodName(), getIdentityMessage and
 * humanReadableDuration is synchronized on the class, so the counter and the timer map are updated
 * under one lock.
 */
@Deprecated
public final class JSALogUtil {
	/**
	 * Captures the last two dot-separated parts before the first "(" of a frame string; for a
	 * frame printed as "com.a.Foo.bar(Foo.java:10)", find() first succeeds starting at "Foo" and
	 * group 1 is "Foo.bar".
	 */
	private static final String METHOD_NAME_PATTERN = "([^.]*\\.[^.]*)\\(";
	private static final String DEFAULT_TIME_ID = "time";
	private static final String TIME_LOG_TAG = "Time";
	/**
	 * Compiled on first use inside the synchronized getCurrentMethodName(int), so it is built only
	 * once.
	 */
	private static Pattern sMethodNamePattern = null;
	/**
	 * Counts logging calls, not log lines: one call with three tags writes three lines sharing one
	 * index and advances this by one.
	 */
	private static volatile long sIndex = 0;
	/**
	 * Maps a timer id to the System.currentTimeMillis() value of its latest logTime call; a
	 * missing id means the next logTime on it shows no duration.
	 */
	private static Map<String, Long> sTimeMap = new HashMap<String, Long>();

	/**
	 * Reset the time for the default timer.
	 */
	public static synchronized void resetTime() {
		resetTime(DEFAULT_TIME_ID);
	}

	/**
	 * Reset the time for the given tag.
	 * 
	 * @param classTag {@link Class} to use as the tag.
	 */
	public static synchronized void resetTime( Class<?> classTag ) {
		// Uses the simple name so it clears the same timer that logTime(Class) writes to.
		resetTime(classTag.getSimpleName());
	}

	/**
	 * Reset the time for the given tag.
	 * 
	 * @param timeId Tag to use to group this and future calls.
	 */
	public static synchronized void resetTime( String timeId ) {
		// Removing, instead of storing the current time, makes the next logTime only record a
		// start point and print no elapsed time.
		sTimeMap.remove(timeId);
	}

	/**
	 * Log the time, using the {@link Class} as both the tag and the timer id.
	 * 
	 * @param classTag {@link Class} to use as the tag.
	 */
	public static synchronized void logTime( Class<?> classTag ) {
		// The class simple name serves both as the timer id and as the only output tag.
		logTime(classTag.getSimpleName(), null, new String[] { classTag.getSimpleName() });
	}

	/**
	 * Log the time, using the {@link Class} as both the tag and the timer id.
	 * 
	 * @param classTag {@link Class} to use as the tag.
	 */
	public static synchronized void logTime( Class<?> classTag, Object msg ) {
		logTime(classTag.getSimpleName(), msg, classTag.getSimpleName());
	}

	/**
	 * Log the time relative to the default timer using the default tag.
	 */
	public static synchronized void logTime() {
		// Uses the default timer id "time" while tagging output with this class's simple name.
		logTime(DEFAULT_TIME_ID, null, new String[] { JSALogUtil.class.getSimpleName() });
	}

	/**
	 * Log the time relative to the default timer using the default tag.
	 * 
	 * @param msg Optional message to include before the timing information.
	 */
	public static synchronized void logTime( Object msg ) {
		logTime(DEFAULT_TIME_ID, msg, JSALogUtil.class.getSimpleName());
	}

	/**
	 * Log the time relative to the default timer.
	 * 
	 * @param msg Optional message to include before the timing information.
	 * @param tags {@link String} tags to use to log this.
	 */
	public static synchronized void logTime( Object msg, String... tags ) {
		logTime(DEFAULT_TIME_ID, msg, tags);
	}

	/**
	 * Log the time relative to the given timer.
	 * 
	 * @param timeId {@link String} value that identifies the unique time group.
	 * @param msg Optional message to include before the timing information.
	 * @param tags Array of {@link String} tags to log this.
	 */
	public static synchronized void logTime( String timeId, Object msg, String... tags ) {
		// The previous reference is read before it is overwritten below; reversing the order would
		// always yield a duration of zero.
		Long referenceTimeMs = sTimeMap.get(timeId);
		long now = System.currentTimeMillis();
		// The reference moves on every call, so each printed duration is the lap since the
		// previous logTime on this id, not since the reset.
		sTimeMap.put(timeId, now);
		// Example: a reference of 1000 and now = 62500 give 61500 ms, printed as "1 minute 1
		// second 500 milliseconds".
		String timeString = referenceTimeMs != null ? humanReadableDuration(now - referenceTimeMs,
				true) : null;
		if( timeString != null ) {
			// With no message and no earlier reference, msg stays null and i below logs only the
			// index.
			if( msg == null ) {
				msg = timeString;
			} else {
				msg = msg + " (" + timeString + ")";
			}
		}
		// Each tag also gets a copy under the shared "Time" tag, prefixed with that tag's name, so
		// every timer can be filtered in one place; each copy is a separate i call, so n tags
		// consume n + 1 indices.
		for( String tag : tags ) {
			i(tag + ": " + msg, TIME_LOG_TAG);
		}
		i(msg, tags);
	}

	/**
	 * Level 2 in getCurrentMethodName(int) is the frame that called this method, since frame 0 is
	 * getCurrentMethodName(int) and frame 1 is this method.
	 */
	public static synchronized void logTimeCurrentMethod() {
		// A single String argument resolves to logTime(Object), so this times against the default
		// timer.
		logTime(getCurrentMethodName(2) + " : ");
	}

	public static synchronized void logTimeCurrentMethod( Object msg ) {
		logTime(getCurrentMethodName(2) + " : " + msg);
	}

	public static synchronized void logTimeCurrentMethod( Object msg, String... tags ) {
		// Passing tags as an array resolves to logTime(Object, String...), not the timer-id
		// overload, so the default timer is still used.
		logTime(getCurrentMethodName(2) + " : " + msg, tags);
	}

	@Deprecated
	public static synchronized void i( Object msg ) {
		// Passing a Class picks the Class-varargs overload, which tags the line with the simple
		// name of this class.
		i(msg, JSALogUtil.class);
	}

	@Deprecated
	public static synchronized void i( Object msg, String... classTags ) {
		// The index is taken once before the loop so every tag shows the same number; nextIndex
		// returns e.g. "[   7] ", trailing space included.
		String index = nextIndex();
		for( String tag : classTags ) {
			// A null message logs just the index, not the text "null".
			Log.i(tag, msg != null ? index + msg : index);
		}
	}

	@Deprecated
	public static synchronized void i( Object msg, Class<?>... classTags ) {
		String index = nextIndex();
		for( Class<?> tag : classTags ) {
			Log.i(tag.getSimpleName(), msg != null ? index + msg : index);
		}
	}

	@Deprecated
	public static synchronized void i( Object msg, Throwable e ) {
		i(msg, e, JSALogUtil.class);
	}

	@Deprecated
	public static synchronized void i( Object msg, Throwable e, Class<?>... classTags ) {
		String index = nextIndex();
		for( Class<?> tag : classTags ) {
			Log.i(tag.getSimpleName(), msg != null ? index + msg : index, e);
		}
	}

	@Deprecated
	public static synchronized void i( Object msg, Throwable e, String... classTags ) {
		String index = nextIndex();
		for( String tag : classTags ) {
			Log.i(tag, msg != null ? index + msg : index, e);
		}
	}

	/**
	 * Same layout as the i family but at error level.
	 */
	@Deprecated
	public static synchronized void e( Object msg ) {
		e(msg, JSALogUtil.class);
	}

	@Deprecated
	public static synchronized void e( Object msg, String... classTags ) {
		String index = nextIndex();
		for( String tag : classTags ) {
			Log.e(tag, msg != null ? index + msg : index);
		}
	}

	@Deprecated
	public static synchronized void e( Object msg, Class<?>... classTags ) {
		String index = nextIndex();
		for( Class<?> tag : classTags ) {
			Log.e(tag.getSimpleName(), msg != null ? index + msg : index);
		}
	}

	@Deprecated
	public static synchronized void e( Object msg, Throwable e ) {
		e(msg, e, JSALogUtil.class);
	}

	@Deprecated
	public static synchronized void e( Object msg, Throwable e, Class<?>... classTags ) {
		String index = nextIndex();
		for( Class<?> tag : classTags ) {
			Log.e(tag.getSimpleName(), msg != null ? index + msg : index, e);
		}
	}

	@Deprecated
	public static synchronized void e( Object msg, Throwable e, String... classTags ) {
		String index = nextIndex();
		for( String tag : classTags ) {
			Log.e(tag, msg != null ? index + msg : index, e);
		}
	}

	/**
	 * Same layout as the i family but at verbose level; the stackTrace, id and currentMethod
	 * helpers all route through this family.
	 */
	@Deprecated
	public static synchronized void v( Object msg ) {
		v(msg, JSALogUtil.class);
	}

	@Deprecated
	public static synchronized void v( Object msg, String... classTags ) {
		String index = nextIndex();
		for( String tag : classTags ) {
			Log.v(tag, msg != null ? index + msg : index);
		}
	}

	@Deprecated
	public static synchronized void v( Object msg, Class<?>... classTags ) {
		String index = nextIndex();
		for( Class<?> tag : classTags ) {
			Log.v(tag.getSimpleName(), msg != null ? index + msg : index);
		}
	}

	@Deprecated
	public static synchronized void v( Object msg, Throwable e ) {
		v(msg, e, JSALogUtil.class);
	}

	@Deprecated
	public static synchronized void v( Object msg, Throwable e, Class<?>... classTags ) {
		String index = nextIndex();
		for( Class<?> tag : classTags ) {
			Log.v(tag.getSimpleName(), msg != null ? index + msg : index, e);
		}
	}

	@Deprecated
	public static synchronized void v( Object msg, Throwable e, String... classTags ) {
		String index = nextIndex();
		for( String tag : classTags ) {
			Log.v(tag, msg != null ? index + msg : index, e);
		}
	}

	/**
	 * Same layout as the i family but at debug level.
	 */
	@Deprecated
	public static synchronized void d( Object msg ) {
		d(msg, JSALogUtil.class);
	}

	@Deprecated
	public static synchronized void d( Object msg, String... classTags ) {
		String index = nextIndex();
		for( String tag : classTags ) {
			Log.d(tag, msg != null ? index + msg : index);
		}
	}

	@Deprecated
	public static synchronized void d( Object msg, Class<?>... classTags ) {
		String index = nextIndex();
		for( Class<?> tag : classTags ) {
			Log.d(tag.getSimpleName(), msg != null ? index + msg : index);
		}
	}

	@Deprecated
	public static synchronized void d( Object msg, Throwable e ) {
		d(msg, e, JSALogUtil.class);
	}

	@Deprecated
	public static synchronized void d( Object msg, Throwable e, Class<?>... classTags ) {
		String index = nextIndex();
		for( Class<?> tag : classTags ) {
			Log.d(tag.getSimpleName(), msg != null ? index + msg : index, e);
		}
	}

	@Deprecated
	public static synchronized void d( Object msg, Throwable e, String... classTags ) {
		String index = nextIndex();
		for( String tag : classTags ) {
			Log.d(tag, msg != null ? index + msg : index, e);
		}
	}

	/**
	 * Same layout as the i family but at warning level.
	 */
	@Deprecated
	public static synchronized void w( Object msg ) {
		w(msg, JSALogUtil.class);
	}

	@Deprecated
	public static synchronized void w( Object msg, String... classTags ) {
		String index = nextIndex();
		for( String tag : classTags ) {
			Log.w(tag, msg != null ? index + msg : index);
		}
	}

	@Deprecated
	public static synchronized void w( Object msg, Class<?>... classTags ) {
		String index = nextIndex();
		for( Class<?> tag : classTags ) {
			Log.w(tag.getSimpleName(), msg != null ? index + msg : index);
		}
	}

	@Deprecated
	public static synchronized void w( Object msg, Throwable e ) {
		w(msg, e, JSALogUtil.class);
	}

	@Deprecated
	public static synchronized void w( Object msg, Throwable e, Class<?>... classTags ) {
		String index = nextIndex();
		for( Class<?> tag : classTags ) {
			Log.w(tag.getSimpleName(), msg != null ? index + msg : index, e);
		}
	}

	@Deprecated
	public static synchronized void w( Object msg, Throwable e, String... classTags ) {
		String index = nextIndex();
		for( String tag : classTags ) {
			Log.w(tag, msg != null ? index + msg : index, e);
		}
	}

	@Deprecated
	public static synchronized void wtf( Object msg ) {
		wtf(msg, JSALogUtil.class);
	}

	@Deprecated
	public static synchronized void wtf( Object msg, String... classTags ) {
		String index = nextIndex();
		for( String tag : classTags ) {
			// The wtf family writes through Log.w, marking the text with "WTF!! " after the index.
			Log.w(tag, msg != null ? index + "WTF!! " + msg : index + "WTF!! ");
		}
	}

	@Deprecated
	public static synchronized void wtf( Object msg, Class<?>... classTags ) {
		String index = nextIndex();
		for( Class<?> tag : classTags ) {
			Log.w(tag.getSimpleName(), msg != null ? index + "WTF!! " + msg : index + "WTF!! ");
		}
	}

	@Deprecated
	public static synchronized void wtf( Object msg, Throwable e ) {
		wtf(msg, e, JSALogUtil.class);
	}

	@Deprecated
	public static synchronized void wtf( Object msg, Throwable e, Class<?>... classTags ) {
		String index = nextIndex();
		for( Class<?> tag : classTags ) {
			Log.w(tag.getSimpleName(), msg != null ? index + "WTF!! " + msg : index + "WTF!! ", e);
		}
	}

	@Deprecated
	public static synchronized void wtf( Object msg, Throwable e, String... classTags ) {
		String index = nextIndex();
		for( String tag : classTags ) {
			Log.w(tag, msg != null ? index + "WTF!! " + msg : index + "WTF!! ", e);
		}
	}

	public static synchronized void stackTrace() {
		// Depth 4 drops the first four entries of the current thread's trace before formatting.
		v(getStackTrace(null, 4), JSALogUtil.class);
	}

	public static synchronized void stackTrace( Object msg ) {
		v(getStackTrace(msg, 4), JSALogUtil.class);
	}

	public static synchronized void stackTrace( Object msg, String... classTags ) {
		v(getStackTrace(msg, 4), classTags);
	}

	public static synchronized void stackTrace( Object msg, Class<?>... classTags ) {
		v(getStackTrace(msg, 4), classTags);
	}

	public static synchronized void stackTrace( Object msg, Throwable e ) {
		v(getStackTrace(msg, 4), e, JSALogUtil.class);
	}

	public static synchronized void stackTrace( Object msg, Throwable e, Class<?>... classTags ) {
		v(getStackTrace(msg, 4), e, classTags);
	}

	public static synchronized void stackTrace( Object msg, Throwable e, String... classTags ) {
		v(getStackTrace(msg, 4), e, classTags);
	}

	/**
	 * Limit caps how many frames are kept after the leading ones are dropped.
	 */
	public static synchronized void stackTraceLimit( int limit ) {
		v(getStackTrace(null, 4, limit), JSALogUtil.class);
	}

	public static synchronized void stackTraceLimit( int limit, Object msg ) {
		v(getStackTrace(msg, 4, limit), JSALogUtil.class);
	}

	public static synchronized void stackTraceLimit( int limit, Object msg, String... classTags ) {
		v(getStackTrace(msg, 4, limit), classTags);
	}

	public static synchronized void stackTraceLimit( int limit, Object msg, Class<?>... classTags ) {
		v(getStackTrace(msg, 4, limit), classTags);
	}

	public static synchronized void stackTraceLimit( int limit, Object msg, Throwable e ) {
		v(getStackTrace(msg, 4, limit), e, JSALogUtil.class);
	}

	public static synchronized void stackTraceLimt( int limit, Object msg, Throwable e,
			Class<?>... classTags ) {
		v(getStackTrace(msg, 4, limit), e, classTags);
	}

	public static synchronized void stackTraceLimit( int limit, Object msg, Throwable e,
			String... classTags ) {
		v(getStackTrace(msg, 4, limit), e, classTags);
	}

	private static synchronized String getStackTrace( Object msg, int depth ) {
		// Integer.MAX_VALUE as the limit keeps every remaining frame.
		return getStackTrace(msg, depth, Integer.MAX_VALUE);
	}

	private static synchronized String getStackTrace( Object msg, int depth, int limit ) {
		List<StackTraceElement> trace = JSAArrayUtil.toArrayList(Thread.currentThread().getStackTrace());
		// Math.min keeps the start index within the list when the trace has fewer than depth
		// frames.
		trace = JSAArrayUtil.subList(trace, Math.min(trace.size(), depth), trace.size());
		trace = JSAArrayUtil.trim(trace, limit);
		// Output layout: the message line if any, then "threadId:threadName", then one frame per
		// line.
		return (msg != null ? msg + "\n" : "") + Thread.currentThread().getId() + ":"
				+ Thread.currentThread().getName() + "\n" + JSAArrayUtil.join(trace, "\n");
	}

	/**
	 * Logs "[n]" where n comes from System.identityHashCode, which ignores any overridden hashCode
	 * and is 0 for null.
	 */
	public static synchronized void id( Object obj ) {
		v(getIdentityMessage(obj), JSALogUtil.class);
	}

	/**
	 * Appends " : msg" after the identity marker; a null msg prints as "null".
	 */
	public static synchronized void id( Object obj, Object msg ) {
		v(getIdentityMessage(obj) + " : " + msg, JSALogUtil.class);
	}

	public static synchronized void id( Object obj, Class<?>... classTags ) {
		v(getIdentityMessage(obj), classTags);
	}

	public static synchronized void id( Object obj, Object msg, Class<?>... classTags ) {
		v(getIdentityMessage(obj) + " : " + msg, classTags);
	}

	public static synchronized void id( Object obj, String... classTags ) {
		v(getIdentityMessage(obj), classTags);
	}

	public static synchronized void id( Object obj, Object msg, String... classTags ) {
		v(getIdentityMessage(obj) + " : " + msg, classTags);
	}

	private static String getIdentityMessage( Object obj ) {
		return "[" + System.identityHashCode(obj) + "]";
	}

	public static synchronized void currentMethod() {
		// Level 2 resolves to the method that called currentMethod, giving output such as
		// "Foo.bar".
		v(getCurrentMethodName(2), JSALogUtil.class);
	}

	public static synchronized void currentMethod( Object msg ) {
		v(getCurrentMethodName(2) + " : " + msg, JSALogUtil.class);
	}

	public static synchronized void currentMethod( Class<?>... classTags ) {
		v(getCurrentMethodName(2), classTags);
	}

	public static synchronized void currentMethod( Object msg, Class<?>... classTags ) {
		v(getCurrentMethodName(2) + " : " + msg, classTags);
	}

	public static synchronized void currentMethod( String... classTags ) {
		v(getCurrentMethodName(2), classTags);
	}

	public static synchronized void currentMethod( Object msg, String... classTags ) {
		v(getCurrentMethodName(2) + " : " + msg, classTags);
	}

	public static synchronized void currentMethodId( Object obj ) {
		// Combines the caller name and the identity marker, e.g. "Foo.bar [123]".
		v(getCurrentMethodName(2) + " " + getIdentityMessage(obj), JSALogUtil.class);
	}

	public static synchronized void currentMethodId( Object obj, Object msg ) {
		v(getCurrentMethodName(2) + " " + getIdentityMessage(obj) + " : " + msg, JSALogUtil.class);
	}

	public static synchronized void currentMethodId( Object obj, Class<?>... classTags ) {
		v(getCurrentMethodName(2) + " " + getIdentityMessage(obj), classTags);
	}

	public static synchronized void currentMethodId( Object obj, Object msg, Class<?>... classTags ) {
		v(getCurrentMethodName(2) + " " + getIdentityMessage(obj) + " : " + msg, classTags);
	}

	public static synchronized void currentMethodId( Object obj, String... classTags ) {
		v(getCurrentMethodName(2) + " " + getIdentityMessage(obj), classTags);
	}

	public static synchronized void currentMethodId( Object obj, Object msg, String... classTags ) {
		v(getCurrentMethodName(2) + " " + getIdentityMessage(obj) + " : " + msg, classTags);
	}

	/**
	 * Get the current method name, only if the caller method
	 * 
	 * @return {@link String} in the format of {@code CLASS.METHOD}
	 */
	public static String getCurrentMethodName() {
		// Level 2 is the frame that called this method, since frame 0 is getCurrentMethodName(int)
		// and frame 1 is this method.
		return getCurrentMethodName(2);
	}

	/**
	 * Get the method name from the given level up
	 * 
	 * @param methodLevel Depth of the method to retrieve
	 * @return {@link String} in the format of {@code CLASS.METHOD}
	 */
	public static synchronized String getCurrentMethodName( int methodLevel ) {
		// Frame 0 of a fresh Throwable is this method, so methodLevel counts callers upward; a
		// level past the stack depth throws ArrayIndexOutOfBoundsException.
		String methodName = new Throwable().getStackTrace()[methodLevel].toString();
		if( sMethodNamePattern == null ) {
			sMethodNamePattern = Pattern.compile(METHOD_NAME_PATTERN);
		}
		Matcher matcher = sMethodNamePattern.matcher(methodName);
		// When the pattern finds nothing, the full frame string is returned unchanged.
		if( matcher.find() ) {
			methodName = matcher.group(1);
		}
		return methodName;
	}

	private static synchronized String nextIndex() {
		// Format "% 4d" pads to four characters with the space flag, so 7 becomes "[   7] " and
		// 12345 becomes "[ 12345] ".
		String index = String.format(Locale.ENGLISH, "[% 4d] ", sIndex);
		// Incremented after formatting, so the first call returns index 0.
		sIndex++;
		return index;
	}

	private static String humanReadableDuration( long durationMs, boolean inMilliseconds ) {
		// Each unit is the remainder after removing larger units; 90061001 ms splits into 1 day, 1
		// hour, 1 minute, 1 second and 1 millisecond.
		long milliseconds = durationMs % 1000;
		long seconds = (durationMs / 1000) % 60;
		long minutes = ((durationMs / 1000) / 60) % 60;
		long hours = (((durationMs / 1000) / 60) / 60) % 24;
		long days = ((((durationMs / 1000) / 60) / 60) / 24);
		List<String> components = new ArrayList<String>();
		// Zero units are skipped, and only an exact value of 1 takes the singular word.
		if( days != 0 ) {
			components.add(days + (days == 1 ? " day" : " days"));
		}
		if( hours != 0 ) {
			components.add(hours + (hours == 1 ? " hour" : " hours"));
		}
		if( minutes != 0 ) {
			components.add(minutes + (minutes == 1 ? " minute" : " minutes"));
		}
		if( seconds != 0 ) {
			components.add(seconds + (seconds == 1 ? " second" : " seconds"));
		}
		// With milliseconds off, anything under one second collapses to the fixed text "less than
		// a second".
		if( !inMilliseconds && components.size() == 0 ) {
			return "less than a second";
		}
		// Milliseconds appear when nonzero or when nothing else was added, so 0 gives "0
		// milliseconds" and 2000 gives "2 seconds"; a negative input such as -1500 keeps its sign
		// in every unit, giving "-1 seconds -500 milliseconds".
		if( inMilliseconds && (components.size() == 0 || milliseconds != 0) ) {
			components.add(
					milliseconds + (milliseconds == 1 ? " millisecond" : " milliseconds"));
		}
		// Parts are joined with single spaces, largest unit first.
		return JSAArrayUtil.join(components, " ");
	}
}
