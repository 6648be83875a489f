/*
 * Members-only Dagger 1 adapter for the page view. attach fetches the application-model binding,
 * getDependencies reports it, and injectMembers copies its value into the view's mModel field.
 */
package uk.co.braratra.android.library.ui.custom;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;

public final class SDIPlayerBarFragment$TrackPagerAdapterView$$InjectAdapter extends Binding<SDIPlayerBarFragment.TrackPagerAdapterView> {
  private Binding<SDIApplicationModel> mModel;

  public SDIPlayerBarFragment$TrackPagerAdapterView$$InjectAdapter() {
    // A null provide key means the graph cannot construct this view, since get is not overridden
    // here; it only injects an instance that was created elsewhere.
    super(null, "members/uk.co.braratra.android.library.ui.custom.SDIPlayerBarFragment$TrackPagerAdapterView", false, SDIPlayerBarFragment.TrackPagerAdapterView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIPlayerBarFragment.TrackPagerAdapterView.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mModel);
  }

  @Override
  public void injectMembers(SDIPlayerBarFragment.TrackPagerAdapterView object) {
    object.mModel = mModel.get();
  }

}
