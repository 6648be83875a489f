/*
 * Lets the object graph fill the two @Inject fields of an existing SDIActivityLifecycleCallbacks.
 * attach looks up the bindings for SDIRuntimeConfig and SDIApplicationModel, and getDependencies
 * reports them to the graph. injectMembers then copies each binding's value into the matching
 * field. attach must run before injectMembers, because both binding fields stay null until then.
 */
package uk.co.braratra.android.library.core;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;

/**
 * A binding to support field injection of {@link SDIActivityLifecycleCallbacks}.
 *
 * @see SDIActivityLifecycleCallbacks
 */
public final class SDIActivityLifecycleCallbacks$$InjectAdapter extends Binding<SDIActivityLifecycleCallbacks> {
    private Binding<SDIRuntimeConfig> mRuntimeConfig;
    private Binding<SDIApplicationModel> mApplicationModel;

    public SDIActivityLifecycleCallbacks$$InjectAdapter() {
        // No provide key is passed, so the graph can inject the members of an instance it is
        // handed but has no key under which to construct one itself.
        super(null,
                "members/uk.co.braratra.android.library.core.SDIActivityLifecycleCallbacks", false,
                SDIActivityLifecycleCallbacks.class);
    }

    /**
     * Links to members' dependencies
     */
    @Override
    public void attach(Linker linker) {
        // Both keys are plain type names with no qualifier, so a module must contribute these
        // types under exactly these unqualified keys.
        mRuntimeConfig = (Binding<SDIRuntimeConfig>) linker.requestBinding(
                "uk.co.braratra.android.library.config.SDIRuntimeConfig", SDIActivityLifecycleCallbacks.class,
                this.getClass().getClassLoader());

        mApplicationModel = (Binding<SDIApplicationModel>) linker.requestBinding(
                "uk.co.braratra.android.library.SDIApplicationModel", SDIActivityLifecycleCallbacks.class,
                this.getClass().getClassLoader());
    }

    /**
     * Adds the member bindings to the injected-members dependency set.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both go into the members set and not getBindings, since they feed fields rather than
        // constructor arguments.
        injectMembersBindings.add(this.mRuntimeConfig);
        injectMembersBindings.add(this.mApplicationModel);
    }

    /**
     * Called to inject dependencies into {@code object},
     * an instance of this binding's type.
     */
    @Override
    public void injectMembers(SDIActivityLifecycleCallbacks object) {
        object.mRuntimeConfig = this.mRuntimeConfig.get();
        object.mApplicationModel = this.mApplicationModel.get();
    }
}
