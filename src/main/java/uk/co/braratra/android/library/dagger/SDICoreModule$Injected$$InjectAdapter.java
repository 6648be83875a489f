/*
 * Builds SDICoreModule.Injected objects and fills their fourteen fields, each a Lazy wrapper
 * around a set of JDHPrioritisedObject entries chosen by a @Named qualifier (one wraps a Provider
 * of such a set). attach asks the linker for one binding per field, and getDependencies hands
 * those bindings to the graph as members dependencies. get creates a fresh instance and passes it
 * to injectMembers, which copies each binding's value into the matching field. attach must have
 * run before get or injectMembers, since both read binding fields that are null until then.
 * Because each field holds a Lazy wrapper, no set is built during injection.
 */
package uk.co.braratra.android.library.dagger;

import com.birbit.android.jobqueue.JobManager;

import dagger.Lazy;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.braranex.android.util.JDHPrioritisedObject;
import nz.co.meldavia.android.log.JSALogger;
import nz.co.meldavia.android.model.JSAModel;
import nz.co.meldavia.android.ticket.JSATicketMaster;

import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.datahub.SDIDataHub;
import uk.co.braratra.android.library.datahub.SDIDataHubCallbacks;
import uk.co.braratra.android.library.datahub.SDIDatabaseHub;
import uk.co.braratra.android.library.datahub.SDINetworkHub;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.download.SDIDownloader;
import uk.co.braratra.android.library.state.SDIDeviceState;
import uk.co.braratra.commons.util.SCMServerUtil;
import uk.co.braratra.playback.logger.SDLogger;

/**
 * A binding to support construction and field injection of {@link SDICoreModule.Injected}.
 *
 * @see SDICoreModule.Injected
 */
public final class SDICoreModule$Injected$$InjectAdapter extends Binding<SDICoreModule.Injected> {
    /**
     * These binding fields are assigned only in attach. Each holds the graph's binding for the
     * same-named field of Injected, and its declared type must match the key string requested for
     * it.
     */
    private Binding<Lazy<Set<JDHPrioritisedObject<JSAModel>>>> mApplicationModelRoot;
    private Binding<Lazy<Set<JDHPrioritisedObject<SDIRuntimeConfig>>>> mRuntimeConfig;
    private Binding<Lazy<Set<JDHPrioritisedObject<SDIDataHub>>>> mDataHub;
    private Binding<Lazy<Set<JDHPrioritisedObject<SDIDataHubCallbacks>>>> mDataHubCallbacks;
    private Binding<Lazy<Set<JDHPrioritisedObject<SDINetworkHub>>>> mNetworkHub;
    private Binding<Lazy<Set<JDHPrioritisedObject<SDIDatabaseHub>>>> mDatabaseHub;
    private Binding<Lazy<Set<JDHPrioritisedObject<SDIDownloader>>>> mDownloader;
    private Binding<Lazy<Set<JDHPrioritisedObject<SDIDownloadQueue>>>> mDownloadQueue;
    /**
     * Unlike the others, this one wraps a Provider. The Lazy keeps the Provider, but each
     * Provider.get asks the binding again, so the set can differ between calls unless that binding
     * is a singleton.
     */
    private Binding<Lazy<Provider<Set<JDHPrioritisedObject<SCMServerUtil.OauthConsumer>>>>> mOauthConsumer;
    private Binding<Lazy<Set<JDHPrioritisedObject<SDLogger>>>> mSDLogger;
    private Binding<Lazy<Set<JDHPrioritisedObject<JSALogger>>>> mJSALogger;
    private Binding<Lazy<Set<JDHPrioritisedObject<SDIDeviceState>>>> mDeviceState;
    private Binding<Lazy<Set<JDHPrioritisedObject<JSATicketMaster>>>> mTicketMaster;
    /**
     * To add a field, add a binding field here, a requestBinding in attach, an entry in
     * getDependencies and an assignment in injectMembers.
     */
    private Binding<Lazy<Set<JDHPrioritisedObject<JobManager>>>> mJobManager;

    public SDICoreModule$Injected$$InjectAdapter() {
        // Both a provide key and a members key are given, so the graph can construct Injected as
        // well as inject an existing instance. false marks the binding as not singleton, so each
        // get returns a new object.
        super("uk.co.braratra.android.library.dagger.SDICoreModule$Injected",
                "members/uk.co.braratra.android.library.dagger.SDICoreModule$Injected", false,
                SDICoreModule.Injected.class);
    }

