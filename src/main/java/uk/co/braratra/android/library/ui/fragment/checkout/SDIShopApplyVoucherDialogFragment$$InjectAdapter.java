/*
 * Lets the dependency-injection linker create and fill a voucher dialog fragment. attach looks up
 * the model binding by its key, and getDependencies reports it as a members dependency. get and
 * injectMembers then copy that binding's value into the fragment's mModel field.
 */
package uk.co.braratra.android.library.ui.fragment.checkout;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;

public final class SDIShopApplyVoucherDialogFragment$$InjectAdapter extends Binding<SDIShopApplyVoucherDialogFragment> {
  private Binding<SDIApplicationModel> mModel;

  /**
   * Passes the provide key, the members key, false for not a singleton, and the fragment class as
   * the requiring type.
   */
  public SDIShopApplyVoucherDialogFragment$$InjectAdapter() {
    super(
      "uk.co.braratra.android.library.ui.fragment.checkout.SDIShopApplyVoucherDialogFragment",
      "members/uk.co.braratra.android.library.ui.fragment.checkout.SDIShopApplyVoucherDialogFragment",
      false,
      SDIShopApplyVoucherDialogFragment.class
    );
  }

  /**
   * Must run before get or injectMembers, since both read mModel.
   */
  @Override public void attach(Linker linker) {
    mModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIShopApplyVoucherDialogFragment.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mModel);
  }

  @Override
  public SDIShopApplyVoucherDialogFragment get() {
    SDIShopApplyVoucherDialogFragment fragment = new SDIShopApplyVoucherDialogFragment();
    injectMembers(fragment);
    return fragment;
  }

  @Override
  public void injectMembers(SDIShopApplyVoucherDialogFragment object) {
    object.mModel = mModel.get();
  }
}
