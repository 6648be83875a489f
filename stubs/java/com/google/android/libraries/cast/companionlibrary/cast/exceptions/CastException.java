/*
 * Stand-in for CastException of the Cast Companion Library (com.google.android.libraries.cast.companionlibrary),
 * which no registry serves here.
 */
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class CastException extends Exception {

    public CastException() {
        super();
    }
}
