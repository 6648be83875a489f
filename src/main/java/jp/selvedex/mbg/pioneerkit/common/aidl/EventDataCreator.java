/*
 * Rebuilds ExtTouchData objects from a Parcel for Android's Parcelable machinery. createFromParcel
 * delegates to readEventData, and newArray delegates to newEventArray. Fields are read in a fixed
 * order: three doubles, two floats, a byte, a long, then a byte. That order must match whatever
 * wrote them.
 */
package jp.selvedex.mbg.pioneerkit.common.aidl;

import android.os.Parcel;
import android.os.Parcelable;

class EventDataCreator
implements Parcelable.Creator {
  public ExtTouchData readEventData(Parcel in) {
    ExtTouchData touchData = new ExtTouchData();
    touchData.x = in.readDouble();
    touchData.y = in.readDouble();
    touchData.z = in.readDouble();
    touchData.size = in.readFloat();
    touchData.pressure = in.readFloat();
    touchData.action = in.readByte();
    touchData.timestamp = in.readLong();
    touchData.flags = in.readByte();
    return touchData;
  }

  public ExtTouchData[] newEventArray(int size) {
    return new ExtTouchData[size];
  }

  @Override
  public Object createFromParcel(Parcel in) {
    return readEventData(in);
  }

  @Override
  public Object[] newArray(int size) {
    return newEventArray(size);
  }
}
