/*
 * Dagger static injection for SDIDownloadTrackJob: attach resolves the SDIApplicationModel
 * binding, and inject, which must come after it, writes that binding's instance into the static
 * field the job's format helpers read.
 */
package uk.co.braratra.android.library.eo.server.job;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import uk.co.braratra.android.library.SDIApplicationModel;

public final class SDIDownloadTrackJob$$StaticInjection extends StaticInjection {
  private Binding<SDIApplicationModel> sApplicationModel;

  @Override
  public void attach(Linker linker) {
    sApplicationModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIDownloadTrackJob.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    SDIDownloadTrackJob.sApplicationModel = sApplicationModel.get();
  }
}
