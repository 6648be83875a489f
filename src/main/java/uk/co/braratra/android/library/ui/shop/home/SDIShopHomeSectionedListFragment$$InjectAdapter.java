/*
 * Dagger binding for SDIShopHomeSectionedListFragment that injects its SDIRuntimeConfig field and
 * then hands the same object to the base fragment's members binding. attach resolves both bindings
 * from the linker, and getDependencies reports both as members dependencies. get builds a fragment
 * and runs the same injection.
 */
package uk.co.braratra.android.library.ui.shop.home;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;

/**
 * {@link Binding} for {@link uk.co.braratra.android.library.ui.shop.home.SDIShopHomeSectionedListFragment}
 * used by the Dagger framework for dependency injection.
 */
public final class SDIShopHomeSectionedListFragment$$InjectAdapter
        extends
        Binding<SDIShopHomeSectionedListFragment> {
    private Binding<SDIRuntimeConfig> mRuntimeConfig;
    /**
     * Members-only binding for SDIBaseDaggerFragment, so fields declared in the base class are
     * filled by that class's own adapter.
     */
    private Binding<SDIBaseDaggerFragment> supertype;

    public SDIShopHomeSectionedListFragment$$InjectAdapter() {
        super("uk.co.braratra.android.library.ui.shop.home.SDIShopHomeSectionedListFragment", "members/uk.co.braratra.android.library.ui.shop.home.SDIShopHomeSectionedListFragment", false, SDIShopHomeSectionedListFragment.class);
    }

    @Override
    public void attach(Linker linker) {
        mRuntimeConfig = (Binding<SDIRuntimeConfig>) linker.requestBinding("uk.co.braratra.android.library.config.SDIRuntimeConfig", SDIShopHomeSectionedListFragment.class, getClass().getClassLoader());
        // The "members/" key asks for the base class's field injector rather than a provider of
        // SDIBaseDaggerFragment instances.
        supertype = (Binding<SDIBaseDaggerFragment>) linker.requestBinding("members/uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment", SDIShopHomeSectionedListFragment.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mRuntimeConfig);
        injectMembersBindings.add(supertype);
    }

    @Override
    public SDIShopHomeSectionedListFragment get() {
        SDIShopHomeSectionedListFragment result = new SDIShopHomeSectionedListFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(SDIShopHomeSectionedListFragment object) {
        object.mRuntimeConfig = mRuntimeConfig.get();
        // The subclass field is set first, and then the base-class fields are set on the same
        // object.
        supertype.injectMembers(object);
    }
}
