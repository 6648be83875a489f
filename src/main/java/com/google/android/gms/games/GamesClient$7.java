package com.google.android.gms.games;

import com.google.android.gms.games.achievement.OnAchievementsLoadedListener;

/**
 * Adapter that forwards an achievements result to the listener as its status code plus result.a().
 */
class GamesClient$7 implements com.google.android.gms.common.api.a.c<com.google.android.gms.games.achievement.b.a> {

	OnAchievementsLoadedListener val$a;

	@Override
	public void a(com.google.android.gms.games.achievement.b.a result) {
		int statusCode = result.h().d();
		val$a.a(statusCode, result.a());
	}

}
