/*
 * Stand-in for com.samsung.android.sdk.accessory.SASocket (Samsung Accessory SDK), which no registry serves
 * here: a service connection to an accessory. No accessory is ever connected here, so it has no peer agent
 * and sending fails.
 */
package com.samsung.android.sdk.accessory;

import java.io.IOException;

public abstract class SASocket {

    public static final int CONNECTION_LOST_UNKNOWN_REASON = 512;
    public static final int CONNECTION_LOST_PEER_DISCONNECTED = 513;
    public static final int CONNECTION_LOST_DEVICE_DETACHED = 521;
    public static final int CONNECTION_LOST_RETRANSMISSION_FAILED = 522;
    public static final int ERROR_FATAL = 2048;

    protected SASocket(String name) {
    }

    public SAPeerAgent getConnectedPeerAgent() {
        return null;
    }

    public void send(int channelId, byte[] data) throws IOException {
        throw new IOException("Not connected to an accessory");
    }

    public abstract void onError(int channelId, String errorMessage, int errorCode);

    public abstract void onReceive(int channelId, byte[] data);

    protected abstract void onServiceConnectionLost(int reason);
}
