/*
 * Stand-in for com.google.android.gms.common.GooglePlayServicesClient (old Play services client interface,
 * gone from the served play-services-basement): the type the vendored GamesClient implements. None of its
 * members is called.
 */
package com.google.android.gms.common;

public interface GooglePlayServicesClient {
}
