/*
 * Binds the terms dialog activity into the dependency graph. attach looks up bindings for the
 * application model, job manager, runtime config and the base activity's members, and
 * getDependencies reports those four. injectMembers copies the provided values into the activity's
 * injected fields, then lets the base binding fill the inherited ones. attach must run before get
 * or injectMembers, because the binding fields are null until then.
 */
package uk.co.braratra.android.library.ui;

import com.birbit.android.jobqueue.JobManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;

public final class SDIAcceptTermsAndConditionsDialogActivity$$InjectAdapter
        extends Binding<SDIAcceptTermsAndConditionsDialogActivity> {

    private Binding<SDIApplicationModel> mApplicationModel;
    private Binding<JobManager> mJobManager;
    private Binding<SDIRuntimeConfig> mRuntimeConfig;
    private Binding<SDIBaseActivity> supertype;

    public SDIAcceptTermsAndConditionsDialogActivity$$InjectAdapter() {
        // The first key is used to provide new instances; the "members/" key is used to inject
        // into an existing instance.
        super("uk.co.braratra.android.library.ui.SDIAcceptTermsAndConditionsDialogActivity",
                "members/uk.co.braratra.android.library.ui.SDIAcceptTermsAndConditionsDialogActivity", false,
                SDIAcceptTermsAndConditionsDialogActivity.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(final Linker linker) {

        mApplicationModel = (Binding<SDIApplicationModel>)
                linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel",
                        SDIAcceptTermsAndConditionsDialogActivity.class, getClass().getClassLoader());

        mJobManager = (Binding<JobManager>)
                linker.requestBinding("com.birbit.android.jobqueue.JobManager",
                        SDIAcceptTermsAndConditionsDialogActivity.class, getClass().getClassLoader());

        mRuntimeConfig = (Binding<SDIRuntimeConfig>)
                linker.requestBinding("uk.co.braratra.android.library.config.SDIRuntimeConfig",
                        SDIAcceptTermsAndConditionsDialogActivity.class, getClass().getClassLoader());

        // The "members/" key asks only for injection of the fields declared in the base activity,
        // not for constructing one.
        supertype = (Binding<SDIBaseActivity>)
                linker.requestBinding("members/uk.co.braratra.android.library.ui.core.SDIBaseActivity",
                        SDIAcceptTermsAndConditionsDialogActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(final Set<Binding<?>> getBindings,
                                final Set<Binding<?>> dependencies) {

        dependencies.add(mApplicationModel);
        dependencies.add(mJobManager);
        dependencies.add(mRuntimeConfig);
        dependencies.add(supertype);
    }

    @Override
    public SDIAcceptTermsAndConditionsDialogActivity get() {
        // Builds an instance with the no-argument constructor and injects it at once, so callers
        // get a fully populated activity.
        final SDIAcceptTermsAndConditionsDialogActivity result
                = new SDIAcceptTermsAndConditionsDialogActivity();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(final SDIAcceptTermsAndConditionsDialogActivity object) {

        object.mApplicationModel = mApplicationModel.get();
        object.mJobManager = mJobManager.get();
        object.mRuntimeConfig = mRuntimeConfig.get();

        // Runs after the three subclass fields are set, so the base activity's fields are filled
        // last.
        supertype.injectMembers(object);
    }
}
