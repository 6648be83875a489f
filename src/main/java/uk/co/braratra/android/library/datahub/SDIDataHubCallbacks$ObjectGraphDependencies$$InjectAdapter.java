/*
 * Dagger members-injection binding that fills the four Lazy fields of ObjectGraphDependencies.
 * attach asks the linker for one binding per field, keyed by the exact Lazy type string.
 * getDependencies reports those four bindings so the graph can link them. injectMembers then
 * copies each binding's Lazy into the matching field. attach must run first, because the binding
 * fields stay null until it does.
 */
package uk.co.braratra.android.library.datahub;

import dagger.Lazy;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.playback.logger.SDLogger;

/**
 * A binding that injects the members of {@link SDIDataHubCallbacks.ObjectGraphDependencies}.
 */
public final class SDIDataHubCallbacks$ObjectGraphDependencies$$InjectAdapter extends Binding<SDIDataHubCallbacks.ObjectGraphDependencies> {

    private Binding<Lazy<SDIApplicationModel>> mApplicationModel;
    private Binding<Lazy<SDIDataHub>> mDataHub;
    private Binding<Lazy<SDLogger>> mLogger;
    private Binding<Lazy<SDIDbHelper>> mDbHelper;

    public SDIDataHubCallbacks$ObjectGraphDependencies$$InjectAdapter() {
        // No provide key is passed, so this binding only injects members into an instance that
        // already exists; false marks it as not a singleton.
        super(
                null,
                "members/uk.co.braratra.android.library.datahub.SDIDataHubCallbacks$ObjectGraphDependencies",
                false,
                SDIDataHubCallbacks.ObjectGraphDependencies.class
        );
    }

    @Override public void attach(Linker linker) {

        // Each key string has to match the injected field's generic type exactly, or the linker
        // looks up a different binding.
        mApplicationModel = (Binding<Lazy<SDIApplicationModel>>) linker.requestBinding(
                "dagger.Lazy<uk.co.braratra.android.library.SDIApplicationModel>",
                SDIDataHubCallbacks.ObjectGraphDependencies.class,
                getClass().getClassLoader()
        );
        mDataHub = (Binding<Lazy<SDIDataHub>>) linker.requestBinding(
                "dagger.Lazy<uk.co.braratra.android.library.datahub.SDIDataHub>",
                SDIDataHubCallbacks.ObjectGraphDependencies.class,
                getClass().getClassLoader()
        );
        mLogger = (Binding<Lazy<SDLogger>>) linker.requestBinding(
                "dagger.Lazy<uk.co.braratra.playback.logger.SDLogger>",
                SDIDataHubCallbacks.ObjectGraphDependencies.class,
                getClass().getClassLoader()
        );
        mDbHelper = (Binding<Lazy<SDIDbHelper>>) linker.requestBinding(
                "dagger.Lazy<uk.co.braratra.android.library.eo.SDIDbHelper>",
                SDIDataHubCallbacks.ObjectGraphDependencies.class,
                getClass().getClassLoader()
        );
    }

    /**
     * getBindings is left untouched because nothing here is constructor-injected.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mApplicationModel);
        injectMembersBindings.add(mDataHub);
        injectMembersBindings.add(mLogger);
        injectMembersBindings.add(mDbHelper);
    }

    /**
     * Each get() hands over a Lazy wrapper; the wrapped object is only created on that wrapper's
     * first get().
     */
    @Override public void injectMembers(SDIDataHubCallbacks.ObjectGraphDependencies dependencies) {
        dependencies.mApplicationModel = mApplicationModel.get();
        dependencies.mDataHub = mDataHub.get();
        dependencies.mLogger = mLogger.get();
        dependencies.mDbHelper = mDbHelper.get();
    }

}
