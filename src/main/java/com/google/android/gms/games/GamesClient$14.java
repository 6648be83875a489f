package com.google.android.gms.games;

import com.google.android.gms.common.api.Status;

/**
 * Status callback whose body is empty, so the status it receives is dropped.
 */
class GamesClient$14 implements com.google.android.gms.common.api.a.c<Status> {

	@Override
	public void a(Status status) {
	}

}
