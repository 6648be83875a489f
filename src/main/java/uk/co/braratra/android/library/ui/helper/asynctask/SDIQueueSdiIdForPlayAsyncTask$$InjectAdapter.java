/*
 * Dagger binding that injects the model, the database helper and the player service launcher into
 * an existing SDIQueueSdiIdForPlayAsyncTask. It then passes the object to the JSANamedAsyncTask
 * members binding for the superclass fields. attach looks up all four bindings through the linker,
 * getDependencies lists them as members-injection dependencies, and injectMembers reads them.
 * attach must come first, or the binding fields are still null when injectMembers reads them.
 */
package uk.co.braratra.android.library.ui.helper.asynctask;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.meldavia.android.service.JSANamedAsyncTask;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;

public final class SDIQueueSdiIdForPlayAsyncTask$$InjectAdapter extends Binding<SDIQueueSdiIdForPlayAsyncTask> {
    private Binding<SDIApplicationModel> mModel;
    private Binding<SDIDbHelper> mDbHelper;
    private Binding<SDIPlayerServiceLauncher> mPlayerServiceLauncher;
    private Binding<JSANamedAsyncTask> supertype;

    public SDIQueueSdiIdForPlayAsyncTask$$InjectAdapter() {
        // With a null provide key this binding cannot create the task. It only fills in the
        // members of one that already exists, and it is not a singleton.
        super(null, "members/uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueSdiIdForPlayAsyncTask", false, SDIQueueSdiIdForPlayAsyncTask.class);
    }

    @Override
    public void attach(Linker linker) {
        mModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIQueueSdiIdForPlayAsyncTask.class, getClass().getClassLoader());
        mDbHelper = (Binding<SDIDbHelper>) linker.requestBinding("uk.co.braratra.android.library.eo.SDIDbHelper", SDIQueueSdiIdForPlayAsyncTask.class, getClass().getClassLoader());
        mPlayerServiceLauncher = (Binding<SDIPlayerServiceLauncher>) linker.requestBinding("uk.co.braratra.android.library.service.SDIPlayerServiceLauncher", SDIQueueSdiIdForPlayAsyncTask.class, getClass().getClassLoader());
        // The superclass is requested by its members key, so only its injectable fields are
        // handled here, not its construction.
        supertype = (Binding<JSANamedAsyncTask>) linker.requestBinding("members/nz.co.meldavia.android.service.JSANamedAsyncTask", SDIQueueSdiIdForPlayAsyncTask.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mModel);
        injectMembersBindings.add(mDbHelper);
        injectMembersBindings.add(mPlayerServiceLauncher);
        injectMembersBindings.add(supertype);
    }

    /**
     * The three fields of this class are assigned before the superclass binding runs. Each value
     * comes from the binding resolved in attach.
     */
    @Override
    public void injectMembers(SDIQueueSdiIdForPlayAsyncTask object) {
        object.mModel = mModel.get();
        object.mDbHelper = mDbHelper.get();
        object.mPlayerServiceLauncher = mPlayerServiceLauncher.get();
        supertype.injectMembers(object);
    }

}
