/*
 * Supplies instances of SDIMediaBrowserServiceHelper to a Dagger object graph and fills their
 * three injected fields. attach must run first: it asks the linker for the model, launcher and
 * data hub bindings, and until then the fields here are null. get builds a fresh helper and hands
 * it to injectMembers, which copies each binding's current value into the matching helper field.
 */
package uk.co.braratra.android.library.service.auto;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.datahub.SDIDataHub;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;

public final class SDIMediaBrowserServiceHelper$$InjectAdapter extends Binding<SDIMediaBrowserServiceHelper> {
    private Binding<SDIApplicationModel> mModel;
    private Binding<SDIPlayerServiceLauncher> mPlayerLauncher;
    private Binding<SDIDataHub> mDataHub;

    public SDIMediaBrowserServiceHelper$$InjectAdapter() {
        // The singleton flag is false, so each call to get yields a new helper rather than a
        // shared one.
        super("uk.co.braratra.android.library.service.auto.SDIMediaBrowserServiceHelper", "members/uk.co.braratra.android.library.service.auto.SDIMediaBrowserServiceHelper", false, uk.co.braratra.android.library.service.auto.SDIMediaBrowserServiceHelper.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each request names this helper class as the requester, so a failed lookup is reported
        // against it.
        mModel = (Binding<SDIApplicationModel>)linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", uk.co.braratra.android.library.service.auto.SDIMediaBrowserServiceHelper.class, getClass().getClassLoader());
        mPlayerLauncher = (Binding<SDIPlayerServiceLauncher>)linker.requestBinding("uk.co.braratra.android.library.service.SDIPlayerServiceLauncher", uk.co.braratra.android.library.service.auto.SDIMediaBrowserServiceHelper.class, getClass().getClassLoader());
        mDataHub = (Binding<SDIDataHub>)linker.requestBinding("uk.co.braratra.android.library.datahub.SDIDataHub", uk.co.braratra.android.library.service.auto.SDIMediaBrowserServiceHelper.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three bindings go into the members set because the helper receives them by field
        // assignment, not through constructor arguments.
        injectMembersBindings.add(mModel);
        injectMembersBindings.add(mPlayerLauncher);
        injectMembersBindings.add(mDataHub);
    }

    @Override
    public uk.co.braratra.android.library.service.auto.SDIMediaBrowserServiceHelper get() {
        uk.co.braratra.android.library.service.auto.SDIMediaBrowserServiceHelper result = new uk.co.braratra.android.library.service.auto.SDIMediaBrowserServiceHelper();
        // The helper constructor runs before this line, so the field values set here are the last
        // ones assigned.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(uk.co.braratra.android.library.service.auto.SDIMediaBrowserServiceHelper object) {
        object.mModel = mModel.get();
        object.mPlayerLauncher = mPlayerLauncher.get();
        object.mDataHub = mDataHub.get();
    }

}
