package com.google.android.gms.games;

/**
 * Adapter that forwards a players result to the listener as its status code followed by
 * result.a().
 */
class GamesClient$23 implements com.google.android.gms.common.api.a.c<f.a> {

	OnPlayersLoadedListener val$a;

	@Override
	public void a(f.a result) {
		val$a.a(result.h().d(), result.a());
	}

}
