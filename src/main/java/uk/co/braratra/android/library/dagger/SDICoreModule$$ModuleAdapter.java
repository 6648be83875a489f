/*
 * Registers with the Dagger 1 object graph each binding that SDICoreModule provides, as small
 * ProvidesBinding adapters whose get forwards to the matching module method. The ModuleAdapter
 * constructor declares the entry points, the static-injection classes and the included modules.
 * getBindings then maps each string key, qualifier prefix included, to its adapter, or adds the
 * adapter as one element of a named Set binding. While linking, the Linker calls attach on each
 * adapter to fetch the Binding objects for the module method's parameters, getDependencies reports
 * them for graph checks, and only after that may get be called. Most types come in pairs: a
 * default wrapped in JDHPrioritisedObject and added to a named set, and a plain binding built from
 * SDICoreModule.Injected.
 */
package uk.co.braratra.android.library.dagger;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.birbit.android.jobqueue.JobManager;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;
import dagger.internal.SetBinding;

import de.greenrobot.event.EventBus;

import java.util.Set;

import nz.co.braranex.android.util.JDHPrioritisedObject;
import nz.co.meldavia.android.log.JSALogger;
import nz.co.meldavia.android.model.JSAModel;
import nz.co.meldavia.android.os.JSAMemoryBundleManager;
import nz.co.meldavia.android.ticket.JSATicketMaster;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.datahub.SDIDataHub;
import uk.co.braratra.android.library.datahub.SDIDataHubCallbacks;
import uk.co.braratra.android.library.datahub.SDIDatabaseHub;
import uk.co.braratra.android.library.datahub.SDINetworkHub;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.download.SDIDownloader;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.application.job.SDIDetermineCountryCodeJob;
import uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher;
import uk.co.braratra.android.library.eo.database.job.playlist.launcher.SDIDatabasePlaylistJobLauncher;
import uk.co.braratra.android.library.eo.database.launcher.SDIDatabaseJobLauncher;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabaseCacheTrackPortal;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabaseStorageFolderPortal;
import uk.co.braratra.android.library.eo.portal.SDIPlaylistPortal;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadTrackJob;
import uk.co.braratra.android.library.imageloader.SDIImageLoader;
import uk.co.braratra.android.library.model.SDIPlayerModel;
import uk.co.braratra.android.library.model.SDIStreamModel;
import uk.co.braratra.android.library.playlist.SDIPlayableDataPlaylistCloudTrack;
import uk.co.braratra.android.library.playlist.SDIPlaylistTrackBipolarValues;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.service.remoteservice.SDIRemoteControl;
import uk.co.braratra.android.library.state.SDIDeviceState;
import uk.co.braratra.android.library.stream.SDIMediaServer;
import uk.co.braratra.android.library.stream.SDIStreamService;
import uk.co.braratra.android.library.stream.streamable.util.SDIFailoverStreamableUtil;
import uk.co.braratra.android.library.stream.streamable.util.SDIStreamableUtil;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIXmlUtil;
import uk.co.braratra.commons.module.SCMCoreModule;
import uk.co.braratra.commons.module.core.SCMServerConfig;
import uk.co.braratra.commons.util.SCMServerUtil;
import uk.co.braratra.playback.logger.SDLogger;

/**
 * Dagger 1 finds this class by the module's class name with the $$ModuleAdapter suffix, so it has
 * to stay in the same package and keep the same name as SDICoreModule. Each nested adapter holds
 * the one module instance passed to getBindings, so all provider calls reach the same object and
 * can share whatever state that module keeps.
 */
public final class SDICoreModule$$ModuleAdapter extends ModuleAdapter<SDICoreModule> {
  private static final String[] INJECTS = { "members/uk.co.braratra.android.library.SDIApplication", "members/uk.co.braratra.android.library.eo.application.job.playlist.SDISyncPlaylistsJob", "members/uk.co.braratra.android.library.eo.database.portal.SDIDatabasePlaylistPortal", "members/uk.co.braratra.android.library.eo.database.portal.SDIDatabaseStorageFolderPortal", "members/uk.co.braratra.android.library.eo.application.job.SDIUpdateLoggedInUserIdJob", "members/uk.co.braratra.android.library.eo.database.table.SDIDbCacheTrack", "members/uk.co.braratra.android.library.eo.server.job.SDIGetAlbumArtImageJob", "members/uk.co.braratra.android.library.eo.model.job.SDICacheStorageFolderStatesJob", "members/uk.co.braratra.android.library.eo.database.job.SDIUpdateStorageFoldersJob", "members/uk.co.braratra.android.library.eo.database.job.SDIMoveCompleteDownloadTracksJob", "members/uk.co.braratra.android.library.eo.application.job.SDIUpdateCustomDownloadDirectoryJob", "members/uk.co.braratra.android.library.eo.application.job.SDIUpdateLockerTrackFileFormatsJob", "members/uk.co.braratra.android.library.service.playerservice.remote.chromecast.SDIChromecastMediaPlayer", "members/uk.co.braratra.android.library.service.playerservice.remote.chromecast.SDIChromecastKeyEventCallback", "members/uk.co.braratra.android.library.service.playerservice.remote.caskeid.SDICaskeidMediaPlayer", "members/uk.co.braratra.android.library.service.auto.SDIMediaBrowserServiceHelper", "members/uk.co.braratra.android.library.service.SDIPlayerService", "uk.co.braratra.android.library.util.SDIAnalyticsUtil$AnalyticsTracker", "members/uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher", "members/uk.co.braratra.android.library.SDIApplicationModel", "members/uk.co.braratra.android.library.eo.database.launcher.SDIDatabaseJobLauncher", "members/uk.co.braratra.android.library.eo.database.job.playlist.launcher.SDIDatabasePlaylistJobLauncher", "members/uk.co.braratra.android.library.eo.SDIDbHelper", "members/uk.co.braratra.android.library.imageloader.SDIImageLoader", "members/uk.co.braratra.android.library.stream.SDIMediaServer", "members/nz.co.meldavia.android.os.JSAMemoryBundleManager", "members/com.fasterxml.jackson.databind.ObjectMapper", "members/uk.co.braratra.android.library.service.SDIPlayerServiceLauncher", "uk.co.braratra.android.library.config.SDIRuntimeConfig", "org.simpleframework.xml.Serializer", "members/uk.co.braratra.android.library.stream.SDIStreamService", "members/com.android.volley.toolbox.ImageLoader", "members/com.android.volley.RequestQueue", "members/uk.co.braratra.android.library.service.remoteservice.gear2.SDIGear2RemoteControlService", "members/uk.co.braratra.android.library.service.remoteservice.gear2.SDIGear2RemoteControl", "members/uk.co.braratra.android.library.service.remoteservice.SDITransferPlaylistService", "members/uk.co.braratra.android.library.datahub.SDIDataHub$ObjectGraphDependencies", "members/uk.co.braratra.android.library.datahub.SDIDataHubCallbacks$ObjectGraphDependencies", "members/uk.co.braratra.android.library.datahub.SDINetworkHub", "members/uk.co.braratra.android.library.datahub.SDIDatabaseHub", "members/uk.co.braratra.android.library.SDIReferralBroadcastReceiver", "members/uk.co.braratra.android.library.ui.helper.SDIServerPlayQueueItem", "members/uk.co.braratra.android.library.eo.SDITrack$TaggedTrack", "members/uk.co.braratra.android.library.core.SDIActivityLifecycleCallbacks", "members/uk.co.braratra.android.library.dagger.SDICoreModule$Injected", "members/uk.co.braratra.android.library.eo.server.job.SDISearchShopJob", "members/uk.co.braratra.android.library.eo.server.job.SDIGetReleaseInformationJob" };

  private static final Class<?>[] STATIC_INJECTIONS = {
      SDIApplication.class, SDIPlaylistTrackBipolarValues.class, SDIDetermineCountryCodeJob.class, SDIFailoverStreamableUtil.class, SDIMediaServer.class, SDIStreamableUtil.class, SDIPlayableDataPlaylistCloudTrack.class, SDIXmlUtil.class, SDIDownloadTrackJob.class
  };

  /**
   * Modules linked into the same graph whenever this one is used. Keys that adapters here request
   * but getBindings never registers, such as the unqualified RequestQueue used by the Volley
   * ImageLoader adapter, have to resolve from these modules or from elsewhere in the graph.
   */
  private static final Class<?>[] INCLUDES = { SCMCoreModule.class, SDIRemoteMediaModule.class };

