package com.google.android.gms.games;

import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchLoadedListener;

/**
 * Adapter that forwards a single turn-based match result to the listener as the status code plus
 * result.a().
 */
class GamesClient$32
		implements com.google.android.gms.common.api.a.c<com.google.android.gms.games.multiplayer.turnbased.b.d> {

	OnTurnBasedMatchLoadedListener val$a;

	@Override
	public void a(com.google.android.gms.games.multiplayer.turnbased.b.d result) {
		int statusCode = result.h().d();
		val$a.a(statusCode, result.a());
	}

}
