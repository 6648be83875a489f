/*
 * Supplies Dagger with a binding for SDIGetAlbumArtImageJob. attach must run first, to resolve the
 * ImageLoader binding and the members binding of the SimpleBackgroundJob supertype. After that,
 * get builds a job with the no-argument constructor, and injectMembers fills its ImageLoader field
 * before passing the object to the supertype binding for the inherited members.
 */
package uk.co.braratra.android.library.eo.server.job;

import com.android.volley.toolbox.ImageLoader;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.meldavia.android.background.JSABackgroundJob;

public final class SDIGetAlbumArtImageJob$$InjectAdapter extends Binding<SDIGetAlbumArtImageJob> {
  private Binding<ImageLoader> mImageLoader;
  private Binding<JSABackgroundJob.SimpleBackgroundJob> supertype;

  public SDIGetAlbumArtImageJob$$InjectAdapter() {
    // The second key, prefixed with "members/", names the members-injection binding, and the false
    // flag marks this binding as not a singleton.
    super("uk.co.braratra.android.library.eo.server.job.SDIGetAlbumArtImageJob", "members/uk.co.braratra.android.library.eo.server.job.SDIGetAlbumArtImageJob", false, SDIGetAlbumArtImageJob.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mImageLoader = (Binding<ImageLoader>) linker.requestBinding("com.android.volley.toolbox.ImageLoader", SDIGetAlbumArtImageJob.class, getClass().getClassLoader());
    supertype = (Binding<JSABackgroundJob.SimpleBackgroundJob>) linker.requestBinding("members/nz.co.meldavia.android.background.JSABackgroundJob$SimpleBackgroundJob", SDIGetAlbumArtImageJob.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both dependencies are registered only as members-injection needs, since get itself takes
    // nothing but the no-argument constructor.
    injectMembersBindings.add(mImageLoader);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SDIGetAlbumArtImageJob get() {
    SDIGetAlbumArtImageJob result = new SDIGetAlbumArtImageJob();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SDIGetAlbumArtImageJob object) {
    object.mImageLoader = mImageLoader.get();
    // The job's own field is set before the supertype binding injects inherited members.
    supertype.injectMembers(object);
  }

}
