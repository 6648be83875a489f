package com.google.android.gms.games;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.games.leaderboard.OnScoreSubmittedListener;
import com.google.android.gms.games.leaderboard.SubmitScoreResult;
import com.google.android.gms.games.leaderboard.h;

/**
 * Adapter that does not pass the raw response on to the listener.
 */
class GamesClient$5 implements com.google.android.gms.common.api.a.c<h.d> {

	OnScoreSubmittedListener val$a;

	@Override
	public void a(h.d response) {
		int statusCode = response.h().d();
		// The listener expects a SubmitScoreResult, so the DataHolder taken from response.a().a()
		// is wrapped in one before the call.
		DataHolder holder = response.a().a();
		SubmitScoreResult result = new SubmitScoreResult(holder);
		val$a.a(statusCode, result);
	}

}
