/*
 * Holds a status code and a byte block, both fixed at construction, and round-trips them through a
 * parcel: writeToParcel writes the code and then the bytes, and CREATOR rebuilds an object by
 * reading them back in that order.
 */
package jp.selvedex.mbg.pioneerkit.common.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A status code with its bytes, sent between the app and the head unit app. The head unit app
 * reports to the app with the codes below; a boolean status is one byte, 1 for true.
 */
public class ExtStatusData implements Parcelable {
  /** The head unit's answer to the app's certification. */
  public static final int CERTIFIED_RESULT = 1;
  public static final int PARKING_INFO = 2;
  public static final int PARKING_SWITCH = 3;
  public static final int DRIVE_STOPPING = 4;
  public static final int START_ADVANCED_APP_MODE = 5;
  public static final int STOP_ADVANCED_APP_MODE = 6;

  /** Reads the fields in the order writeToParcel writes them. */
  public static final Parcelable.Creator<ExtStatusData> CREATOR = new Parcelable.Creator<ExtStatusData>() {
    @Override
    public ExtStatusData createFromParcel(Parcel in) {
      // createByteArray gives null when a null array was written, so getData may return null.
      return new ExtStatusData(in.readInt(), in.createByteArray());
    }

    @Override
    public ExtStatusData[] newArray(int size) {
      return new ExtStatusData[size];
    }
  };

  private final int status;
  private final byte[] data;

  public ExtStatusData(int status, byte[] data) {
    this.status = status;
    this.data = data;
  }

  public int getStatus() {
    return status;
  }

  /**
   * Returns the stored array itself rather than a copy, so a change to it changes this object.
   */
  public byte[] getData() {
    return data;
  }

  @Override
  public int describeContents() {
    // Zero, because nothing written here is a file descriptor.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(status);
    dest.writeByteArray(data);
  }
}
