package com.google.android.gms.games;

import com.google.android.gms.common.api.Status;

/**
 * Adapter that calls the sign-out listener with no arguments, so the status never reaches it.
 */
class GamesClient$15 implements com.google.android.gms.common.api.a.c<Status> {

	OnSignOutCompleteListener val$a;

	@Override
	public void a(Status status) {
		val$a.a();
	}
}
