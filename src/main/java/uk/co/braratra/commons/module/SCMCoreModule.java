/*
 * Dagger 1 module that provides six services: the request queue, server endpoints, JSON
 * ObjectMapper, XML Serializer, and the playlist and login job launchers. For each one it
 * contributes a default entry at priority 0 to a named set, then provides the plain type by
 * choosing one entry from that set with JDHPrioritisedObject.getHighestPriorityObject. The sets
 * reach each picker through the Injected holder, which provideInjected builds once and hands to
 * all of them; each picker nulls its own field after reading it. The application Context qualified
 * by @InjectApplicationContext is not provided here, so the module is marked incomplete.
 */
package uk.co.braratra.commons.module;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.Lazy;
import dagger.Provides;

import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import nz.co.braranex.android.qualifiers.InjectApplicationContext;
import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.braranex.android.util.JDHPrioritisedObject;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import uk.co.braratra.commons.eo.server.locker.SCMGetUserLockerPageJob;
import uk.co.braratra.commons.eo.server.login.SCMGetUserExistsJob;
import uk.co.braratra.commons.eo.server.login.SCMGetUserIdJob;
import uk.co.braratra.commons.eo.server.login.SCMLoginUserJob;
import uk.co.braratra.commons.eo.server.login.launcher.SCMServerLoginJobLauncher;
import uk.co.braratra.commons.eo.server.playlist.SCMAddPlaylistJob;
import uk.co.braratra.commons.eo.server.playlist.SCMAddPlaylistTracksJob;
import uk.co.braratra.commons.eo.server.playlist.SCMDeletePlaylistJob;
import uk.co.braratra.commons.eo.server.playlist.SCMDeletePlaylistTrackJob;
import uk.co.braratra.commons.eo.server.playlist.SCMGetPlaylistJob;
import uk.co.braratra.commons.eo.server.playlist.SCMGetPlaylistsJob;
import uk.co.braratra.commons.eo.server.playlist.SCMGetUserPlaylistsJob;
import uk.co.braratra.commons.eo.server.playlist.SCMMovePlaylistTrackJob;
import uk.co.braratra.commons.eo.server.playlist.SCMSyncRemoteUserPlaylistsJob;
import uk.co.braratra.commons.eo.server.playlist.SCMSyncUserPlaylistsJob;
import uk.co.braratra.commons.eo.server.playlist.SCMUpdatePlaylistDetailsJob;
import uk.co.braratra.commons.eo.server.playlist.SCMUpdatePlaylistJob;
import uk.co.braratra.commons.eo.server.playlist.SCMUpdatePlaylistTracksMinimalJob;
import uk.co.braratra.commons.eo.server.playlist.launcher.SCMServerPlaylistJobLauncher;
import uk.co.braratra.commons.module.core.SCMServerConfig;
import uk.co.braratra.commons.module.core.SCMServerEndpoints;
import uk.co.braratra.commons.module.core.SCMServerEndpointsImpl;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * Dagger module which provides the main components for the SCM android framework.
 */
@dagger.Module (complete = false,
				injects = {
						SCMServerEndpointsImpl.class,
						SCMServerLoginJobLauncher.class,
						SCMServerPlaylistJobLauncher.class,
						SCMGetUserIdJob.class,
						SCMLoginUserJob.class,
						SCMGetUserExistsJob.class,
						SCMAddPlaylistJob.class,
						SCMAddPlaylistTracksJob.class,
						SCMDeletePlaylistJob.class,
						SCMDeletePlaylistTrackJob.class,
						SCMGetPlaylistJob.class,
						SCMGetPlaylistsJob.class,
						SCMGetUserPlaylistsJob.class,
						SCMMovePlaylistTrackJob.class,
						SCMSyncUserPlaylistsJob.class,
						SCMSyncRemoteUserPlaylistsJob.class,
						SCMUpdatePlaylistDetailsJob.class,
						SCMUpdatePlaylistJob.class,
						SCMUpdatePlaylistTracksMinimalJob.class,
						SCMGetUserLockerPageJob.class,
						SCMCoreModule.Injected.class
				},
				library = true,
				staticInjections = { SCMGetPlaylistJob.class })
public final class SCMCoreModule {
	
	// The @Named qualifier on the request-queue set contribution and the one on
	// Injected.mRequestQueues both use this constant, and they must match for the set to reach the
	// holder.
	public static final String REQUEST_QUEUE = "request_queue";
	// Priority of the built-in queue entry; any entry another module adds to the same set is
	// compared against it by getHighestPriorityObject. The other five defaults below also use 0.
	public static final int REQUEST_QUEUE_PRIORITY = 0;
	
	public static final String SERVER_ENDPOINTS = "server_endpoints";
	public static final int SERVER_ENDPOINTS_PRIORITY = 0;
	
