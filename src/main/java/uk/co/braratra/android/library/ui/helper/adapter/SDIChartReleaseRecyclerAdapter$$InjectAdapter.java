/*
 * Fills the injected members of SDIChartReleaseRecyclerAdapter for Dagger 1: its own
 * mRuntimeConfig field, then whatever its image-fade superclass needs. attach must run before
 * getDependencies or injectMembers, because it resolves both bindings they read.
 */
package uk.co.braratra.android.library.ui.helper.adapter;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.util.SDIImageFadeUtil;

public final class SDIChartReleaseRecyclerAdapter$$InjectAdapter extends Binding<SDIChartReleaseRecyclerAdapter> {

  private Binding<SDIRuntimeConfig> mRuntimeConfig;
  private Binding<SDIImageFadeUtil.ImageFadeInRecyclerAdapter> supertype;

  public SDIChartReleaseRecyclerAdapter$$InjectAdapter() {
    // The members/ key with a null provide key and a false singleton flag means this binding only
    // injects an existing adapter and never builds one.
    super(null, "members/uk.co.braratra.android.library.ui.helper.adapter.SDIChartReleaseRecyclerAdapter", false, SDIChartReleaseRecyclerAdapter.class);
  }

  @Override
  public void attach(Linker linker) {
    mRuntimeConfig = (Binding<SDIRuntimeConfig>)linker.requestBinding("uk.co.braratra.android.library.config.SDIRuntimeConfig", SDIChartReleaseRecyclerAdapter.class, getClass().getClassLoader());
    // The false, true arguments mark the superclass binding as not required to have injections and
    // as library-scoped, so a parent with no @Inject members still links.
    supertype = (Binding<SDIImageFadeUtil.ImageFadeInRecyclerAdapter>)linker.requestBinding("members/uk.co.braratra.android.library.util.SDIImageFadeUtil$ImageFadeInRecyclerAdapter", SDIChartReleaseRecyclerAdapter.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mRuntimeConfig);
    injectMembersBindings.add(supertype);
  }

  /**
   * Sets the adapter's own field first and then delegates to the superclass members binding.
   */
  @Override
  public void injectMembers(SDIChartReleaseRecyclerAdapter object) {
    object.mRuntimeConfig = mRuntimeConfig.get();
    supertype.injectMembers(object);
  }

}
