package jp.selvedex.mbg.pioneerkit.common.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A status code with its bytes, sent to the head unit app.
 */
public class ExtStatusData implements Parcelable {
  private final int status;
  private final byte[] data;

  public ExtStatusData(int status, byte[] data) {
    this.status = status;
    this.data = data;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(status);
    dest.writeByteArray(data);
  }
}
