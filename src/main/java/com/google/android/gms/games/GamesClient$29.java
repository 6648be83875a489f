package com.google.android.gms.games;

import com.google.android.gms.games.multiplayer.realtime.RealTimeReliableMessageSentListener;

/**
 * Adapter that passes the reliable-message status code, token id and recipient id to the listener
 * unchanged.
 */
class GamesClient$29 implements com.google.android.gms.games.multiplayer.realtime.a.a_2 {

	RealTimeReliableMessageSentListener val$a;

	@Override
	public void a(int statusCode, int tokenId, String recipientId) {
		val$a.a(statusCode, tokenId, recipientId);
	}

}
