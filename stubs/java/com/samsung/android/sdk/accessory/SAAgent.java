/*
 * Stand-in for com.samsung.android.sdk.accessory.SAAgent (Samsung Accessory SDK), which no registry serves
 * here: the service that finds and connects accessories. No accessory is ever found here, as on a phone
 * without one: findPeerAgents() answers FINDPEER_DEVICE_NOT_CONNECTED.
 */
package com.samsung.android.sdk.accessory;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class SAAgent extends Service {

    public static final int PEER_AGENT_FOUND = 0;
    public static final int PEER_AGENT_AVAILABLE = 1;
    public static final int PEER_AGENT_UNAVAILABLE = 2;
    public static final int CONNECTION_SUCCESS = 0;
    public static final int CONNECTION_FAILURE_DEVICE_UNREACHABLE = 1028;
    public static final int CONNECTION_ALREADY_EXIST = 1029;
    public static final int CONNECTION_FAILURE_PEERAGENT_NO_RESPONSE = 1030;
    public static final int CONNECTION_FAILURE_PEERAGENT_REJECTED = 1031;
    public static final int CONNECTION_FAILURE_INVALID_PEERAGENT = 1033;
    public static final int CONNECTION_FAILURE_SERVICE_LIMIT_REACHED = 1037;
    public static final int CONNECTION_FAILURE_NETWORK = 1280;
    public static final int FINDPEER_DEVICE_NOT_CONNECTED = 1793;
    public static final int FINDPEER_SERVICE_NOT_FOUND = 1794;

    protected SAAgent(String name, Class<? extends SASocket> socketClass) {
    }

    /**
     * No peer is ever searched for; the result is always FINDPEER_DEVICE_NOT_CONNECTED, while the
     * real SAAgent asks the accessory framework for peers.
     */
    protected void findPeerAgents() {
        onFindPeerAgentResponse(null, FINDPEER_DEVICE_NOT_CONNECTED);
    }

    /**
     * The peer agent is ignored and the answer is always CONNECTION_FAILURE_DEVICE_UNREACHABLE
     * with a null socket, while the real SAAgent asks that peer for a connection.
     */
    protected void requestServiceConnection(SAPeerAgent peerAgent) {
        onServiceConnectionResponse(null, CONNECTION_FAILURE_DEVICE_UNREACHABLE);
    }

    protected void acceptServiceConnectionRequest(SAPeerAgent peerAgent) {
        onServiceConnectionResponse(null, CONNECTION_FAILURE_DEVICE_UNREACHABLE);
    }

    protected abstract void onFindPeerAgentResponse(SAPeerAgent peerAgent, int result);

    protected abstract void onServiceConnectionResponse(SASocket socket, int result);

    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        acceptServiceConnectionRequest(peerAgent);
    }

    protected void onPeerAgentUpdated(SAPeerAgent peerAgent, int result) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
