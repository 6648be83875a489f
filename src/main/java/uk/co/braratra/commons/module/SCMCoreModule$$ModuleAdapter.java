/*
 * Registers SCMCoreModule's provider methods with a Dagger 1 object graph. Each @Provides method
 * gets its own binding class, keyed by a string of qualifier and type name. For each of six
 * services, getBindings adds a named set contribution that builds the default entry, plus a plain
 * adapter that picks one entry from that set through the shared SCMCoreModule.Injected binding. It
 * ends with the adapter that builds Injected itself from the application Context. Each adapter
 * resolves its dependencies in attach, reports them in getDependencies for graph validation, and
 * calls into the module only in get, so attach must run before get.
 */
package uk.co.braratra.commons.module;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;
import dagger.internal.SetBinding;

import java.util.Set;

import javax.inject.Provider;

import nz.co.braranex.android.util.JDHPrioritisedObject;

import org.simpleframework.xml.Serializer;

import uk.co.braratra.commons.eo.server.login.launcher.SCMServerLoginJobLauncher;
import uk.co.braratra.commons.eo.server.playlist.SCMGetPlaylistJob;
import uk.co.braratra.commons.eo.server.playlist.launcher.SCMServerPlaylistJobLauncher;
import uk.co.braratra.commons.module.core.SCMServerEndpoints;

/**
 * A manifest of {@link SCMCoreModule}.
 */
public final class SCMCoreModule$$ModuleAdapter extends ModuleAdapter<SCMCoreModule> {
  /**
   * Members-injection keys for every class in the module's injects attribute, in the same order.
   * Each key is "members/" plus the binary class name, using $ for the nested Injected type. The
   * graph uses them to know which types it may inject.
   */
  private static final String[] INJECTS = { "members/uk.co.braratra.commons.module.core.SCMServerEndpointsImpl", "members/uk.co.braratra.commons.eo.server.login.launcher.SCMServerLoginJobLauncher", "members/uk.co.braratra.commons.eo.server.playlist.launcher.SCMServerPlaylistJobLauncher", "members/uk.co.braratra.commons.eo.server.login.SCMGetUserIdJob", "members/uk.co.braratra.commons.eo.server.login.SCMLoginUserJob", "members/uk.co.braratra.commons.eo.server.login.SCMGetUserExistsJob", "members/uk.co.braratra.commons.eo.server.playlist.SCMAddPlaylistJob", "members/uk.co.braratra.commons.eo.server.playlist.SCMAddPlaylistTracksJob", "members/uk.co.braratra.commons.eo.server.playlist.SCMDeletePlaylistJob", "members/uk.co.braratra.commons.eo.server.playlist.SCMDeletePlaylistTrackJob", "members/uk.co.braratra.commons.eo.server.playlist.SCMGetPlaylistJob", "members/uk.co.braratra.commons.eo.server.playlist.SCMGetPlaylistsJob", "members/uk.co.braratra.commons.eo.server.playlist.SCMGetUserPlaylistsJob", "members/uk.co.braratra.commons.eo.server.playlist.SCMMovePlaylistTrackJob", "members/uk.co.braratra.commons.eo.server.playlist.SCMSyncUserPlaylistsJob", "members/uk.co.braratra.commons.eo.server.playlist.SCMSyncRemoteUserPlaylistsJob", "members/uk.co.braratra.commons.eo.server.playlist.SCMUpdatePlaylistDetailsJob", "members/uk.co.braratra.commons.eo.server.playlist.SCMUpdatePlaylistJob", "members/uk.co.braratra.commons.eo.server.playlist.SCMUpdatePlaylistTracksMinimalJob", "members/uk.co.braratra.commons.eo.server.locker.SCMGetUserLockerPageJob", "members/uk.co.braratra.commons.module.SCMCoreModule$Injected", };
  /**
   * SCMGetPlaylistJob is the only class whose static fields this module asks the graph to fill
   * when static injection is requested.
   */
  private static final Class<?>[] STATIC_INJECTIONS = { SCMGetPlaylistJob.class, };
  /**
   * Empty because SCMCoreModule includes no other modules.
   */
  private static final Class<?>[] INCLUDES = { };

  public SCMCoreModule$$ModuleAdapter() {
    // Arguments in order are the module class, the injectable keys, the static-injection classes,
    // overrides false, the includes and complete false. Complete is false because keys such as the
    // application Context must come from another module. The last argument is library true, so
    // bindings nobody requests are not reported.
    super(SCMCoreModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, true);
  }

