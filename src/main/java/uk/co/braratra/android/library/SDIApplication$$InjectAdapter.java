/*
 * Dagger binding that fills the @Inject fields of an already created SDIApplication. attach asks
 * the Linker for one Binding per injected field and keeps each in the field of the same name.
 * getDependencies reports all of them, plus the superclass binding, so the graph can check them.
 * injectMembers then reads each binding and assigns the value to the target object, then lets the
 * superclass binding fill the fields JDHDaggerApplication declares. attach must run before
 * getDependencies or injectMembers, because every Binding field is null until then. Keys follow
 * Dagger's string form: a plain class name, "@Qualifier()/" for qualifiers, angle brackets for
 * Lazy and Provider, "$" for nested types and "members/" for members-only injection.
 */
package uk.co.braratra.android.library;

import android.content.SharedPreferences;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.KeyEvent;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.Lazy;
import dagger.internal.Binding;
import dagger.internal.Linker;

import de.greenrobot.event.EventBus;

import java.util.Set;

import javax.inject.Provider;

import nz.co.braranex.android.application.JDHDaggerApplication;
import nz.co.meldavia.android.os.JSAMemoryBundleManager;

import org.simpleframework.xml.Serializer;

import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.datahub.SDIDataHub;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.download.SDIDownloader;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher;
import uk.co.braratra.android.library.eo.database.job.playlist.launcher.SDIDatabasePlaylistJobLauncher;
import uk.co.braratra.android.library.eo.database.launcher.SDIDatabaseJobLauncher;
import uk.co.braratra.android.library.imageloader.SDIImageLoader;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.state.SDIDeviceState;
import uk.co.braratra.android.library.stream.SDIMediaServer;
import uk.co.braratra.android.library.stream.SDIStreamService;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * Binding that can only inject members. It never constructs SDIApplication, which fits an
 * Application object the platform creates itself.
 */
public final class SDIApplication$$InjectAdapter extends Binding<SDIApplication> {

  /**
   * Each Binding field mirrors the SDIApplication field with the same name and type. All of them
   * stay null until attach has run.
   */
  private Binding<SDIStreamService> mStreamService;

  private Binding<SDIMediaServer> mMediaServer;

  private Binding<RequestQueue> mVolleyRequestQueue;

  private Binding<ImageLoader> mVolleyImageLoader;

  private Binding<SDIImageLoader> mLegacyImageLoader;

  private Binding<JSAMemoryBundleManager> mMemoryBundleManager;

  private Binding<SDIRuntimeConfig> mRuntimeConfig;

  private Binding<ObjectMapper> mObjectMapper;

  private Binding<org.simpleframework.xml.Serializer> mSerializer;

  private Binding<SDIAnalyticsUtil.AnalyticsTracker> mAnalyticsTracker;

  private Binding<SDIPlayerServiceLauncher> mPlayerServiceLauncher;

  private Binding<SDIDatabaseJobLauncher> mDatabaseJobLauncher;

  private Binding<SDIDatabasePlaylistJobLauncher> mDatabasePlaylistJobLauncher;

  private Binding<SDIApplicationJobLauncher> mApplicationJobLauncher;

  private Binding<SDIDbHelper> mDbHelper;

  /**
   * Keyed as dagger.Lazy, so get() yields a Lazy wrapper, not an SDIDataHub. The hub is only built
   * when that wrapper's get() is first called.
   */
  private Binding<Lazy<SDIDataHub>> mDataHub;

  private Binding<SDIApplicationModel> mApplicationModel;

  /**
   * This field and the next share the type SharedPreferences and differ only by the qualifier in
   * their keys. Swapping the two keys would swap the public and private stores.
   */
  private Binding<SharedPreferences> mPublicSharedPreferences;

  private Binding<SharedPreferences> mPrivateSharedPreferences;

  /**
   * get() yields a Provider, not an OauthConsumer. The application then asks the graph again on
   * each Provider.get().
   */
  private Binding<Provider<SCMServerUtil.OauthConsumer>> mOauthConsumer;

  private Binding<MediaRouteSelector> mMediaRouteSelector;

  private Binding<MediaRouter.Callback> mMediaRouterCallback;

  private Binding<KeyEvent.Callback> mGlobalKeyEventCallback;

  private Binding<Lazy<SDIDownloader>> mDownloader;

  private Binding<Lazy<SDIDownloadQueue>> mDownloadQueue;

  private Binding<Lazy<SDIDeviceState>> mDeviceState;

  private Binding<Lazy<EventBus>> mEventBus;

  private Binding<JDHDaggerApplication> supertype;

