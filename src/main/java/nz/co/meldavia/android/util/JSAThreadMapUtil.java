package nz.co.meldavia.android.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Map functions designed to run functions in multiple worker threads, allowing for maximum
 * use of the CPU to reach quicker processing completion.
 * 
 */
@Deprecated
public abstract class JSAThreadMapUtil
{
	/**
	 * Blocks until all worker threads created by this method have finished.
	 * 
	 * @param array The array of items to which to apply the function
	 * @param map The function to apply on each item in the array
	 * @param maxThreadCount The maximum number of threads that can be used to compute the process
	 * @return The result of the map passed to this function
	 */
	public static <S, T> List<T> map(S[] array, JSAArrayUtil.MapFunction<S, T> map, int maxThreadCount)
	{
		return map(array, map, maxThreadCount, null);
	}

	/**
	 * Blocks until all worker threads created by this method have finished.
	 * 
	 * @param array The array of items to which to apply the function
	 * @param map The function to apply on each item in the array
	 * @param maxThreadCount The maximum number of threads that can be used to compute the process
	 * @param prefix A prefix to use as the thread name for each of the map worker threads
	 * @return The result of the map passed to this function
	 */
	public static <S, T> List<T> map(S[] array, JSAArrayUtil.MapFunction<S, T> map, int maxThreadCount, String prefix)
	{
		if(array == null || map == null || maxThreadCount <= 0)
			throw new IllegalArgumentException();
		return map(JSAArrayUtil.toArrayList(array), map, maxThreadCount, prefix);
	}

	/**
	 * Blocks until all worker threads created by this method have finished.
	 * 
	 * @param list The list of items to which to apply the function
	 * @param map The function to apply on each item in the array
	 * @param maxThreadCount The maximum number of threads that can be used to compute the process
	 * @return The result of the map passed to this function
	 */
	public static <S, T> List<T> map(List<S> list, JSAArrayUtil.MapFunction<S, T> map, int maxThreadCount)
	{
		return map(list, map, maxThreadCount, null);
	}

	/**
	 * Blocks until all worker threads created by this method have finished.
	 * 
	 * @param list The list of items to which to apply the function
	 * @param map The function to apply on each item in the array
	 * @param maxThreadCount The maximum number of threads that can be used to compute the process
	 * @param prefix A prefix to use as the thread name for each of the map worker threads
	 * @return The result of the map passed to this function
	 */
	public static <S, T> List<T> map(List<S> list, JSAArrayUtil.MapFunction<S, T> map, int maxThreadCount, String prefix)
	{
		if(list == null || map == null || maxThreadCount <= 0)
			throw new IllegalArgumentException();
		if(list.size() == 0)
			return new ArrayList<T>();
		return new MapImpl<S, T>(list, map, maxThreadCount, prefix).execute();
	}

	/**
	 * Blocks until all worker threads created by this method have finished.
	 * 
	 * @param array The array of items to which to apply the function
	 * @param map The function to apply on each item in the array, including the index of an item
	 * @param maxThreadCount The maximum number of threads that can be used to compute the process
	 * @return The result of the map passed to this function
	 */
	public static <S, T> List<T> map(S[] array, JSAArrayUtil.MapIndexedFunction<S, T> map, int maxThreadCount)
	{
		return map(array, map, maxThreadCount, null);
	}

	/**
	 * Blocks until all worker threads created by this method have finished.
	 * 
	 * @param array The array of items to which to apply the function
	 * @param map The function to apply on each item in the array, including the index of an item
	 * @param maxThreadCount The maximum number of threads that can be used to compute the process
	 * @param prefix A prefix to use as the thread name for each of the map worker threads
	 * @return The result of the map passed to this function
	 */
	public static <S, T> List<T> map(S[] array, JSAArrayUtil.MapIndexedFunction<S, T> map, int maxThreadCount, String prefix)
	{
		if(array == null || map == null || maxThreadCount <= 0)
			throw new IllegalArgumentException();
		return map(JSAArrayUtil.toArrayList(array), map, maxThreadCount, prefix);
	}

	/**
	 * Blocks until all worker threads created by this method have finished.
	 * 
	 * @param list The list of items to which to apply the function
	 * @param map The function to apply on each item in the list, including the index of an item
	 * @param maxThreadCount The maximum number of threads that can be used to compute the process
	 * @return The result of the map passed to this function
	 */
	public static <S, T> List<T> map(List<S> list, JSAArrayUtil.MapIndexedFunction<S, T> map, int maxThreadCount)
	{
		return map(list, map, maxThreadCount, null);
	}