  /**
   * The arguments follow Dagger 1's ModuleAdapter order: module class, injects, static injections,
   * then overrides=false, so a key that another non-overriding module also binds is a
   * duplicate-binding error rather than a replacement. Next come the includes, then complete=true,
   * so each requested key must resolve within this module and its includes, and library=true, so
   * bindings that no injection point uses are not reported as unused.
   */
  public SDICoreModule$$ModuleAdapter() {
    super(SDICoreModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
  }

  /**
   * Called once per graph with the module instance. contributeProvidesBinding stores a single
   * adapter under its key. SetBinding.add instead creates, or extends, the SetBinding kept under
   * the set key, so more than one module may add elements to the same named Set. The order of
   * registration here does not set the order of construction; an adapter runs only once the Linker
   * has linked it and something asks for its value.
   */
  @Override public void getBindings(BindingsGroup bindings, SDICoreModule module) {
    // Two Context keys exist side by side: this unqualified one and the @InjectApplicationContext
    // one registered next. The qualifier prefix makes them different map keys, so they can return
    // different objects. Every default hub and job-manager adapter below asks for the unqualified
    // key.
    bindings.contributeProvidesBinding("android.content.Context", new ProvideContextProvidesAdapter(module));
    bindings.contributeProvidesBinding("@nz.co.braranex.android.qualifiers.InjectApplicationContext()/android.content.Context", new ProvideApplicationContextProvidesAdapter(module));
    bindings.contributeProvidesBinding("de.greenrobot.event.EventBus", new ProvideEventBusProvidesAdapter(module));
    // Each named set holds JDHPrioritisedObject wrappers, not the bare type. The element adapter's
    // own key shares the @Named qualifier but lacks the outer Set<...>, so SetBinding adds its
    // result as one element of the ticket_master set.
    SetBinding.add(bindings, "@javax.inject.Named(value=ticket_master)/java.util.Set<nz.co.braranex.android.util.JDHPrioritisedObject<nz.co.meldavia.android.ticket.JSATicketMaster>>",
        new ProvideDefaultTicketMasterProvidesAdapter(module));
    // The unqualified JSATicketMaster is a separate key from the ticket_master set, and its
    // adapter asks for SDICoreModule.Injected rather than for the set itself. The same pairing, a
    // set contribution followed by a plain binding built from Injected, repeats for every named
    // set below except request_queue and runtime_config's Set-typed contribution, which still has
    // a plain partner.
    bindings.contributeProvidesBinding("nz.co.meldavia.android.ticket.JSATicketMaster", new ProvideTicketMasterProvidesAdapter(module));
    SetBinding.add(bindings, "@javax.inject.Named(value=job_manager)/java.util.Set<nz.co.braranex.android.util.JDHPrioritisedObject<com.birbit.android.jobqueue.JobManager>>",
        new ProvideDefaultJobManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.birbit.android.jobqueue.JobManager", new ProvideJobManagerProvidesAdapter(module));
    SetBinding.add(bindings, "@javax.inject.Named(value=data_hub)/java.util.Set<nz.co.braranex.android.util.JDHPrioritisedObject<uk.co.braratra.android.library.datahub.SDIDataHub>>",
        new ProvideDefaultDataHubProvidesAdapter(module));
    bindings.contributeProvidesBinding("uk.co.braratra.android.library.datahub.SDIDataHub", new ProvideDataHubProvidesAdapter(module));
    SetBinding.add(bindings, "@javax.inject.Named(value=data_hub_callbacks)/java.util.Set<nz.co.braranex.android.util.JDHPrioritisedObject<uk.co.braratra.android.library.datahub.SDIDataHubCallbacks>>",
        new ProvideDefaultDataHubCallbacksProvidesAdapter(module));
    bindings.contributeProvidesBinding("uk.co.braratra.android.library.datahub.SDIDataHubCallbacks", new ProvideDataHubCallbacksProvidesAdapter(module));
    SetBinding.add(bindings, "@javax.inject.Named(value=network_hub)/java.util.Set<nz.co.braranex.android.util.JDHPrioritisedObject<uk.co.braratra.android.library.datahub.SDINetworkHub>>",
        new ProvideDefaultNetworkHubProvidesAdapter(module));
    bindings.contributeProvidesBinding("uk.co.braratra.android.library.datahub.SDINetworkHub", new ProvideNetworkHubProvidesAdapter(module));
    SetBinding.add(bindings, "@javax.inject.Named(value=database_hub)/java.util.Set<nz.co.braranex.android.util.JDHPrioritisedObject<uk.co.braratra.android.library.datahub.SDIDatabaseHub>>",
        new ProvideDefaultDatabaseHubProvidesAdapter(module));
    bindings.contributeProvidesBinding("uk.co.braratra.android.library.datahub.SDIDatabaseHub", new ProvideDatabaseHubProvidesAdapter(module));
    SetBinding.add(bindings, "@javax.inject.Named(value=downloader)/java.util.Set<nz.co.braranex.android.util.JDHPrioritisedObject<uk.co.braratra.android.library.download.SDIDownloader>>",
        new ProvideDefaultDownloaderProvidesAdapter(module));
    bindings.contributeProvidesBinding("uk.co.braratra.android.library.download.SDIDownloader", new ProvideDownloaderProvidesAdapter(module));
    SetBinding.add(bindings, "@javax.inject.Named(value=download_queue)/java.util.Set<nz.co.braranex.android.util.JDHPrioritisedObject<uk.co.braratra.android.library.download.SDIDownloadQueue>>",
        new ProvideDefaultDownloadQueueProvidesAdapter(module));
    bindings.contributeProvidesBinding("uk.co.braratra.android.library.download.SDIDownloadQueue", new ProvideDownloadQueueProvidesAdapter(module));
    SetBinding.add(bindings, "@javax.inject.Named(value=sd_logger)/java.util.Set<nz.co.braranex.android.util.JDHPrioritisedObject<uk.co.braratra.playback.logger.SDLogger>>",
        new ProvideDefaultLoggerProvidesAdapter(module));
    bindings.contributeProvidesBinding("uk.co.braratra.playback.logger.SDLogger", new ProvideLoggerProvidesAdapter(module));
    SetBinding.add(bindings, "@javax.inject.Named(value=jsa_logger)/java.util.Set<nz.co.braranex.android.util.JDHPrioritisedObject<nz.co.meldavia.android.log.JSALogger>>",
        new ProvideDefaultJsaLoggerProvidesAdapter(module));
    bindings.contributeProvidesBinding("nz.co.meldavia.android.log.JSALogger", new ProvideJsaLoggerProvidesAdapter(module));
    SetBinding.add(bindings, "@javax.inject.Named(value=device_state)/java.util.Set<nz.co.braranex.android.util.JDHPrioritisedObject<uk.co.braratra.android.library.state.SDIDeviceState>>",
        new ProvideDefaultDeviceStateProvidesAdapter(module));
    bindings.contributeProvidesBinding("uk.co.braratra.android.library.state.SDIDeviceState", new ProvideDeviceStateProvidesAdapter(module));
    SetBinding.add(bindings, "@javax.inject.Named(value=oauth_consumer)/java.util.Set<nz.co.braranex.android.util.JDHPrioritisedObject<uk.co.braratra.commons.util.SCMServerUtil$OauthConsumer>>",
        new ProvideDefaultOauthConsumerProvidesAdapter(module));
    bindings.contributeProvidesBinding("uk.co.braratra.commons.util.SCMServerUtil$OauthConsumer", new ProvideOauthConsumerProvidesAdapter(module));
    // SCMServerConfig has no set contribution. Its adapter derives it directly from
    // SDIRuntimeConfig, so it can only be built after the runtime config exists.
    bindings.contributeProvidesBinding("uk.co.braratra.commons.module.core.SCMServerConfig", new ProvideServerConfigProvidesAdapter(module));
    // The request_queue set gets an element here, but unlike the other named sets no unqualified
    // RequestQueue is registered in this method.
    SetBinding.add(bindings, "@javax.inject.Named(value=request_queue)/java.util.Set<nz.co.braranex.android.util.JDHPrioritisedObject<com.android.volley.RequestQueue>>",
        new ProvideVolleyRequestQueueProvidesAdapter(module));
    // JSAMemoryBundleManager is a plain singleton with no set partner. It is also listed in
    // INJECTS as a members key.
    bindings.contributeProvidesBinding("nz.co.meldavia.android.os.JSAMemoryBundleManager", new ProvideMemoryBundleManagerProvidesAdapter(module));
    // Unlike the other set contributors, this adapter's own key is the full Set type and matches
    // the set key exactly. Dagger 1's SetBinding then adds every element of the returned set
    // rather than adding the set as one element. That lets provideDefaultRuntimeConfig contribute
    // zero, one or many wrapped configs.
    SetBinding.add(bindings, "@javax.inject.Named(value=runtime_config)/java.util.Set<nz.co.braranex.android.util.JDHPrioritisedObject<uk.co.braratra.android.library.config.SDIRuntimeConfig>>",
        new ProvideDefaultRuntimeConfigProvidesAdapter(module));
    bindings.contributeProvidesBinding("uk.co.braratra.android.library.config.SDIRuntimeConfig", new ProvideRuntimeConfigProvidesAdapter(module));
    bindings.contributeProvidesBinding("uk.co.braratra.android.library.stream.SDIMediaServer", new ProvideMediaServerProvidesAdapter(module));
    bindings.contributeProvidesBinding("uk.co.braratra.android.library.stream.SDIStreamService", new ProvideStreamServiceProvidesAdapter(module));
    // The gear-named SDIRemoteControl and the unqualified one registered next are separate keys
    // backed by separate module methods. An injection site picks between them only through its
    // @Named("gear") qualifier, or the lack of one.
    bindings.contributeProvidesBinding("@javax.inject.Named(value=gear)/uk.co.braratra.android.library.service.remoteservice.SDIRemoteControl",
        new ProvideGear2RemoteControlProvidesAdapter(module));
    bindings.contributeProvidesBinding("uk.co.braratra.android.library.service.remoteservice.SDIRemoteControl", new ProvideRemoteControlProvidesAdapter(module));
    // Contributes the default root model to the application_model_root set. The qualified JSAModel
    // that the rest of the graph uses comes from the next adapter, which is built from Injected.
    SetBinding.add(bindings, "@javax.inject.Named(value=application_model_root)/java.util.Set<nz.co.braranex.android.util.JDHPrioritisedObject<nz.co.meldavia.android.model.JSAModel>>",
        new ProvideDefaultRootApplicationModelProvidesAdapter(module));
    // JSAModel is registered only under @InjectApplicationModel. The three model adapters that
    // follow all ask for this qualified key, so as a singleton one root model instance per graph
    // is shared by the application, player and stream models.
    bindings.contributeProvidesBinding("@nz.co.braranex.android.qualifiers.InjectApplicationModel()/nz.co.meldavia.android.model.JSAModel", new ProvideRootApplicationModelProvidesAdapter(module));
    bindings.contributeProvidesBinding("uk.co.braratra.android.library.SDIApplicationModel", new ProvideApplicationModelProvidesAdapter(module));
    bindings.contributeProvidesBinding("uk.co.braratra.android.library.model.SDIPlayerModel", new ProvidePlayerModelProvidesAdapter(module));
    bindings.contributeProvidesBinding("uk.co.braratra.android.library.model.SDIStreamModel", new ProvideStreamModelProvidesAdapter(module));
    // The Volley ImageLoader needs the unqualified RequestQueue, which this method does not
    // register. The key has to resolve elsewhere in the graph when the adapter is linked.
    bindings.contributeProvidesBinding("com.android.volley.toolbox.ImageLoader", new ProvideVolleyImageLoaderProvidesAdapter(module));
    bindings.contributeProvidesBinding("uk.co.braratra.android.library.util.SDIAnalyticsUtil$AnalyticsTracker", new ProvideAnalyticsTrackerProvidesAdapter(module));
    // Two image loaders coexist under different type keys: Volley's ImageLoader and
    // SDIImageLoader. They do not depend on each other.
    bindings.contributeProvidesBinding("uk.co.braratra.android.library.imageloader.SDIImageLoader", new ProvideLegacyImageLoaderProvidesAdapter(module));
    bindings.contributeProvidesBinding("uk.co.braratra.android.library.eo.SDIDbHelper", new ProvideDbHelperProvidesAdapter(module));
    bindings.contributeProvidesBinding("uk.co.braratra.android.library.eo.portal.SDIPlaylistPortal", new ProvidePlaylistPortalProvidesAdapter(module));
    // The storage-folder and cache-track portals form a chain on SDIDbHelper: the storage portal
    // needs the helper, and the cache-track portal needs both of them.
    bindings.contributeProvidesBinding("uk.co.braratra.android.library.eo.database.portal.SDIDatabaseStorageFolderPortal", new ProvideStorageFolderPortalProvidesAdapter(module));
    bindings.contributeProvidesBinding("uk.co.braratra.android.library.eo.database.portal.SDIDatabaseCacheTrackPortal", new ProvideCacheTrackPortalProvidesAdapter(module));
    bindings.contributeProvidesBinding("uk.co.braratra.android.library.eo.database.launcher.SDIDatabaseJobLauncher", new ProvideDatabaseJobLauncherProvidesAdapter(module));
    bindings.contributeProvidesBinding("uk.co.braratra.android.library.eo.database.job.playlist.launcher.SDIDatabasePlaylistJobLauncher",
        new ProvideDatabasePlaylistJobLauncherProvidesAdapter(module));
    bindings.contributeProvidesBinding("uk.co.braratra.android.library.service.SDIPlayerServiceLauncher", new ProvidePlayerServiceLauncherProvidesAdapter(module));
    bindings.contributeProvidesBinding("uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher", new ProvideApplicationJobLauncherProvidesAdapter(module));
    // The two SharedPreferences keys differ only in their qualifier annotation. An injection site
    // carrying neither annotation finds no SharedPreferences binding registered here. Both the
    // default OAuth consumer and the default downloader ask for the private one.
    bindings.contributeProvidesBinding("@uk.co.braratra.android.library.dagger.InjectPrivateSharedPreferences()/android.content.SharedPreferences",
        new ProvidePrivateSharedPreferencesProvidesAdapter(module));
    bindings.contributeProvidesBinding("@uk.co.braratra.android.library.dagger.InjectPublicSharedPreferences()/android.content.SharedPreferences",
        new ProvidePublicSharedPreferencesProvidesAdapter(module));
    // The key uses the binary name android.view.KeyEvent$Callback. A dotted form would not match
    // the type the injection site asks for.
    bindings.contributeProvidesBinding("android.view.KeyEvent$Callback", new ProvideGlobalKeyEventCallbackProvidesAdapter(module));
    // Injected is both provided here and listed in INJECTS as a members key, so the graph can fill
    // its fields. The plain providers registered above for the ticket master, job manager, hubs,
    // downloader, download queue, loggers, device state, OAuth consumer, runtime config and root
    // model each request it as their only dependency.
    bindings.contributeProvidesBinding("uk.co.braratra.android.library.dagger.SDICoreModule$Injected", new ProvideInjectedProvidesAdapter(module));
  }

  /**
   * Binds SDICoreModule.Injected by calling provideInjected, which takes no graph arguments, so
   * the adapter overrides neither attach nor getDependencies. Being a singleton, it is created
   * once per graph, and each adapter that asks for SDICoreModule$Injected gets that same instance.
   */
  public static final class ProvideInjectedProvidesAdapter extends ProvidesBinding<SDICoreModule.Injected> {
    private final SDICoreModule module;

    public ProvideInjectedProvidesAdapter(SDICoreModule module) {
      // The arguments are the provide key, singleton=true (the Linker wraps the adapter so that
      // get reaches the module only once per graph), and the module class name and method name,
      // which Dagger uses when describing the binding in errors.
      super("uk.co.braratra.android.library.dagger.SDICoreModule$Injected", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideInjected");
      this.module = module;
      // Marks the binding as a library binding, so graph checks do not report it as unused when
      // nothing injects this key.
      setLibrary(true);
    }

    @Override public SDICoreModule.Injected get() {
      return module.provideInjected();
    }
  }

  /**
   * Provides the KeyEvent.Callback bound without a qualifier. It has no parameters, so nothing is
   * requested from the Linker, and it can be linked before any other binding.
   */
  public static final class ProvideGlobalKeyEventCallbackProvidesAdapter extends ProvidesBinding<KeyEvent.Callback> {
    private final SDICoreModule module;

    public ProvideGlobalKeyEventCallbackProvidesAdapter(SDICoreModule module) {
      super("android.view.KeyEvent$Callback", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideGlobalKeyEventCallback");
      this.module = module;
      setLibrary(true);
    }

    @Override public KeyEvent.Callback get() {
      return module.provideGlobalKeyEventCallback();
    }
  }

  public static final class ProvidePublicSharedPreferencesProvidesAdapter extends ProvidesBinding<SharedPreferences> {
    private final SDICoreModule module;

    public ProvidePublicSharedPreferencesProvidesAdapter(SDICoreModule module) {
      super("@uk.co.braratra.android.library.dagger.InjectPublicSharedPreferences()/android.content.SharedPreferences", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "providePublicSharedPreferences");
      this.module = module;
      setLibrary(true);
    }

    @Override public SharedPreferences get() {
      return module.providePublicSharedPreferences();
    }
  }

  public static final class ProvidePrivateSharedPreferencesProvidesAdapter extends ProvidesBinding<SharedPreferences> {
    private final SDICoreModule module;

    public ProvidePrivateSharedPreferencesProvidesAdapter(SDICoreModule module) {
      super("@uk.co.braratra.android.library.dagger.InjectPrivateSharedPreferences()/android.content.SharedPreferences", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "providePrivateSharedPreferences");
      this.module = module;
      setLibrary(true);
    }

    @Override public SharedPreferences get() {
      return module.providePrivateSharedPreferences();
    }
  }

  public static final class ProvideApplicationJobLauncherProvidesAdapter extends ProvidesBinding<SDIApplicationJobLauncher> {
    private final SDICoreModule module;

    public ProvideApplicationJobLauncherProvidesAdapter(SDICoreModule module) {
      super("uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideApplicationJobLauncher");
      this.module = module;
      setLibrary(true);
    }

    @Override public SDIApplicationJobLauncher get() {
      return module.provideApplicationJobLauncher();
    }
  }

  /**
   * Provides the player-service launcher with no graph inputs. Being a singleton, all injection
   * sites share the first instance created.
   */
  public static final class ProvidePlayerServiceLauncherProvidesAdapter extends ProvidesBinding<SDIPlayerServiceLauncher> {
    private final SDICoreModule module;

    public ProvidePlayerServiceLauncherProvidesAdapter(SDICoreModule module) {
      super("uk.co.braratra.android.library.service.SDIPlayerServiceLauncher", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "providePlayerServiceLauncher");
      this.module = module;
      setLibrary(true);
    }

    @Override public SDIPlayerServiceLauncher get() {
      return module.providePlayerServiceLauncher();
    }
  }

  /**
   * Provides the playlist database job launcher with no graph inputs. It is a separate key and
   * separate instance from the general database job launcher below.
   */
  public static final class ProvideDatabasePlaylistJobLauncherProvidesAdapter extends ProvidesBinding<SDIDatabasePlaylistJobLauncher> {
    private final SDICoreModule module;

    public ProvideDatabasePlaylistJobLauncherProvidesAdapter(SDICoreModule module) {
      super("uk.co.braratra.android.library.eo.database.job.playlist.launcher.SDIDatabasePlaylistJobLauncher", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideDatabasePlaylistJobLauncher");
      this.module = module;
      setLibrary(true);
    }

    @Override public SDIDatabasePlaylistJobLauncher get() {
      return module.provideDatabasePlaylistJobLauncher();
    }
  }

  /**
   * Provides the general database job launcher with no graph inputs. It is singleton-scoped like
   * its playlist counterpart, but neither depends on the other here.
   */
  public static final class ProvideDatabaseJobLauncherProvidesAdapter extends ProvidesBinding<SDIDatabaseJobLauncher> {
    private final SDICoreModule module;

    public ProvideDatabaseJobLauncherProvidesAdapter(SDICoreModule module) {
      super("uk.co.braratra.android.library.eo.database.launcher.SDIDatabaseJobLauncher", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideDatabaseJobLauncher");
      this.module = module;
      setLibrary(true);
    }

    @Override public SDIDatabaseJobLauncher get() {
      return module.provideDatabaseJobLauncher();
    }
  }

  /**
   * Builds the cache-track portal from two linked bindings, SDIDbHelper and
   * SDIDatabaseStorageFolderPortal. The default download queue asks for this key in turn.
   */
  public static final class ProvideCacheTrackPortalProvidesAdapter extends ProvidesBinding<SDIDatabaseCacheTrackPortal> {
    /**
     * Set in attach and null before linking, so get must not be called on an adapter the Linker
     * has not attached.
     */
    private Binding<SDIDbHelper> dbHelper;

    private Binding<SDIDatabaseStorageFolderPortal> storageFolderPortal;

    private final SDICoreModule module;

    public ProvideCacheTrackPortalProvidesAdapter(SDICoreModule module) {
      super("uk.co.braratra.android.library.eo.database.portal.SDIDatabaseCacheTrackPortal", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideCacheTrackPortal");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      // requestBinding may return a binding that is not linked yet; the Linker links it before
      // this adapter's get can run. The cast is unchecked, so a key that named a different type
      // would only fail, with ClassCastException, once get passes the value to the module method.
      // Passing SDICoreModule.class as the requester names this module in Dagger's missing-binding
      // errors.
      dbHelper = (Binding<SDIDbHelper>) linker.requestBinding("uk.co.braratra.android.library.eo.SDIDbHelper", SDICoreModule.class, getClass().getClassLoader());
      storageFolderPortal = (Binding<SDIDatabaseStorageFolderPortal>) linker.requestBinding("uk.co.braratra.android.library.eo.database.portal.SDIDatabaseStorageFolderPortal", SDICoreModule.class, getClass().getClassLoader());
    }

    /**
     * Reports both parameter bindings as get-dependencies so the graph can find missing keys and
     * cycles. injectMembersBindings stays empty because a provider method receives finished values
     * and needs no members injection.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(dbHelper);
      getBindings.add(storageFolderPortal);
    }

    /**
     * The argument order, dbHelper then storageFolderPortal, must match provideCacheTrackPortal's
     * parameters. The storage portal was itself built from SDIDbHelper, and both are singletons,
     * so both arguments end up sharing one helper instance.
     */
    @Override public SDIDatabaseCacheTrackPortal get() {
      return module.provideCacheTrackPortal(dbHelper.get(), storageFolderPortal.get());
    }
  }

  /**
   * Builds the storage-folder portal from SDIDbHelper. The cache-track portal and the default
   * download queue both depend on it, so this singleton is shared along that chain.
   */
  public static final class ProvideStorageFolderPortalProvidesAdapter extends ProvidesBinding<SDIDatabaseStorageFolderPortal> {
    private Binding<SDIDbHelper> dbHelper;

    private final SDICoreModule module;

    public ProvideStorageFolderPortalProvidesAdapter(SDICoreModule module) {
      super("uk.co.braratra.android.library.eo.database.portal.SDIDatabaseStorageFolderPortal", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideStorageFolderPortal");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      // Requests the same SDIDbHelper key as the cache-track portal, so the Linker hands both
      // adapters the one registered helper binding.
      dbHelper = (Binding<SDIDbHelper>) linker.requestBinding("uk.co.braratra.android.library.eo.SDIDbHelper", SDICoreModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(dbHelper);
    }

    @Override public SDIDatabaseStorageFolderPortal get() {
      // dbHelper.get() runs first, so on the first call the helper is created before the portal,
      // and on later calls the cached helper is returned.
      return module.provideStorageFolderPortal(dbHelper.get());
    }
  }

  /**
   * Provides the playlist portal with no graph inputs, declared by its interface-level type
   * SDIPlaylistPortal rather than a database-specific class.
   */
  public static final class ProvidePlaylistPortalProvidesAdapter extends ProvidesBinding<SDIPlaylistPortal> {
    private final SDICoreModule module;

    public ProvidePlaylistPortalProvidesAdapter(SDICoreModule module) {
      super("uk.co.braratra.android.library.eo.portal.SDIPlaylistPortal", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "providePlaylistPortal");
      this.module = module;
      setLibrary(true);
    }

    @Override public SDIPlaylistPortal get() {
      return module.providePlaylistPortal();
    }
  }

  /**
   * Provides SDIDbHelper with no graph inputs. It sits at the root of the database chain: the
   * storage-folder portal, the cache-track portal and the default download queue all ask for it.
   * The type is also a members key in INJECTS.
   */
  public static final class ProvideDbHelperProvidesAdapter extends ProvidesBinding<SDIDbHelper> {
    private final SDICoreModule module;

    public ProvideDbHelperProvidesAdapter(SDICoreModule module) {
      super("uk.co.braratra.android.library.eo.SDIDbHelper", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideDbHelper");
      this.module = module;
      setLibrary(true);
    }

    @Override public SDIDbHelper get() {
      return module.provideDbHelper();
    }
  }

  /**
   * Provides SDIImageLoader with no graph inputs. It is unrelated to the Volley ImageLoader
   * binding, which needs a RequestQueue.
   */
  public static final class ProvideLegacyImageLoaderProvidesAdapter extends ProvidesBinding<SDIImageLoader> {
    private final SDICoreModule module;

    public ProvideLegacyImageLoaderProvidesAdapter(SDICoreModule module) {
      super("uk.co.braratra.android.library.imageloader.SDIImageLoader", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideLegacyImageLoader");
      this.module = module;
      setLibrary(true);
    }

    @Override public SDIImageLoader get() {
      return module.provideLegacyImageLoader();
    }
  }

  /**
   * Builds the analytics tracker from SDIRuntimeConfig. The runtime config in turn comes from
   * Injected, so asking for the tracker, an entry point in INJECTS, makes the graph create
   * Injected and then the config first.
   */
  public static final class ProvideAnalyticsTrackerProvidesAdapter extends ProvidesBinding<SDIAnalyticsUtil.AnalyticsTracker> {
    private Binding<SDIRuntimeConfig> config;

    private final SDICoreModule module;

    public ProvideAnalyticsTrackerProvidesAdapter(SDICoreModule module) {
      super("uk.co.braratra.android.library.util.SDIAnalyticsUtil$AnalyticsTracker", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideAnalyticsTracker");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      config = (Binding<SDIRuntimeConfig>) linker.requestBinding("uk.co.braratra.android.library.config.SDIRuntimeConfig", SDICoreModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(config);
    }

    @Override public SDIAnalyticsUtil.AnalyticsTracker get() {
      return module.provideAnalyticsTracker(config.get());
    }
  }

  /**
   * Wraps the unqualified Volley RequestQueue in an ImageLoader through provideVolleyImageLoader.
   * The queue key is the plain one, not the request_queue set element this module adds.
   */
  public static final class ProvideVolleyImageLoaderProvidesAdapter extends ProvidesBinding<ImageLoader> {
    private Binding<RequestQueue> queue;

    private final SDICoreModule module;

    public ProvideVolleyImageLoaderProvidesAdapter(SDICoreModule module) {
      super("com.android.volley.toolbox.ImageLoader", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideVolleyImageLoader");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      // This key is not registered by getBindings in this class. Linking succeeds only if the
      // graph resolves it from another module.
      queue = (Binding<RequestQueue>) linker.requestBinding("com.android.volley.RequestQueue", SDICoreModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(queue);
    }

    @Override public ImageLoader get() {
      return module.provideVolleyImageLoader(queue.get());
    }
  }

  /**
   * Builds SDIStreamModel from the qualified root JSAModel. The player and application model
   * adapters follow the same pattern, so all three share one root model per graph.
   */
  public static final class ProvideStreamModelProvidesAdapter extends ProvidesBinding<SDIStreamModel> {
    private Binding<JSAModel> model;

    private final SDICoreModule module;

    public ProvideStreamModelProvidesAdapter(SDICoreModule module) {
      super("uk.co.braratra.android.library.model.SDIStreamModel", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideStreamModel");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      // The key carries the @InjectApplicationModel prefix. Requesting a bare JSAModel would fail,
      // because that is the only form registered.
      model = (Binding<JSAModel>) linker.requestBinding("@nz.co.braranex.android.qualifiers.InjectApplicationModel()/nz.co.meldavia.android.model.JSAModel", SDICoreModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(model);
    }

    @Override public SDIStreamModel get() {
      return module.provideStreamModel(model.get());
    }
  }

  /**
   * Builds SDIPlayerModel from the shared qualified root model, the same dependency the stream
   * model uses.
   */
  public static final class ProvidePlayerModelProvidesAdapter extends ProvidesBinding<SDIPlayerModel> {
    private Binding<JSAModel> model;

    private final SDICoreModule module;

    public ProvidePlayerModelProvidesAdapter(SDICoreModule module) {
      super("uk.co.braratra.android.library.model.SDIPlayerModel", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "providePlayerModel");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      model = (Binding<JSAModel>) linker.requestBinding("@nz.co.braranex.android.qualifiers.InjectApplicationModel()/nz.co.meldavia.android.model.JSAModel", SDICoreModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(model);
    }

    @Override public SDIPlayerModel get() {
      return module.providePlayerModel(model.get());
    }
  }

  /**
   * Builds SDIApplicationModel from the qualified root model. The type is also a members key in
   * INJECTS.
   */
  public static final class ProvideApplicationModelProvidesAdapter extends ProvidesBinding<SDIApplicationModel> {
    private Binding<JSAModel> model;

    private final SDICoreModule module;

    public ProvideApplicationModelProvidesAdapter(SDICoreModule module) {
      super("uk.co.braratra.android.library.SDIApplicationModel", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideApplicationModel");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      model = (Binding<JSAModel>) linker.requestBinding("@nz.co.braranex.android.qualifiers.InjectApplicationModel()/nz.co.meldavia.android.model.JSAModel", SDICoreModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(model);
    }

    @Override public SDIApplicationModel get() {
      return module.provideApplicationModel(model.get());
    }
  }

  /**
   * Provides the qualified root JSAModel from Injected. It is the single source for the three
   * model adapters above, so creating any one of them first creates Injected and then this root
   * model.
   */
  public static final class ProvideRootApplicationModelProvidesAdapter extends ProvidesBinding<JSAModel> {
    private Binding<SDICoreModule.Injected> injected;

    private final SDICoreModule module;

    public ProvideRootApplicationModelProvidesAdapter(SDICoreModule module) {
      super("@nz.co.braranex.android.qualifiers.InjectApplicationModel()/nz.co.meldavia.android.model.JSAModel", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideRootApplicationModel");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      injected = (Binding<SDICoreModule.Injected>) linker.requestBinding("uk.co.braratra.android.library.dagger.SDICoreModule$Injected", SDICoreModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(injected);
    }

    @Override public JSAModel get() {
      // Chain for a first request of SDIStreamModel: Injected is built and members-injected, then
      // provideRootApplicationModel(injected) runs, then provideStreamModel(root). Later requests
      // reuse the cached singletons.
      return module.provideRootApplicationModel(injected.get());
    }
  }

  /**
   * Contributes one JDHPrioritisedObject<JSAModel> to the application_model_root set. Its own key
   * lacks the outer Set, so SetBinding adds the result as a single element.
   */
  public static final class ProvideDefaultRootApplicationModelProvidesAdapter extends ProvidesBinding<JDHPrioritisedObject<JSAModel>> {
    private final SDICoreModule module;

    public ProvideDefaultRootApplicationModelProvidesAdapter(SDICoreModule module) {
      super("@javax.inject.Named(value=application_model_root)/nz.co.braranex.android.util.JDHPrioritisedObject<nz.co.meldavia.android.model.JSAModel>", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideDefaultRootApplicationModel");
      this.module = module;
      setLibrary(true);
    }

    @Override public JDHPrioritisedObject<JSAModel> get() {
      return module.provideDefaultRootApplicationModel();
    }
  }

  /**
   * Provides the unqualified SDIRemoteControl with no graph inputs.
   */
  public static final class ProvideRemoteControlProvidesAdapter extends ProvidesBinding<SDIRemoteControl> {
    private final SDICoreModule module;

    public ProvideRemoteControlProvidesAdapter(SDICoreModule module) {
      super("uk.co.braratra.android.library.service.remoteservice.SDIRemoteControl", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideRemoteControl");
      this.module = module;
      setLibrary(true);
    }

    @Override public SDIRemoteControl get() {
      return module.provideRemoteControl();
    }
  }

  /**
   * Provides the gear-named SDIRemoteControl through a separate module method. It is a different
   * key, and a different singleton, from the unqualified remote control.
   */
  public static final class ProvideGear2RemoteControlProvidesAdapter extends ProvidesBinding<SDIRemoteControl> {
    private final SDICoreModule module;

    public ProvideGear2RemoteControlProvidesAdapter(SDICoreModule module) {
      super("@javax.inject.Named(value=gear)/uk.co.braratra.android.library.service.remoteservice.SDIRemoteControl", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideGear2RemoteControl");
      this.module = module;
      setLibrary(true);
    }

    @Override public SDIRemoteControl get() {
      return module.provideGear2RemoteControl();
    }
  }

  /**
   * Provides SDIStreamService with no graph inputs. The type is also a members key in INJECTS.
   */
  public static final class ProvideStreamServiceProvidesAdapter extends ProvidesBinding<SDIStreamService> {
    private final SDICoreModule module;

    public ProvideStreamServiceProvidesAdapter(SDICoreModule module) {
      super("uk.co.braratra.android.library.stream.SDIStreamService", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideStreamService");
      this.module = module;
      setLibrary(true);
    }

    @Override public SDIStreamService get() {
      return module.provideStreamService();
    }
  }

  /**
   * Provides SDIMediaServer with no graph inputs. The class is also listed among the static
   * injections, which are filled only by injectStatics, separately from this instance.
   */
  public static final class ProvideMediaServerProvidesAdapter extends ProvidesBinding<SDIMediaServer> {
    private final SDICoreModule module;

    public ProvideMediaServerProvidesAdapter(SDICoreModule module) {
      super("uk.co.braratra.android.library.stream.SDIMediaServer", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideMediaServer");
      this.module = module;
      setLibrary(true);
    }

    @Override public SDIMediaServer get() {
      return module.provideMediaServer();
    }
  }

  /**
   * Builds SDIRuntimeConfig from Injected. The server-config, analytics-tracker and
   * default-OAuth-consumer adapters all depend on it, so it is created before any of them.
   */
  public static final class ProvideRuntimeConfigProvidesAdapter extends ProvidesBinding<SDIRuntimeConfig> {
    private Binding<SDICoreModule.Injected> injected;

    private final SDICoreModule module;

    public ProvideRuntimeConfigProvidesAdapter(SDICoreModule module) {
      super("uk.co.braratra.android.library.config.SDIRuntimeConfig", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideRuntimeConfig");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      injected = (Binding<SDICoreModule.Injected>) linker.requestBinding("uk.co.braratra.android.library.dagger.SDICoreModule$Injected", SDICoreModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(injected);
    }

    @Override public SDIRuntimeConfig get() {
      return module.provideRuntimeConfig(injected.get());
    }
  }

  /**
   * Its type and key are the full Set<JDHPrioritisedObject<SDIRuntimeConfig>>. When the
   * runtime_config set is built, SetBinding merges each element of the returned set; an empty set
   * adds nothing.
   */
  public static final class ProvideDefaultRuntimeConfigProvidesAdapter extends ProvidesBinding<Set<JDHPrioritisedObject<SDIRuntimeConfig>>> {
    private final SDICoreModule module;

    public ProvideDefaultRuntimeConfigProvidesAdapter(SDICoreModule module) {
      super("@javax.inject.Named(value=runtime_config)/java.util.Set<nz.co.braranex.android.util.JDHPrioritisedObject<uk.co.braratra.android.library.config.SDIRuntimeConfig>>", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideDefaultRuntimeConfig");
      this.module = module;
      setLibrary(true);
    }

    @Override public Set<JDHPrioritisedObject<SDIRuntimeConfig>> get() {
      return module.provideDefaultRuntimeConfig();
    }
  }

  /**
   * Provides JSAMemoryBundleManager with no graph inputs. As a singleton, one manager serves the
   * whole graph.
   */
  public static final class ProvideMemoryBundleManagerProvidesAdapter extends ProvidesBinding<JSAMemoryBundleManager> {
    private final SDICoreModule module;

    public ProvideMemoryBundleManagerProvidesAdapter(SDICoreModule module) {
      super("nz.co.meldavia.android.os.JSAMemoryBundleManager", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideMemoryBundleManager");
      this.module = module;
      setLibrary(true);
    }

    @Override public JSAMemoryBundleManager get() {
      return module.provideMemoryBundleManager();
    }
  }

  /**
   * Contributes one wrapped RequestQueue to the request_queue set. It produces no plain
   * RequestQueue binding.
   */
  public static final class ProvideVolleyRequestQueueProvidesAdapter extends ProvidesBinding<JDHPrioritisedObject<RequestQueue>> {
    private final SDICoreModule module;

    public ProvideVolleyRequestQueueProvidesAdapter(SDICoreModule module) {
      super("@javax.inject.Named(value=request_queue)/nz.co.braranex.android.util.JDHPrioritisedObject<com.android.volley.RequestQueue>", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideVolleyRequestQueue");
      this.module = module;
      setLibrary(true);
    }

    @Override public JDHPrioritisedObject<RequestQueue> get() {
      return module.provideVolleyRequestQueue();
    }
  }

  /**
   * Derives SCMServerConfig from SDIRuntimeConfig, so the server config reflects whichever runtime
   * config this graph resolved.
   */
  public static final class ProvideServerConfigProvidesAdapter extends ProvidesBinding<SCMServerConfig> {
    private Binding<SDIRuntimeConfig> config;

    private final SDICoreModule module;

    public ProvideServerConfigProvidesAdapter(SDICoreModule module) {
      super("uk.co.braratra.commons.module.core.SCMServerConfig", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideServerConfig");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      config = (Binding<SDIRuntimeConfig>) linker.requestBinding("uk.co.braratra.android.library.config.SDIRuntimeConfig", SDICoreModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(config);
    }

    @Override public SCMServerConfig get() {
      return module.provideServerConfig(config.get());
    }
  }

  /**
   * The only non-singleton pair in this module, together with its default below. Each get calls
   * provideOauthConsumer again, so every injection site or Provider.get receives a freshly built
   * consumer, while the Injected argument is still the shared singleton.
   */
  public static final class ProvideOauthConsumerProvidesAdapter extends ProvidesBinding<SCMServerUtil.OauthConsumer> {
    private Binding<SDICoreModule.Injected> injected;

    private final SDICoreModule module;

    public ProvideOauthConsumerProvidesAdapter(SDICoreModule module) {
      // singleton=false here, unlike the other adapters, so the Linker does not cache the result.
      super("uk.co.braratra.commons.util.SCMServerUtil$OauthConsumer", false, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideOauthConsumer");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      injected = (Binding<SDICoreModule.Injected>) linker.requestBinding("uk.co.braratra.android.library.dagger.SDICoreModule$Injected", SDICoreModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(injected);
    }

    @Override public SCMServerUtil.OauthConsumer get() {
      return module.provideOauthConsumer(injected.get());
    }
  }

  /**
   * Contributes a wrapped OAuth consumer to the oauth_consumer set, built from SDIRuntimeConfig
   * and the private SharedPreferences. It is non-singleton, so each run of this get produces a new
   * wrapper.
   */
  public static final class ProvideDefaultOauthConsumerProvidesAdapter extends ProvidesBinding<JDHPrioritisedObject<SCMServerUtil.OauthConsumer>> {
    private Binding<SDIRuntimeConfig> config;

    private Binding<SharedPreferences> prefs;

    private final SDICoreModule module;

    public ProvideDefaultOauthConsumerProvidesAdapter(SDICoreModule module) {
      super("@javax.inject.Named(value=oauth_consumer)/nz.co.braranex.android.util.JDHPrioritisedObject<uk.co.braratra.commons.util.SCMServerUtil$OauthConsumer>", false, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideDefaultOauthConsumer");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      config = (Binding<SDIRuntimeConfig>) linker.requestBinding("uk.co.braratra.android.library.config.SDIRuntimeConfig", SDICoreModule.class, getClass().getClassLoader());
      // Only the @InjectPrivateSharedPreferences key is requested, never the public one.
      prefs = (Binding<SharedPreferences>) linker.requestBinding("@uk.co.braratra.android.library.dagger.InjectPrivateSharedPreferences()/android.content.SharedPreferences", SDICoreModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(config);
      getBindings.add(prefs);
    }

    @Override public JDHPrioritisedObject<SCMServerUtil.OauthConsumer> get() {
      // config.get() and prefs.get() are evaluated left to right before the module call, matching
      // provideDefaultOauthConsumer's parameter order.
      return module.provideDefaultOauthConsumer(config.get(), prefs.get());
    }
  }

  /**
   * Builds SDIDeviceState from Injected. The default download queue asks for this plain key rather
   * than the device_state set.
   */
  public static final class ProvideDeviceStateProvidesAdapter extends ProvidesBinding<SDIDeviceState> {
    private Binding<SDICoreModule.Injected> injected;

    private final SDICoreModule module;

    public ProvideDeviceStateProvidesAdapter(SDICoreModule module) {
      super("uk.co.braratra.android.library.state.SDIDeviceState", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideDeviceState");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      injected = (Binding<SDICoreModule.Injected>) linker.requestBinding("uk.co.braratra.android.library.dagger.SDICoreModule$Injected", SDICoreModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(injected);
    }

    @Override public SDIDeviceState get() {
      return module.provideDeviceState(injected.get());
    }
  }

  /**
   * Contributes one wrapped SDIDeviceState to the device_state set with no graph inputs.
   */
  public static final class ProvideDefaultDeviceStateProvidesAdapter extends ProvidesBinding<JDHPrioritisedObject<SDIDeviceState>> {
    private final SDICoreModule module;

    public ProvideDefaultDeviceStateProvidesAdapter(SDICoreModule module) {
      super("@javax.inject.Named(value=device_state)/nz.co.braranex.android.util.JDHPrioritisedObject<uk.co.braratra.android.library.state.SDIDeviceState>", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideDefaultDeviceState");
      this.module = module;
      setLibrary(true);
    }

    @Override public JDHPrioritisedObject<SDIDeviceState> get() {
      return module.provideDefaultDeviceState();
    }
  }

  /**
   * Builds JSALogger from Injected. No other adapter in this module depends on it.
   */
  public static final class ProvideJsaLoggerProvidesAdapter extends ProvidesBinding<JSALogger> {
    private Binding<SDICoreModule.Injected> injected;

    private final SDICoreModule module;

    public ProvideJsaLoggerProvidesAdapter(SDICoreModule module) {
      super("nz.co.meldavia.android.log.JSALogger", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideJsaLogger");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      injected = (Binding<SDICoreModule.Injected>) linker.requestBinding("uk.co.braratra.android.library.dagger.SDICoreModule$Injected", SDICoreModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(injected);
    }

    @Override public JSALogger get() {
      return module.provideJsaLogger(injected.get());
    }
  }

  /**
   * Contributes one wrapped JSALogger to the jsa_logger set with no graph inputs.
   */
  public static final class ProvideDefaultJsaLoggerProvidesAdapter extends ProvidesBinding<JDHPrioritisedObject<JSALogger>> {
    private final SDICoreModule module;

    public ProvideDefaultJsaLoggerProvidesAdapter(SDICoreModule module) {
      super("@javax.inject.Named(value=jsa_logger)/nz.co.braranex.android.util.JDHPrioritisedObject<nz.co.meldavia.android.log.JSALogger>", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideDefaultJsaLogger");
      this.module = module;
      setLibrary(true);
    }

    @Override public JDHPrioritisedObject<JSALogger> get() {
      return module.provideDefaultJsaLogger();
    }
  }

  /**
   * Builds SDLogger from Injected. The default download queue and the default downloader both ask
   * for this plain key, so they share one logger.
   */
  public static final class ProvideLoggerProvidesAdapter extends ProvidesBinding<SDLogger> {
    private Binding<SDICoreModule.Injected> injected;

    private final SDICoreModule module;

    public ProvideLoggerProvidesAdapter(SDICoreModule module) {
      super("uk.co.braratra.playback.logger.SDLogger", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideLogger");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      injected = (Binding<SDICoreModule.Injected>) linker.requestBinding("uk.co.braratra.android.library.dagger.SDICoreModule$Injected", SDICoreModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(injected);
    }

    @Override public SDLogger get() {
      return module.provideLogger(injected.get());
    }
  }

  /**
   * Contributes one wrapped SDLogger to the sd_logger set with no graph inputs.
   */
  public static final class ProvideDefaultLoggerProvidesAdapter extends ProvidesBinding<JDHPrioritisedObject<SDLogger>> {
    private final SDICoreModule module;

    public ProvideDefaultLoggerProvidesAdapter(SDICoreModule module) {
      super("@javax.inject.Named(value=sd_logger)/nz.co.braranex.android.util.JDHPrioritisedObject<uk.co.braratra.playback.logger.SDLogger>", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideDefaultLogger");
      this.module = module;
      setLibrary(true);
    }

    @Override public JDHPrioritisedObject<SDLogger> get() {
      return module.provideDefaultLogger();
    }
  }

  /**
   * Builds the plain SDIDownloadQueue from Injected. The default downloader depends on this plain
   * queue, not on the download_queue set.
   */
  public static final class ProvideDownloadQueueProvidesAdapter extends ProvidesBinding<SDIDownloadQueue> {
    private Binding<SDICoreModule.Injected> injected;

    private final SDICoreModule module;

    public ProvideDownloadQueueProvidesAdapter(SDICoreModule module) {
      super("uk.co.braratra.android.library.download.SDIDownloadQueue", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideDownloadQueue");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      injected = (Binding<SDICoreModule.Injected>) linker.requestBinding("uk.co.braratra.android.library.dagger.SDICoreModule$Injected", SDICoreModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(injected);
    }

    @Override public SDIDownloadQueue get() {
      return module.provideDownloadQueue(injected.get());
    }
  }

  /**
   * Default download queue element, which has the most inputs of any adapter here: context,
   * logger, database helper, both portals and device state. Creating it may therefore first build
   * Injected (for the logger and the device state) and the whole SDIDbHelper chain.
   */
  public static final class ProvideDefaultDownloadQueueProvidesAdapter extends ProvidesBinding<JDHPrioritisedObject<SDIDownloadQueue>> {
    private Binding<Context> context;

    private Binding<SDLogger> logger;

    private Binding<SDIDbHelper> dbHelper;

    private Binding<SDIDatabaseCacheTrackPortal> cacheTrackPortal;

    private Binding<SDIDatabaseStorageFolderPortal> storageFolderPortal;

    private Binding<SDIDeviceState> deviceState;

    private final SDICoreModule module;

    public ProvideDefaultDownloadQueueProvidesAdapter(SDICoreModule module) {
      super("@javax.inject.Named(value=download_queue)/nz.co.braranex.android.util.JDHPrioritisedObject<uk.co.braratra.android.library.download.SDIDownloadQueue>", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideDefaultDownloadQueue");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      // The unqualified Context is requested, so the module's provideContext result is used, not
      // the application-context key.
      context = (Binding<Context>) linker.requestBinding("android.content.Context", SDICoreModule.class, getClass().getClassLoader());
      logger = (Binding<SDLogger>) linker.requestBinding("uk.co.braratra.playback.logger.SDLogger", SDICoreModule.class, getClass().getClassLoader());
      dbHelper = (Binding<SDIDbHelper>) linker.requestBinding("uk.co.braratra.android.library.eo.SDIDbHelper", SDICoreModule.class, getClass().getClassLoader());
      cacheTrackPortal = (Binding<SDIDatabaseCacheTrackPortal>) linker.requestBinding("uk.co.braratra.android.library.eo.database.portal.SDIDatabaseCacheTrackPortal", SDICoreModule.class, getClass().getClassLoader());
      storageFolderPortal = (Binding<SDIDatabaseStorageFolderPortal>) linker.requestBinding("uk.co.braratra.android.library.eo.database.portal.SDIDatabaseStorageFolderPortal", SDICoreModule.class, getClass().getClassLoader());
      deviceState = (Binding<SDIDeviceState>) linker.requestBinding("uk.co.braratra.android.library.state.SDIDeviceState", SDICoreModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
      getBindings.add(logger);
      getBindings.add(dbHelper);
      getBindings.add(cacheTrackPortal);
      getBindings.add(storageFolderPortal);
      getBindings.add(deviceState);
    }

    @Override public JDHPrioritisedObject<SDIDownloadQueue> get() {
      // Trace on a first call: context, then logger (via Injected), then dbHelper, then the
      // cache-track portal, which builds the storage portal on the way, then the storage portal
      // (now cached), then device state. The six values are passed positionally, so their order
      // must match provideDefaultDownloadQueue's parameters.
      return module.provideDefaultDownloadQueue(context.get(), logger.get(), dbHelper.get(), cacheTrackPortal.get(), storageFolderPortal.get(), deviceState.get());
    }
  }

  /**
   * Builds the plain SDIDownloader from Injected. No adapter in this module depends on it.
   */
  public static final class ProvideDownloaderProvidesAdapter extends ProvidesBinding<SDIDownloader> {
    private Binding<SDICoreModule.Injected> injected;

    private final SDICoreModule module;

    public ProvideDownloaderProvidesAdapter(SDICoreModule module) {
      super("uk.co.braratra.android.library.download.SDIDownloader", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideDownloader");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      injected = (Binding<SDICoreModule.Injected>) linker.requestBinding("uk.co.braratra.android.library.dagger.SDICoreModule$Injected", SDICoreModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(injected);
    }

    @Override public SDIDownloader get() {
      return module.provideDownloader(injected.get());
    }
  }

  /**
   * Contributes a wrapped downloader built from the plain SDIDownloadQueue, the private
   * SharedPreferences and SDLogger. The field named provider holds the queue binding.
   */
  public static final class ProvideDefaultDownloaderProvidesAdapter extends ProvidesBinding<JDHPrioritisedObject<SDIDownloader>> {
    private Binding<SDIDownloadQueue> provider;

    private Binding<SharedPreferences> prefs;

    private Binding<SDLogger> logger;

    private final SDICoreModule module;

    public ProvideDefaultDownloaderProvidesAdapter(SDICoreModule module) {
      super("@javax.inject.Named(value=downloader)/nz.co.braranex.android.util.JDHPrioritisedObject<uk.co.braratra.android.library.download.SDIDownloader>", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideDefaultDownloader");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      // This asks for the plain SDIDownloadQueue, which is built from Injected, not for the
      // default download-queue element.
      provider = (Binding<SDIDownloadQueue>) linker.requestBinding("uk.co.braratra.android.library.download.SDIDownloadQueue", SDICoreModule.class, getClass().getClassLoader());
      prefs = (Binding<SharedPreferences>) linker.requestBinding("@uk.co.braratra.android.library.dagger.InjectPrivateSharedPreferences()/android.content.SharedPreferences", SDICoreModule.class, getClass().getClassLoader());
      logger = (Binding<SDLogger>) linker.requestBinding("uk.co.braratra.playback.logger.SDLogger", SDICoreModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(provider);
      getBindings.add(prefs);
      getBindings.add(logger);
    }

    @Override public JDHPrioritisedObject<SDIDownloader> get() {
      // The first call builds Injected, the plain queue, the private preferences and the logger,
      // in that order, before provideDefaultDownloader runs.
      return module.provideDefaultDownloader(provider.get(), prefs.get(), logger.get());
    }
  }

  /**
   * Builds the plain SDIDatabaseHub from Injected.
   */
  public static final class ProvideDatabaseHubProvidesAdapter extends ProvidesBinding<SDIDatabaseHub> {
    private Binding<SDICoreModule.Injected> injected;

    private final SDICoreModule module;

    public ProvideDatabaseHubProvidesAdapter(SDICoreModule module) {
      super("uk.co.braratra.android.library.datahub.SDIDatabaseHub", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideDatabaseHub");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      injected = (Binding<SDICoreModule.Injected>) linker.requestBinding("uk.co.braratra.android.library.dagger.SDICoreModule$Injected", SDICoreModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(injected);
    }

    @Override public SDIDatabaseHub get() {
      return module.provideDatabaseHub(injected.get());
    }
  }

  /**
   * Contributes a wrapped SDIDatabaseHub to the database_hub set, built only from the unqualified
   * Context.
   */
  public static final class ProvideDefaultDatabaseHubProvidesAdapter extends ProvidesBinding<JDHPrioritisedObject<SDIDatabaseHub>> {
    private Binding<Context> context;

    private final SDICoreModule module;

    public ProvideDefaultDatabaseHubProvidesAdapter(SDICoreModule module) {
      super("@javax.inject.Named(value=database_hub)/nz.co.braranex.android.util.JDHPrioritisedObject<uk.co.braratra.android.library.datahub.SDIDatabaseHub>", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideDefaultDatabaseHub");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("android.content.Context", SDICoreModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
    }

    @Override public JDHPrioritisedObject<SDIDatabaseHub> get() {
      return module.provideDefaultDatabaseHub(context.get());
    }
  }

  /**
   * Builds the plain SDINetworkHub from Injected.
   */
  public static final class ProvideNetworkHubProvidesAdapter extends ProvidesBinding<SDINetworkHub> {
    private Binding<SDICoreModule.Injected> injected;

    private final SDICoreModule module;

    public ProvideNetworkHubProvidesAdapter(SDICoreModule module) {
      super("uk.co.braratra.android.library.datahub.SDINetworkHub", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideNetworkHub");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      injected = (Binding<SDICoreModule.Injected>) linker.requestBinding("uk.co.braratra.android.library.dagger.SDICoreModule$Injected", SDICoreModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(injected);
    }

    @Override public SDINetworkHub get() {
      return module.provideNetworkHub(injected.get());
    }
  }

  /**
   * Contributes a wrapped SDINetworkHub to the network_hub set from the unqualified Context.
   */
  public static final class ProvideDefaultNetworkHubProvidesAdapter extends ProvidesBinding<JDHPrioritisedObject<SDINetworkHub>> {
    private Binding<Context> context;

    private final SDICoreModule module;

    public ProvideDefaultNetworkHubProvidesAdapter(SDICoreModule module) {
      super("@javax.inject.Named(value=network_hub)/nz.co.braranex.android.util.JDHPrioritisedObject<uk.co.braratra.android.library.datahub.SDINetworkHub>", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideDefaultNetworkHub");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("android.content.Context", SDICoreModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
    }

    @Override public JDHPrioritisedObject<SDINetworkHub> get() {
      return module.provideDefaultNetworkHub(context.get());
    }
  }

  /**
   * Builds the plain SDIDataHubCallbacks from Injected.
   */
  public static final class ProvideDataHubCallbacksProvidesAdapter extends ProvidesBinding<SDIDataHubCallbacks> {
    private Binding<SDICoreModule.Injected> injected;

    private final SDICoreModule module;

    public ProvideDataHubCallbacksProvidesAdapter(SDICoreModule module) {
      super("uk.co.braratra.android.library.datahub.SDIDataHubCallbacks", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideDataHubCallbacks");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      injected = (Binding<SDICoreModule.Injected>) linker.requestBinding("uk.co.braratra.android.library.dagger.SDICoreModule$Injected", SDICoreModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(injected);
    }

    @Override public SDIDataHubCallbacks get() {
      return module.provideDataHubCallbacks(injected.get());
    }
  }

  /**
   * Contributes wrapped SDIDataHubCallbacks to the data_hub_callbacks set from the unqualified
   * Context.
   */
  public static final class ProvideDefaultDataHubCallbacksProvidesAdapter extends ProvidesBinding<JDHPrioritisedObject<SDIDataHubCallbacks>> {
    private Binding<Context> context;

    private final SDICoreModule module;

    public ProvideDefaultDataHubCallbacksProvidesAdapter(SDICoreModule module) {
      super("@javax.inject.Named(value=data_hub_callbacks)/nz.co.braranex.android.util.JDHPrioritisedObject<uk.co.braratra.android.library.datahub.SDIDataHubCallbacks>", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideDefaultDataHubCallbacks");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("android.content.Context", SDICoreModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
    }

    @Override public JDHPrioritisedObject<SDIDataHubCallbacks> get() {
      return module.provideDefaultDataHubCallbacks(context.get());
    }
  }

  /**
   * Builds the plain SDIDataHub from Injected.
   */
  public static final class ProvideDataHubProvidesAdapter extends ProvidesBinding<SDIDataHub> {
    private Binding<SDICoreModule.Injected> injected;

    private final SDICoreModule module;

    public ProvideDataHubProvidesAdapter(SDICoreModule module) {
      super("uk.co.braratra.android.library.datahub.SDIDataHub", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideDataHub");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      injected = (Binding<SDICoreModule.Injected>) linker.requestBinding("uk.co.braratra.android.library.dagger.SDICoreModule$Injected", SDICoreModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(injected);
    }

    @Override public SDIDataHub get() {
      return module.provideDataHub(injected.get());
    }
  }

  /**
   * Contributes a wrapped SDIDataHub to the data_hub set from the unqualified Context, the same
   * input each default hub adapter takes.
   */
  public static final class ProvideDefaultDataHubProvidesAdapter extends ProvidesBinding<JDHPrioritisedObject<SDIDataHub>> {
    private Binding<Context> context;

    private final SDICoreModule module;

    public ProvideDefaultDataHubProvidesAdapter(SDICoreModule module) {
      super("@javax.inject.Named(value=data_hub)/nz.co.braranex.android.util.JDHPrioritisedObject<uk.co.braratra.android.library.datahub.SDIDataHub>", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideDefaultDataHub");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("android.content.Context", SDICoreModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
    }

    @Override public JDHPrioritisedObject<SDIDataHub> get() {
      return module.provideDefaultDataHub(context.get());
    }
  }

  /**
   * Builds the plain JobManager from Injected.
   */
  public static final class ProvideJobManagerProvidesAdapter extends ProvidesBinding<JobManager> {
    private Binding<SDICoreModule.Injected> injected;

    private final SDICoreModule module;

    public ProvideJobManagerProvidesAdapter(SDICoreModule module) {
      super("com.birbit.android.jobqueue.JobManager", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideJobManager");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      injected = (Binding<SDICoreModule.Injected>) linker.requestBinding("uk.co.braratra.android.library.dagger.SDICoreModule$Injected", SDICoreModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(injected);
    }

    @Override public JobManager get() {
      return module.provideJobManager(injected.get());
    }
  }

  /**
   * Contributes a wrapped JobManager to the job_manager set from the unqualified Context.
   */
  public static final class ProvideDefaultJobManagerProvidesAdapter extends ProvidesBinding<JDHPrioritisedObject<JobManager>> {
    private Binding<Context> context;

    private final SDICoreModule module;

    public ProvideDefaultJobManagerProvidesAdapter(SDICoreModule module) {
      super("@javax.inject.Named(value=job_manager)/nz.co.braranex.android.util.JDHPrioritisedObject<com.birbit.android.jobqueue.JobManager>", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideDefaultJobManager");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("android.content.Context", SDICoreModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
    }

    @Override public JDHPrioritisedObject<JobManager> get() {
      return module.provideDefaultJobManager(context.get());
    }
  }

  /**
   * Builds the plain JSATicketMaster from Injected.
   */
  public static final class ProvideTicketMasterProvidesAdapter extends ProvidesBinding<JSATicketMaster> {
    private Binding<SDICoreModule.Injected> injected;

    private final SDICoreModule module;

    public ProvideTicketMasterProvidesAdapter(SDICoreModule module) {
      super("nz.co.meldavia.android.ticket.JSATicketMaster", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideTicketMaster");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      injected = (Binding<SDICoreModule.Injected>) linker.requestBinding("uk.co.braratra.android.library.dagger.SDICoreModule$Injected", SDICoreModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(injected);
    }

    @Override public JSATicketMaster get() {
      return module.provideTicketMaster(injected.get());
    }
  }

  /**
   * Contributes a wrapped JSATicketMaster to the ticket_master set. It is the only default that
   * takes the EventBus, so building this element first creates the bus singleton.
   */
  public static final class ProvideDefaultTicketMasterProvidesAdapter extends ProvidesBinding<JDHPrioritisedObject<JSATicketMaster>> {
    private Binding<EventBus> bus;

    private final SDICoreModule module;

    public ProvideDefaultTicketMasterProvidesAdapter(SDICoreModule module) {
      super("@javax.inject.Named(value=ticket_master)/nz.co.braranex.android.util.JDHPrioritisedObject<nz.co.meldavia.android.ticket.JSATicketMaster>", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideDefaultTicketMaster");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      bus = (Binding<EventBus>) linker.requestBinding("de.greenrobot.event.EventBus", SDICoreModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(bus);
    }

    @Override public JDHPrioritisedObject<JSATicketMaster> get() {
      return module.provideDefaultTicketMaster(bus.get());
    }
  }

  /**
   * Provides the EventBus with no graph inputs. The default ticket master is the only adapter here
   * that depends on it.
   */
  public static final class ProvideEventBusProvidesAdapter extends ProvidesBinding<EventBus> {
    private final SDICoreModule module;

    public ProvideEventBusProvidesAdapter(SDICoreModule module) {
      super("de.greenrobot.event.EventBus", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideEventBus");
      this.module = module;
      setLibrary(true);
    }

    @Override public EventBus get() {
      return module.provideEventBus();
    }
  }

  public static final class ProvideApplicationContextProvidesAdapter extends ProvidesBinding<Context> {
    private final SDICoreModule module;

    public ProvideApplicationContextProvidesAdapter(SDICoreModule module) {
      super("@nz.co.braranex.android.qualifiers.InjectApplicationContext()/android.content.Context", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideApplicationContext");
      this.module = module;
      setLibrary(true);
    }

    @Override public Context get() {
      return module.provideApplicationContext();
    }
  }

  /**
   * Provides the unqualified Context that the default download queue, the default hubs and the
   * default job manager all receive. Being a singleton, each of them gets the same object.
   */
  public static final class ProvideContextProvidesAdapter extends ProvidesBinding<Context> {
    private final SDICoreModule module;

    public ProvideContextProvidesAdapter(SDICoreModule module) {
      super("android.content.Context", true, "uk.co.braratra.android.library.dagger.SDICoreModule", "provideContext");
      this.module = module;
      setLibrary(true);
    }

    @Override public Context get() {
      return module.provideContext();
    }
  }
}
