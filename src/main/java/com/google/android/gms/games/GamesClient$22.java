package com.google.android.gms.games;

import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchUpdatedListener;

/**
 * Adapter that forwards a turn-based update result to the listener's b_ method as the status code
 * plus result.a().
 */
class GamesClient$22
		implements com.google.android.gms.common.api.a.c<com.google.android.gms.games.multiplayer.turnbased.b.f> {

	OnTurnBasedMatchUpdatedListener val$a;

	@Override
	public void a(com.google.android.gms.games.multiplayer.turnbased.b.f result) {
		int statusCode = result.h().d();
		val$a.b_(statusCode, result.a());
	}

}
