/*
 * Supplies Dagger with a binding that builds SDITransferPlaylistService objects and fills their
 * six injected fields. attach resolves one dependency binding per field through the Linker.
 * getDependencies reports those bindings so the graph can check them. get constructs a service and
 * hands it to injectMembers, which copies each dependency's current value into the matching field.
 * attach must run before get or injectMembers, because until then every field binding is null.
 */
package uk.co.braratra.android.library.service.remoteservice;

import com.android.volley.toolbox.ImageLoader;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.portal.SDIPlaylistPortal;
import uk.co.braratra.android.library.stream.SDIMediaServer;

/**
 * {@link Binding} for the {@link SDITransferPlaylistService} for injection.
 *
 */
public final class SDITransferPlaylistService$$InjectAdapter extends Binding<SDITransferPlaylistService>
{
    /**
     * One binding per injected field of the service; each stays null until attach resolves it.
     */
    private Binding<SDIRemoteControl> sRemoteControl;
    private Binding<SDIApplicationModel> mModel;
    private Binding<SDIMediaServer> mMediaServer;
    private Binding<SDIPlaylistPortal> mPlaylistPortal;
    private Binding<ImageLoader> mImageLoader;
    private Binding<SDIDbHelper> mDbHelper;

    public SDITransferPlaylistService$$InjectAdapter()
    {
        // Registers both the provision key and the members-injection key for the class. The false
        // argument makes this a non-singleton binding, so each get() returns a new service.
        super("uk.co.braratra.android.library.service.remoteservice.SDITransferPlaylistService", "members/uk.co.braratra.android.library.service.remoteservice.SDITransferPlaylistService", false, SDITransferPlaylistService.class);
    }

    /**
     * Links all dependencies for this Binding.
     *
     * @param theLinker Linker
     */
    @Override
    public void attach(Linker theLinker)
    {
        // The gear field is looked up under a key carrying the Named qualifier, matching its
        // @Named("gear") annotation; the other five keys are bare class names. Each request passes
        // the service class as the requesting type.
        sRemoteControl = (Binding<SDIRemoteControl>) theLinker.requestBinding(
                "@javax.inject.Named(value=gear)/uk.co.braratra.android.library.service.remoteservice.SDIRemoteControl", SDITransferPlaylistService.class, getClass().getClassLoader());
        mModel = (Binding<SDIApplicationModel>) theLinker.requestBinding(
                "uk.co.braratra.android.library.SDIApplicationModel", SDITransferPlaylistService.class, getClass().getClassLoader());
        mMediaServer = (Binding<SDIMediaServer>) theLinker.requestBinding(
                "uk.co.braratra.android.library.stream.SDIMediaServer", SDITransferPlaylistService.class, getClass().getClassLoader());
        mPlaylistPortal = (Binding<SDIPlaylistPortal>) theLinker.requestBinding(
                "uk.co.braratra.android.library.eo.portal.SDIPlaylistPortal", SDITransferPlaylistService.class, getClass().getClassLoader());
        mImageLoader = (Binding<ImageLoader>) theLinker.requestBinding(
                "com.android.volley.toolbox.ImageLoader", SDITransferPlaylistService.class, getClass().getClassLoader());
        mDbHelper = (Binding<SDIDbHelper>) theLinker.requestBinding(
                "uk.co.braratra.android.library.eo.SDIDbHelper", SDITransferPlaylistService.class, getClass().getClassLoader());
    }

    /**
     * Adds our dependencies to the set of known bindings.
     *
     * @param theBindings known bindings
     * @param theInjectMembersBindings known members bindings
     */
    @Override
    public void getDependencies(Set<Binding<?>> theBindings, Set<Binding<?>> theInjectMembersBindings)
    {
        // All six go into the members-injection set and not theBindings, since the dependencies
        // reach the service through fields rather than constructor parameters.
        theInjectMembersBindings.add(sRemoteControl);
        theInjectMembersBindings.add(mModel);
        theInjectMembersBindings.add(mMediaServer);
        theInjectMembersBindings.add(mPlaylistPortal);
        theInjectMembersBindings.add(mImageLoader);
        theInjectMembersBindings.add(mDbHelper);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SDITransferPlaylistService get()
    {
        // Uses the public no-argument constructor, then fills the fields in a separate step.
        final SDITransferPlaylistService aInstance = new SDITransferPlaylistService();

        injectMembers(aInstance);

        return aInstance;
    }

    /**
     * Injects all the dependencies into the given instance.
     *
     * @param theMembers SDITransferPlaylistService to inject
     */
    @Override
    public void injectMembers(SDITransferPlaylistService theMembers)
    {
        // Each field takes the value its dependency binding yields at this moment. The direct
        // assignments need the service fields to be non-private.
        theMembers.sRemoteControl = sRemoteControl.get();
        theMembers.mModel = mModel.get();
        theMembers.mMediaServer = mMediaServer.get();
        theMembers.mPlaylistPortal = mPlaylistPortal.get();
        theMembers.mImageLoader = mImageLoader.get();
        theMembers.mDbHelper = mDbHelper.get();
    }
}
