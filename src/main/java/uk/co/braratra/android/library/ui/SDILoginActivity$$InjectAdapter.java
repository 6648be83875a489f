/*
 * Lets a Dagger object graph build and fill SDILoginActivity. attach asks the Linker for bindings
 * of the application model, runtime config and data hub, and for the members binding of
 * SDIBaseLoginActivity. getDependencies reports those four bindings, and injectMembers copies each
 * bound value into the activity's fields before passing the same object to the parent binding.
 * attach must run before get or injectMembers, because every binding field is null until then.
 */
package uk.co.braratra.android.library.ui;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.datahub.SDIDataHub;

public final class SDILoginActivity$$InjectAdapter extends Binding<SDILoginActivity> {

    private Binding<SDIApplicationModel> mModel;
    private Binding<SDIRuntimeConfig> mRuntimeConfig;
    private Binding<SDIDataHub> mDataHub;
    private Binding<SDIBaseLoginActivity> supertype;

    public SDILoginActivity$$InjectAdapter() {
        // The first key names the type for provision and the second, with the "members/" prefix,
        // names its members injection; false marks the binding as not a singleton.
        super("uk.co.braratra.android.library.ui.SDILoginActivity", "members/uk.co.braratra.android.library.ui.SDILoginActivity", false, SDILoginActivity.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        mModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDILoginActivity.class, getClass().getClassLoader());
        mRuntimeConfig = (Binding<SDIRuntimeConfig>) linker.requestBinding("uk.co.braratra.android.library.config.SDIRuntimeConfig", SDILoginActivity.class, getClass().getClassLoader());
        mDataHub = (Binding<SDIDataHub>) linker.requestBinding("uk.co.braratra.android.library.datahub.SDIDataHub", SDILoginActivity.class, getClass().getClassLoader());
        // Only the parent class's members binding is requested, so the parent's own injected
        // fields are filled by that binding and not here.
        supertype = (Binding<SDIBaseLoginActivity>) linker.requestBinding("members/uk.co.braratra.android.library.ui.SDIBaseLoginActivity", SDILoginActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All four are members-injection dependencies and none goes into getBindings, because get
        // builds the activity with its no-argument constructor.
        injectMembersBindings.add(mModel);
        injectMembersBindings.add(mRuntimeConfig);
        injectMembersBindings.add(mDataHub);
        injectMembersBindings.add(supertype);
    }

    @Override
    public SDILoginActivity get() {
        SDILoginActivity result = new SDILoginActivity();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(SDILoginActivity object) {
        object.mModel = mModel.get();
        object.mRuntimeConfig = mRuntimeConfig.get();
        object.mDataHub = mDataHub.get();
        // This class's fields are set first, then the parent's fields through the supertype
        // binding.
        supertype.injectMembers(object);
    }

}
