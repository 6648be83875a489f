/*
 * Dagger members injector for SCMAddPlaylistJob. attach resolves bindings for the endpoints, the
 * Volley request queue, the Jackson mapper and the consumer credentials. injectMembers copies one
 * resolved instance of each into the job, then delegates to JDHDaggerBackgroundJob's own members
 * binding. Unlike the launcher adapter, these fields are bound to plain types rather than
 * Providers, so each job keeps the values resolved at injection time.
 */
package uk.co.braratra.commons.eo.server.playlist;

import com.android.volley.RequestQueue;
import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;

import uk.co.braratra.commons.module.core.SCMServerEndpoints;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * A {@link Binding} for {@link SCMAddPlaylistJob}.
 */
public final class SCMAddPlaylistJob$$InjectAdapter extends Binding<SCMAddPlaylistJob> implements MembersInjector<SCMAddPlaylistJob> {

	private Binding<SCMServerEndpoints> mServerEndpoints;
	private Binding<RequestQueue> mRequestQueue;
	private Binding<ObjectMapper> mObjectMapper;
	private Binding<SCMServerUtil.OauthConsumer> mOauthConsumer;
	private Binding<JDHDaggerBackgroundJob> supertype;

	public SCMAddPlaylistJob$$InjectAdapter() {
		// The null provision key means the adapter fills the fields of a job created elsewhere
		// instead of constructing one.
		super(null, "members/uk.co.braratra.commons.eo.server.playlist.SCMAddPlaylistJob", false, SCMAddPlaylistJob.class);
	}

	@Override
	public void attach(Linker linker) {
		mServerEndpoints = (Binding<SCMServerEndpoints>) linker.requestBinding("uk.co.braratra.commons.module.core.SCMServerEndpoints", SCMAddPlaylistJob.class, getClass().getClassLoader());
		mRequestQueue = (Binding<RequestQueue>) linker.requestBinding("com.android.volley.RequestQueue", SCMAddPlaylistJob.class, getClass().getClassLoader());
		mObjectMapper = (Binding<ObjectMapper>) linker.requestBinding("com.fasterxml.jackson.databind.ObjectMapper", SCMAddPlaylistJob.class, getClass().getClassLoader());
		mOauthConsumer = (Binding<SCMServerUtil.OauthConsumer>) linker.requestBinding("uk.co.braratra.commons.util.SCMServerUtil$OauthConsumer", SCMAddPlaylistJob.class, getClass().getClassLoader());
		// Superclass members are requested by members key, so that fields declared on the base job
		// class are injected too.
		supertype = (Binding<JDHDaggerBackgroundJob>) linker.requestBinding("members/nz.co.braranex.android.job.JDHDaggerBackgroundJob", SCMAddPlaylistJob.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Every binding requested in attach is reported here, so adding a field means updating
		// attach, this method and injectMembers together.
		injectMembersBindings.add(mServerEndpoints);
		injectMembersBindings.add(mRequestQueue);
		injectMembersBindings.add(mObjectMapper);
		injectMembersBindings.add(mOauthConsumer);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(SCMAddPlaylistJob object) {
		object.mServerEndpoints = mServerEndpoints.get();
		object.mRequestQueue = mRequestQueue.get();
		object.mObjectMapper = mObjectMapper.get();
		object.mOauthConsumer = mOauthConsumer.get();
		supertype.injectMembers(object);
	}

}
