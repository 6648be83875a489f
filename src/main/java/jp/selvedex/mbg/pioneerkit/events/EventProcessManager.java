/*
 * Lazily builds one process-wide manager that starts an EventThread named EventProcess and keeps
 * the Handler it returns, so callers post work to that thread through getHandler.
 */
package jp.selvedex.mbg.pioneerkit.events;

import android.os.Handler;

public class EventProcessManager {
	private static  String threadName = "EventProcess";
	private EventThread thread = null;
	private Handler handler = null;
	
	private static EventProcessManager instance = null;
	
	/**
	 * Synchronization keeps concurrent first calls from starting two threads.
	 */
	public synchronized static EventProcessManager getInstance(){
		if(instance == null){
			instance = new EventProcessManager();
			instance.startThread();
		}
		
		return instance;
	}

	private void startThread(){
		thread = new EventThread(threadName);
		thread.start();
		handler = thread.getHandler();
	}
	
	public Handler getHandler(){
		
		if(handler == null){
			throw new IllegalStateException("EventProcessManager has not been init!");
		}
		
		return handler;
	}
}
