/*
 * Declares a binder interface with lifecycle calls, key and permission queries, callback
 * registration using ExtEventControl objects, and many flag and state setters. Because it extends
 * IInterface, each implementation must also supply asBinder. Every method is declared to throw
 * RemoteException because calls can cross a process boundary.
 */
package jp.selvedex.mbg.pioneerkit.common.aidl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public abstract interface ExtScreenManager extends IInterface {
	 
  /**
   * open, close and flush return nothing, so a failure reaches the caller only as an exception.
   */
  public abstract void open() throws RemoteException;
  public abstract void close() throws RemoteException;
  public abstract void flush() throws RemoteException;

  /**
   * Returns a raw List, so element types are unchecked at compile time and callers must cast each
   * element.
   */
  public abstract List getEntries() throws RemoteException;
  public abstract boolean hasFeature(String name) throws RemoteException;
  public abstract boolean isAvailable(String name) throws RemoteException;
  public abstract boolean containsKey(String key) throws RemoteException;
  public abstract boolean checkAccess(String name, String owner, String permission) throws RemoteException;
  public abstract String getValue(String key) throws RemoteException;
  /**
   * Each register method has an unregister counterpart that takes the same pair: an
   * ExtEventControl callback plus a name.
   */
  public abstract void registerListener(ExtEventControl callback, String name) throws RemoteException;
  public abstract void unregisterListener(ExtEventControl callback, String name) throws RemoteException;
  public abstract void registerMonitor(ExtEventControl callback, String name) throws RemoteException;
  public abstract void unregisterMonitor(ExtEventControl callback, String name) throws RemoteException;
  public abstract void updateEntry(String name, String value, String permission) throws RemoteException;
  public abstract void setSource(String name) throws RemoteException;
  /**
   * Like getEntries, this returns an untyped List.
   */
  public abstract List getItems() throws RemoteException;
  /**
   * registerBinder takes a bare IBinder, while attachBinder also takes a name. Neither returns a
   * value, so nothing here confirms that the binder was accepted.
   */
  public abstract void registerBinder(IBinder binder) throws RemoteException;
  public abstract void attachBinder(IBinder binder, String name) throws RemoteException;
  public abstract void release() throws RemoteException;
  public abstract boolean canHandle(int key) throws RemoteException;
  public abstract boolean isSupported(int flag) throws RemoteException;
  public abstract boolean verifyValue(String name, String owner, String permission) throws RemoteException;
  public abstract boolean matchesValue(String name, String value) throws RemoteException;
  public abstract void setAutoMode(boolean mode) throws RemoteException;
  /**
   * sendCommand pairs one command byte with a byte array, whereas sendData and writeData take only
   * a byte array.
   */
  public abstract void sendCommand(byte command, byte[] flag) throws RemoteException;
  public abstract void clearAll() throws RemoteException;
  public abstract void setPaused(boolean flag) throws RemoteException;
  public abstract void setDebug(boolean flag) throws RemoteException;
  public abstract void setCaptured(boolean flag) throws RemoteException;
  public abstract void sendData(byte[] data) throws RemoteException;
  public abstract boolean isInputEnabled() throws RemoteException;
  public abstract void setInputEnabled(boolean flag) throws RemoteException;
  public abstract void setLevel(int level) throws RemoteException;
  public abstract void setFlag(String name, boolean enabled) throws RemoteException;
  public abstract void setOption(String name, int flag) throws RemoteException;
  public abstract int getCount() throws RemoteException;
  /**
   * applyFlag is the only method here that takes a flag and returns a boolean result.
   */
  public abstract boolean applyFlag(boolean flag) throws RemoteException;
  public abstract void writeData(byte[] data) throws RemoteException;
  public abstract boolean isActive() throws RemoteException;
  public abstract boolean isIdle() throws RemoteException;
  public abstract boolean isLocked() throws RemoteException;
  public abstract boolean isBusy() throws RemoteException;
  public abstract boolean isReady() throws RemoteException;
  public abstract boolean isDisplayOn() throws RemoteException;
  public abstract boolean checkPermission(String name, String value) throws RemoteException;
  public abstract boolean isClosed() throws RemoteException;
  public abstract boolean isRunning() throws RemoteException;
  public abstract boolean isConnected() throws RemoteException;
  public abstract void setHidden(boolean flag) throws RemoteException;
  public abstract void setMirrored(boolean mirror) throws RemoteException;
  public abstract void setAlive(boolean alive) throws RemoteException;
  /**
   * getVersion and getValue are the only methods here that return a String.
   */
  public abstract String getVersion() throws RemoteException;
  public abstract void setState(int state) throws RemoteException;
  public abstract void setEnabledFlag(boolean flag) throws RemoteException;
  public abstract void setVisibleFlag(boolean flag) throws RemoteException;
  public abstract void setName(String name) throws RemoteException;
  public abstract void setTitle(String title) throws RemoteException;
  public abstract void setMode(int mode) throws RemoteException;
  public abstract void setRunning(boolean run) throws RemoteException;
  public abstract int getStatus() throws RemoteException;
  /**
   * setTimeout and setTimestamp each pair a long value with an active flag, so both values travel
   * in a single call.
   */
  public abstract void setTimeout(long timeout, boolean active) throws RemoteException;
  public abstract void setTimestamp(long timestamp, boolean active) throws RemoteException;  

}