    /**
     * Links to members' dependencies
     */
    @Override
    public void attach(Linker linker) {
        // Each key is the @Named qualifier, a slash, then the full generic type with dagger.Lazy
        // outermost. The linker resolves the Lazy wrapper itself, so a module must contribute this
        // qualifier with the inner Set type spelled identically, or the lookup fails.
        mApplicationModelRoot = (Binding<Lazy<Set<JDHPrioritisedObject<JSAModel>>>>) linker.requestBinding(
                "@javax.inject.Named(value=application_model_root)/dagger.Lazy<java.util.Set<nz.co.braranex.android.util.JDHPrioritisedObject<nz.co.meldavia.android.model.JSAModel>>>",
                SDICoreModule.Injected.class,
                this.getClass().getClassLoader());

        // SDICoreModule.Injected.class is passed on every call as the requiredBy argument, naming
        // the class that needs the binding.
        mRuntimeConfig = (Binding<Lazy<Set<JDHPrioritisedObject<SDIRuntimeConfig>>>>) linker.requestBinding(
                "@javax.inject.Named(value=runtime_config)/dagger.Lazy<java.util.Set<nz.co.braranex.android.util.JDHPrioritisedObject<uk.co.braratra.android.library.config.SDIRuntimeConfig>>>",
                SDICoreModule.Injected.class,
                this.getClass().getClassLoader());

        mDataHub = (Binding<Lazy<Set<JDHPrioritisedObject<SDIDataHub>>>>) linker.requestBinding(
                "@javax.inject.Named(value=data_hub)/dagger.Lazy<java.util.Set<nz.co.braranex.android.util.JDHPrioritisedObject<uk.co.braratra.android.library.datahub.SDIDataHub>>>",
                SDICoreModule.Injected.class,
                this.getClass().getClassLoader());

        mDataHubCallbacks = (Binding<Lazy<Set<JDHPrioritisedObject<SDIDataHubCallbacks>>>>) linker.requestBinding(
                "@javax.inject.Named(value=data_hub_callbacks)/dagger.Lazy<java.util.Set<nz.co.braranex.android.util.JDHPrioritisedObject<uk.co.braratra.android.library.datahub.SDIDataHubCallbacks>>>",
                SDICoreModule.Injected.class,
                this.getClass().getClassLoader());

        mNetworkHub = (Binding<Lazy<Set<JDHPrioritisedObject<SDINetworkHub>>>>) linker.requestBinding(
                "@javax.inject.Named(value=network_hub)/dagger.Lazy<java.util.Set<nz.co.braranex.android.util.JDHPrioritisedObject<uk.co.braratra.android.library.datahub.SDINetworkHub>>>",
                SDICoreModule.Injected.class,
                this.getClass().getClassLoader());

        mDatabaseHub = (Binding<Lazy<Set<JDHPrioritisedObject<SDIDatabaseHub>>>>) linker.requestBinding(
                "@javax.inject.Named(value=database_hub)/dagger.Lazy<java.util.Set<nz.co.braranex.android.util.JDHPrioritisedObject<uk.co.braratra.android.library.datahub.SDIDatabaseHub>>>",
                SDICoreModule.Injected.class,
                this.getClass().getClassLoader());

        mDownloader = (Binding<Lazy<Set<JDHPrioritisedObject<SDIDownloader>>>>) linker.requestBinding(
                "@javax.inject.Named(value=downloader)/dagger.Lazy<java.util.Set<nz.co.braranex.android.util.JDHPrioritisedObject<uk.co.braratra.android.library.download.SDIDownloader>>>",
                SDICoreModule.Injected.class,
                this.getClass().getClassLoader());

        mDownloadQueue = (Binding<Lazy<Set<JDHPrioritisedObject<SDIDownloadQueue>>>>) linker.requestBinding(
                "@javax.inject.Named(value=download_queue)/dagger.Lazy<java.util.Set<nz.co.braranex.android.util.JDHPrioritisedObject<uk.co.braratra.android.library.download.SDIDownloadQueue>>>",
                SDICoreModule.Injected.class,
                this.getClass().getClassLoader());

        // This key nests Provider inside Lazy and writes the nested class as
        // SCMServerUtil$OauthConsumer, its binary name with a dollar sign, not a dot.
        mOauthConsumer = (Binding<Lazy<Provider<Set<JDHPrioritisedObject<SCMServerUtil.OauthConsumer>>>>>) linker.requestBinding(
                "@javax.inject.Named(value=oauth_consumer)/dagger.Lazy<javax.inject.Provider<java.util.Set<nz.co.braranex.android.util.JDHPrioritisedObject<uk.co.braratra.commons.util.SCMServerUtil$OauthConsumer>>>>",
                SDICoreModule.Injected.class,
                this.getClass().getClassLoader());

        mSDLogger = (Binding<Lazy<Set<JDHPrioritisedObject<SDLogger>>>>) linker.requestBinding(
                "@javax.inject.Named(value=sd_logger)/dagger.Lazy<java.util.Set<nz.co.braranex.android.util.JDHPrioritisedObject<uk.co.braratra.playback.logger.SDLogger>>>",
                SDICoreModule.Injected.class,
                this.getClass().getClassLoader());

        mJSALogger = (Binding<Lazy<Set<JDHPrioritisedObject<JSALogger>>>>) linker.requestBinding(
                "@javax.inject.Named(value=jsa_logger)/dagger.Lazy<java.util.Set<nz.co.braranex.android.util.JDHPrioritisedObject<nz.co.meldavia.android.log.JSALogger>>>",
                SDICoreModule.Injected.class,
                this.getClass().getClassLoader());

        mDeviceState = (Binding<Lazy<Set<JDHPrioritisedObject<SDIDeviceState>>>>) linker.requestBinding(
                "@javax.inject.Named(value=device_state)/dagger.Lazy<java.util.Set<nz.co.braranex.android.util.JDHPrioritisedObject<uk.co.braratra.android.library.state.SDIDeviceState>>>",
                SDICoreModule.Injected.class,
                this.getClass().getClassLoader());

        mTicketMaster = (Binding<Lazy<Set<JDHPrioritisedObject<JSATicketMaster>>>>) linker.requestBinding(
                "@javax.inject.Named(value=ticket_master)/dagger.Lazy<java.util.Set<nz.co.braranex.android.util.JDHPrioritisedObject<nz.co.meldavia.android.ticket.JSATicketMaster>>>",
                SDICoreModule.Injected.class,
                this.getClass().getClassLoader());

        mJobManager = (Binding<Lazy<Set<JDHPrioritisedObject<JobManager>>>>) linker.requestBinding(
                "@javax.inject.Named(value=job_manager)/dagger.Lazy<java.util.Set<nz.co.braranex.android.util.JDHPrioritisedObject<com.birbit.android.jobqueue.JobManager>>>",
                SDICoreModule.Injected.class,
                this.getClass().getClassLoader());
    }

