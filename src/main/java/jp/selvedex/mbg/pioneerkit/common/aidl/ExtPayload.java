/*
 * Holds a type code, a byte block and a reply binder, all fixed at construction, and writes them
 * into a parcel for the head unit app.
 */
package jp.selvedex.mbg.pioneerkit.common.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A typed block of bytes for the head unit app, for example the app's certification, with the
 * binder the head unit app answers to: every call is one-way, so its answers come back as calls
 * of {@link ExtEventControl#sendStatusData} on that binder.
 */
public class ExtPayload implements Parcelable {
  private final int type;
  private final byte[] data;
  private final IBinder replyTo;

  public ExtPayload(int type, byte[] data, IBinder replyTo) {
    this.type = type;
    this.data = data;
    this.replyTo = replyTo;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The receiving side must read an int, then a byte array, then a strong binder, in this order;
    // a null array is written as length -1.
    dest.writeInt(type);
    dest.writeByteArray(data);
    dest.writeStrongBinder(replyTo);
  }
}
