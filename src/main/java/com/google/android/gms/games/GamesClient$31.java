package com.google.android.gms.games;

import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchesLoadedListener;

/**
 * Adapter that forwards a turn-based matches result to the listener as the status code from
 * h().d() plus result.a().
 */
class GamesClient$31
		implements com.google.android.gms.common.api.a.c<com.google.android.gms.games.multiplayer.turnbased.b.e> {

	OnTurnBasedMatchesLoadedListener val$a;

	@Override
	public void a(com.google.android.gms.games.multiplayer.turnbased.b.e result) {
		int statusCode = result.h().d();
		val$a.a(statusCode, result.a());
	}

}
