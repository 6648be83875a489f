/*
 * Stand-in for com.crashlytics.android.ndk.CrashlyticsNdk (native crash kit of Crashlytics, Fabric SDK), which
 * no registry serves here. It records and sends nothing.
 */
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {

    public CrashlyticsNdk() {
    }
}
