/*
 * Supplies Dagger with a binding that builds and fills the recommended-release list fragment.
 * attach looks up the bindings for the application model, the runtime config and the members of
 * the base list fragment by their string keys. getDependencies reports those bindings to the
 * graph. get and injectMembers read from them, so attach must run first; until then the three
 * binding fields are null.
 */
package uk.co.braratra.android.library.ui.fragment;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerListFragment;

public final class SDIShopRecommendedReleaseListFragment$$InjectAdapter extends Binding<SDIShopRecommendedReleaseListFragment> {
    private Binding<SDIApplicationModel> mModel;
    private Binding<SDIRuntimeConfig>    mRuntimeConfig;
    private Binding<SDIBaseDaggerListFragment> supertype;

    public SDIShopRecommendedReleaseListFragment$$InjectAdapter() {
        // The provide key is the plain class name and the members key adds the "members/" prefix;
        // the false argument marks this binding as not a singleton.
        super("uk.co.braratra.android.library.ui.fragment.SDIShopRecommendedReleaseListFragment", "members/uk.co.braratra.android.library.ui.fragment.SDIShopRecommendedReleaseListFragment", false, SDIShopRecommendedReleaseListFragment.class);
    }

    @Override public void attach(Linker linker) {
        mModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIShopRecommendedReleaseListFragment.class, getClass().getClassLoader());
        mRuntimeConfig = (Binding<SDIRuntimeConfig>) linker.requestBinding("uk.co.braratra.android.library.config.SDIRuntimeConfig", SDIShopRecommendedReleaseListFragment.class, getClass().getClassLoader());
        // The base class is requested by its members key with extra flags, so it is resolved for
        // field injection only and need not have injectable members itself.
        supertype = (Binding<SDIBaseDaggerListFragment>) linker.requestBinding("members/uk.co.braratra.android.library.ui.core.SDIBaseDaggerListFragment", SDIShopRecommendedReleaseListFragment.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Each dependency is a field injection, so only the members set is filled; bindingsSet stays
     * empty because construction takes no arguments.
     */
    @Override public void getDependencies(Set<Binding<?>> bindingsSet, Set<Binding<?>> injectMembersBindingsSet) {
        injectMembersBindingsSet.add(mModel);
        injectMembersBindingsSet.add(mRuntimeConfig);
        injectMembersBindingsSet.add(supertype);
    }

    @Override public SDIShopRecommendedReleaseListFragment get() {
        SDIShopRecommendedReleaseListFragment result = new SDIShopRecommendedReleaseListFragment();
        injectMembers(result);
        return result;
    }

    @Override public void injectMembers(SDIShopRecommendedReleaseListFragment object) {
        object.mModel = mModel.get();
        object.mRuntimeConfig = mRuntimeConfig.get();
        // The two fields of this class are set first, then the base class binding fills the
        // inherited fields on the same object.
        supertype.injectMembers(object);
    }
}