  @Override
  public SCMCoreModule newModule() {
    // Used when the graph must create the module itself rather than being handed an instance;
    // SCMCoreModule declares no constructor, so the default one is enough.
    return new SCMCoreModule();
  }

  /**
   * Nothing is resolved here: each call only stores an adapter under its key, and links are made
   * later in each adapter's attach. SetBinding.add merges this module's entry into any set binding
   * already stored under the same key, so other modules can add entries for the same service.
   */
  @Override
  public void getBindings(BindingsGroup map, SCMCoreModule module) {
    // The set key wraps the element type in java.util.Set and keeps the @Named qualifier. All
    // request_queue contributions therefore collect into one
    // Set<JDHPrioritisedObject<RequestQueue>>, which Injected later reads through a Lazy.
    SetBinding.add(map, "@javax.inject.Named(value=request_queue)/java.util.Set<nz.co.braranex.android.util.JDHPrioritisedObject<com.android.volley.RequestQueue>>", new ProvideDefaultRequestQueueProvidesAdapter(module));
    // The unqualified RequestQueue key is what ordinary injection points receive; its adapter
    // picks from the set registered on the line above.
    map.contributeProvidesBinding("com.android.volley.RequestQueue", new ProvideVolleyRequestQueueProvidesAdapter(module));
    SetBinding.add(map, "@javax.inject.Named(value=server_endpoints)/java.util.Set<nz.co.braranex.android.util.JDHPrioritisedObject<uk.co.braratra.commons.module.core.SCMServerEndpoints>>", new ProvideDefaultServerEndpointsProvidesAdapter(module));
    map.contributeProvidesBinding("uk.co.braratra.commons.module.core.SCMServerEndpoints", new ProvideServerEndpointsProvidesAdapter(module));
    SetBinding.add(map, "@javax.inject.Named(value=object_mapper)/java.util.Set<nz.co.braranex.android.util.JDHPrioritisedObject<com.fasterxml.jackson.databind.ObjectMapper>>", new ProvideDefaultObjectMapperProvidesAdapter(module));
    map.contributeProvidesBinding("com.fasterxml.jackson.databind.ObjectMapper", new ProvideObjectMapperProvidesAdapter(module));
    SetBinding.add(map, "@javax.inject.Named(value=serializer)/java.util.Set<nz.co.braranex.android.util.JDHPrioritisedObject<org.simpleframework.xml.Serializer>>", new ProvideDefaultSerializerProvidesAdapter(module));
    map.contributeProvidesBinding("org.simpleframework.xml.Serializer", new ProvideSerializerProvidesAdapter(module));
    SetBinding.add(map, "@javax.inject.Named(value=server_playlist_job_launcher)/java.util.Set<nz.co.braranex.android.util.JDHPrioritisedObject<uk.co.braratra.commons.eo.server.playlist.launcher.SCMServerPlaylistJobLauncher>>", new ProvideDefaultServerPlaylistJobLauncherProvidesAdapter(module));
    map.contributeProvidesBinding("uk.co.braratra.commons.eo.server.playlist.launcher.SCMServerPlaylistJobLauncher", new ProvideServerPlaylistJobLauncherProvidesAdapter(module));
    SetBinding.add(map, "@javax.inject.Named(value=server_login_job_launcher)/java.util.Set<nz.co.braranex.android.util.JDHPrioritisedObject<uk.co.braratra.commons.eo.server.login.launcher.SCMServerLoginJobLauncher>>", new ProvideDefaultServerLoginJobLauncherProvidesAdapter(module));
    map.contributeProvidesBinding("uk.co.braratra.commons.eo.server.login.launcher.SCMServerLoginJobLauncher", new ProvideServerLoginJobLauncherProvidesAdapter(module));
    // Injected has no set contribution, only a single provides binding under its class key, and
    // every picker adapter above requests it.
    map.contributeProvidesBinding("uk.co.braratra.commons.module.SCMCoreModule$Injected", new ProvideInjectedProvidesAdapter(module));
  }

