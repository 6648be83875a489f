package com.google.android.gms.games;

import com.google.android.gms.common.GooglePlayServicesClient;

/**
 * Client type that implements GooglePlayServicesClient; its members here are only the nested
 * Builder.
 */
public final class GamesClient implements GooglePlayServicesClient {

	public static final class Builder {
	}

}
