/*
 * Dagger static injection for SDIApplication. attach looks up the Context bound under the
 * InjectApplicationContext qualifier, and inject writes it into the static SDIApplication.sContext
 * field, which the fallback paths of the static accessors read.
 */
package uk.co.braratra.android.library;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class SDIApplication$$StaticInjection extends StaticInjection {

  private Binding<Context> sContext;

  @Override
  public void attach(Linker linker) {
    sContext = (Binding<Context>) linker.requestBinding("@nz.co.braranex.android.qualifiers.InjectApplicationContext()/android.content.Context", SDIApplication.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    SDIApplication.sContext = sContext.get();
  }

}
