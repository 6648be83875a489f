package uk.co.braratra.android.library.ui.shop.charts;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;

/**
 * A binding for members of {@link uk.co.braratra.android.library.ui.shop.charts.SDIShopChartsReleaseListFragment}.
 * Injects the fragment's fields and then its superclass members.
*/

public final class SDIShopChartsReleaseListFragment$$InjectAdapter extends Binding<SDIShopChartsReleaseListFragment> {

    /** Fields **/
    private Binding<SDIApplicationModel> mModel;

    /**
     * Each field holds the binding that supplies the injected field of the same name.
     */
    private Binding<SDIRuntimeConfig> mRuntimeConfig;

    /**
     * The superclass binding injects the fields declared by SDIBaseDaggerFragment.
     */
    private Binding<SDIBaseDaggerFragment> supertype;

    /**
     * Creates a binding for {@link uk.co.braratra.android.library.ui.shop.charts.SDIShopChartsReleaseListFragment}
     * members.
     */
    public SDIShopChartsReleaseListFragment$$InjectAdapter() {

        // Class details
        super(
                "uk.co.braratra.android.library.ui.shop.charts.SDIShopChartsReleaseListFragment",
                "members/" + "uk.co.braratra.android.library.ui.shop.charts.SDIShopChartsReleaseListFragment",
                false,
                SDIShopChartsReleaseListFragment.class);
    }

    /**
     * Requests the bindings this adapter depends on.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {

        // Field injections
        mModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIShopChartsReleaseListFragment.class, getClass().getClassLoader());
        // Bindings are looked up by fully qualified class name. The "members/" prefix below asks
        // for member injection of the base class and does not ask for an instance.
        mRuntimeConfig = (Binding<SDIRuntimeConfig>) linker.requestBinding("uk.co.braratra.android.library.config.SDIRuntimeConfig", SDIShopChartsReleaseListFragment.class, getClass().getClassLoader());
        // Superclass
        supertype = (Binding<SDIBaseDaggerFragment>) linker.requestBinding("members/uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment", SDIShopChartsReleaseListFragment.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Inject Dependencies Map
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {

        // Field injections
        injectMembersBindings.add(mModel);
        injectMembersBindings.add(mRuntimeConfig);
        // Superclass
        injectMembersBindings.add(supertype);
    }

    /**
     * Get
     * @return a new, injected instance of this Binding type
     */
    @Override
    public SDIShopChartsReleaseListFragment get() {

        // class constructor
        final SDIShopChartsReleaseListFragment result = new SDIShopChartsReleaseListFragment();
        // get() builds with the no-argument constructor and then fills the fields, so nothing
        // injected is usable inside the constructor.
        injectMembers(result);

        return result;
    }

    /**
     * Inject Members
     */
    @Override
    public void injectMembers(SDIShopChartsReleaseListFragment instance) {

        // Field injections
        instance.mModel = mModel.get();
        // This class's fields are set before the superclass members are injected.
        instance.mRuntimeConfig = mRuntimeConfig.get();
        // Parent class injections
        supertype.injectMembers(instance);
    }
}
