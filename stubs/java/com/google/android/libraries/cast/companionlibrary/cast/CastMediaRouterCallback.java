/*
 * Stand-in for CastMediaRouterCallback of the Cast Companion Library, which no registry serves here. It would
 * connect the manager to a selected cast device; no cast route is ever selected here.
 */
package com.google.android.libraries.cast.companionlibrary.cast;

import android.support.v7.media.MediaRouter;

public class CastMediaRouterCallback extends MediaRouter.Callback {

    /**
     * The manager is not kept here.
     */
    public CastMediaRouterCallback(VideoCastManager castManager) {
    }
}
