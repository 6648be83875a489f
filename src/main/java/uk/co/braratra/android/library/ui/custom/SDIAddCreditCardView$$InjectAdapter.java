/*
 * Dagger members-injection binding for SDIAddCreditCardView. attach asks the Linker for the
 * SDIApplicationModel binding, and getDependencies reports that binding as a members-injection
 * dependency. injectMembers then copies its current value into the view's mModel field, so attach
 * must run before injectMembers.
 */
package uk.co.braratra.android.library.ui.custom;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;

public final class SDIAddCreditCardView$$InjectAdapter extends Binding<SDIAddCreditCardView> {
  private Binding<SDIApplicationModel> mModel;

  public SDIAddCreditCardView$$InjectAdapter() {
    super(null, "members/uk.co.braratra.android.library.ui.custom.SDIAddCreditCardView", NOT_SINGLETON, SDIAddCreditCardView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIAddCreditCardView.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mModel);
  }

  @Override
  public void injectMembers(SDIAddCreditCardView object) {
    // mModel is still null here if attach has not run.
    object.mModel = mModel.get();
  }
}
