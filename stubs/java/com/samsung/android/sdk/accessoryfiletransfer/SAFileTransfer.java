/*
 * Stand-in for com.samsung.android.sdk.accessoryfiletransfer.SAFileTransfer (Samsung Accessory File Transfer
 * SDK), which no registry serves here. No accessory is ever connected here, so no transfer starts: send()
 * returns -1.
 */
package com.samsung.android.sdk.accessoryfiletransfer;

import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAPeerAgent;

public class SAFileTransfer {

    public interface EventListener {
        void onProgressChanged(int transId, int progress);

        void onTransferCompleted(int transId, String fileName, int errorCode);

        void onTransferRequested(int id, String fileName);

        void onCancelAllCompleted(int result);
    }

    /**
     * The agent and listener are dropped, so no EventListener callback ever fires, unlike the real
     * class.
     */
    public SAFileTransfer(SAAgent agent, EventListener listener) {
    }

    public int send(SAPeerAgent peerAgent, String fileUri) {
        return -1;
    }

    public void cancel(int transId) {
    }
}