    /**
     * Adds the member bindings to the injected-members dependency set.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every field binding goes into injectMembersBindings and none into getBindings, because
        // the constructor used in get takes no arguments and all values reach the object through
        // its fields.
        injectMembersBindings.add(this.mApplicationModelRoot);
        injectMembersBindings.add(this.mRuntimeConfig);
        injectMembersBindings.add(this.mDataHub);
        injectMembersBindings.add(this.mDataHubCallbacks);
        injectMembersBindings.add(this.mNetworkHub);
        injectMembersBindings.add(this.mDatabaseHub);
        injectMembersBindings.add(this.mDownloader);
        injectMembersBindings.add(this.mDownloadQueue);
        injectMembersBindings.add(this.mOauthConsumer);
        injectMembersBindings.add(this.mSDLogger);
        injectMembersBindings.add(this.mJSALogger);
        injectMembersBindings.add(this.mDeviceState);
        injectMembersBindings.add(this.mTicketMaster);
        injectMembersBindings.add(this.mJobManager);
    }

    /**
     * Creates a new instance and injects its members.
     */
    @Override
    public SDICoreModule.Injected get() {
        // new Injected() uses the no-argument constructor, and injectMembers then fills the
        // fields, so the returned object is fully injected; two calls give two distinct objects.
        SDICoreModule.Injected result = new SDICoreModule.Injected();
        injectMembers(result);
        return result;
    }

    /**
     * Called to inject dependencies into {@code object},
     * an instance of this binding's type.
     */
    @Override
    public void injectMembers(SDICoreModule.Injected object) {
        // Field order here matches attach but carries no meaning. Each assignment only stores a
        // Lazy wrapper, so no set is created here and no field depends on another.
        object.mApplicationModelRoot = this.mApplicationModelRoot.get();
        object.mRuntimeConfig = this.mRuntimeConfig.get();
        object.mDataHub = this.mDataHub.get();
        object.mDataHubCallbacks = this.mDataHubCallbacks.get();
        object.mNetworkHub = this.mNetworkHub.get();
        object.mDatabaseHub = this.mDatabaseHub.get();
        object.mDownloader = this.mDownloader.get();
        object.mDownloadQueue = this.mDownloadQueue.get();
        // This stores the Lazy around the Provider; calling get on it returns the Provider, not
        // the set.
        object.mOauthConsumer = this.mOauthConsumer.get();
        object.mSDLogger = this.mSDLogger.get();
        object.mJSALogger = this.mJSALogger.get();
        object.mDeviceState = this.mDeviceState.get();
        object.mTicketMaster = this.mTicketMaster.get();
        object.mJobManager = this.mJobManager.get();
    }
}
