/*
 * Dagger member-injection binding for SDIShopReleaseTrackListAdapter. attach asks the linker for
 * bindings of the application model, downloader, download queue and runtime config, plus the
 * members binding of the JSACustomArrayRecyclerAdapter supertype. getDependencies reports all five
 * as members-injection dependencies. injectMembers copies each resolved value into the adapter's
 * package-visible fields, then lets the supertype binding inject its own members. attach must run
 * before injectMembers, because the binding fields stay null until then.
 */
package uk.co.braratra.android.library.ui.helper;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.meldavia.android.widget.adapter.JSACustomArrayRecyclerAdapter;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.download.SDIDownloader;

public final class SDIShopReleaseTrackListAdapter$$InjectAdapter extends
        Binding<SDIShopReleaseTrackListAdapter> {
  private Binding<SDIApplicationModel> mModel;
  private Binding<SDIDownloader> mDownloader;
  private Binding<SDIDownloadQueue> mDownloadQueue;
  private Binding<SDIRuntimeConfig> mRuntimeConfig;
  private Binding<JSACustomArrayRecyclerAdapter> supertype;

  public SDIShopReleaseTrackListAdapter$$InjectAdapter() {
    // The key starts with "members/" and the provide key is null, so this binding only fills
    // fields of an existing adapter and never constructs one.
    super(null, "members/uk.co.braratra.android.library.ui.helper.SDIShopReleaseTrackListAdapter", false, SDIShopReleaseTrackListAdapter.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIShopReleaseTrackListAdapter.class, getClass().getClassLoader());
    mDownloader = (Binding<SDIDownloader>) linker.requestBinding("uk.co.braratra.android.library.download.SDIDownloader", SDIShopReleaseTrackListAdapter.class, getClass().getClassLoader());
    mDownloadQueue = (Binding<SDIDownloadQueue>) linker.requestBinding("uk.co.braratra.android.library.download.SDIDownloadQueue", SDIShopReleaseTrackListAdapter.class, getClass().getClassLoader());
    mRuntimeConfig = (Binding<SDIRuntimeConfig>) linker.requestBinding("uk.co.braratra.android.library.config.SDIRuntimeConfig", SDIShopReleaseTrackListAdapter.class, getClass().getClassLoader());
    // The trailing false and true are the must-have-injections and library flags, so the linker
    // does not require the supertype to declare injected members.
    supertype = (Binding<JSACustomArrayRecyclerAdapter>) linker.requestBinding("members/nz.co.meldavia.android.widget.adapter.JSACustomArrayRecyclerAdapter", SDIShopReleaseTrackListAdapter.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mModel);
    injectMembersBindings.add(mDownloader);
    injectMembersBindings.add(mDownloadQueue);
    injectMembersBindings.add(mRuntimeConfig);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(SDIShopReleaseTrackListAdapter object) {
    object.mModel = mModel.get();
    object.mDownloader = mDownloader.get();
    object.mDownloadQueue = mDownloadQueue.get();
    object.mRuntimeConfig = mRuntimeConfig.get();
    // The supertype's members are injected after this class's own four fields are set.
    supertype.injectMembers(object);
  }
}
