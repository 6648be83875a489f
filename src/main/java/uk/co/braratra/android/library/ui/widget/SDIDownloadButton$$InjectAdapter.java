/*
 * Supplies SDIDownloadButton's two injected fields through the Dagger binding lifecycle. attach
 * looks up the downloader and queue bindings through the linker, getDependencies reports them as
 * member-injection dependencies, and injectMembers copies their instances into the button. attach
 * has to run before injectMembers, or the binding fields are still null.
 */
package uk.co.braratra.android.library.ui.widget;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.download.SDIDownloader;

/**
 * Adapter factory for dependency injection.
 * Provides DI for SDIDownloadButton
 */
public final class SDIDownloadButton$$InjectAdapter extends Binding<SDIDownloadButton> {
  private Binding<SDIDownloader> mDownloader;
  private Binding<SDIDownloadQueue> mDownloadQueue;

  public SDIDownloadButton$$InjectAdapter() {
    // There is no provide key, only a members key, and the binding is not a singleton, so this
    // binding can only inject fields into an existing button.
    super(null, "members/uk.co.braratra.android.library.ui.widget.SDIDownloadButton", false, SDIDownloadButton.class);
  }

  @Override 
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The bindings are requested by the fully qualified type name, with the button class given as
    // the requester for error reporting.
    mDownloader = (Binding<SDIDownloader>) linker.requestBinding("uk.co.braratra.android.library.download.SDIDownloader", SDIDownloadButton.class, getClass().getClassLoader());
    mDownloadQueue = (Binding<SDIDownloadQueue>) linker.requestBinding("uk.co.braratra.android.library.download.SDIDownloadQueue", SDIDownloadButton.class, getClass().getClassLoader());
  }

  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
    injectBindings.add(mDownloader);
    injectBindings.add(mDownloadQueue);
  }

  @Override 
  public void injectMembers(SDIDownloadButton object) {
    // This assigns the package-private fields directly, which is why the button declares them
    // without private.
    object.mDownloader = mDownloader.get();
    object.mDownloadQueue = mDownloadQueue.get();
  }
}
