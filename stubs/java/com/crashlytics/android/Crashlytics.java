/*
 * Stand-in for com.crashlytics.android.Crashlytics (Crashlytics kit of the Fabric SDK), which no registry
 * serves here. It records and sends nothing.
 */
package com.crashlytics.android;

import android.content.Context;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    /** The Crashlytics 1.x start call. */
    public static void start(Context context) {
    }

    public static void logException(Throwable throwable) {
    }

    public static void setUserEmail(String email) {
    }

    public static void setUserIdentifier(String identifier) {
    }

    public static class Builder {
        /**
         * The core is ignored here, so a disabled core passed in changes nothing.
         */
        public Builder core(CrashlyticsCore core) {
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}
