/*
 * Dagger binding that fills the injected fields of an existing
 * SDIQueueAllSongsForPlayFromReleaseAsyncTask. attach looks up the model, the player service
 * launcher and the JSANamedAsyncTask members binding through the linker. getDependencies reports
 * all three as members-injection dependencies. injectMembers reads the two field bindings into the
 * object, then hands it to the superclass binding. attach must run before injectMembers, because
 * the three binding fields stay null until then.
 */
package uk.co.braratra.android.library.ui.helper.asynctask;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.meldavia.android.service.JSANamedAsyncTask;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;

public final class SDIQueueAllSongsForPlayFromReleaseAsyncTask$$InjectAdapter extends Binding<SDIQueueAllSongsForPlayFromReleaseAsyncTask> {
    private Binding<SDIApplicationModel> mModel;
    private Binding<SDIPlayerServiceLauncher> mPlayerServiceLauncher;
    private Binding<JSANamedAsyncTask> supertype;

    public SDIQueueAllSongsForPlayFromReleaseAsyncTask$$InjectAdapter() {
        // The provide key is null, so this binding never constructs the task. It only injects
        // members of an instance that already exists, is keyed by its members name and is not a
        // singleton.
        super(null, "members/uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueAllSongsForPlayFromReleaseAsyncTask", false, SDIQueueAllSongsForPlayFromReleaseAsyncTask.class);
    }

    @Override
    public void attach(Linker linker) {
        mModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIQueueAllSongsForPlayFromReleaseAsyncTask.class, getClass().getClassLoader());
        mPlayerServiceLauncher = (Binding<SDIPlayerServiceLauncher>) linker.requestBinding("uk.co.braratra.android.library.service.SDIPlayerServiceLauncher", SDIQueueAllSongsForPlayFromReleaseAsyncTask.class, getClass().getClassLoader());
        // The superclass is requested by its members key, so only its injectable fields are
        // handled here, not its construction.
        supertype = (Binding<JSANamedAsyncTask>) linker.requestBinding("members/nz.co.meldavia.android.service.JSANamedAsyncTask", SDIQueueAllSongsForPlayFromReleaseAsyncTask.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mModel);
        injectMembersBindings.add(mPlayerServiceLauncher);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(SDIQueueAllSongsForPlayFromReleaseAsyncTask object) {
        object.mModel = mModel.get();
        object.mPlayerServiceLauncher = mPlayerServiceLauncher.get();
        supertype.injectMembers(object);
    }

}
