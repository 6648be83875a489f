/*
 * Stand-in for CastConfiguration of the Cast Companion Library (com.google.android.libraries.cast.companionlibrary),
 * which no registry serves here: the settings VideoCastManager is initialised with. No device is ever
 * connected here, so none of them is used.
 */
package com.google.android.libraries.cast.companionlibrary.cast;

public class CastConfiguration {

    private CastConfiguration() {
    }

    public static class Builder {
        public Builder(String applicationId) {
        }

        public Builder enableDebug() {
            return this;
        }

        public Builder setTargetActivity(Class<?> targetActivity) {
            return this;
        }

        public CastConfiguration build() {
            return new CastConfiguration();
        }
    }
}
