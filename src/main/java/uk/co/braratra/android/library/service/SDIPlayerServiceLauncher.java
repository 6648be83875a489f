/*
 * Wraps a Context and a concrete SDIPlayerService subclass so callers can send player commands
 * without passing either pair on every call. Every public command method forwards its own
 * arguments, prefixed by the stored context and class, to the static SDIPlayerService method of
 * the same name, and the launcher holds no other state. Only the constructor and the two
 * remote-player setters check anything before forwarding; all other arguments reach
 * SDIPlayerService exactly as given.
 */
package uk.co.braratra.android.library.service;

import android.content.Context;

import java.util.List;

import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil;
import uk.co.braratra.android.library.ui.helper.SDIOneShotPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;

public class SDIPlayerServiceLauncher {

	/**
	 * Fixed at construction and passed to every static call, so each command targets this same
	 * service type; the bounded wildcard accepts any SDIPlayerService subclass.
	 */
	private final Class<? extends SDIPlayerService> mPlayerServiceClass;
	/**
	 * Kept exactly as passed in for the life of the launcher and handed to every forwarded call.
	 */
	private final Context mContext;

	/**
	 * Rejects nulls here so a bad argument fails at construction with a named message instead of
	 * inside a later forwarded call. The context is checked first, so if both are null the message
	 * names the context.
	 */
	public SDIPlayerServiceLauncher(Context context, Class<? extends SDIPlayerService> playerServiceClass) {
		if (context == null) {
			throw new NullPointerException("context cannot be null");
		} else if (playerServiceClass == null) {
			throw new NullPointerException("player service class cannot be null");
		}
		mContext = context;
		mPlayerServiceClass = playerServiceClass;
	}

	public Class<? extends SDIPlayerService> getPlayerServiceClass() {
		return mPlayerServiceClass;
	}

	/**
	 * restartStopPlayer is passed through untouched; the meaning of the action string is left
	 * entirely to SDIPlayerService.
	 */
	public void externalDispatchExternalActionIntent(String action, boolean restartStopPlayer) {
		SDIPlayerService.externalDispatchExternalActionIntent(mContext, mPlayerServiceClass, action, restartStopPlayer);
	}

	public void externalPlayOneShotTrack(SDIOneShotPlayableItem track) {
		SDIPlayerService.externalPlayOneShotTrack(mContext, mPlayerServiceClass, track);
	}

	/**
	 * Overload taking raw track ids; the List overload below takes playable items instead. Neither
	 * checks queueParams, so a null is forwarded as is.
	 */
	public void externalCreateQueueWithTracks(long[] trackIds, SDIPlayerServiceUtil.QueueParams queueParams) {
		SDIPlayerService.externalCreateQueueWithTracks(mContext, mPlayerServiceClass, trackIds, queueParams);
	}

	public void externalCreateQueueWithTrack(SDIPlayableItem track, SDIPlayerServiceUtil.QueueParams params) {
		SDIPlayerService.externalCreateQueueWithTrack(mContext, mPlayerServiceClass, track, params);
	}

	public void externalCreateQueueWithTracks(List<? extends SDIPlayableItem> tracks, SDIPlayerServiceUtil.QueueParams params) {
		SDIPlayerService.externalCreateQueueWithTracks(mContext, mPlayerServiceClass, tracks, params);
	}

	/**
	 * Id-array form of adding to the queue, paired with the List form below; the array is
	 * forwarded without any length or null check.
	 */
	public void externalAddTracksToQueue(long[] trackIds) {
		SDIPlayerService.externalAddTracksToQueue(mContext, mPlayerServiceClass, trackIds);
	}

	public void externalAddTracksToQueue(List<? extends SDIPlayableItem> tracks) {
		SDIPlayerService.externalAddTracksToQueue(mContext, mPlayerServiceClass, tracks);
	}

	public void externalRemoveTracksFromQueue(long[] trackIds) {
		SDIPlayerService.externalRemoveTracksFromQueue(mContext, mPlayerServiceClass, trackIds);
	}

	/**
	 * Both flags are forwarded unchanged; the same pair is accepted by the previous-or-restart
	 * variant below.
	 */
	public void externalGoPreviousTrack(boolean bypassDoublePrevious, boolean sendDestinationTrackHandle) {
		SDIPlayerService.externalGoPreviousTrack(mContext, mPlayerServiceClass, bypassDoublePrevious, sendDestinationTrackHandle);
	}

