package com.google.android.gms.games;

import com.google.android.gms.games.leaderboard.OnPlayerLeaderboardScoreLoadedListener;
import com.google.android.gms.games.leaderboard.h;

/**
 * Adapter that forwards a player score result to the listener as its status code plus result.a().
 */
class GamesClient$35 implements com.google.android.gms.common.api.a.c<h.b> {

	OnPlayerLeaderboardScoreLoadedListener val$a;

	@Override
	public void a(h.b result) {
		int statusCode = result.h().d();
		val$a.a(statusCode, result.a());
	}

}