	public static final String OBJECT_MAPPER = "object_mapper";
	public static final int OBJECT_MAPPER_PRIORITY = 0;
	
	public static final String SERIALIZER = "serializer";
	public static final int SERIALIZER_PRIORITY = 0;
	
	public static final String SERVER_PLAYLIST_JOB_LAUNCHER = "server_playlist_job_launcher";
	public static final int SERVER_PLAYLIST_JOB_LAUNCHER_PRIORITY = 0;
	
	public static final String SERVER_LOGIN_JOB_LAUNCHER = "server_login_job_launcher";
	public static final int SERVER_LOGIN_JOB_LAUNCHER_PRIORITY = 0;
	
	/**
	 * This exists just to bridge the gap between the injection system being used and the set
	 * based system using static injection. Be careful to user null assignment to avoid memory leaks.
	 */
	static final class Injected {
		/**
		 * The fields are Lazy, so a set and its elements are built only when a picker asks for it,
		 * not when the holder is filled. They are package-private so the members-injection adapter
		 * in this package can assign them.
		 */
		@Inject
		@Named (SCMCoreModule.REQUEST_QUEUE)
		Lazy<Set<JDHPrioritisedObject<RequestQueue>>> mRequestQueues;
		
		@Inject
		@Named (SCMCoreModule.SERVER_ENDPOINTS)
		Lazy<Set<JDHPrioritisedObject<SCMServerEndpoints>>> mServerEndpoints;
		
		@Inject
		@Named (SCMCoreModule.OBJECT_MAPPER)
		Lazy<Set<JDHPrioritisedObject<ObjectMapper>>> mObjectMapper;

		@Inject
		@Named (SCMCoreModule.SERIALIZER)
		Lazy<Set<JDHPrioritisedObject<Serializer>>> mSerializer;

		@Inject
		@Named (SCMCoreModule.SERVER_PLAYLIST_JOB_LAUNCHER)
		Lazy<Set<JDHPrioritisedObject<SCMServerPlaylistJobLauncher>>> mServerPlaylistJobLauncher;

		@Inject
		@Named (SCMCoreModule.SERVER_LOGIN_JOB_LAUNCHER)
		Lazy<Set<JDHPrioritisedObject<SCMServerLoginJobLauncher>>> mServerLoginJobLauncher;
	}
	
	@Singleton
	@Provides(type = Provides.Type.SET)
	@Named (SCMCoreModule.REQUEST_QUEUE)
	public JDHPrioritisedObject<RequestQueue> provideDefaultRequestQueue(
		@InjectApplicationContext Context context) {
		// Volley.newRequestQueue creates and starts a queue for the given Context; as a singleton
		// set entry it is created once per graph.
		return (new JDHPrioritisedObject<RequestQueue>(
			SCMCoreModule.REQUEST_QUEUE_PRIORITY,
			Volley.newRequestQueue(context)));
	}
	
	@Singleton
	@Provides
	public RequestQueue provideVolleyRequestQueue(Injected injected) {
		// The first Lazy.get builds the whole named set, so the default queue is created even if
		// another module contributed the entry that wins. The chosen queue becomes the graph's
		// RequestQueue singleton.
		RequestQueue requestQueue = JDHPrioritisedObject.getHighestPriorityObject(
			injected.mRequestQueues.get());
		
		injected.mRequestQueues = null; // Releases the injection set -- allow GC
		
		return (requestQueue);
	}
	
	@Singleton
	@Provides(type = Provides.Type.SET)
	@Named (SCMCoreModule.SERVER_ENDPOINTS)
	public JDHPrioritisedObject<SCMServerEndpoints> provideDefaultServerEndpoints(
		@InjectApplicationContext Context context) {
		// SCMServerEndpointsImpl is also listed in injects, so the graph can fill its fields as
		// well.
		return (new JDHPrioritisedObject<SCMServerEndpoints>(
			SCMCoreModule.SERVER_ENDPOINTS_PRIORITY,
			new SCMServerEndpointsImpl(context)));
	}

	@Singleton
	@Provides
	public SCMServerEndpoints provideServerEndpoints(Injected injected) {
		// The chosen endpoints object becomes the single SCMServerEndpoints the graph hands out.
		SCMServerEndpoints serverEndpoints = JDHPrioritisedObject.getHighestPriorityObject(
			injected.mServerEndpoints.get());

		injected.mServerEndpoints = null; // Releases the injection set -- allow GC

		return (serverEndpoints);
	}

	@Singleton
	@Provides(type = Provides.Type.SET)
	@Named (SCMCoreModule.OBJECT_MAPPER)
	public JDHPrioritisedObject<ObjectMapper> provideDefaultObjectMapper() {

		final ObjectMapper objectMapper = new ObjectMapper();

		// Turning off FAIL_ON_UNKNOWN_PROPERTIES lets incoming JSON carry fields the target
		// classes lack without deserialization throwing.
		objectMapper.configure(
			DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
			false);

		return (new JDHPrioritisedObject<ObjectMapper>(
			SCMCoreModule.OBJECT_MAPPER_PRIORITY,
			objectMapper));
	}

