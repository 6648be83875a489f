/*
 * Tells the dependency injector how to fill the four @Inject fields of the music list fragment,
 * then hands the same instance to the base fragment's own member binding. attach must run first:
 * it looks up one binding per field plus the supertype binding. getDependencies reports them all
 * as member-injection dependencies, and injectMembers reads each binding's value into the
 * fragment's fields before delegating to the supertype binding.
 */
package uk.co.braratra.android.library.ui.fragment;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.ui.core.SDIActionModeRecyclerCursorBaseFragment;

/**
 * A class informing injector of our requirements (use default constructor for use with fields)
 */
public final class SDIMusicMainListFragment$$InjectAdapter extends Binding<uk.co.braratra.android.library.ui.fragment.SDIMusicMainListFragment> {

    /**
     * These are filled by attach, so calling injectMembers before linking would throw a
     * NullPointerException on them.
     */
    private Binding<uk.co.braratra.android.library.SDIApplicationModel> mModel;
    private Binding<uk.co.braratra.android.library.download.SDIDownloadQueue> mDownloadQueue;
    private Binding<uk.co.braratra.android.library.eo.SDIDbHelper> mDbHelper;
    private Binding<uk.co.braratra.android.library.service.SDIPlayerServiceLauncher> mPlayerServiceLauncher;
    private Binding<uk.co.braratra.android.library.ui.core.SDIActionModeRecyclerCursorBaseFragment> supertype;

    /**
     * Passes a null provide key and only a members key, so this binding can inject an existing
     * fragment but never construct one; the fragment class is abstract, so instances come from
     * subclasses.
     */
    public SDIMusicMainListFragment$$InjectAdapter() {
        super(null, "members/uk.co.braratra.android.library.ui.fragment.SDIMusicMainListFragment", false, uk.co.braratra.android.library.ui.fragment.SDIMusicMainListFragment.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        mModel = (Binding<uk.co.braratra.android.library.SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", uk.co.braratra.android.library.ui.fragment.SDIMusicMainListFragment.class, getClass().getClassLoader());
        mDownloadQueue = (Binding<uk.co.braratra.android.library.download.SDIDownloadQueue>) linker.requestBinding("uk.co.braratra.android.library.download.SDIDownloadQueue", uk.co.braratra.android.library.ui.fragment.SDIMusicMainListFragment.class, getClass().getClassLoader());
        mDbHelper = (Binding<uk.co.braratra.android.library.eo.SDIDbHelper>) linker.requestBinding("uk.co.braratra.android.library.eo.SDIDbHelper", uk.co.braratra.android.library.ui.fragment.SDIMusicMainListFragment.class, getClass().getClassLoader());
        mPlayerServiceLauncher = (Binding<uk.co.braratra.android.library.service.SDIPlayerServiceLauncher>) linker.requestBinding("uk.co.braratra.android.library.service.SDIPlayerServiceLauncher", uk.co.braratra.android.library.ui.fragment.SDIMusicMainListFragment.class, getClass().getClassLoader());
        // The supertype is requested by its members key, so injecting it fills only the fields
        // declared in the base fragment class rather than creating a new instance.
        supertype = (Binding<uk.co.braratra.android.library.ui.core.SDIActionModeRecyclerCursorBaseFragment>) linker.requestBinding("members/uk.co.braratra.android.library.ui.core.SDIActionModeRecyclerCursorBaseFragment", uk.co.braratra.android.library.ui.fragment.SDIMusicMainListFragment.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Used internally gather dependencies
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All five go into the member-injection set and none into getBindings, because nothing
        // here is injected through a constructor.
        injectMembersBindings.add(mModel);
        injectMembersBindings.add(mDownloadQueue);
        injectMembersBindings.add(mDbHelper);
        injectMembersBindings.add(mPlayerServiceLauncher);
        injectMembersBindings.add(supertype);
    }

    /**
     * Used internally to inject fields
     */
    @Override
    public void injectMembers(uk.co.braratra.android.library.ui.fragment.SDIMusicMainListFragment object) {
        object.mModel = mModel.get();
        object.mDownloadQueue = mDownloadQueue.get();
        object.mDbHelper = mDbHelper.get();
        object.mPlayerServiceLauncher = mPlayerServiceLauncher.get();
        // Runs after this class's own fields are assigned, so base-class fields are set last, on
        // the same object.
        supertype.injectMembers(object);
    }

}
