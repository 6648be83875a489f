/*
 * Stand-in for com.samsung.android.sdk.SsdkUnsupportedException (Samsung Mobile SDK), which no registry serves
 * here: thrown when a Samsung SDK package cannot run on the device.
 */
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {

    public static final int DEVICE_NOT_SUPPORTED = 1;
    public static final int LIBRARY_NOT_INSTALLED = 2;

    private final int mType;

    public SsdkUnsupportedException(String message, int type) {
        super(message);
        mType = type;
    }

    public int getType() {
        return mType;
    }
}