	@Singleton
	@Provides
	public ObjectMapper provideObjectMapper(Injected injected) {
		ObjectMapper objectMapper = JDHPrioritisedObject.getHighestPriorityObject(
			injected.mObjectMapper.get());

		injected.mObjectMapper = null; // Releases the injection set -- allow GC

		return (objectMapper);
	}

	@Singleton
	@Provides(type = Provides.Type.SET)
	@Named (SCMCoreModule.SERIALIZER)
	public JDHPrioritisedObject<Serializer> provideDefaultSerializer() {
		// The cast fixes the inferred type argument to Serializer rather than Persister, matching
		// the declared return type.
		return (new JDHPrioritisedObject<>(
			SCMCoreModule.SERIALIZER_PRIORITY,
			(Serializer) new Persister()));
	}

	@Singleton
	@Provides
	public Serializer provideSerializer(Injected injected) {
		// Resolves the serializer set on first access; the result is cached as the graph's
		// Serializer singleton.
		Serializer serializer = JDHPrioritisedObject.getHighestPriorityObject(
			injected.mSerializer.get());

		injected.mSerializer = null; // Releases the injection set -- allow GC

		return (serializer);
	}

	@Singleton
	@Provides(type = Provides.Type.SET)
	@Named (SCMCoreModule.SERVER_PLAYLIST_JOB_LAUNCHER)
	public JDHPrioritisedObject<SCMServerPlaylistJobLauncher> provideDefaultServerPlaylistJobLauncher(
		@InjectApplicationContext Context context) {
		// The launcher receives the application Context rather than any shorter-lived one.
		return (new JDHPrioritisedObject<>(
			SCMCoreModule.SERVER_PLAYLIST_JOB_LAUNCHER_PRIORITY,
			new SCMServerPlaylistJobLauncher(context)));
	}

	@Singleton
	@Provides
	public SCMServerPlaylistJobLauncher provideServerPlaylistJobLauncher(Injected injected) {
		SCMServerPlaylistJobLauncher serverPlaylistJobLauncher = JDHPrioritisedObject.getHighestPriorityObject(
			injected.mServerPlaylistJobLauncher.get());

		injected.mServerPlaylistJobLauncher = null; // Releases the injection set -- allow GC

		return (serverPlaylistJobLauncher);
	}

	@Singleton
	@Provides (type = Provides.Type.SET)
	@Named (SCMCoreModule.SERVER_LOGIN_JOB_LAUNCHER)
	public JDHPrioritisedObject<SCMServerLoginJobLauncher> provideDefaultServerLoginJobLauncher(
		@InjectApplicationContext Context context) {
		return (new JDHPrioritisedObject<>(
			SCMCoreModule.SERVER_LOGIN_JOB_LAUNCHER_PRIORITY,
			new SCMServerLoginJobLauncher(context)));
	}

	@Singleton
	@Provides
	public SCMServerLoginJobLauncher provideServerLoginJobLauncher(Injected injected) {
		SCMServerLoginJobLauncher serverLoginJobLauncher = JDHPrioritisedObject.getHighestPriorityObject(
			injected.mServerLoginJobLauncher.get());

		// Releases the login launcher set the same way as the other pickers, so the holder no
		// longer references it.
		injected.mServerLoginJobLauncher = null;

		return (serverLoginJobLauncher);
	}
	
	// Must be supplied by an overriding module.
	public Context provideApplicationContext() {
		// This method has no @Provides annotation, so the adapter registers no binding for it, and
		// calling it directly throws IllegalStateException.
		throw (new IllegalStateException("include in overriding module"));
	}

	@Singleton
	@Provides
	public Injected provideInjected(@InjectApplicationContext Context context) {

		// The holder is built here rather than through its members-injection adapter.
		// JDHInjectUtil.inject receives the Context and the holder to fill the Lazy fields. As a
		// singleton, this one holder is shared by all six pickers.
		final Injected injected = new Injected();

		JDHInjectUtil.inject(context, injected);

		return (injected);
	}
	
	// Must be supplied by an overriding module.
    public SCMServerUtil.OauthConsumer provideOauthConsumer() {
		// Like provideApplicationContext, this method carries no @Provides, so no OauthConsumer
		// binding comes from this module, and a direct call throws.
		throw (new IllegalStateException("include in overriding module"));
	}
	
	// Must be supplied by an overriding module.
    public SCMServerConfig provideServerConfig() {
		// No binding is registered for SCMServerConfig here, and a direct call throws
		// IllegalStateException.
		throw (new IllegalStateException("include in overriding module"));
    }
}
