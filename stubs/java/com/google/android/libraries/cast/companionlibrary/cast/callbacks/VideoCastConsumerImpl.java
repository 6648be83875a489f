/*
 * Stand-in for VideoCastConsumerImpl of the Cast Companion Library, which no registry serves here: a
 * VideoCastConsumer whose callbacks do nothing, for subclasses to override.
 */
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

import android.support.v7.media.MediaRouter;
import android.view.View;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.common.ConnectionResult;

import org.json.JSONObject;

import java.util.List;

public class VideoCastConsumerImpl implements VideoCastConsumer {

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public void onCastDeviceDetected(MediaRouter.RouteInfo info) {
    }

    @Override
    public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {
    }

    @Override
    public void onApplicationDisconnected(int errorCode) {
    }

    @Override
    public void onApplicationConnectionFailed(int errorCode) {
    }

    @Override
    public void onApplicationStatusChanged(String appStatus) {
    }

    @Override
    public void onVolumeChanged(double value, boolean isMute) {
    }

    @Override
    public void onDataMessageReceived(String message) {
    }

    @Override
    public void onFailed(int resourceId, int statusCode, JSONObject customData) {
    }

    @Override
    public void onRemoteMediaPlayerStatusUpdated() {
    }

    @Override
    public void onRemoteMediaPlayerMetadataUpdated() {
    }

    @Override
    public void onMediaLoadResult(int statusCode) {
    }

    @Override
    public void onMediaQueueOperationResult(int operationId, int statusCode) {
    }

    @Override
    public void onMediaQueueUpdated(List<MediaQueueItem> queueItems, MediaQueueItem item, int repeatMode, boolean shuffle) {
    }

    @Override
    public void onUpcomingPlayClicked(View view, MediaQueueItem upcomingItem) {
    }

    @Override
    public void onUpcomingStopClicked(View view, MediaQueueItem upcomingItem) {
    }

    @Override
    public void onNamespaceRemoved() {
    }
}
