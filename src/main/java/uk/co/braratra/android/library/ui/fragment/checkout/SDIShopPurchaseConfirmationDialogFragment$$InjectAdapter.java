/*
 * Supplies Dagger 1 with a way to build and fill a SDIShopPurchaseConfirmationDialogFragment by
 * setting its four @Inject fields. The linker first calls attach to look up a binding for each
 * field type, then reports those bindings through getDependencies. Only after that can get or
 * injectMembers copy each binding's value into the fragment's fields.
 */
package uk.co.braratra.android.library.ui.fragment.checkout;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIUiApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.SDIDbHelper;

public final class SDIShopPurchaseConfirmationDialogFragment$$InjectAdapter extends Binding<SDIShopPurchaseConfirmationDialogFragment> {

    private Binding<SDIApplicationModel> mModel;
    private Binding<SDIUiApplicationModel> mUiModel;
    private Binding<SDIDbHelper> mDbHelper;
    private Binding<SDIRuntimeConfig> mRuntimeConfig;

    public SDIShopPurchaseConfirmationDialogFragment$$InjectAdapter() {
        // The provide key is the class name and the members key carries the "members/" prefix. The
        // false flag marks the binding as not a singleton, so each call to get builds a new
        // fragment.
        super("uk.co.braratra.android.library.ui.fragment.checkout.SDIShopPurchaseConfirmationDialogFragment", "members/uk.co.braratra.android.library.ui.fragment.checkout.SDIShopPurchaseConfirmationDialogFragment", false, SDIShopPurchaseConfirmationDialogFragment.class);
    }

    @Override
    public void attach(Linker linker) {
        // The bindings are requested by fully qualified type name, with the fragment class named
        // as the requester. Until attach has run, these fields stay null and injectMembers would
        // fail.
        mModel = (Binding<SDIApplicationModel>)linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIShopPurchaseConfirmationDialogFragment.class, getClass().getClassLoader());
        mUiModel = (Binding<SDIUiApplicationModel>)linker.requestBinding("uk.co.braratra.android.library.SDIUiApplicationModel", SDIShopPurchaseConfirmationDialogFragment.class, getClass().getClassLoader());
        mDbHelper = (Binding<SDIDbHelper>)linker.requestBinding("uk.co.braratra.android.library.eo.SDIDbHelper", SDIShopPurchaseConfirmationDialogFragment.class, getClass().getClassLoader());
        mRuntimeConfig = (Binding<SDIRuntimeConfig>)linker.requestBinding("uk.co.braratra.android.library.config.SDIRuntimeConfig", SDIShopPurchaseConfirmationDialogFragment.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All four bindings are listed only as members-injection dependencies, because the
        // fragment gets them through field assignment rather than through its constructor.
        injectMembersBindings.add(mModel);
        injectMembersBindings.add(mUiModel);
        injectMembersBindings.add(mDbHelper);
        injectMembersBindings.add(mRuntimeConfig);
    }

    @Override
    public SDIShopPurchaseConfirmationDialogFragment get() {
        // The no-argument constructor sets up the two placeholder payment entries before any field
        // is injected.
        SDIShopPurchaseConfirmationDialogFragment result = new SDIShopPurchaseConfirmationDialogFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(SDIShopPurchaseConfirmationDialogFragment object) {
        object.mModel = mModel.get();
        object.mUiModel = mUiModel.get();
        object.mDbHelper = mDbHelper.get();
        object.mRuntimeConfig = mRuntimeConfig.get();
    }
    
}
