package uk.co.braratra.android.library.ui.fragment;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.ui.core.SDIActionModeBaseListFragment;

/**
 * A factory of {@link uk.co.braratra.android.library.ui.fragment.SDIMusicPlayQueueFragment}.
 *
 * You should not modify this class.
 *
 * @generated
 */
public final class SDIMusicPlayQueueFragment$$InjectAdapter extends Binding<SDIMusicPlayQueueFragment> {

    private Binding<SDIApplicationModel> mModel;
    private Binding<SDIRuntimeConfig> mRuntimeConfig;
    private Binding<SDIDownloadQueue> mDownloadQueue;
    private Binding<SDIPlayerServiceLauncher> mPlayerServiceLauncher;
    private Binding<SDIActionModeBaseListFragment> supertype;

    public SDIMusicPlayQueueFragment$$InjectAdapter() {
        super("uk.co.braratra.android.library.ui.fragment.SDIMusicPlayQueueFragment", "members/uk.co.braratra.android.library.ui.fragment.SDIMusicPlayQueueFragment", false, SDIMusicPlayQueueFragment.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        mModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIMusicPlayQueueFragment.class, getClass().getClassLoader());
        mRuntimeConfig = (Binding<SDIRuntimeConfig>) linker.requestBinding("uk.co.braratra.android.library.config.SDIRuntimeConfig", SDIMusicPlayQueueFragment.class, getClass().getClassLoader());
        mDownloadQueue = (Binding<SDIDownloadQueue>) linker.requestBinding("uk.co.braratra.android.library.download.SDIDownloadQueue", SDIMusicPlayQueueFragment.class, getClass().getClassLoader());
        mPlayerServiceLauncher = (Binding<SDIPlayerServiceLauncher>) linker.requestBinding("uk.co.braratra.android.library.service.SDIPlayerServiceLauncher", SDIMusicPlayQueueFragment.class, getClass().getClassLoader());
        supertype = (Binding<SDIActionModeBaseListFragment>) linker.requestBinding("members/uk.co.braratra.android.library.ui.core.SDIActionModeBaseListFragment", SDIMusicPlayQueueFragment.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Used internally to collect dependencies.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mModel);
        injectMembersBindings.add(mRuntimeConfig);
        injectMembersBindings.add(mDownloadQueue);
        injectMembersBindings.add(mPlayerServiceLauncher);
        injectMembersBindings.add(supertype);
    }

    /**
     * Returns the fully-provisioned instance satisfying the contract for
     * {@code Provider<uk.co.braratra.android.library.ui.fragment.SDIMusicPlayQueueFragment>}.
     */
    @Override
    public SDIMusicPlayQueueFragment get() {
        SDIMusicPlayQueueFragment result = new SDIMusicPlayQueueFragment();
        injectMembers(result);
        return result;
    }

    /**
     * Injects any {@code @Inject} annotated fields in the given instance,
     * satisfying the contract for {@code Provider<uk.co.braratra.android.library.ui.fragment.SDIMusicPlayQueueFragment>}.
     */
    @Override
    public void injectMembers(SDIMusicPlayQueueFragment object) {
        object.mModel = mModel.get();
        object.mRuntimeConfig = mRuntimeConfig.get();
        object.mDownloadQueue = mDownloadQueue.get();
        object.mPlayerServiceLauncher = mPlayerServiceLauncher.get();
        supertype.injectMembers(object);
    }

}
