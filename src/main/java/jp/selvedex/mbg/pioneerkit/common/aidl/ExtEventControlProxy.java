/*
 * Client-side stub that turns each ExtEventControl call into a one-way binder transaction on a
 * remote IBinder. Every method follows the same sequence: obtain a Parcel, write the interface
 * token, write the arguments in a fixed order, transact with a method-specific code and
 * FLAG_ONEWAY, then recycle the Parcel in finally. No reply Parcel is passed, so calls return
 * without waiting for the remote side and bring no results back. The receiving side must use the
 * same token, codes and argument order, or calls are misrouted or misread.
 */
package jp.selvedex.mbg.pioneerkit.common.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Holds no state besides the remote binder, and every call builds a fresh Parcel, so concurrent
 * calls share only that reference.
 */
class ExtEventControlProxy
implements ExtEventControl {
  /**
   * Binder supplied at construction; every transaction goes to it, and asBinder hands it back
   * unchanged.
   */
  private IBinder remote;

  /**
   * The binder is stored as given; a null binder fails only later, when a method calls transact on
   * it.
   */
  ExtEventControlProxy(IBinder remote) {
    this.remote = remote;
  }

  @Override
  public void reset() throws RemoteException {
    // Parcel.obtain draws from a shared pool, which is why each method returns the Parcel with
    // recycle in finally, even when transact throws.
    Parcel _data = Parcel.obtain();
    try {
      // The interface token lets the receiver check that the Parcel was written for this interface
      // before reading arguments; every method writes this same token first.
      _data.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      // Code 11 with FLAG_ONEWAY and a null reply: the call is queued and returns at once, so a
      // failure inside the remote handler is not reported here.
      this.remote.transact(11, _data, null, IBinder.FLAG_ONEWAY);
    }
    finally {
      _data.recycle();
    }
  }

  @Override
  public void sendData(byte id, byte[] data) throws RemoteException {
    Parcel _data = Parcel.obtain();
    try {
      _data.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      // The id byte is written before the array, so the receiver must read the byte first. Parcel
      // encodes a null array as length -1.
      _data.writeByte(id);
      _data.writeByteArray(data);
      this.remote.transact(17, _data, null, IBinder.FLAG_ONEWAY);
    }
    finally {
      _data.recycle();
    }
  }
  @Override
  public void setMode(int mode) throws RemoteException {
    Parcel _data = Parcel.obtain();
    try {
      _data.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      _data.writeInt(mode);
      // Code 1 carries one int; the meaning of each mode value is decided entirely by the
      // receiver.
      this.remote.transact(1, _data, null, IBinder.FLAG_ONEWAY);
    }
    finally {
      _data.recycle();
    }
  }

  @Override
  public void setRange(int width, int height) throws RemoteException {
    Parcel _data = Parcel.obtain();
    try {
      _data.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      // Width is written before height; if the other side read them in the opposite order, the
      // dimensions would silently swap.
      _data.writeInt(width);
      _data.writeInt(height);
      this.remote.transact(21, _data, null, IBinder.FLAG_ONEWAY);
    }
    finally {
      _data.recycle();
    }
  }
  @Override
  public void dispatchKeyEvent(KeyEvent event, boolean synchronous) throws RemoteException {
    Parcel _data = Parcel.obtain();
    try {
      _data.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      // Nullable parcelables use a presence marker: 1 followed by the object's own fields, or 0
      // alone. The receiver reads this int before deciding whether to unparcel a KeyEvent.
      if (event != null) {
        _data.writeInt(1);
        event.writeToParcel(_data, 0);
      } else {
        _data.writeInt(0);
      }
      // The synchronous flag is only data for the receiver; the transaction itself is still
      // one-way, so this caller never blocks whichever value is sent.
      _data.writeInt(synchronous ? 1 : 0);
      this.remote.transact(3, _data, null, IBinder.FLAG_ONEWAY);
    }
    finally {
      _data.recycle();
    }
  }

  @Override
  public void dispatchTouchEvent(MotionEvent event) throws RemoteException {
    Parcel _data = Parcel.obtain();
    try {
      _data.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      if (event != null) {
        _data.writeInt(1);
        event.writeToParcel(_data, 0);
      } else {
        _data.writeInt(0);
      }
      // Unlike dispatchKeyEvent and injectMotionEvent, no synchronous flag follows the event, so
      // code 14 carries just the marker and the event.
      this.remote.transact(14, _data, null, IBinder.FLAG_ONEWAY);
    }
    finally {
      _data.recycle();
    }
  }
  @Override
  public void injectMotionEvent(MotionEvent event, boolean synchronous) throws RemoteException {
    Parcel _data = Parcel.obtain();
    try {
      _data.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      if (event != null) {
        _data.writeInt(1);
        event.writeToParcel(_data, 0);
      } else {
        _data.writeInt(0);
      }
      _data.writeInt(synchronous ? 1 : 0);
      // Code 2 uses the same layout as injectTouch's code 4 (marker, event, flag), so only the
      // code tells the receiver which handler runs.
      this.remote.transact(2, _data, null, IBinder.FLAG_ONEWAY);
    }
    finally {
      _data.recycle();
    }
  }

  @Override
  public void sendPayload(ExtPayload payload) throws RemoteException {
    Parcel _data = Parcel.obtain();
    try {
      _data.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      if (payload != null) {
        _data.writeInt(1);
        // Written with flags 0, meaning not as a return value, as for every parcelable written in
        // this class.
        payload.writeToParcel(_data, 0);
      } else {
        _data.writeInt(0);
      }
      this.remote.transact(10, _data, null, IBinder.FLAG_ONEWAY);
    }
    finally {
      _data.recycle();
    }
  }
  @Override
  public void sendTouchData(ExtTouchData data) throws RemoteException {
    Parcel _data = Parcel.obtain();
    try {
      _data.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      if (data != null) {
        _data.writeInt(1);
        data.writeToParcel(_data, 0);
      } else {
        _data.writeInt(0);
      }
      // Whatever reads this must match ExtTouchData.writeToParcel. EventDataCreator.readEventData
      // reads x, y, z, size, pressure, action, timestamp and flags in that order.
      this.remote.transact(7, _data, null, IBinder.FLAG_ONEWAY);
    }
    finally {
      _data.recycle();
    }
  }

  @Override
  public void sendStatusData(ExtStatusData data) throws RemoteException {
    Parcel _data = Parcel.obtain();
    try {
      _data.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      if (data != null) {
        _data.writeInt(1);
        data.writeToParcel(_data, 0);
      } else {
        _data.writeInt(0);
      }
      // Code 5 uses the same marker scheme; with a null ExtStatusData only the 0 is sent after the
      // token.
      this.remote.transact(5, _data, null, IBinder.FLAG_ONEWAY);
    }
    finally {
      _data.recycle();
    }
  }
  @Override
  public void setEnabled(boolean enabled) throws RemoteException {
    Parcel _data = Parcel.obtain();
    try {
      _data.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      // Booleans travel as an int, 1 for true and 0 for false, the same encoding setVisible,
      // setMuted, setLocked and setActive use.
      _data.writeInt((enabled) ? 1 : 0);
      this.remote.transact(6, _data, null, IBinder.FLAG_ONEWAY);
    }
    finally {
      _data.recycle();
    }
  }

  @Override
  public void sendBytes(byte[] data) throws RemoteException {
    Parcel _data = Parcel.obtain();
    try {
      _data.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      // sendBytes, sendRaw and sendAudio share this exact layout (token, then one byte array) and
      // differ only in their codes: 13, 16 and 25.
      _data.writeByteArray(data);
      this.remote.transact(13, _data, null, IBinder.FLAG_ONEWAY);
    }
    finally {
      _data.recycle();
    }
  }

  @Override
  public IBinder asBinder() {
    // Returns the wrapped binder itself rather than this proxy, as IInterface requires for a
    // remote interface.
    return this.remote;
  }

  @Override
  public void stop() throws RemoteException {
    Parcel _data = Parcel.obtain();
    try {
      _data.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      // The no-argument calls reset, stop, start, pause and resume send only the token, so the
      // code (15 here) is the only thing that distinguishes them.
      this.remote.transact(15, _data, null, IBinder.FLAG_ONEWAY);
    }
    finally {
      _data.recycle();
    }
  }

  @Override
  public void setPriority(int value) throws RemoteException {
    Parcel _data = Parcel.obtain();
    try {
      _data.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      _data.writeInt(value);
      // Code 8 carries one int, with no range check on this side.
      this.remote.transact(8, _data, null, IBinder.FLAG_ONEWAY);
    }
    finally {
      _data.recycle();
    }
  }

  
  @Override
  public void injectTouch(MotionEvent event, boolean synchronous) throws RemoteException {
    Parcel _data = Parcel.obtain();
    try {
      _data.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      if (event != null) {
        _data.writeInt(1);
        event.writeToParcel(_data, 0);
      } else {
        _data.writeInt(0);
      }
      _data.writeInt(synchronous ? 1 : 0);
      // Code 4; the event marker comes before the synchronous int, so the receiver must read in
      // that order.
      this.remote.transact(4, _data, null, IBinder.FLAG_ONEWAY);
    }
    finally {
      _data.recycle();
    }
  }

  @Override
  public void setVisible(boolean visibility) throws RemoteException {
    Parcel _data = Parcel.obtain();
    try {
      _data.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      _data.writeInt(visibility ? 1 : 0);
      this.remote.transact(9, _data, null, IBinder.FLAG_ONEWAY);
    }
    finally {
      _data.recycle();
    }
  }
  @Override
  public void sendRaw(byte[] data) throws RemoteException {
    Parcel _data = Parcel.obtain();
    try {
      _data.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      _data.writeByteArray(data);
      this.remote.transact(16, _data, null, IBinder.FLAG_ONEWAY);
    }
    finally {
      _data.recycle();
    }
  }
  @Override
  public void start() throws RemoteException {
    Parcel _data = Parcel.obtain();
    try {
      _data.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      this.remote.transact(18, _data, null, IBinder.FLAG_ONEWAY);
    }
    finally {
      _data.recycle();
    }
  }

  @Override
  public void setDisplay(int value) throws RemoteException {
    Parcel _data = Parcel.obtain();
    try {
      _data.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      _data.writeInt(value);
      // Code 12 sends the int unchecked; valid display values are defined by the receiver.
      this.remote.transact(12, _data, null, IBinder.FLAG_ONEWAY);
    }
    finally {
      _data.recycle();
    }
  }

  @Override
  public void setMuted(boolean mute) throws RemoteException {
    Parcel _data = Parcel.obtain();
    try {
      _data.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      _data.writeInt(mute ? 1 : 0);
      this.remote.transact(20, _data, null, IBinder.FLAG_ONEWAY);
    }
    finally {
      _data.recycle();
    }
  }

  @Override
  public void sendAudio(byte[] data) throws RemoteException {
    Parcel _data = Parcel.obtain();
    try {
      _data.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      _data.writeByteArray(data);
      // Codes 1 through 25 are each used by exactly one method in this class; a new method needs
      // an unused code on both sides.
      this.remote.transact(25, _data, null, IBinder.FLAG_ONEWAY);
    }
    finally {
      _data.recycle();
    }
  }

  @Override
  public void pause() throws RemoteException {
    Parcel _data = Parcel.obtain();
    try {
      _data.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      this.remote.transact(19, _data, null, IBinder.FLAG_ONEWAY);
    }
    finally {
      _data.recycle();
    }
  }

  @Override
  public void setLocked(boolean lock) throws RemoteException {
    Parcel _data = Parcel.obtain();
    try {
      _data.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      _data.writeInt(lock ? 1 : 0);
      this.remote.transact(23, _data, null, IBinder.FLAG_ONEWAY);
    }
    finally {
      _data.recycle();
    }
  }

  @Override
  public void resume() throws RemoteException {
    Parcel _data = Parcel.obtain();
    try {
      _data.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      this.remote.transact(22, _data, null, IBinder.FLAG_ONEWAY);
    }
    finally {
      _data.recycle();
    }
  }


  @Override
  public void setActive(boolean active) throws RemoteException {
    Parcel _data = Parcel.obtain();
    try {
      _data.writeInterfaceToken("jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl");
      _data.writeInt(active ? 1 : 0);
      // Code 24, boolean sent as 1 or 0 like the other flag setters.
      this.remote.transact(24, _data, null, IBinder.FLAG_ONEWAY);
    }
    finally {
      _data.recycle();
    }
  }
}