	/**
	 * Blocks until all worker threads created by this method have finished.
	 * 
	 * @param list The list of items to which to apply the function
	 * @param map The function to apply on each item in the list, including the index of an item
	 * @param maxThreadCount The maximum number of threads that can be used to compute the process
	 * @param prefix A prefix to use as the thread name for each of the map worker threads
	 * @return The result of the map passed to this function
	 */
	public static <S, T> List<T> map(List<S> list, JSAArrayUtil.MapIndexedFunction<S, T> map, int maxThreadCount, String prefix)
	{
		if(list == null || map == null || maxThreadCount <= 0)
			throw new IllegalArgumentException();
		if(list.size() == 0)
			return new ArrayList<T>();
		return new MapImpl<S, T>(list, map, maxThreadCount, prefix).execute();
	}

	private static class MapImplThread<S, T>
		extends Thread
	{
		private final MapImpl<S, T> mMap;

		public MapImplThread(MapImpl<S, T> map)
		{
			mMap = map;
		}

		@Override
		public void run()
		{
			int index;
			synchronized(mMap.mThreadLock)
			{
				// Each thread claims the next free index under the lock, so no two threads map the
				// same item and faster threads take more items.
				index = mMap.mNextItemIndex++;
			}
			// Reading size() without the lock is fine because mResult is filled to its full length
			// before any thread starts and never resized.
			while(index < mMap.mResult.size())
			{
				Object t;
				if(mMap.mMap != null)
					t = mMap.mMap.map(mMap.mItems.get(index));
				else
					t = mMap.mIndexedMap.map(mMap.mItems.get(index), index);
				// Threads write only to their own indices of a list that was already filled, so
				// results keep input order without extra locking.
				mMap.mResult.set(index, (T) t);

				synchronized(mMap.mThreadLock)
				{
					index = mMap.mNextItemIndex++;
				}
			}
		}
	}

	private static class MapImpl<S, T>
	{
		private final Object mThreadLock = new Object();
		private int mNextItemIndex;
		private final List<S> mItems;
		private final JSAArrayUtil.MapFunction<S, T> mMap;
		private final JSAArrayUtil.MapIndexedFunction<S, T> mIndexedMap;
		private final int mMaxThreadCount;
		private final String mThreadName;
		private final List<T> mResult;

		public MapImpl(List<S> items, JSAArrayUtil.MapFunction<S, T> map, int maxThreadCount, String threadName)
		{
			mItems = items;
			mMap = map;
			mIndexedMap = null;
			mMaxThreadCount = maxThreadCount;
			// The result list is filled with one null per item so each thread can set() its index
			// directly.
			mResult = JSAArrayUtil.add(new ArrayList<T>(), (T) null, 0, mItems.size());
			mThreadName = threadName == null ? JSAThreadMapUtil.class.getSimpleName() : threadName;
		}

		public MapImpl(List<S> items, JSAArrayUtil.MapIndexedFunction<S, T> map, int maxThreadCount, String threadName)
		{
			mItems = items;
			mMap = null;
			mIndexedMap = map;
			mMaxThreadCount = maxThreadCount;
			mResult = JSAArrayUtil.add(new ArrayList<T>(), (T) null, 0, mItems.size());
			mThreadName = threadName == null ? JSAThreadMapUtil.class.getSimpleName() : threadName;
		}

		public List<T> execute()
		{
			// Never starts more threads than there are items; callers have already returned for an
			// empty list.
			int count = Math.min(mItems.size(), mMaxThreadCount);
			List<Thread> threads = new ArrayList<Thread>(count);
			for(int i = 0; i < count; ++i)
			{
				MapImplThread<S, T> thread = new MapImplThread<S, T>(this);
				thread.setName(mThreadName + "_" + i);
				threads.add(thread);
				thread.start();
			}

			boolean interrupted = false;
			for(Thread thread : threads)
				while(true)
					try
					{
						// An interrupt is remembered and that thread is joined again, so the
						// returned list holds every mapped item.
						thread.join();
						break;
					}
					catch(InterruptedException ex)
					{
						interrupted = true;
					}

			if(interrupted)
				Thread.currentThread().interrupt();
			return mResult;
		}
	}
}
