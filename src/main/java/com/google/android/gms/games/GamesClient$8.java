package com.google.android.gms.games;

import com.google.android.gms.games.achievement.OnAchievementUpdatedListener;

/**
 * Adapter that forwards an achievement update result to the listener as its status code plus
 * result.a().
 */
class GamesClient$8 implements com.google.android.gms.common.api.a.c<com.google.android.gms.games.achievement.b.b_2> {

	OnAchievementUpdatedListener val$a;

	@Override
	public void a(com.google.android.gms.games.achievement.b.b_2 result) {
		int statusCode = result.h().d();
		val$a.a(statusCode, result.a());
	}

}