  /**
   * This uses the fully-qualified class name as the binding key rather than the
   * {@link Class} instance to prevent the defining class and its {@link Provides}
   * method from being loaded prematurely.
   */
  public static final class ProvideDefaultRequestQueueProvidesAdapter extends ProvidesBinding<JDHPrioritisedObject<RequestQueue>>
      implements Provider<JDHPrioritisedObject<RequestQueue>> {
    /**
     * Module instance that get delegates to; all adapters made in one getBindings call share it.
     */
    private final SCMCoreModule module;
    /**
     * Null until attach runs, so calling get before attach fails on context.get().
     */
    private Binding<Context> context;

    public ProvideDefaultRequestQueueProvidesAdapter(SCMCoreModule module) {
      // The key is the element type with the request_queue qualifier. True marks the binding as a
      // singleton, so the graph reuses the first result. The last two arguments name the module
      // class and method for diagnostics.
      super("@javax.inject.Named(value=request_queue)/nz.co.braranex.android.util.JDHPrioritisedObject<com.android.volley.RequestQueue>", true, "uk.co.braratra.commons.module.SCMCoreModule", "provideDefaultRequestQueue");
      this.module = module;
      // Keeps the graph from flagging this binding as unused when nothing else requests it.
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // Looks up the Context qualified with @InjectApplicationContext, a key this module does not
      // provide, so an including module must supply it or linking fails. SCMCoreModule.class is
      // passed as the requester for error reporting.
      context = (Binding<Context>) linker.requestBinding("@nz.co.braranex.android.qualifiers.InjectApplicationContext()/android.content.Context", SCMCoreModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Listed under getBindings rather than injectMembersBindings because the Context is passed
      // as a method argument, not injected into a field.
      getBindings.add(context);
    }

    @Override
    public JDHPrioritisedObject<RequestQueue> get() {
      // provideDefaultRequestQueue wraps a new Volley queue in a JDHPrioritisedObject at priority
      // 0.
      return module.provideDefaultRequestQueue(context.get());
    }
  }

  /**
   * This uses the fully-qualified class name as the binding key rather than the
   * {@link Class} instance to prevent the defining class and its {@link Provides}
   * method from being loaded prematurely.
   */
  public static final class ProvideVolleyRequestQueueProvidesAdapter extends ProvidesBinding<RequestQueue>
      implements Provider<RequestQueue> {
    private final SCMCoreModule module;
    /**
     * Binding for the shared Injected holder, whose Lazy fields carry the contributed sets.
     */
    private Binding<SCMCoreModule.Injected> injected;

    public ProvideVolleyRequestQueueProvidesAdapter(SCMCoreModule module) {
      // Unqualified key, so this is the RequestQueue that plain @Inject RequestQueue points
      // receive.
      super("com.android.volley.RequestQueue", true, "uk.co.braratra.commons.module.SCMCoreModule", "provideVolleyRequestQueue");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // Requests Injected by its binary name with $. That name matches the key
      // ProvideInjectedProvidesAdapter is registered under in getBindings.
      injected = (Binding<SCMCoreModule.Injected>) linker.requestBinding("uk.co.braratra.commons.module.SCMCoreModule$Injected", SCMCoreModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Declaring Injected here lets graph validation see that the RequestQueue binding cannot be
      // built without the holder.
      getBindings.add(injected);
    }

    @Override
    public RequestQueue get() {
      // The module method reads the request-queue set through the holder and then nulls that
      // field. Because this binding is a singleton, the graph keeps the first result and does not
      // call the method again.
      return module.provideVolleyRequestQueue(injected.get());
    }
  }

  /**
   * This uses the fully-qualified class name as the binding key rather than the
   * {@link Class} instance to prevent the defining class and its {@link Provides}
   * method from being loaded prematurely.
   */
  public static final class ProvideDefaultServerEndpointsProvidesAdapter extends ProvidesBinding<JDHPrioritisedObject<SCMServerEndpoints>>
      implements Provider<JDHPrioritisedObject<SCMServerEndpoints>> {
    private final SCMCoreModule module;
    /**
     * Same role as in the request-queue default adapter: filled from the application-context key
     * during attach.
     */
    private Binding<Context> context;

    public ProvideDefaultServerEndpointsProvidesAdapter(SCMCoreModule module) {
      // Named with server_endpoints, so this entry lands in the set that provideServerEndpoints
      // later reads.
      super("@javax.inject.Named(value=server_endpoints)/nz.co.braranex.android.util.JDHPrioritisedObject<uk.co.braratra.commons.module.core.SCMServerEndpoints>", true, "uk.co.braratra.commons.module.SCMCoreModule", "provideDefaultServerEndpoints");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("@nz.co.braranex.android.qualifiers.InjectApplicationContext()/android.content.Context", SCMCoreModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
    }

    @Override
    public JDHPrioritisedObject<SCMServerEndpoints> get() {
      // provideDefaultServerEndpoints builds an SCMServerEndpointsImpl from the Context and wraps
      // it at priority 0.
      return module.provideDefaultServerEndpoints(context.get());
    }
  }

  /**
   * This uses the fully-qualified class name as the binding key rather than the
   * {@link Class} instance to prevent the defining class and its {@link Provides}
   * method from being loaded prematurely.
   */
  public static final class ProvideServerEndpointsProvidesAdapter extends ProvidesBinding<SCMServerEndpoints>
      implements Provider<SCMServerEndpoints> {
    private final SCMCoreModule module;
    private Binding<SCMCoreModule.Injected> injected;

    public ProvideServerEndpointsProvidesAdapter(SCMCoreModule module) {
      // Unqualified SCMServerEndpoints key, the one plain injection points resolve to.
      super("uk.co.braratra.commons.module.core.SCMServerEndpoints", true, "uk.co.braratra.commons.module.SCMCoreModule", "provideServerEndpoints");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      injected = (Binding<SCMCoreModule.Injected>) linker.requestBinding("uk.co.braratra.commons.module.SCMCoreModule$Injected", SCMCoreModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(injected);
    }

    @Override
    public SCMServerEndpoints get() {
      // Same pick-and-release pattern as the request queue. The Injected instance is shared, so
      // this call clears only mServerEndpoints.
      return module.provideServerEndpoints(injected.get());
    }
  }

  /**
   * This uses the fully-qualified class name as the binding key rather than the
   * {@link Class} instance to prevent the defining class and its {@link Provides}
   * method from being loaded prematurely.
   */
  public static final class ProvideDefaultObjectMapperProvidesAdapter extends ProvidesBinding<JDHPrioritisedObject<ObjectMapper>>
      implements Provider<JDHPrioritisedObject<ObjectMapper>> {
    /**
     * There is no Binding field or attach override because provideDefaultObjectMapper takes no
     * arguments, so nothing needs resolving before get.
     */
    private final SCMCoreModule module;

    public ProvideDefaultObjectMapperProvidesAdapter(SCMCoreModule module) {
      // Named with object_mapper, so this entry joins the set read by provideObjectMapper.
      super("@javax.inject.Named(value=object_mapper)/nz.co.braranex.android.util.JDHPrioritisedObject<com.fasterxml.jackson.databind.ObjectMapper>", true, "uk.co.braratra.commons.module.SCMCoreModule", "provideDefaultObjectMapper");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public JDHPrioritisedObject<ObjectMapper> get() {
      // The module method builds a new ObjectMapper set to ignore unknown JSON properties; the
      // singleton flag keeps the graph to one such entry.
      return module.provideDefaultObjectMapper();
    }
  }

  /**
   * This uses the fully-qualified class name as the binding key rather than the
   * {@link Class} instance to prevent the defining class and its {@link Provides}
   * method from being loaded prematurely.
   */
  public static final class ProvideObjectMapperProvidesAdapter extends ProvidesBinding<ObjectMapper>
      implements Provider<ObjectMapper> {
    private final SCMCoreModule module;
    private Binding<SCMCoreModule.Injected> injected;

    public ProvideObjectMapperProvidesAdapter(SCMCoreModule module) {
      // Unqualified ObjectMapper key, supplied to plain injection points.
      super("com.fasterxml.jackson.databind.ObjectMapper", true, "uk.co.braratra.commons.module.SCMCoreModule", "provideObjectMapper");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      injected = (Binding<SCMCoreModule.Injected>) linker.requestBinding("uk.co.braratra.commons.module.SCMCoreModule$Injected", SCMCoreModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(injected);
    }

    @Override
    public ObjectMapper get() {
      // Picks the ObjectMapper from the object_mapper set held by Injected, then the module clears
      // that field.
      return module.provideObjectMapper(injected.get());
    }
  }

  /**
   * This uses the fully-qualified class name as the binding key rather than the
   * {@link Class} instance to prevent the defining class and its {@link Provides}
   * method from being loaded prematurely.
   */
  public static final class ProvideDefaultSerializerProvidesAdapter extends ProvidesBinding<JDHPrioritisedObject<Serializer>>
      implements Provider<JDHPrioritisedObject<Serializer>> {
    /**
     * Like the object-mapper default, this adapter has no dependencies to link.
     */
    private final SCMCoreModule module;

    public ProvideDefaultSerializerProvidesAdapter(SCMCoreModule module) {
      super("@javax.inject.Named(value=serializer)/nz.co.braranex.android.util.JDHPrioritisedObject<org.simpleframework.xml.Serializer>", true, "uk.co.braratra.commons.module.SCMCoreModule", "provideDefaultSerializer");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public JDHPrioritisedObject<Serializer> get() {
      // Returns a Simple XML Persister typed as Serializer, at priority 0.
      return module.provideDefaultSerializer();
    }
  }

  /**
   * This uses the fully-qualified class name as the binding key rather than the
   * {@link Class} instance to prevent the defining class and its {@link Provides}
   * method from being loaded prematurely.
   */
  public static final class ProvideSerializerProvidesAdapter extends ProvidesBinding<Serializer>
      implements Provider<Serializer> {
    private final SCMCoreModule module;
    private Binding<SCMCoreModule.Injected> injected;

    public ProvideSerializerProvidesAdapter(SCMCoreModule module) {
      // Unqualified Serializer key, the one plain injection points resolve to.
      super("org.simpleframework.xml.Serializer", true, "uk.co.braratra.commons.module.SCMCoreModule", "provideSerializer");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      injected = (Binding<SCMCoreModule.Injected>) linker.requestBinding("uk.co.braratra.commons.module.SCMCoreModule$Injected", SCMCoreModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(injected);
    }

    @Override
    public Serializer get() {
      // Picks one Serializer from the serializer set and releases mSerializer on the shared
      // holder.
      return module.provideSerializer(injected.get());
    }
  }

  /**
   * This uses the fully-qualified class name as the binding key rather than the
   * {@link Class} instance to prevent the defining class and its {@link Provides}
   * method from being loaded prematurely.
   */
  public static final class ProvideDefaultServerPlaylistJobLauncherProvidesAdapter extends ProvidesBinding<JDHPrioritisedObject<SCMServerPlaylistJobLauncher>>
      implements Provider<JDHPrioritisedObject<SCMServerPlaylistJobLauncher>> {
    private final SCMCoreModule module;
    /**
     * Filled in attach from the application-context key, as in the other default-entry adapters.
     */
    private Binding<Context> context;

    public ProvideDefaultServerPlaylistJobLauncherProvidesAdapter(SCMCoreModule module) {
      super("@javax.inject.Named(value=server_playlist_job_launcher)/nz.co.braranex.android.util.JDHPrioritisedObject<uk.co.braratra.commons.eo.server.playlist.launcher.SCMServerPlaylistJobLauncher>", true, "uk.co.braratra.commons.module.SCMCoreModule", "provideDefaultServerPlaylistJobLauncher");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("@nz.co.braranex.android.qualifiers.InjectApplicationContext()/android.content.Context", SCMCoreModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
    }

    @Override
    public JDHPrioritisedObject<SCMServerPlaylistJobLauncher> get() {
      // provideDefaultServerPlaylistJobLauncher builds a new SCMServerPlaylistJobLauncher from the
      // Context at priority 0.
      return module.provideDefaultServerPlaylistJobLauncher(context.get());
    }
  }

  /**
   * This uses the fully-qualified class name as the binding key rather than the
   * {@link Class} instance to prevent the defining class and its {@link Provides}
   * method from being loaded prematurely.
   */
  public static final class ProvideServerPlaylistJobLauncherProvidesAdapter extends ProvidesBinding<SCMServerPlaylistJobLauncher>
      implements Provider<SCMServerPlaylistJobLauncher> {
    private final SCMCoreModule module;
    private Binding<SCMCoreModule.Injected> injected;

    public ProvideServerPlaylistJobLauncherProvidesAdapter(SCMCoreModule module) {
      // Unqualified launcher key; SCMServerPlaylistJobLauncher is also in INJECTS, so the graph
      // can inject its members as well as provide it.
      super("uk.co.braratra.commons.eo.server.playlist.launcher.SCMServerPlaylistJobLauncher", true, "uk.co.braratra.commons.module.SCMCoreModule", "provideServerPlaylistJobLauncher");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      injected = (Binding<SCMCoreModule.Injected>) linker.requestBinding("uk.co.braratra.commons.module.SCMCoreModule$Injected", SCMCoreModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(injected);
    }

    @Override
    public SCMServerPlaylistJobLauncher get() {
      // Picks the launcher from the server_playlist_job_launcher set, then the module clears
      // mServerPlaylistJobLauncher.
      return module.provideServerPlaylistJobLauncher(injected.get());
    }
  }

  /**
   * This uses the fully-qualified class name as the binding key rather than the
   * {@link Class} instance to prevent the defining class and its {@link Provides}
   * method from being loaded prematurely.
   */
  public static final class ProvideDefaultServerLoginJobLauncherProvidesAdapter extends ProvidesBinding<JDHPrioritisedObject<SCMServerLoginJobLauncher>>
      implements Provider<JDHPrioritisedObject<SCMServerLoginJobLauncher>> {
    private final SCMCoreModule module;
    /**
     * Filled in attach from the application-context key.
     */
    private Binding<Context> context;

    public ProvideDefaultServerLoginJobLauncherProvidesAdapter(SCMCoreModule module) {
      super("@javax.inject.Named(value=server_login_job_launcher)/nz.co.braranex.android.util.JDHPrioritisedObject<uk.co.braratra.commons.eo.server.login.launcher.SCMServerLoginJobLauncher>", true, "uk.co.braratra.commons.module.SCMCoreModule", "provideDefaultServerLoginJobLauncher");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("@nz.co.braranex.android.qualifiers.InjectApplicationContext()/android.content.Context", SCMCoreModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
    }

    @Override
    public JDHPrioritisedObject<SCMServerLoginJobLauncher> get() {
      // provideDefaultServerLoginJobLauncher builds a new SCMServerLoginJobLauncher from the
      // Context at priority 0.
      return module.provideDefaultServerLoginJobLauncher(context.get());
    }
  }

  /**
   * This uses the fully-qualified class name as the binding key rather than the
   * {@link Class} instance to prevent the defining class and its {@link Provides}
   * method from being loaded prematurely.
   */
  public static final class ProvideServerLoginJobLauncherProvidesAdapter extends ProvidesBinding<SCMServerLoginJobLauncher>
      implements Provider<SCMServerLoginJobLauncher> {
    private final SCMCoreModule module;
    private Binding<SCMCoreModule.Injected> injected;

    public ProvideServerLoginJobLauncherProvidesAdapter(SCMCoreModule module) {
      super("uk.co.braratra.commons.eo.server.login.launcher.SCMServerLoginJobLauncher", true, "uk.co.braratra.commons.module.SCMCoreModule", "provideServerLoginJobLauncher");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      injected = (Binding<SCMCoreModule.Injected>) linker.requestBinding("uk.co.braratra.commons.module.SCMCoreModule$Injected", SCMCoreModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(injected);
    }

    @Override
    public SCMServerLoginJobLauncher get() {
      // Picks the login launcher from its set and clears mServerLoginJobLauncher on the shared
      // holder.
      return module.provideServerLoginJobLauncher(injected.get());
    }
  }

  /**
   * This uses the fully-qualified class name as the binding key rather than the
   * {@link Class} instance to prevent the defining class and its {@link Provides}
   * method from being loaded prematurely.
   */
  public static final class ProvideInjectedProvidesAdapter extends ProvidesBinding<SCMCoreModule.Injected>
      implements Provider<SCMCoreModule.Injected> {
    private final SCMCoreModule module;
    /**
     * Context used to build the holder; it uses the same application-context key as the
     * default-entry adapters.
     */
    private Binding<Context> context;

    public ProvideInjectedProvidesAdapter(SCMCoreModule module) {
      // This key equals the provide key of SCMCoreModule$Injected$$InjectAdapter, so the module
      // binding and that adapter answer to the same name.
      super("uk.co.braratra.commons.module.SCMCoreModule$Injected", true, "uk.co.braratra.commons.module.SCMCoreModule", "provideInjected");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("@nz.co.braranex.android.qualifiers.InjectApplicationContext()/android.content.Context", SCMCoreModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
    }

    @Override
    public SCMCoreModule.Injected get() {
      // Every picker adapter depends on this binding. Because it is a singleton, they all receive
      // the same Injected instance, and each clears its own field on it after use.
      return module.provideInjected(context.get());
    }
  }
}
