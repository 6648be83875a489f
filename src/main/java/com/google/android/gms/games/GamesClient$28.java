package com.google.android.gms.games;

/**
 * Cancel-result callback whose body is empty, so the result it receives is dropped.
 */
class GamesClient$28
		implements com.google.android.gms.common.api.a.c<com.google.android.gms.games.multiplayer.turnbased.b.a> {

	@Override
	public void a(com.google.android.gms.games.multiplayer.turnbased.b.a result) {
	}

}