	public void externalGoPreviousOrRestartTrack(boolean bypassDoublePrevious, boolean sendDestinationTrackHandle) {
		SDIPlayerService.externalGoPreviousOrRestartTrack(mContext, mPlayerServiceClass, bypassDoublePrevious, sendDestinationTrackHandle);
	}

	public void externalGoNextTrack(boolean manualForceNext, boolean atUserRequest, boolean sendDestinationTrackHandle) {
		SDIPlayerService.externalGoNextTrack(mContext, mPlayerServiceClass, manualForceNext, atUserRequest, sendDestinationTrackHandle);
	}

	public void externalToggleStartPausePlayer(boolean forceRestartStop) {
		SDIPlayerService.externalToggleStartPausePlayer(mContext, mPlayerServiceClass, forceRestartStop);
	}

	public void externalStartPlayer(boolean forceRestartStop) {
		SDIPlayerService.externalStartPlayer(mContext, mPlayerServiceClass, forceRestartStop);
	}

	public void externalRestartPlayer(boolean forceRestartStop) {
		SDIPlayerService.externalRestartPlayer(mContext, mPlayerServiceClass, forceRestartStop);
	}

	public void externalToggleShuffle() {
		SDIPlayerService.externalToggleShuffle(mContext, mPlayerServiceClass);
	}

	public void externalToggleRepeat() {
		SDIPlayerService.externalToggleRepeat(mContext, mPlayerServiceClass);
	}

	public void externalSetCurrentTrackPosition(float position) {
		SDIPlayerService.externalSetCurrentTrackPosition(mContext, mPlayerServiceClass, position);
	}

	public void externalSetCurrentTrack(SDIPlayableItem track, boolean atUserRequest, boolean forceRestartStop) {
		SDIPlayerService.externalSetCurrentTrack(mContext, mPlayerServiceClass, track, atUserRequest, forceRestartStop);
	}

	/**
	 * The queue index is not range-checked here, so an out-of-range position reaches
	 * SDIPlayerService unchanged.
	 */
	public void externalSetCurrentTrackToItemAtQueuePosition(int position, boolean atUserRequest, boolean forceRestartStop) {
		SDIPlayerService.externalSetCurrentTrackToItemAtQueuePosition(mContext, mPlayerServiceClass, position, atUserRequest, forceRestartStop);
	}

	public void externalClearPlayQueue() {
		SDIPlayerService.externalClearPlayQueue(mContext, mPlayerServiceClass);
	}

	/**
	 * Both positions are forwarded unchecked, including equal values where from and to are the
	 * same.
	 */
	public void externalMoveTrackAtPosition(int fromPosition, int toPosition) {
		SDIPlayerService.externalMoveTrackAtPosition(mContext, mPlayerServiceClass, fromPosition, toPosition);
	}

	public void externalRemoveTrackAtPosition(int position) {
		SDIPlayerService.externalRemoveTrackAtPosition(mContext, mPlayerServiceClass, position);
	}

	public void externalRemoveTracksAtPositions(int[] positions) {
		SDIPlayerService.externalRemoveTracksAtPositions(mContext, mPlayerServiceClass, positions);
	}

	public void externalUpdatePlayerNotification() {
		SDIPlayerService.externalUpdatePlayerNotification(mContext, mPlayerServiceClass);
	}

	/**
	 * Only type is required; castIdentifier is forwarded without a check, so a null reaches
	 * SDIPlayerService as is.
	 */
	public void externalSetRemoteMediaPlayerType(SDIPlayerService.RemoteMediaPlayerType type, String castIdentifier) {
		if (type == null) {
			throw new NullPointerException("type cannot be null");
		}
		SDIPlayerService.externalSetRemoteMediaPlayerType(mContext, mPlayerServiceClass, type, castIdentifier);
	}

	/**
	 * Both types are required; type is checked first, so when both are null the message names type
	 * rather than isCurrentType.
	 */
	public void externalSetRemoteMediaPlayerTypeConditional(SDIPlayerService.RemoteMediaPlayerType type, SDIPlayerService.RemoteMediaPlayerType isCurrentType) {
		if (type == null) {
			throw new NullPointerException("type cannot be null");
		} else if (isCurrentType == null) {
			throw new NullPointerException("is current type cannot be null");
		}
		SDIPlayerService.externalSetRemoteMediaPlayerTypeConditional(mContext, mPlayerServiceClass, type, isCurrentType);
	}

	/**
	 * Forwards the same context and class pair with no command arguments attached.
	 */
	public void startService() {
		SDIPlayerService.startService(mContext, mPlayerServiceClass);
	}
}
