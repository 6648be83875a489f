/*
 * Routes events handed to deliverEvent to one static InputEventManager: MotionEvent goes to
 * handleMotionEvent and KeyEvent to handleKeyEvent, both with forward set to false.
 * setInputManager must be called before any such event arrives, or dispatch throws
 * IllegalStateException.
 */
package jp.selvedex.mbg.pioneerkit.events;

import android.view.KeyEvent;
import android.view.MotionEvent;

import jp.selvedex.mbg.pioneerkit.common.ExtScreenLogger;

/**
 * イベントのディスパッチャ
 *
 */
public class EventDispatcher {

	private static InputEventManager inputManager = null;
	
	private static boolean enabled = true;
	
	private static void dispatchKeyEvent(KeyEvent e){
		if(inputManager == null){
			throw new IllegalStateException("PEventInputManager is null!");
		}
		
		inputManager.handleKeyEvent(e, false);
	}
	
	private static void dispatchMotionEvent(MotionEvent e){
		// While enabled is false, motion events are dropped silently; key dispatch does not check
		// this flag.
		if(!enabled){
			return;
		}

		if(inputManager == null){
			throw new IllegalStateException("PEventInputManager is null!");
		}
		
		inputManager.handleMotionEvent(e, false);
	}

	/**
	 * EventProcessManagerの管理するハンドラ内でのみ呼ぶこと
	 * @param obj 配信するイベント
	 */
	public static void deliverEvent(Object obj){
		if(obj == null){
			ExtScreenLogger.error("deliverEvent: Event to be delivered is null\t");
			return;
		}
		
		// Objects that are neither MotionEvent nor KeyEvent are ignored without logging.
		if(obj instanceof MotionEvent){
			dispatchMotionEvent((MotionEvent)obj);
		} else if(obj instanceof KeyEvent){
			dispatchKeyEvent((KeyEvent)obj);
		}
	}

	/**
	 * 入力イベント管理を行う装置依存クラスをセットする。
	 * @param _inputManager 装置依存の入力イベント管理クラス
	 */
	public static void setInputManager(InputEventManager _inputManager){
		inputManager = _inputManager;
	}
}
