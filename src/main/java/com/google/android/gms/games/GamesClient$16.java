package com.google.android.gms.games;

import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchInitiatedListener;

/**
 * Adapter that forwards a turn-based initiate result to the listener as the status code from
 * h().d() plus result.a().
 */
class GamesClient$16
		implements com.google.android.gms.common.api.a.c<com.google.android.gms.games.multiplayer.turnbased.b.b_2> {

	OnTurnBasedMatchInitiatedListener val$a;

	@Override
	public void a(com.google.android.gms.games.multiplayer.turnbased.b.b_2 result) {
		int statusCode = result.h().d();
		val$a.a(statusCode, result.a());
	}

}
