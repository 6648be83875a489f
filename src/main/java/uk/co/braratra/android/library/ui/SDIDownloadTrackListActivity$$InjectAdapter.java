/*
 * Provides and field-injects SDIDownloadTrackListActivity through Dagger's Binding API. attach
 * asks the linker for the SDIDownloader binding and for SDIBaseActivity's members binding.
 * getDependencies reports both as members-injection dependencies. injectMembers sets mDownloader,
 * then lets the base-class binding fill the inherited fields. attach must run before get or
 * injectMembers, because both use the bindings it stores.
 */
package uk.co.braratra.android.library.ui;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.download.SDIDownloader;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;

public final class SDIDownloadTrackListActivity$$InjectAdapter extends Binding<SDIDownloadTrackListActivity> {
  private Binding<SDIDownloader> mDownloader;
  private Binding<SDIBaseActivity> supertype;

  public SDIDownloadTrackListActivity$$InjectAdapter() {
    // The first key provides instances and the "members/" key injects existing ones; NOT_SINGLETON
    // means each get builds a new activity.
    super("uk.co.braratra.android.library.ui.SDIDownloadTrackListActivity", "members/uk.co.braratra.android.library.ui.SDIDownloadTrackListActivity", NOT_SINGLETON, SDIDownloadTrackListActivity.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mDownloader = (Binding<SDIDownloader>) linker.requestBinding("uk.co.braratra.android.library.download.SDIDownloader", SDIDownloadTrackListActivity.class, getClass().getClassLoader());
    // The "members/" key asks for the base class's field injector rather than a provider of
    // SDIBaseActivity objects.
    supertype = (Binding<SDIBaseActivity>) linker.requestBinding("members/uk.co.braratra.android.library.ui.core.SDIBaseActivity", SDIDownloadTrackListActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mDownloader);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SDIDownloadTrackListActivity get() {
    SDIDownloadTrackListActivity result = new SDIDownloadTrackListActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SDIDownloadTrackListActivity object) {
    object.mDownloader = mDownloader.get();
    // Inherited fields are injected after this class's own field, through the superclass binding.
    supertype.injectMembers(object);
  }
}
