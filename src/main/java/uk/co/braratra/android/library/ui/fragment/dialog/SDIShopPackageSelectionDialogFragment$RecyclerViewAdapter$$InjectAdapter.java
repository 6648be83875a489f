/*
 * Supplies the SDIRuntimeConfig field of RecyclerViewAdapter through the Dagger object graph.
 * attach() asks the linker for the config binding by its key, and getDependencies() reports that
 * binding as a members-injection dependency. injectMembers() then copies the binding's current
 * value into the adapter. attach() must run before the other two methods, because until then the
 * binding field is null.
 */
package uk.co.braratra.android.library.ui.fragment.dialog;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.config.SDIRuntimeConfig;

/**
 * Injector for
 * uk.co.braratra.android.library.ui.fragment.dialog.SDIShopPackageSelectionDialogFragment$RecyclerViewAdapter
 * .
 */
public final class SDIShopPackageSelectionDialogFragment$RecyclerViewAdapter$$InjectAdapter extends
        Binding<SDIShopPackageSelectionDialogFragment.RecyclerViewAdapter> {


    public SDIShopPackageSelectionDialogFragment$RecyclerViewAdapter$$InjectAdapter() {
        // The provide key is null and singleton is false, so this binding injects fields into an
        // existing adapter and never constructs one.
        super(null, "members/uk.co.braratra.android.library.ui.fragment.dialog.SDIShopPackageSelectionDialogFragment$RecyclerViewAdapter", false, SDIShopPackageSelectionDialogFragment.RecyclerViewAdapter.class);
    }

    /**
     * Used internally to link bindings/providers together at run time according to {@link dagger.ObjectGraph#get(Class) requested bindings}.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        mRuntimeConfig = (Binding<SDIRuntimeConfig>) linker.requestBinding("uk.co.braratra.android.library.config.SDIRuntimeConfig", SDIShopPackageSelectionDialogFragment.RecyclerViewAdapter.class, getClass().getClassLoader());
    }

    /**
     * Adds the bindings needed for members injection.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mRuntimeConfig);
    }

    @Override
    public void injectMembers(SDIShopPackageSelectionDialogFragment.RecyclerViewAdapter object) {
        // This is the only field set on the adapter, and its value comes from the binding linked
        // in attach().
        object.mRuntimeConfig = mRuntimeConfig.get();
    }

    private Binding<SDIRuntimeConfig> mRuntimeConfig;
}
