package com.google.android.gms.games;

import com.google.android.gms.games.leaderboard.OnLeaderboardMetadataLoadedListener;
import com.google.android.gms.games.leaderboard.h;

/**
 * Adapter that forwards a leaderboard metadata result to the listener as its status code plus
 * result.a().
 */
class GamesClient$33 implements com.google.android.gms.common.api.a.c<h.a> {

	OnLeaderboardMetadataLoadedListener val$a;

	@Override
	public void a(h.a result) {
		int statusCode = result.h().d();
		val$a.a(statusCode, result.a());
	}

}
