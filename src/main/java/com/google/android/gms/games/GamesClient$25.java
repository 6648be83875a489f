package com.google.android.gms.games;

import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchLeftListener;

/**
 * Adapter that forwards a match-left result to the listener's a_ method as the status code plus
 * result.a().
 */
class GamesClient$25
		implements com.google.android.gms.common.api.a.c<com.google.android.gms.games.multiplayer.turnbased.b.c> {

	OnTurnBasedMatchLeftListener val$a;

	@Override
	public void a(com.google.android.gms.games.multiplayer.turnbased.b.c result) {
		int statusCode = result.h().d();
		val$a.a_(statusCode, result.a());
	}

}
