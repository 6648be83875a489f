/*
 * Names the interface with a descriptor string and supplies the Stub, a local Binder base class
 * that registers itself under that descriptor.
 */
package jp.selvedex.mbg.pioneerkit.common.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * The AIDL name of {@link ExtEventControl}: the descriptor the head unit app checks, and the Stub
 * that turns its binder into a proxy.
 */
public interface IExtEventControl {
  /**
   * queryLocalInterface in asInterface matches on this exact string.
   */
  String DESCRIPTOR = "jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl";

  abstract class Stub extends Binder implements ExtEventControl {
    public Stub() {
      // This registration is what lets asInterface hand back this very object when the binder
      // lives in the same process.
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * A null binder gives null; a binder in this process gives its own object, any other a proxy.
     */
    public static ExtEventControl asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface local = obj.queryLocalInterface(DESCRIPTOR);
      if (local instanceof ExtEventControl) {
        return (ExtEventControl) local;
      }
      return new ExtEventControlProxy(obj);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
