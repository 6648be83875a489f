/*
 * Handler on the given Looper that unwraps messages whose what is 65288 with MessageConverter and
 * passes the event to EventDispatcher.deliverEvent; 61440 and every other code are ignored.
 */
package jp.selvedex.mbg.pioneerkit.events;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import jp.selvedex.mbg.pioneerkit.common.aidl.MessageConverter;

class EventHandler extends Handler{
	final EventThread eventThread;
	
	public EventHandler(EventThread eventThread, Looper looper) {
		super(looper);
		this.eventThread = eventThread;
	}
	
	@Override
	public void handleMessage(Message msg){
		switch(msg.what){
		case 61440:
			break;
		case 65288:
			// 受信したイベントを配信する
			EventDispatcher.deliverEvent(MessageConverter.getEvent(msg));
			break;
		}
	}
}
