/*
 * Declares the calls the app makes on the head unit app over a binder: lifecycle switches such as
 * start, stop, pause and resume, settings for mode, range and state flags, sends of raw bytes and
 * typed data, and injection of key and touch events. The typed arguments are the ExtPayload,
 * ExtTouchData and ExtStatusData parcelables, and IExtEventControl.Stub.asInterface turns the head
 * unit app's binder into an implementation. Each method declares RemoteException, which a binder
 * call raises when the far process has died.
 */
package jp.selvedex.mbg.pioneerkit.common.aidl;

import android.os.IInterface;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Calls into the head unit app; every call is one-way, so none of them waits for the far side.
 */
public interface ExtEventControl extends IInterface {
  void reset() throws RemoteException;
  void sendData(byte id, byte[] data) throws RemoteException;
  void setMode(int mode) throws RemoteException;
  void setRange(int width, int height) throws RemoteException;
  void dispatchKeyEvent(KeyEvent event, boolean synchronous) throws RemoteException;
  void dispatchTouchEvent(MotionEvent event) throws RemoteException;
  void injectMotionEvent(MotionEvent event, boolean synchronous) throws RemoteException;
  void sendPayload(ExtPayload payload) throws RemoteException;
  void sendTouchData(ExtTouchData data) throws RemoteException;
  void sendStatusData(ExtStatusData data) throws RemoteException;
  void setEnabled(boolean enabled) throws RemoteException;
  void sendBytes(byte[] data) throws RemoteException;
  void stop() throws RemoteException;
  void setPriority(int value) throws RemoteException;
  void injectTouch(MotionEvent event, boolean synchronous) throws RemoteException;
  void setVisible(boolean visibility) throws RemoteException;
  void sendRaw(byte[] data) throws RemoteException;
  void start() throws RemoteException;
  void setDisplay(int value) throws RemoteException;
  void setMuted(boolean mute) throws RemoteException;
  void sendAudio(byte[] data) throws RemoteException;
  void pause() throws RemoteException;
  void setLocked(boolean lock) throws RemoteException;
  void resume() throws RemoteException;
  void setActive(boolean active) throws RemoteException;
}
