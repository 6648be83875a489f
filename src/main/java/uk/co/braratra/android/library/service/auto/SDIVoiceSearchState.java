/*
 * Possible outcomes when checking whether voice search can proceed.
 */
package uk.co.braratra.android.library.service.auto;

public enum SDIVoiceSearchState {
	SEARCHABLE,
	USER_NOT_LOGGED_IN,
	NO_LOCAL_CONTENT_AVAILABLE
}
