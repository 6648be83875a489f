/*
 * Dagger binding that creates SDIShopSectionGridPrismicViewModel instances and fills their
 * SDIDataHub field. attach must run first because it resolves the data-hub binding that
 * getDependencies reports and injectMembers reads.
 */
package uk.co.braratra.android.library.ui.shop.fragment.grid;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.datahub.SDIDataHub;

/**
 * {@link Binding} for {@link uk.co.braratra.android.library.ui.shop.fragment.grid.SDIShopSectionGridPrismicViewModel}
 * used by the Dagger framework for dependency injection.
 */
public final class SDIShopSectionGridPrismicViewModel$$InjectAdapter
        extends
        Binding<SDIShopSectionGridPrismicViewModel> {
    /**
     * Resolved in attach; it stays null until then, so calling get or injectMembers before attach
     * throws a NullPointerException.
     */
    private Binding<SDIDataHub> mDataHub;

    public SDIShopSectionGridPrismicViewModel$$InjectAdapter() {
        super("uk.co.braratra.android.library.ui.shop.fragment.grid.SDIShopSectionGridPrismicViewModel", "members/uk.co.braratra.android.library.ui.shop.fragment.grid.SDIShopSectionGridPrismicViewModel", false, SDIShopSectionGridPrismicViewModel.class);
    }

    @Override
    public void attach(Linker linker) {
        mDataHub = (Binding<SDIDataHub>) linker.requestBinding("uk.co.braratra.android.library.datahub.SDIDataHub", SDIShopSectionGridPrismicViewModel.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Listed as a members dependency only, because the data hub is set on a field rather than
        // passed to a constructor.
        injectMembersBindings.add(mDataHub);
    }

    @Override
    public SDIShopSectionGridPrismicViewModel get() {
        // The no-argument constructor also calls the object graph's inject, so mDataHub is
        // assigned there and again by injectMembers below.
        SDIShopSectionGridPrismicViewModel result = new SDIShopSectionGridPrismicViewModel();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(SDIShopSectionGridPrismicViewModel object) {
        object.mDataHub = mDataHub.get();
    }
}
