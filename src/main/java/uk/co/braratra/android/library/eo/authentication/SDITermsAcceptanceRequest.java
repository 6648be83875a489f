/*
 * Carries one user id, which Jackson writes as the JSON field user_id.
 */
package uk.co.braratra.android.library.eo.authentication;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SDITermsAcceptanceRequest {

    @JsonProperty("user_id")
	String mUserId;

	public SDITermsAcceptanceRequest(final String userId) {
		mUserId = userId;
	}
}
