/*
 * Injects the dependencies of SCMServerPlaylistJobLauncher for Dagger. attach asks the linker for
 * one binding per injected field, plus one for the superclass's members. getDependencies reports
 * all of them as members-injection dependencies, and injectMembers copies each binding's value
 * into the target's fields before passing the object to the superclass binding. attach must run
 * before the other two methods, because both read the bindings it stores.
 */
package uk.co.braratra.commons.eo.server.playlist.launcher;

import com.android.volley.RequestQueue;
import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.meldavia.android.background.JSABackgroundJobLauncher;

import org.simpleframework.xml.Serializer;

import uk.co.braratra.commons.module.core.SCMServerEndpoints;
import uk.co.braratra.commons.util.SCMServerUtil;

//##############################################################################

public final class SCMServerPlaylistJobLauncher$$InjectAdapter
	extends Binding<SCMServerPlaylistJobLauncher> implements MembersInjector<SCMServerPlaylistJobLauncher>
{
	private Binding<Provider<SCMServerEndpoints>> mServerEndpoints;
	private Binding<RequestQueue> mRequestQueue;
	private Binding<ObjectMapper> mObjectMapper;
	private Binding<Serializer> mSerializer;
	private Binding<Provider<SCMServerUtil.OauthConsumer>> mOauthConsumer;

	/**
	 * Binding for the injectable members declared on JSABackgroundJobLauncher, so fields inherited
	 * by the launcher are filled as well.
	 */
	private Binding<JSABackgroundJobLauncher> supertype;

	public SCMServerPlaylistJobLauncher$$InjectAdapter()
	{
		// A null provide key with only a "members/" key means this binding can inject into an
		// existing launcher but cannot construct one; false marks it as not a singleton.
		super(null, "members/uk.co.braratra.commons.eo.server.playlist.launcher.SCMServerPlaylistJobLauncher", false, SCMServerPlaylistJobLauncher.class);
	}

	@SuppressWarnings("unchecked")
	@Override public void attach(Linker linker)
	{
		// The key names Provider<...> rather than the bare type, so the launcher receives a
		// Provider and resolves the endpoints each time it calls get(), not once at injection.
		mServerEndpoints = (Binding<Provider<SCMServerEndpoints>>) linker.requestBinding("javax.inject.Provider<uk.co.braratra.commons.module.core.SCMServerEndpoints>", SCMServerPlaylistJobLauncher.class, getClass().getClassLoader());
		mRequestQueue = (Binding<RequestQueue>) linker.requestBinding("com.android.volley.RequestQueue", SCMServerPlaylistJobLauncher.class, getClass().getClassLoader());
		mObjectMapper = (Binding<ObjectMapper>) linker.requestBinding("com.fasterxml.jackson.databind.ObjectMapper", SCMServerPlaylistJobLauncher.class, getClass().getClassLoader());
		mSerializer = (Binding<Serializer>) linker.requestBinding("org.simpleframework.xml.Serializer", SCMServerPlaylistJobLauncher.class, getClass().getClassLoader());
		mOauthConsumer = (Binding<Provider<SCMServerUtil.OauthConsumer>>) linker.requestBinding("javax.inject.Provider<uk.co.braratra.commons.util.SCMServerUtil$OauthConsumer>", SCMServerPlaylistJobLauncher.class, getClass().getClassLoader());
		// The superclass is requested by its members key with two extra flags, unlike the field
		// bindings above.
		supertype = (Binding<JSABackgroundJobLauncher>) linker.requestBinding("members/nz.co.meldavia.android.background.JSABackgroundJobLauncher", SCMServerPlaylistJobLauncher.class, getClass().getClassLoader(), false, true);
	}

	/**
	 * Every binding goes into the members-injection set and none into the get set, because this
	 * adapter only fills fields and never provides instances.
	 */
	@Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		injectMembersBindings.add(mServerEndpoints);
		injectMembersBindings.add(mRequestQueue);
		injectMembersBindings.add(mObjectMapper);
		injectMembersBindings.add(mSerializer);
		injectMembersBindings.add(mOauthConsumer);
		injectMembersBindings.add(supertype);
	}

	@Override public void injectMembers(SCMServerPlaylistJobLauncher object)
	{
		object.mServerEndpoints = mServerEndpoints.get();
		object.mRequestQueue = mRequestQueue.get();
		object.mObjectMapper = mObjectMapper.get();
		object.mSerializer = mSerializer.get();
		object.mOauthConsumer = mOauthConsumer.get();
		// The subclass fields are set first, then the superclass binding injects the inherited
		// members of the same object.
		supertype.injectMembers(object);
	}
}

//##############################################################################
