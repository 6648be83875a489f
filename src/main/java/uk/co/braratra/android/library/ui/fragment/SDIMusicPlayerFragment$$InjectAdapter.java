/*
 * Supplies Dagger with a binding that builds and fills in an SDIMusicPlayerFragment. attach asks
 * the Linker for a binding for each of the five injected field types by key string, plus the
 * members binding of SDIBaseDaggerFragment. getDependencies reports those six bindings. get
 * constructs a fragment and hands it to injectMembers, which copies each binding's value into the
 * matching field and then lets the superclass binding fill the inherited fields. attach must run
 * before get or injectMembers, because the binding fields stay null until it does.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.support.v7.media.MediaRouteSelector;

import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;

public final class SDIMusicPlayerFragment$$InjectAdapter extends Binding<SDIMusicPlayerFragment> {
  private Binding<SDIApplicationModel> mModel;

  private Binding<SDIRuntimeConfig> mRuntimeConfig;

  private Binding<SDIPlayerServiceLauncher> mPlayerServiceLauncher;

  private Binding<MediaRouteSelector> mMediaRouteSelector;

  private Binding<VideoCastManager> mVideoCastManager;

  private Binding<SDIBaseDaggerFragment> supertype;

  public SDIMusicPlayerFragment$$InjectAdapter() {
    // The first key names the provided type and the "members/" key names its members injector;
    // false marks the binding as not a singleton, so each get builds a new fragment.
    super("uk.co.braratra.android.library.ui.fragment.SDIMusicPlayerFragment", "members/uk.co.braratra.android.library.ui.fragment.SDIMusicPlayerFragment", false, SDIMusicPlayerFragment.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each request passes the fragment class as the requester and this adapter's class loader, so
    // the Linker can load the named type when it resolves the key.
    mModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIMusicPlayerFragment.class, getClass().getClassLoader());
    mRuntimeConfig = (Binding<SDIRuntimeConfig>) linker.requestBinding("uk.co.braratra.android.library.config.SDIRuntimeConfig", SDIMusicPlayerFragment.class, getClass().getClassLoader());
    mPlayerServiceLauncher = (Binding<SDIPlayerServiceLauncher>) linker.requestBinding("uk.co.braratra.android.library.service.SDIPlayerServiceLauncher", SDIMusicPlayerFragment.class, getClass().getClassLoader());
    mMediaRouteSelector = (Binding<MediaRouteSelector>) linker.requestBinding("android.support.v7.media.MediaRouteSelector", SDIMusicPlayerFragment.class, getClass().getClassLoader());
    mVideoCastManager = (Binding<VideoCastManager>) linker.requestBinding("com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager", SDIMusicPlayerFragment.class, getClass().getClassLoader());
    // The "members/" key asks for the injector of SDIBaseDaggerFragment's own fields rather than
    // for a provider of that type.
    supertype = (Binding<SDIBaseDaggerFragment>) linker.requestBinding("members/uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment", SDIMusicPlayerFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectable, Set<Binding<?>> permitNull) {
    // All six bindings go into the second set and the first set is left untouched.
    permitNull.add(mModel);
    permitNull.add(mRuntimeConfig);
    permitNull.add(mPlayerServiceLauncher);
    permitNull.add(mMediaRouteSelector);
    permitNull.add(mVideoCastManager);
    permitNull.add(supertype);
  }

  @Override
  public SDIMusicPlayerFragment get() {
    SDIMusicPlayerFragment result = new SDIMusicPlayerFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SDIMusicPlayerFragment object) {
    // Subclass fields are assigned before supertype.injectMembers runs, so the base class fields
    // are filled last.
    object.mModel = mModel.get();
    object.mRuntimeConfig = mRuntimeConfig.get();
    object.mPlayerServiceLauncher = mPlayerServiceLauncher.get();
    object.mMediaRouteSelector = mMediaRouteSelector.get();
    object.mVideoCastManager = mVideoCastManager.get();
    supertype.injectMembers(object);
  }
}
