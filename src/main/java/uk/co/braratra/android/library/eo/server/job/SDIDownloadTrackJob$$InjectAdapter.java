/*
 * Dagger binding for SDIDownloadTrackJob. attach must run first to resolve the members binding of
 * JSABackgroundJob.SimpleBackgroundJob. get then builds a job with the no-argument constructor and
 * injects it through that binding, which getDependencies reports as a members-injection
 * dependency.
 */
package uk.co.braratra.android.library.eo.server.job;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.meldavia.android.background.JSABackgroundJob;

public final class SDIDownloadTrackJob$$InjectAdapter extends Binding<SDIDownloadTrackJob> {
  private Binding<JSABackgroundJob.SimpleBackgroundJob> supertype;

  public SDIDownloadTrackJob$$InjectAdapter() {
    super("uk.co.braratra.android.library.eo.server.job.SDIDownloadTrackJob", "members/uk.co.braratra.android.library.eo.server.job.SDIDownloadTrackJob", false, SDIDownloadTrackJob.class);
  }

  @Override
  public void attach(Linker linker) {
    supertype = (Binding<JSABackgroundJob.SimpleBackgroundJob>) linker.requestBinding("members/nz.co.meldavia.android.background.JSABackgroundJob$SimpleBackgroundJob", SDIDownloadTrackJob.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  @Override
  public SDIDownloadTrackJob get() {
    SDIDownloadTrackJob result = new SDIDownloadTrackJob();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SDIDownloadTrackJob object) {
    // Only inherited members are injected here; the job's static sApplicationModel is filled by
    // its static injection instead.
    supertype.injectMembers(object);
  }
}
