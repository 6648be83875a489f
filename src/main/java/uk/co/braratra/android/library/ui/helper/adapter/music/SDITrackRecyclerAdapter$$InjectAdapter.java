/*
 * Dagger binding that fills the injected fields of an existing SDITrackRecyclerAdapter, then hands
 * the same object to the members binding of its ImageFadeInCursorRecyclerAdapter superclass. The
 * linker must call attach first, because attach resolves the five binding fields that
 * getDependencies reports and injectMembers reads; calling injectMembers before attach would
 * dereference null bindings.
 */
package uk.co.braratra.android.library.ui.helper.adapter.music;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.state.SDIDeviceState;
import uk.co.braratra.android.library.util.SDIImageFadeUtil;

public final class SDITrackRecyclerAdapter$$InjectAdapter extends Binding<SDITrackRecyclerAdapter> {
  private Binding<SDIApplicationModel> mModel;
  private Binding<SDIRuntimeConfig> mRuntimeConfig;
  private Binding<SDIDownloadQueue> mDownloadQueue;
  private Binding<SDIDeviceState> mDeviceState;
  private Binding<SDIImageFadeUtil.ImageFadeInCursorRecyclerAdapter> supertype;

  public SDITrackRecyclerAdapter$$InjectAdapter() {
    // The provide key is null and the members key carries the members/ prefix. So this binding
    // injects into instances created elsewhere, such as in the adapter constructor, and never
    // constructs them. The false flag marks it as not a singleton.
    super(null, "members/uk.co.braratra.android.library.ui.helper.adapter.music.SDITrackRecyclerAdapter", false, SDITrackRecyclerAdapter.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDITrackRecyclerAdapter.class, getClass().getClassLoader());
    mRuntimeConfig = (Binding<SDIRuntimeConfig>) linker.requestBinding("uk.co.braratra.android.library.config.SDIRuntimeConfig", SDITrackRecyclerAdapter.class, getClass().getClassLoader());
    mDownloadQueue = (Binding<SDIDownloadQueue>) linker.requestBinding("uk.co.braratra.android.library.download.SDIDownloadQueue", SDITrackRecyclerAdapter.class, getClass().getClassLoader());
    mDeviceState = (Binding<SDIDeviceState>) linker.requestBinding("uk.co.braratra.android.library.state.SDIDeviceState", SDITrackRecyclerAdapter.class, getClass().getClassLoader());
    // The superclass is requested by its members key with mustHaveInjections false and library
    // true, so the linker accepts it even if the superclass declares no injected fields of its
    // own.
    supertype = (Binding<SDIImageFadeUtil.ImageFadeInCursorRecyclerAdapter>) linker.requestBinding("members/uk.co.braratra.android.library.util.SDIImageFadeUtil$ImageFadeInCursorRecyclerAdapter", SDITrackRecyclerAdapter.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mModel);
    injectMembersBindings.add(mRuntimeConfig);
    injectMembersBindings.add(mDownloadQueue);
    injectMembersBindings.add(mDeviceState);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(SDITrackRecyclerAdapter object) {
    object.mModel = mModel.get();
    object.mRuntimeConfig = mRuntimeConfig.get();
    object.mDownloadQueue = mDownloadQueue.get();
    object.mDeviceState = mDeviceState.get();
    // Superclass fields are filled after this class's own four, through the superclass binding.
    supertype.injectMembers(object);
  }
}
