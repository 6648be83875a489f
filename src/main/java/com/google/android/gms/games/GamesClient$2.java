package com.google.android.gms.games;

import com.google.android.gms.games.leaderboard.OnLeaderboardScoresLoadedListener;
import com.google.android.gms.games.leaderboard.h;

/**
 * Adapter that passes the listener the status code, then result.a(), then result.b(), in that
 * order.
 */
class GamesClient$2 implements com.google.android.gms.common.api.a.c<h.c> {

	OnLeaderboardScoresLoadedListener val$a;

	@Override
	public void a(h.c result) {
		int statusCode = result.h().d();
		val$a.a(statusCode, result.a(), result.b());
	}

}
