/*
 * Injects the fields of SDIUpdateLockerTrackFileFormatsJob through Dagger's linker. attach looks
 * up the bindings for the database helper and for the superclass's members, and getDependencies
 * reports both so the graph can link them. injectMembers sets mDbHelper before passing the object
 * on to the superclass binding. attach has to run before injectMembers, since the binding fields
 * are null until then.
 */
package uk.co.braratra.android.library.eo.application.job;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;

import uk.co.braratra.android.library.eo.SDIDbHelper;

public final class SDIUpdateLockerTrackFileFormatsJob$$InjectAdapter extends Binding<SDIUpdateLockerTrackFileFormatsJob> {
  private Binding<SDIDbHelper> mDbHelper;
  private Binding<JDHDaggerBackgroundJob> supertype;

  public SDIUpdateLockerTrackFileFormatsJob$$InjectAdapter() {
    // A null provide key with a members/ key makes this binding inject fields into an existing job
    // rather than construct one.
    super(null, "members/uk.co.braratra.android.library.eo.application.job.SDIUpdateLockerTrackFileFormatsJob", false, SDIUpdateLockerTrackFileFormatsJob.class);
  }

  @Override
  public void attach(Linker linker) {
    mDbHelper = (Binding<SDIDbHelper>) linker.requestBinding("uk.co.braratra.android.library.eo.SDIDbHelper", SDIUpdateLockerTrackFileFormatsJob.class, getClass().getClassLoader());
    supertype = (Binding<JDHDaggerBackgroundJob>) linker.requestBinding("members/nz.co.braranex.android.job.JDHDaggerBackgroundJob", SDIUpdateLockerTrackFileFormatsJob.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mDbHelper);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(SDIUpdateLockerTrackFileFormatsJob object) {
    object.mDbHelper = mDbHelper.get();
    // Superclass members are filled after this class's field, so the whole hierarchy is injected
    // in one call.
    supertype.injectMembers(object);
  }

}
