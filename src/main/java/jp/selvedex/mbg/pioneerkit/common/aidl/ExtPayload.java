package jp.selvedex.mbg.pioneerkit.common.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A typed block of bytes for the head unit app, for example the app's certification.
 */
public class ExtPayload implements Parcelable {
  private final int type;
  private final byte[] data;

  public ExtPayload(int type, byte[] data) {
    this.type = type;
    this.data = data;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(type);
    dest.writeByteArray(data);
  }
}
