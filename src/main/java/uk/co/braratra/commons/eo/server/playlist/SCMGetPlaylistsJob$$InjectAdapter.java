/*
 * Dagger members injector for SCMGetPlaylistsJob. attach resolves through the Linker one binding
 * for each of the job's four @Inject fields, plus a members binding for its superclass.
 * getDependencies reports those same five bindings to the graph. injectMembers copies each
 * provided value into the job's package-private fields, then hands the object to the superclass
 * binding. attach must run before injectMembers, because the binding fields stay null until it
 * does.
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

public final class SCMGetPlaylistsJob$$InjectAdapter extends Binding<SCMGetPlaylistsJob> implements MembersInjector<SCMGetPlaylistsJob>
{
	private Binding<SCMServerEndpoints> mServerEndpoints;
	private Binding<RequestQueue> mRequestQueue;
	private Binding<ObjectMapper> mObjectMapper;
	private Binding<SCMServerUtil.OauthConsumer> mOauthConsumer;
	private Binding<JDHDaggerBackgroundJob> supertype;

	public SCMGetPlaylistsJob$$InjectAdapter()
	{
		// Only a members key is passed, so this binding injects fields into an existing job
		// instance rather than constructing one.
		super(null, "members/uk.co.braratra.commons.eo.server.playlist.SCMGetPlaylistsJob", false, SCMGetPlaylistsJob.class);
	}

	@Override
	public void attach(final Linker linker)
	{
		mServerEndpoints = (Binding<SCMServerEndpoints>) linker.requestBinding("uk.co.braratra.commons.module.core.SCMServerEndpoints", SCMGetPlaylistsJob.class, getClass().getClassLoader());
		mRequestQueue = (Binding<RequestQueue>) linker.requestBinding("com.android.volley.RequestQueue", SCMGetPlaylistsJob.class, getClass().getClassLoader());
		mObjectMapper = (Binding<ObjectMapper>) linker.requestBinding("com.fasterxml.jackson.databind.ObjectMapper", SCMGetPlaylistsJob.class, getClass().getClassLoader());
		mOauthConsumer = (Binding<SCMServerUtil.OauthConsumer>) linker.requestBinding("uk.co.braratra.commons.util.SCMServerUtil$OauthConsumer", SCMGetPlaylistsJob.class, getClass().getClassLoader());

		// The superclass is requested by its members key, so fields declared in
		// JDHDaggerBackgroundJob are injected by its own adapter.
		supertype = (Binding<JDHDaggerBackgroundJob>)linker.requestBinding("members/nz.co.braranex.android.job.JDHDaggerBackgroundJob", SCMGetPlaylistsJob.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings)
	{
		// The bindings go into the members-injection set because they feed field injection; no
		// constructor bindings are needed.
		injectMembersBindings.add(mServerEndpoints);
		injectMembersBindings.add(mRequestQueue);
		injectMembersBindings.add(mObjectMapper);
		injectMembersBindings.add(mOauthConsumer);

		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(final SCMGetPlaylistsJob object)
	{
		object.mServerEndpoints = mServerEndpoints.get();
		object.mRequestQueue = mRequestQueue.get();
		object.mObjectMapper = mObjectMapper.get();
		object.mOauthConsumer = mOauthConsumer.get();

		// Subclass fields are set first, then inherited fields are set by the supertype binding.
		supertype.injectMembers(object);
	}
}
