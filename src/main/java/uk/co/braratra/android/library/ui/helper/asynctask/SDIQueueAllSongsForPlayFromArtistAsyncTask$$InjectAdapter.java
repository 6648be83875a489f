/*
 * Dagger member-injection binding for the artist queue task. attach looks up one binding by key
 * for each injected field and one for the JSANamedAsyncTask supertype. getDependencies reports all
 * of them as field dependencies. injectMembers copies each resolved instance into the task and
 * then lets the supertype binding inject its own members. attach must run before injectMembers,
 * because the bindings stay null until it does.
 */
package uk.co.braratra.android.library.ui.helper.asynctask;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.meldavia.android.service.JSANamedAsyncTask;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;

public final class SDIQueueAllSongsForPlayFromArtistAsyncTask$$InjectAdapter extends Binding<SDIQueueAllSongsForPlayFromArtistAsyncTask> {
  private Binding<SDIApplicationModel> mModel;
  private Binding<SDIDbHelper> mDbHelper;
  private Binding<SDIPlayerServiceLauncher> mPlayerServiceLauncher;
  private Binding<JSANamedAsyncTask> supertype;

  public SDIQueueAllSongsForPlayFromArtistAsyncTask$$InjectAdapter() {
    // The provide key is null, so this binding can only fill the fields of an existing task and
    // cannot construct one; false marks it as not a singleton.
    super(null, "members/uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueAllSongsForPlayFromArtistAsyncTask", false, SDIQueueAllSongsForPlayFromArtistAsyncTask.class);
  }

  @Override
  public void attach(Linker linker) {
    mModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIQueueAllSongsForPlayFromArtistAsyncTask.class, getClass().getClassLoader());
    mDbHelper = (Binding<SDIDbHelper>) linker.requestBinding("uk.co.braratra.android.library.eo.SDIDbHelper", SDIQueueAllSongsForPlayFromArtistAsyncTask.class, getClass().getClassLoader());
    mPlayerServiceLauncher = (Binding<SDIPlayerServiceLauncher>) linker.requestBinding("uk.co.braratra.android.library.service.SDIPlayerServiceLauncher", SDIQueueAllSongsForPlayFromArtistAsyncTask.class, getClass().getClassLoader());
    // The supertype is requested by its members key, with flags that let the superclass have no
    // injectable members of its own.
    supertype = (Binding<JSANamedAsyncTask>) linker.requestBinding("members/nz.co.meldavia.android.service.JSANamedAsyncTask", SDIQueueAllSongsForPlayFromArtistAsyncTask.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectable, Set<Binding<?>> injectableField) {
    // All four go into the field set and none into the constructor set, since the task is built by
    // its own constructor and only its fields are injected.
    injectableField.add(mModel);
    injectableField.add(mDbHelper);
    injectableField.add(mPlayerServiceLauncher);
    injectableField.add(supertype);
  }

  @Override
  public void injectMembers(SDIQueueAllSongsForPlayFromArtistAsyncTask object) {
    // The task's injected fields are package-private, which lets this adapter in the same package
    // assign them directly.
    object.mModel = mModel.get();
    object.mDbHelper = mDbHelper.get();
    object.mPlayerServiceLauncher = mPlayerServiceLauncher.get();
    // Superclass members are injected last, after this class's own fields are set.
    supertype.injectMembers(object);
  }
}
