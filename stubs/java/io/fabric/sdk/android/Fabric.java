/*
 * Stand-in for io.fabric.sdk.android.Fabric (Fabric SDK), which no registry serves here. with() only marks
 * Fabric as initialised; its kits record and send nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static volatile Fabric sSingleton;

    private Fabric() {
    }

    public static Fabric with(Fabric fabric) {
        synchronized (Fabric.class) {
            if (sSingleton == null) {
                sSingleton = fabric;
            }
        }
        return sSingleton;
    }

    public static boolean isInitialized() {
        return sSingleton != null;
    }

    public static class Builder {
        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
        }

        /**
         * The kits are dropped; the real builder keeps them so that with() starts each one.
         */
        public Builder kits(Kit... kits) {
            return this;
        }

        public Builder appIdentifier(String appIdentifier) {
            return this;
        }

        public Fabric build() {
            return new Fabric();
        }
    }
}
