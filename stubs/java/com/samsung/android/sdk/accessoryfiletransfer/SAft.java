/*
 * Stand-in for com.samsung.android.sdk.accessoryfiletransfer.SAft (Samsung Accessory File Transfer SDK), which
 * no registry serves here. This device has no Samsung accessory framework, so initialize() fails with
 * SsdkUnsupportedException DEVICE_NOT_SUPPORTED.
 */
package com.samsung.android.sdk.accessoryfiletransfer;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SAft {

    public SAft() {
    }

    public void initialize(Context context) throws SsdkUnsupportedException {
        throw new SsdkUnsupportedException("This device does not support the accessory framework.",
                SsdkUnsupportedException.DEVICE_NOT_SUPPORTED);
    }
}
