/*
 * Stand-in for TransientNetworkDisconnectionException of the Cast Companion Library (com.google.android.libraries.cast.companionlibrary),
 * which no registry serves here.
 */
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class TransientNetworkDisconnectionException extends Exception {

    public TransientNetworkDisconnectionException() {
        super();
    }
}