  public SDIApplication$$InjectAdapter() {
    // The provide key is null because this binding only injects members. The "members/" key is how
    // the graph finds it, false marks it as not a singleton, and SDIApplication.class is reported
    // as the requester when resolution fails.
    super(null, "members/uk.co.braratra.android.library.SDIApplication", false, SDIApplication.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each request passes SDIApplication.class as the requester and this adapter's class loader
    // for looking up other adapters. The cast is unchecked, so the key string alone must match the
    // declared type.
    mStreamService = (Binding<SDIStreamService>) linker.requestBinding("uk.co.braratra.android.library.stream.SDIStreamService", SDIApplication.class, getClass().getClassLoader());
    mMediaServer = (Binding<SDIMediaServer>) linker.requestBinding("uk.co.braratra.android.library.stream.SDIMediaServer", SDIApplication.class, getClass().getClassLoader());
    mVolleyRequestQueue = (Binding<RequestQueue>) linker.requestBinding("com.android.volley.RequestQueue", SDIApplication.class, getClass().getClassLoader());
    mVolleyImageLoader = (Binding<ImageLoader>) linker.requestBinding("com.android.volley.toolbox.ImageLoader", SDIApplication.class, getClass().getClassLoader());
    mLegacyImageLoader = (Binding<SDIImageLoader>) linker.requestBinding("uk.co.braratra.android.library.imageloader.SDIImageLoader", SDIApplication.class, getClass().getClassLoader());
    mMemoryBundleManager = (Binding<JSAMemoryBundleManager>) linker.requestBinding("nz.co.meldavia.android.os.JSAMemoryBundleManager", SDIApplication.class, getClass().getClassLoader());
    mRuntimeConfig = (Binding<SDIRuntimeConfig>) linker.requestBinding("uk.co.braratra.android.library.config.SDIRuntimeConfig", SDIApplication.class, getClass().getClassLoader());
    mObjectMapper = (Binding<ObjectMapper>) linker.requestBinding("com.fasterxml.jackson.databind.ObjectMapper", SDIApplication.class, getClass().getClassLoader());
    mSerializer = (Binding<org.simpleframework.xml.Serializer>) linker.requestBinding("org.simpleframework.xml.Serializer", SDIApplication.class, getClass().getClassLoader());
    mAnalyticsTracker = (Binding<SDIAnalyticsUtil.AnalyticsTracker>) linker.requestBinding("uk.co.braratra.android.library.util.SDIAnalyticsUtil$AnalyticsTracker", SDIApplication.class, getClass().getClassLoader());
    mPlayerServiceLauncher = (Binding<SDIPlayerServiceLauncher>) linker.requestBinding("uk.co.braratra.android.library.service.SDIPlayerServiceLauncher", SDIApplication.class, getClass().getClassLoader());
    mDatabaseJobLauncher = (Binding<SDIDatabaseJobLauncher>) linker.requestBinding("uk.co.braratra.android.library.eo.database.launcher.SDIDatabaseJobLauncher", SDIApplication.class, getClass().getClassLoader());
    mDatabasePlaylistJobLauncher = (Binding<SDIDatabasePlaylistJobLauncher>) linker.requestBinding("uk.co.braratra.android.library.eo.database.job.playlist.launcher.SDIDatabasePlaylistJobLauncher", SDIApplication.class, getClass().getClassLoader());
    mApplicationJobLauncher = (Binding<SDIApplicationJobLauncher>) linker.requestBinding("uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher", SDIApplication.class, getClass().getClassLoader());
    mDbHelper = (Binding<SDIDbHelper>) linker.requestBinding("uk.co.braratra.android.library.eo.SDIDbHelper", SDIApplication.class, getClass().getClassLoader());
    // Lazy<T> is requested as its own key, and the graph wraps the T binding behind it.
    mDataHub = (Binding<Lazy<SDIDataHub>>) linker.requestBinding("dagger.Lazy<uk.co.braratra.android.library.datahub.SDIDataHub>", SDIApplication.class, getClass().getClassLoader());
    mApplicationModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIApplication.class, getClass().getClassLoader());
    // A qualified key. The annotation's full name plus "()/" comes before the type, so only a
    // binding with the InjectPublicSharedPreferences qualifier matches.
    mPublicSharedPreferences = (Binding<SharedPreferences>) linker.requestBinding("@uk.co.braratra.android.library.dagger.InjectPublicSharedPreferences()/android.content.SharedPreferences", SDIApplication.class, getClass().getClassLoader());
    mPrivateSharedPreferences = (Binding<SharedPreferences>) linker.requestBinding("@uk.co.braratra.android.library.dagger.InjectPrivateSharedPreferences()/android.content.SharedPreferences", SDIApplication.class, getClass().getClassLoader());
    mOauthConsumer = (Binding<Provider<SCMServerUtil.OauthConsumer>>) linker.requestBinding("javax.inject.Provider<uk.co.braratra.commons.util.SCMServerUtil$OauthConsumer>", SDIApplication.class, getClass().getClassLoader());
    mMediaRouteSelector = (Binding<MediaRouteSelector>) linker.requestBinding("android.support.v7.media.MediaRouteSelector", SDIApplication.class, getClass().getClassLoader());
    mMediaRouterCallback = (Binding<MediaRouter.Callback>) linker.requestBinding("android.support.v7.media.MediaRouter$Callback", SDIApplication.class, getClass().getClassLoader());
    mGlobalKeyEventCallback = (Binding<KeyEvent.Callback>) linker.requestBinding("android.view.KeyEvent$Callback", SDIApplication.class, getClass().getClassLoader());
    mDownloader = (Binding<Lazy<SDIDownloader>>) linker.requestBinding("dagger.Lazy<uk.co.braratra.android.library.download.SDIDownloader>", SDIApplication.class, getClass().getClassLoader());
    mDownloadQueue = (Binding<Lazy<SDIDownloadQueue>>) linker.requestBinding("dagger.Lazy<uk.co.braratra.android.library.download.SDIDownloadQueue>", SDIApplication.class, getClass().getClassLoader());
    mDeviceState = (Binding<Lazy<SDIDeviceState>>) linker.requestBinding("dagger.Lazy<uk.co.braratra.android.library.state.SDIDeviceState>", SDIApplication.class, getClass().getClassLoader());
    mEventBus = (Binding<Lazy<EventBus>>) linker.requestBinding("dagger.Lazy<de.greenrobot.event.EventBus>", SDIApplication.class, getClass().getClassLoader());
    // The two extra arguments differ from the other requests. false lets JDHDaggerApplication have
    // no injectable members without an error, and true marks the binding as library-level, so the
    // graph does not report it if unused.
    supertype = (Binding<JDHDaggerApplication>) linker.requestBinding("members/nz.co.braranex.android.application.JDHDaggerApplication", SDIApplication.class, getClass().getClassLoader(), false, true);
  }

