/*
 * Dagger binding that fills the @Inject fields of an existing SDIQueueTracksForPlayAsyncTask; it
 * never constructs one. attach must run first: it asks the linker for the model, database helper
 * and player launcher bindings, plus the members binding of the JSANamedAsyncTask superclass.
 * getDependencies reports all four as members-injection dependencies. injectMembers copies each
 * resolved value into the task's package-private fields, then hands the same object to the
 * superclass binding so inherited fields are injected too.
 */
package uk.co.braratra.android.library.ui.helper.asynctask;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.meldavia.android.service.JSANamedAsyncTask;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;

public final class SDIQueueTracksForPlayAsyncTask$$InjectAdapter extends Binding<SDIQueueTracksForPlayAsyncTask> {
    private Binding<SDIApplicationModel> mModel;
    private Binding<SDIDbHelper> mDbHelper;
    private Binding<SDIPlayerServiceLauncher> mPlayerServiceLauncher;
    private Binding<JSANamedAsyncTask> supertype;

    public SDIQueueTracksForPlayAsyncTask$$InjectAdapter() {
        // A null provide key with a members key makes this a binding that only injects members,
        // and false marks it as not a singleton.
        super(null, "members/uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueTracksForPlayAsyncTask", false, SDIQueueTracksForPlayAsyncTask.class);
    }

    @Override
    public void attach(Linker linker) {
        mModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIQueueTracksForPlayAsyncTask.class, getClass().getClassLoader());
        mDbHelper = (Binding<SDIDbHelper>) linker.requestBinding("uk.co.braratra.android.library.eo.SDIDbHelper", SDIQueueTracksForPlayAsyncTask.class, getClass().getClassLoader());
        mPlayerServiceLauncher = (Binding<SDIPlayerServiceLauncher>) linker.requestBinding("uk.co.braratra.android.library.service.SDIPlayerServiceLauncher", SDIQueueTracksForPlayAsyncTask.class, getClass().getClassLoader());
        supertype = (Binding<JSANamedAsyncTask>) linker.requestBinding("members/nz.co.meldavia.android.service.JSANamedAsyncTask", SDIQueueTracksForPlayAsyncTask.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mModel);
        injectMembersBindings.add(mDbHelper);
        injectMembersBindings.add(mPlayerServiceLauncher);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(SDIQueueTracksForPlayAsyncTask object) {
        object.mModel = mModel.get();
        object.mDbHelper = mDbHelper.get();
        object.mPlayerServiceLauncher = mPlayerServiceLauncher.get();
        // Runs after the subclass fields are set, so the superclass binding receives an object
        // whose own fields are already filled.
        supertype.injectMembers(object);
    }
}
