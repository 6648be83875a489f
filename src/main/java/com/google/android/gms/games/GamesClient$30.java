package com.google.android.gms.games;

import com.google.android.gms.games.multiplayer.OnInvitationsLoadedListener;

/**
 * Adapter that forwards an invitations result to the listener as its status code plus result.a().
 */
class GamesClient$30 implements com.google.android.gms.common.api.a.c<com.google.android.gms.games.multiplayer.c.a> {

	OnInvitationsLoadedListener val$a;

	@Override
	public void a(com.google.android.gms.games.multiplayer.c.a result) {
		int statusCode = result.h().d();
		val$a.a(statusCode, result.a());
	}

}