  /**
   * getBindings is left untouched because there is no constructor or provider method. Every
   * dependency, including the superclass binding, counts as a members-injection dependency.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mStreamService);
    injectMembersBindings.add(mMediaServer);
    injectMembersBindings.add(mVolleyRequestQueue);
    injectMembersBindings.add(mVolleyImageLoader);
    injectMembersBindings.add(mLegacyImageLoader);
    injectMembersBindings.add(mMemoryBundleManager);
    injectMembersBindings.add(mRuntimeConfig);
    injectMembersBindings.add(mObjectMapper);
    injectMembersBindings.add(mSerializer);
    injectMembersBindings.add(mAnalyticsTracker);
    injectMembersBindings.add(mPlayerServiceLauncher);
    injectMembersBindings.add(mDatabaseJobLauncher);
    injectMembersBindings.add(mDatabasePlaylistJobLauncher);
    injectMembersBindings.add(mApplicationJobLauncher);
    injectMembersBindings.add(mDbHelper);
    injectMembersBindings.add(mDataHub);
    injectMembersBindings.add(mApplicationModel);
    injectMembersBindings.add(mPublicSharedPreferences);
    injectMembersBindings.add(mPrivateSharedPreferences);
    injectMembersBindings.add(mOauthConsumer);
    injectMembersBindings.add(mMediaRouteSelector);
    injectMembersBindings.add(mMediaRouterCallback);
    injectMembersBindings.add(mGlobalKeyEventCallback);
    injectMembersBindings.add(mDownloader);
    injectMembersBindings.add(mDownloadQueue);
    injectMembersBindings.add(mDeviceState);
    injectMembersBindings.add(mEventBus);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(SDIApplication object) {
    // Each get() may build its object at this moment, in the order listed. A provider that itself
    // reads SDIApplication static accessors would therefore see only the fields assigned above it.
    object.mStreamService = mStreamService.get();
    object.mMediaServer = mMediaServer.get();
    object.mVolleyRequestQueue = mVolleyRequestQueue.get();
    object.mVolleyImageLoader = mVolleyImageLoader.get();
    object.mLegacyImageLoader = mLegacyImageLoader.get();
    object.mMemoryBundleManager = mMemoryBundleManager.get();
    object.mRuntimeConfig = mRuntimeConfig.get();
    object.mObjectMapper = mObjectMapper.get();
    object.mSerializer = mSerializer.get();
    object.mAnalyticsTracker = mAnalyticsTracker.get();
    object.mPlayerServiceLauncher = mPlayerServiceLauncher.get();
    object.mDatabaseJobLauncher = mDatabaseJobLauncher.get();
    object.mDatabasePlaylistJobLauncher = mDatabasePlaylistJobLauncher.get();
    object.mApplicationJobLauncher = mApplicationJobLauncher.get();
    object.mDbHelper = mDbHelper.get();
    // Assigns the Lazy wrapper. The SDIDataHub behind it is not created here.
    object.mDataHub = mDataHub.get();
    object.mApplicationModel = mApplicationModel.get();
    object.mPublicSharedPreferences = mPublicSharedPreferences.get();
    object.mPrivateSharedPreferences = mPrivateSharedPreferences.get();
    // Stores the Provider itself, so the application can ask for a fresh OauthConsumer per use.
    object.mOauthConsumer = mOauthConsumer.get();
    object.mMediaRouteSelector = mMediaRouteSelector.get();
    object.mMediaRouterCallback = mMediaRouterCallback.get();
    object.mGlobalKeyEventCallback = mGlobalKeyEventCallback.get();
    object.mDownloader = mDownloader.get();
    object.mDownloadQueue = mDownloadQueue.get();
    object.mDeviceState = mDeviceState.get();
    object.mEventBus = mEventBus.get();
    // Superclass fields are injected last, after all SDIApplication fields are set.
    supertype.injectMembers(object);
  }

}
