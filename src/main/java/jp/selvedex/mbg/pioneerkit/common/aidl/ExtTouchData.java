/*
 * Holds one touch sample in public mutable fields and writes it to a parcel as three doubles, two
 * floats, a byte, a long and a byte.
 */
package jp.selvedex.mbg.pioneerkit.common.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One touch on the head unit screen. Written in the order EventDataCreator reads it.
 */
public class ExtTouchData implements Parcelable {
  public double x;
  public double y;
  public double z;
  public float size;
  public float pressure;
  public byte action;
  public long timestamp;
  public byte flags;

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeDouble(x);
    dest.writeDouble(y);
    dest.writeDouble(z);
    dest.writeFloat(size);
    dest.writeFloat(pressure);
    dest.writeByte(action);
    dest.writeLong(timestamp);
    // this.flags is the field, because inside writeToParcel the bare name flags is the parameter,
    // which shadows it.
    dest.writeByte(this.flags);
  }
}
