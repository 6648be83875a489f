/*
 * Supplies Dagger with a binding that builds and fills the release fragment. attach resolves
 * bindings for the application model, download queue, player service launcher, runtime config and
 * event bus, plus the members binding of the action-mode recycler base fragment. get and
 * injectMembers read from those bindings, so attach must have run first.
 */
package uk.co.braratra.android.library.ui.fragment;

import dagger.internal.Binding;
import dagger.internal.Linker;

import de.greenrobot.event.EventBus;

import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.ui.core.SDIActionModeRecyclerBaseFragment;

public final class SDIShopReleaseFragment$$InjectAdapter extends Binding<SDIShopReleaseFragment> {
    private Binding<SDIApplicationModel> mModel;
    private Binding<SDIDownloadQueue> mDownloadQueue;
    private Binding<SDIPlayerServiceLauncher> mPlayerServiceLauncher;
    private Binding<SDIRuntimeConfig> mRuntimeConfig;
    private Binding<EventBus> mEventBus;
    private Binding<SDIActionModeRecyclerBaseFragment> supertype;

    public SDIShopReleaseFragment$$InjectAdapter() {
        // The provide key is the class name and the members key has the "members/" prefix; false
        // marks the binding as not a singleton.
        super("uk.co.braratra.android.library.ui.fragment.SDIShopReleaseFragment", "members/uk.co.braratra.android.library.ui.fragment.SDIShopReleaseFragment", false, SDIShopReleaseFragment.class);
    }

    @Override public void attach(Linker linker) {
        mModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIShopReleaseFragment.class, getClass().getClassLoader());
        mDownloadQueue = (Binding<SDIDownloadQueue>) linker.requestBinding("uk.co.braratra.android.library.download.SDIDownloadQueue", SDIShopReleaseFragment.class, getClass().getClassLoader());
        mPlayerServiceLauncher = (Binding<SDIPlayerServiceLauncher>) linker.requestBinding("uk.co.braratra.android.library.service.SDIPlayerServiceLauncher", SDIShopReleaseFragment.class, getClass().getClassLoader());
        mRuntimeConfig = (Binding<SDIRuntimeConfig>) linker.requestBinding("uk.co.braratra.android.library.config.SDIRuntimeConfig", SDIShopReleaseFragment.class, getClass().getClassLoader());
        mEventBus = (Binding<EventBus>) linker.requestBinding("de.greenrobot.event.EventBus", SDIShopReleaseFragment.class, getClass().getClassLoader());
        // The base fragment is requested only for its members, with flags that do not require it
        // to have injections of its own.
        supertype = (Binding<SDIActionModeRecyclerBaseFragment>) linker.requestBinding("members/uk.co.braratra.android.library.ui.core.SDIActionModeRecyclerBaseFragment", SDIShopReleaseFragment.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Every dependency is field-injected, so bindingsSet stays empty and all six bindings go to
     * the members set.
     */
    @Override public void getDependencies(Set<Binding<?>> bindingsSet, Set<Binding<?>> injectMembersBindingsSet) {
        injectMembersBindingsSet.add(mModel);
        injectMembersBindingsSet.add(mDownloadQueue);
        injectMembersBindingsSet.add(mPlayerServiceLauncher);
        injectMembersBindingsSet.add(mRuntimeConfig);
        injectMembersBindingsSet.add(mEventBus);
        injectMembersBindingsSet.add(supertype);
    }

    @Override public SDIShopReleaseFragment get() {
        SDIShopReleaseFragment result = new SDIShopReleaseFragment();
        injectMembers(result);
        return result;
    }

    @Override public void injectMembers(SDIShopReleaseFragment object) {
        object.mModel = mModel.get();
        object.mDownloadQueue = mDownloadQueue.get();
        object.mPlayerServiceLauncher = mPlayerServiceLauncher.get();
        object.mRuntimeConfig = mRuntimeConfig.get();
        object.mEventBus = mEventBus.get();
        // The five fields of this class are set first, then the base class binding fills the
        // inherited fields on the same instance.
        supertype.injectMembers(object);
    }
}
