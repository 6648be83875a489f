/*
 * Dagger 1 members-injection binding that fills the four @Inject fields of SDIGear2RemoteControl.
 * The linker calls attach first to resolve each dependency by its key, then getDependencies to
 * learn which bindings must be linked, and only then can injectMembers copy the resolved instances
 * into a target object.
 */
package uk.co.braratra.android.library.service.remoteservice.gear2;

import com.android.volley.toolbox.ImageLoader;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;

// Dagger members-injection binding for SDIGear2RemoteControl.
public final class SDIGear2RemoteControl$$InjectAdapter
    extends Binding<SDIGear2RemoteControl> {
  /**
   * Each field holds the resolved binding for one injected field of the target and stays null
   * until attach runs.
   */
  private Binding<SDIApplicationModel> sModel;
  private Binding<ImageLoader> sImageLoader;
  private Binding<SDIPlayerServiceLauncher> mPlayerServiceLauncher;
  private Binding<SDIDbHelper> mDbHelper;
  public SDIGear2RemoteControl$$InjectAdapter() {
    // A null provide key means this binding can only inject members into an existing object and
    // never constructs one; false marks it as not a singleton.
    super(
        null,
        "members/uk.co.braratra.android.library.service.remoteservice.gear2.SDIGear2RemoteControl",
        false,
        SDIGear2RemoteControl.class);
  }
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Keys are fully qualified type names, and the target class is passed as the requester.
    sModel = (Binding<SDIApplicationModel>)linker.requestBinding(
        "uk.co.braratra.android.library.SDIApplicationModel",
        SDIGear2RemoteControl.class, getClass().getClassLoader());
    sImageLoader = (Binding<ImageLoader>)linker.requestBinding(
        "com.android.volley.toolbox.ImageLoader", SDIGear2RemoteControl.class,
        getClass().getClassLoader());
    mPlayerServiceLauncher = (Binding<SDIPlayerServiceLauncher>)linker.requestBinding(
        "uk.co.braratra.android.library.service.SDIPlayerServiceLauncher",
        SDIGear2RemoteControl.class, getClass().getClassLoader());
    mDbHelper = (Binding<SDIDbHelper>)linker.requestBinding(
        "uk.co.braratra.android.library.eo.SDIDbHelper",
        SDIGear2RemoteControl.class, getClass().getClassLoader());
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    // All four bindings are added as members-injection dependencies, so they are linked before
    // injectMembers is used.
    injectMembersBindings.add(sModel);
    injectMembersBindings.add(sImageLoader);
    injectMembersBindings.add(mPlayerServiceLauncher);
    injectMembersBindings.add(mDbHelper);
  }
  @Override
  public void injectMembers(SDIGear2RemoteControl object) {
    // This relies on attach having run; otherwise each binding field is still null and the get
    // call fails.
    object.sModel = sModel.get();
    object.sImageLoader = sImageLoader.get();
    object.mPlayerServiceLauncher = mPlayerServiceLauncher.get();
    object.mDbHelper = mDbHelper.get();
  }
}
