/*
 * Supplies Dagger's members injection for the download-directory dialog activity. `attach`
 * resolves bindings for the job launcher, the application model and the base activity's members.
 * `getDependencies` lists all three as members-injection dependencies. `injectMembers` sets the
 * two fields and then delegates to the supertype binding, and `get` constructs the activity and
 * injects it the same way, so `attach` must run first.
 */
package uk.co.braratra.android.library.ui;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;

/**
 * Dagger injection shim class for {@link uk.co.braratra.android.library.ui.SDISelectDownloadDirectoryDialogActivity}.
 */
public final class SDISelectDownloadDirectoryDialogActivity$$InjectAdapter extends Binding<SDISelectDownloadDirectoryDialogActivity> {
    private Binding<SDIApplicationJobLauncher> mApplicationJobLauncher;
    private Binding<SDIApplicationModel> mModel;
    private Binding<SDIBaseActivity> supertype;

    /**
     * The provide key is the class name, the members key has the "members/" prefix, and false
     * means the binding is not a singleton.
     */
    public SDISelectDownloadDirectoryDialogActivity$$InjectAdapter() {
        super(
                "uk.co.braratra.android.library.ui.SDISelectDownloadDirectoryDialogActivity",
                "members/uk.co.braratra.android.library.ui.SDISelectDownloadDirectoryDialogActivity", false, SDISelectDownloadDirectoryDialogActivity.class
        );
    }

    @Override
    public void attach(Linker linker) {
        mApplicationJobLauncher = (Binding<SDIApplicationJobLauncher>) linker.requestBinding(
                "uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher",
                SDISelectDownloadDirectoryDialogActivity.class,
                getClass().getClassLoader()
        );
        mModel = (Binding<SDIApplicationModel>) linker.requestBinding(
                "uk.co.braratra.android.library.SDIApplicationModel",
                SDISelectDownloadDirectoryDialogActivity.class,
                getClass().getClassLoader()
        );
        // The two trailing flags, false and true, let the base activity's members binding link
        // even when it has no injected fields of its own.
        supertype = (Binding<SDIBaseActivity>) linker.requestBinding(
                "members/uk.co.braratra.android.library.ui.core.SDIBaseActivity",
                SDISelectDownloadDirectoryDialogActivity.class,
                getClass().getClassLoader(),
                false,
                true
        );
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three bindings serve members injection only, so the get-bindings set is left
        // untouched.
        injectMembersBindings.add(mApplicationJobLauncher);
        injectMembersBindings.add(mModel);
        injectMembersBindings.add(supertype);
    }

    @Override
    public SDISelectDownloadDirectoryDialogActivity get() {
        final SDISelectDownloadDirectoryDialogActivity object = new SDISelectDownloadDirectoryDialogActivity();
        injectMembers(object);
        return object;
    }

    @Override
    public void injectMembers(SDISelectDownloadDirectoryDialogActivity object) {
        // The launcher and model are fetched fresh from their bindings on each injection, and only
        // then does the supertype fill the inherited fields.
        object.mApplicationJobLauncher = mApplicationJobLauncher.get();
        object.mModel = mModel.get();
        supertype.injectMembers(object);
    }
}
