/*
 * Stand-in for com.crashlytics.android.core.CrashlyticsCore (core kit of Crashlytics, Fabric SDK), which no
 * registry serves here. It records and sends nothing.
 */
package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

public class CrashlyticsCore extends Kit {

    public static class Builder {
        /**
         * The flag is ignored here.
         */
        public Builder disabled(boolean isDisabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
