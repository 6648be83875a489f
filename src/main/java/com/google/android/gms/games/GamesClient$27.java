package com.google.android.gms.games;

import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchCanceledListener;

/**
 * Adapter that forwards a turn-based cancel result to the listener as the status code from h().d()
 * plus result.a().
 */
class GamesClient$27
		implements com.google.android.gms.common.api.a.c<com.google.android.gms.games.multiplayer.turnbased.b.a> {

	OnTurnBasedMatchCanceledListener val$a;

	@Override
	public void a(com.google.android.gms.games.multiplayer.turnbased.b.a result) {
		int statusCode = result.h().d();
		val$a.a(statusCode, result.a());
	}

}
