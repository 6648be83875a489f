package uk.co.braratra.android.library.eo.application.job;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIUiApplicationModel;
import uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher;

/**
 * A {@link Binding} that injects the {@link SDIUpdatePushNotificationTagsJob}'s members and dependencies.
 */
public final class SDIUpdatePushNotificationTagsJob$$InjectAdapter extends Binding<SDIUpdatePushNotificationTagsJob> {
    private Binding<SDIApplicationModel> mModel;
    private Binding<SDIUiApplicationModel> mUiModel;
    private Binding<SDIApplicationJobLauncher> mAppJobLauncher;
    /**
     * Binding for the base class members, so that fields injected by JDHDaggerBackgroundJob are
     * also filled.
     */
    private Binding<JDHDaggerBackgroundJob> supertype;

    public SDIUpdatePushNotificationTagsJob$$InjectAdapter() {
        // The null provide key and the "members/" key mean this binding only injects fields into
        // an existing job and never constructs one. Passing false keeps it from being a singleton.
        super(null, "members/uk.co.braratra.android.library.eo.application.job.SDIUpdatePushNotificationTagsJob", false, SDIUpdatePushNotificationTagsJob.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // Keys are fully qualified class names and must match the keys the providing module binds.
        // Renaming or moving these classes breaks the lookup.
        mModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIUpdatePushNotificationTagsJob.class, getClass().getClassLoader());
        mUiModel = (Binding<SDIUiApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIUiApplicationModel", SDIUpdatePushNotificationTagsJob.class, getClass().getClassLoader());
        mAppJobLauncher = (Binding<SDIApplicationJobLauncher>) linker.requestBinding("uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher", SDIUpdatePushNotificationTagsJob.class, getClass().getClassLoader());
        // The extra flags let the base class binding resolve even if it declares no injected
        // members of its own.
        supertype = (Binding<JDHDaggerBackgroundJob>) linker.requestBinding("members/nz.co.braranex.android.job.JDHDaggerBackgroundJob", SDIUpdatePushNotificationTagsJob.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Used internally to collect dependencies. Since this object is
     * a binding for members,
     * any static dependencies will have already been attached so they are not added here.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mModel);
        injectMembersBindings.add(mUiModel);
        injectMembersBindings.add(mAppJobLauncher);
        injectMembersBindings.add(supertype);
    }

    /**
     * Injects the members of {@code object} using the injected members and
     * dependencies.
     */
    @Override
    public void injectMembers(SDIUpdatePushNotificationTagsJob object) {
        object.mModel = mModel.get();
        object.mUiModel = mUiModel.get();
        object.mAppJobLauncher = mAppJobLauncher.get();
        // The job's own fields are set first, and only then are the base class members injected.
        supertype.injectMembers(object);
    }

}
