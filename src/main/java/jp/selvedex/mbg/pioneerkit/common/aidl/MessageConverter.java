/*
 * Returns the message's obj unchanged; callers cast it, and it is null when nothing was attached.
 */
package jp.selvedex.mbg.pioneerkit.common.aidl;

import android.os.Message;

/**
 * Takes the input event (KeyEvent or MotionEvent) out of a message posted to the event thread.
 */
public class MessageConverter {
  public static Object getEvent(Message msg) {
    return msg.obj;
  }
}
