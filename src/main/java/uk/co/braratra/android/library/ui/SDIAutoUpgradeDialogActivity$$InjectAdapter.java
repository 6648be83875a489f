/*
 * Binds the auto-upgrade dialog activity into the dependency graph. attach resolves bindings for
 * the application model, the downloader and the base activity's members, and getDependencies
 * reports those three. injectMembers sets the two injected fields, then delegates to the base
 * binding for inherited fields. attach must have run before get or injectMembers, because the
 * binding fields start as null.
 */
package uk.co.braratra.android.library.ui;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.download.SDIDownloader;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;

public final class SDIAutoUpgradeDialogActivity$$InjectAdapter extends Binding<SDIAutoUpgradeDialogActivity> {

    private Binding<SDIApplicationModel> mModel;
    private Binding<SDIDownloader> mDownloader;
    private Binding<SDIBaseActivity> supertype;

    public SDIAutoUpgradeDialogActivity$$InjectAdapter() {
        super("uk.co.braratra.android.library.ui.SDIAutoUpgradeDialogActivity",
                "members/uk.co.braratra.android.library.ui.SDIAutoUpgradeDialogActivity", false,
                SDIAutoUpgradeDialogActivity.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(final Linker linker) {

        mModel = (Binding<SDIApplicationModel>)
                linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel",
                        SDIAutoUpgradeDialogActivity.class, getClass().getClassLoader());

        mDownloader = (Binding<SDIDownloader>)
                linker.requestBinding("uk.co.braratra.android.library.download.SDIDownloader",
                        SDIAutoUpgradeDialogActivity.class, getClass().getClassLoader());

        // The "members/" key asks only for field injection of the base class, not for constructing
        // it.
        supertype = (Binding<SDIBaseActivity>)
                linker.requestBinding("members/uk.co.braratra.android.library.ui.core.SDIBaseActivity",
                        SDIAutoUpgradeDialogActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override public void getDependencies(final Set<Binding<?>> getBindings,
                                          final Set<Binding<?>> dependencies) {

        dependencies.add(mModel);
        dependencies.add(mDownloader);
        dependencies.add(supertype);
    }

    @Override
    public SDIAutoUpgradeDialogActivity get() {
        // Uses the no-argument constructor and injects at once, so the returned activity has both
        // fields set.
        final SDIAutoUpgradeDialogActivity result
                = new SDIAutoUpgradeDialogActivity();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(final SDIAutoUpgradeDialogActivity object) {

        object.mModel = mModel.get();
        object.mDownloader = mDownloader.get();

        supertype.injectMembers(object);
    }
}
