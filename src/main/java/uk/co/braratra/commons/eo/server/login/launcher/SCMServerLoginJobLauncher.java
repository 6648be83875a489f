/*
 * Runs login-related server jobs on the caller's thread by passing the injected endpoints, XML
 * serializer and consumer credentials into the static execute methods of the job classes. The
 * fields are filled during construction. Each call asks the endpoints provider for its value at
 * call time instead of holding one resolved value.
 */
package uk.co.braratra.commons.eo.server.login.launcher;

import android.content.Context;

import javax.inject.Inject;
import javax.inject.Provider;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.background.JSABackgroundJobLauncher;
import nz.co.meldavia.android.tuple.JSATuple;

import org.simpleframework.xml.Serializer;

import uk.co.braratra.commons.eo.server.login.SCMGetUserIdJob;
import uk.co.braratra.commons.eo.server.login.SCMLoginUserJob;
import uk.co.braratra.commons.module.core.SCMServerEndpoints;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * Launch server 'login' style jobs, most of these use some level of authentication.
 */
public class SCMServerLoginJobLauncher extends JSABackgroundJobLauncher {

	/**
	 * Injected XML serializer.
	 */
	@Inject
	Serializer mSerializer;

	/**
	 * Injected server endpoints.
	 */
	@Inject
	Provider<SCMServerEndpoints> mServerEndpoints;

	/**
	 * Injected consumer credentials.
	 */
	@Inject
	Provider<SCMServerUtil.OauthConsumer> mOauthConsumer;

	public SCMServerLoginJobLauncher(Context context) {
		super(context);
		// Injection must happen here, because every method dereferences the injected fields and
		// would throw a NullPointerException if this step were skipped.
		JDHInjectUtil.inject(context, this);
	}

	public SCMGetUserIdJob.Result getUserId(SCMServerUtil.ServerAccessToken serverAccessToken, String username) throws Exception {
		return SCMGetUserIdJob.execute(mServerEndpoints.get(), mSerializer, mOauthConsumer.get(), serverAccessToken, username);
	}

	public SCMLoginUserJob.Result loginUser(String emailOrEncryptedUserId, String password, SCMLoginUserJob.LoginConfig loginConfig) throws Exception {
		return SCMLoginUserJob.execute(mServerEndpoints.get(), mSerializer, emailOrEncryptedUserId, password, loginConfig);
	}

	/**
	 * This convenience overload wraps a shop id in a LoginConfig whose consumer tuple is read from
	 * the provider only when the job asks for it.
	 */
	public SCMLoginUserJob.Result loginUser(String emailOrEncryptedUserId, String password, final String shopId) throws Exception {
		return SCMLoginUserJob.execute(mServerEndpoints.get(), mSerializer, emailOrEncryptedUserId, password, new SCMLoginUserJob.LoginConfig() {
			public String getRequestShopId() {
				return shopId;
			}
			public JSATuple<String, String> getRequestOauthConsumer() {
				return mOauthConsumer.get().toTuple();
			}
		});
	}
}
