/*
 * Fills the injectable field of SDIRuntimeConfigImpl from the object graph: attach asks the linker
 * for the lazy job-manager binding, getDependencies reports it as a members dependency, and
 * injectMembers stores its value in the object.
 */
package uk.co.braratra.android.library.config;

import com.birbit.android.jobqueue.JobManager;

import dagger.Lazy;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SDIRuntimeConfigImpl$$InjectAdapter extends Binding<SDIRuntimeConfigImpl> {
    private Binding<Lazy<JobManager>> mJobManager;

    public SDIRuntimeConfigImpl$$InjectAdapter() {
        super(null, "members/uk.co.braratra.android.library.config.SDIRuntimeConfigImpl", false, SDIRuntimeConfigImpl.class);
    }

    @Override
    public void attach(Linker linker) {
        mJobManager = (Binding<Lazy<JobManager>>) linker.requestBinding("dagger.Lazy<com.birbit.android.jobqueue.JobManager>", SDIRuntimeConfigImpl.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mJobManager);
    }

    @Override
    public void injectMembers(SDIRuntimeConfigImpl object) {
        // Needs attach to have run first; until then the binding field is still null.
        object.mJobManager = mJobManager.get();
    }
}
