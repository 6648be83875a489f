/*
 * Builds a SDIGear2RemoteControlService and fills its injected fields for the dependency graph.
 * attach must run before get or injectMembers, because it resolves the four bindings those methods
 * read. getDependencies reports all four as members-injection dependencies. get creates the
 * service with its no-arg constructor and hands it to injectMembers, which copies in the model,
 * the named remote control and the launcher, then lets the SAAgent binding inject the parent's own
 * members.
 */
package uk.co.braratra.android.library.service.remoteservice.gear2;

import com.samsung.android.sdk.accessory.SAAgent;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.service.remoteservice.SDIRemoteControl;

public final class SDIGear2RemoteControlService$$InjectAdapter extends Binding<SDIGear2RemoteControlService> {
    private Binding<SDIApplicationModel> sModel;
    private Binding<SDIRemoteControl> sRemoteControl;
    private Binding<SDIPlayerServiceLauncher> mPlayerServiceLauncher;
    private Binding<SAAgent> supertype;

    public SDIGear2RemoteControlService$$InjectAdapter() {
        // In Dagger 1 the arguments are the provide key, the members key, whether the binding is a
        // singleton (false here), and the class that requires it.
        super("uk.co.braratra.android.library.service.remoteservice.gear2.SDIGear2RemoteControlService", "members/uk.co.braratra.android.library.service.remoteservice.gear2.SDIGear2RemoteControlService", false, SDIGear2RemoteControlService.class);
    }

    /**
     * Used internally link bindings/provides together.
     */
    @Override
    public void attach(Linker linker) {
        sModel = (Binding<SDIApplicationModel>)linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIGear2RemoteControlService.class, getClass().getClassLoader());
        // The key carries the Named("gear") qualifier, so it only matches an SDIRemoteControl
        // provided under that same name, not an unqualified one.
        sRemoteControl = (Binding<SDIRemoteControl>)linker.requestBinding("@javax.inject.Named(value=gear)/uk.co.braratra.android.library.service.remoteservice.SDIRemoteControl", SDIGear2RemoteControlService.class, getClass().getClassLoader());
        mPlayerServiceLauncher = (Binding<SDIPlayerServiceLauncher>)linker.requestBinding("uk.co.braratra.android.library.service.SDIPlayerServiceLauncher", SDIGear2RemoteControlService.class, getClass().getClassLoader());
        // The two trailing flags say the parent type need not have injectable members and is
        // resolved as a library binding, so an SAAgent without injections is not reported as an
        // error.
        supertype = (Binding<SAAgent>)linker.requestBinding("members/com.samsung.android.sdk.accessory.SAAgent", SDIGear2RemoteControlService.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Used internally to obtain dependencies.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Nothing goes into getBindings because the service is built with its no-arg constructor;
        // only field and supertype injection need these bindings.
        injectMembersBindings.add(sModel);
        injectMembersBindings.add(sRemoteControl);
        injectMembersBindings.add(mPlayerServiceLauncher);
        injectMembersBindings.add(supertype);
    }

    /**
     * Returns the fully-injected instance.
     */
    @Override
    public SDIGear2RemoteControlService get() {
        SDIGear2RemoteControlService result = new SDIGear2RemoteControlService();
        injectMembers(result);
        return result;
    }

    /**
     * Injects dependencies into the fields and methods of {@code t}. Ignores
     * the presence or absence of an injectable constructor.
     */
    @Override
    public void injectMembers(SDIGear2RemoteControlService t) {
        // These fields are package-private in the service, which lets this adapter in the same
        // package assign them directly; supertype injection runs after them.
        t.sModel = sModel.get();
        t.sRemoteControl = sRemoteControl.get();
        t.mPlayerServiceLauncher = mPlayerServiceLauncher.get();
        supertype.injectMembers(t);
    }

}
