/*
 * Abstract base for device-specific input handling: subclasses implement initialize,
 * handleKeyEvent and handleMotionEvent, and can call checkInitialized to reject use before they
 * mark themselves ready.
 */
package jp.selvedex.mbg.pioneerkit.events;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * 装置依存の入力イベント管理を行う抽象クラス
 *
 */
public abstract class InputEventManager {
	/**
	 * Nothing in this class sets it to true, so checkInitialized throws until a subclass does.
	 */
	protected boolean initialized = false;
	
	public InputEventManager() {}
	
	/**
	 * 初期化済みかチェックし、初期化されていない場合例外をスローする。
	 */
	protected void checkInitialized()
	{
		if (initialized==false)
		{
			throw new IllegalStateException("PEventInputManager hasn't been initialized!");
		}
	}
	
	/**
	 * 入力イベント管理クラスを初期化する。<br>
	 * @param context Context
	 */
	public abstract boolean initialize(Context context);
	
	/**
	 * キーイベントを処理する<br>
	 * @param e KeyEvent
	 */
	public abstract boolean handleKeyEvent(KeyEvent e, boolean forward);
	
	/**
	 * モーションイベントを処理する。<br>
	 * @param e MotionEvent
	 */
	public abstract boolean handleMotionEvent(MotionEvent e, boolean forward);
}
