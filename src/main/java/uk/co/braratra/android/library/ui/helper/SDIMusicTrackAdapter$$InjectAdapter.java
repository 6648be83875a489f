/*
 * Supplies Dagger member injection for the track adapter. attach asks the Linker for bindings of
 * the three injected types and for the superclass's members binding. getDependencies reports all
 * four as member-injection dependencies. injectMembers then copies each binding's instance into
 * the adapter's fields and hands the same object to the superclass binding. attach has to run
 * before injectMembers, because until then the four binding fields are null.
 */
package uk.co.braratra.android.library.ui.helper;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.state.SDIDeviceState;
import uk.co.braratra.android.library.util.SDIImageFadeUtil;

public final class SDIMusicTrackAdapter$$InjectAdapter extends Binding<SDIMusicTrackAdapter> {
  private Binding<SDIApplicationModel> mModel;
  private Binding<SDIDownloadQueue> mDownloadQueue;
  private Binding<SDIDeviceState> mDeviceState;
  private Binding<SDIImageFadeUtil.ImageFadeInCursorAdapter> supertype;

  public SDIMusicTrackAdapter$$InjectAdapter() {
    // The provide key is null and only a "members/" key is given, so this binding injects fields
    // of an existing adapter and never constructs one; false marks it as not a singleton.
    super(null, "members/uk.co.braratra.android.library.ui.helper.SDIMusicTrackAdapter", false, SDIMusicTrackAdapter.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIMusicTrackAdapter.class, getClass().getClassLoader());
    mDownloadQueue = (Binding<SDIDownloadQueue>) linker.requestBinding("uk.co.braratra.android.library.download.SDIDownloadQueue", SDIMusicTrackAdapter.class, getClass().getClassLoader());
    mDeviceState = (Binding<SDIDeviceState>) linker.requestBinding("uk.co.braratra.android.library.state.SDIDeviceState", SDIMusicTrackAdapter.class, getClass().getClassLoader());
    // Requested by its "members/" key because only the superclass's fields are injected here, not
    // a new instance.
    supertype = (Binding<SDIImageFadeUtil.ImageFadeInCursorAdapter>) linker.requestBinding("members/uk.co.braratra.android.library.util.SDIImageFadeUtil$ImageFadeInCursorAdapter", SDIMusicTrackAdapter.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mModel);
    injectMembersBindings.add(mDownloadQueue);
    injectMembersBindings.add(mDeviceState);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(SDIMusicTrackAdapter object) {
    object.mModel = mModel.get();
    object.mDownloadQueue = mDownloadQueue.get();
    object.mDeviceState = mDeviceState.get();
    // The subclass's own fields are filled first, and then the superclass binding injects the
    // fields declared above this class.
    supertype.injectMembers(object);
  }

}
