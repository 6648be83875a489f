package com.google.android.gms.games;

/**
 * Adapter that forwards a games result to the listener as its status code followed by result.a().
 */
class GamesClient$13 implements com.google.android.gms.common.api.a.c<c.a> {

	OnGamesLoadedListener val$a;

	@Override
	public void a(c.a result) {
		val$a.a(result.h().d(), result.a());
	}

}
