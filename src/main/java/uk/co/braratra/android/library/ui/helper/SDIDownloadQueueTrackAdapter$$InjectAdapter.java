/*
 * Supplies SDIDownloadQueueTrackAdapter with its injected fields through Dagger. attach asks the
 * linker for the SDIApplicationModel and SDIDownloader bindings and for the members binding of
 * JSACustomCursorAdapter, and getDependencies reports those three. injectMembers copies the model
 * and downloader into the adapter and then lets the supertype binding inject the inherited
 * members. attach must run before getDependencies or injectMembers, because the three binding
 * fields are null until then.
 */
package uk.co.braratra.android.library.ui.helper;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.meldavia.android.widget.adapter.JSACustomCursorAdapter;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.download.SDIDownloader;

public final class SDIDownloadQueueTrackAdapter$$InjectAdapter extends Binding<SDIDownloadQueueTrackAdapter> {

  private Binding<SDIApplicationModel> mModel;
  private Binding<SDIDownloader> mDownloader;
  private Binding<JSACustomCursorAdapter> supertype;

  public SDIDownloadQueueTrackAdapter$$InjectAdapter() {
    // The key starting with "members/" names this binding as a members injector for the adapter
    // class.
    super(null, "members/uk.co.braratra.android.library.ui.helper.SDIDownloadQueueTrackAdapter", false, SDIDownloadQueueTrackAdapter.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    mModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIDownloadQueueTrackAdapter.class, getClass().getClassLoader());

    mDownloader = (Binding<SDIDownloader>) linker.requestBinding("uk.co.braratra.android.library.download.SDIDownloader", SDIDownloadQueueTrackAdapter.class, getClass().getClassLoader());

    supertype = (Binding<JSACustomCursorAdapter>) linker.requestBinding("members/nz.co.meldavia.android.widget.adapter.JSACustomCursorAdapter", SDIDownloadQueueTrackAdapter.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override public void getDependencies(Set<Binding<?>> injectionBindings, Set<Binding<?>> dependencyBindings) {
    dependencyBindings.add(mModel);
    dependencyBindings.add(mDownloader);
    dependencyBindings.add(supertype);
  }

  /**
   * Inject the bindings held by this {@code Binding} into the specified
   * {@code instance}.
   */
  @Override public void injectMembers(SDIDownloadQueueTrackAdapter adapter) {
    adapter.mModel = mModel.get();
    adapter.mDownloader = mDownloader.get();
    // The subclass's own fields are set first, and the superclass's injected members are filled
    // after them.
    supertype.injectMembers(adapter);
  }

}
