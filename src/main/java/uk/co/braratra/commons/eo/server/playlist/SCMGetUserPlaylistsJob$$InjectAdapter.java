/*
 * Dagger members injector for SCMGetUserPlaylistsJob, with the same shape as the one for
 * SCMGetPlaylistsJob. attach looks up bindings for the endpoints, request queue, object mapper and
 * OAuth consumer, plus the superclass members binding. getDependencies registers all five as
 * members-injection dependencies. injectMembers assigns the four provided values to the job's
 * package-private fields and then lets the superclass binding inject inherited fields. These four
 * values are what the job later passes to SCMGetPlaylistsJob.execute. Linking through attach has
 * to happen before injectMembers, otherwise the binding fields are still null.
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

public final class SCMGetUserPlaylistsJob$$InjectAdapter extends Binding<SCMGetUserPlaylistsJob> implements MembersInjector<SCMGetUserPlaylistsJob>
{
	private Binding<SCMServerEndpoints> mServerEndpoints;
	private Binding<RequestQueue> mRequestQueue;
	private Binding<ObjectMapper> mObjectMapper;
	private Binding<SCMServerUtil.OauthConsumer> mOauthConsumer;
	private Binding<JDHDaggerBackgroundJob> supertype;

	public SCMGetUserPlaylistsJob$$InjectAdapter()
	{
		// The members-only key means the job is built elsewhere with its Context, and this adapter
		// fills in its fields afterwards.
		super(null, "members/uk.co.braratra.commons.eo.server.playlist.SCMGetUserPlaylistsJob", false, SCMGetUserPlaylistsJob.class);
	}

	@Override
	public void attach(final Linker linker)
	{
		mServerEndpoints = (Binding<SCMServerEndpoints>) linker.requestBinding("uk.co.braratra.commons.module.core.SCMServerEndpoints", SCMGetUserPlaylistsJob.class, getClass().getClassLoader());
		mRequestQueue = (Binding<RequestQueue>) linker.requestBinding("com.android.volley.RequestQueue", SCMGetUserPlaylistsJob.class, getClass().getClassLoader());
		mObjectMapper = (Binding<ObjectMapper>) linker.requestBinding("com.fasterxml.jackson.databind.ObjectMapper", SCMGetUserPlaylistsJob.class, getClass().getClassLoader());
		mOauthConsumer = (Binding<SCMServerUtil.OauthConsumer>) linker.requestBinding("uk.co.braratra.commons.util.SCMServerUtil$OauthConsumer", SCMGetUserPlaylistsJob.class, getClass().getClassLoader());

		// The trailing flags make this a library binding that need not declare injections of its
		// own.
		supertype = (Binding<JDHDaggerBackgroundJob>)linker.requestBinding("members/nz.co.braranex.android.job.JDHDaggerBackgroundJob", SCMGetUserPlaylistsJob.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings)
	{
		injectMembersBindings.add(mServerEndpoints);
		injectMembersBindings.add(mRequestQueue);
		injectMembersBindings.add(mObjectMapper);
		injectMembersBindings.add(mOauthConsumer);

		// Reporting every binding here lets graph validation check that each one can be supplied.
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(final SCMGetUserPlaylistsJob object)
	{
		object.mServerEndpoints = mServerEndpoints.get();
		object.mRequestQueue = mRequestQueue.get();
		object.mObjectMapper = mObjectMapper.get();
		object.mOauthConsumer = mOauthConsumer.get();

		// The superclass injection runs after the subclass fields are assigned.
		supertype.injectMembers(object);
	}
}
