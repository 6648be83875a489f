/*
 * Stand-in for com.samsung.android.sdk.accessory.SAPeerAgent (Samsung Accessory SDK), which no registry serves
 * here: an accessory-side agent. No accessory is ever found here, so none is ever made.
 */
package com.samsung.android.sdk.accessory;

public final class SAPeerAgent {

    private SAPeerAgent() {
    }

    public String getAppName() {
        return null;
    }

    public int getMaxAllowedDataSize() {
        return 0;
    }
}
