/*
 * Binding that fills the injected members of SDIUpdateStorageFoldersJob. attach first resolves the
 * bindings for the storage-folder portal and for the superclass's members. getDependencies reports
 * both of those bindings to the linker. injectMembers then sets the portal field and lets the
 * superclass binding inject its own members, so attach must have run before any injection.
 */
package uk.co.braratra.android.library.eo.database.job;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.meldavia.android.background.JSABackgroundJob;

import uk.co.braratra.android.library.eo.database.portal.SDIDatabaseStorageFolderPortal;

public final class SDIUpdateStorageFoldersJob$$InjectAdapter extends Binding<SDIUpdateStorageFoldersJob>
    {
      private Binding<SDIDatabaseStorageFolderPortal> mDatabaseStorageFolderPortal;
      private Binding<JSABackgroundJob.SimpleBackgroundJob> supertype;

      public SDIUpdateStorageFoldersJob$$InjectAdapter()
      {
        // Has no provide key, only a members key, and is not a singleton. The job is built by its
        // constructors, and this binding only fills fields.
        super(null, "members/uk.co.braratra.android.library.eo.database.job.SDIUpdateStorageFoldersJob", false, uk.co.braratra.android.library.eo.database.job.SDIUpdateStorageFoldersJob.class);
      }
      @Override
      public void attach(Linker linker)
      {
        // Names the job class as the requirer, so a missing portal binding is reported against it.
        mDatabaseStorageFolderPortal = (Binding<SDIDatabaseStorageFolderPortal>) linker.requestBinding("uk.co.braratra.android.library.eo.database.portal.SDIDatabaseStorageFolderPortal", uk.co.braratra.android.library.eo.database.job.SDIUpdateStorageFoldersJob.class, getClass().getClassLoader());
        // The two trailing flags let the superclass resolve even if it has no injectable members
        // of its own.
        supertype = (Binding<JSABackgroundJob.SimpleBackgroundJob>) linker.requestBinding("members/nz.co.meldavia.android.background.JSABackgroundJob$SimpleBackgroundJob", uk.co.braratra.android.library.eo.database.job.SDIUpdateStorageFoldersJob.class, getClass().getClassLoader(), false, true);
      }
      @Override
      public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
      {
        injectMembersBindings.add(mDatabaseStorageFolderPortal);
        injectMembersBindings.add(supertype);
      }
      @Override
      public void injectMembers(SDIUpdateStorageFoldersJob object)
      {
        // Writes the field directly, which works because the job declares it without an access
        // modifier in this same package.
        object.mDatabaseStorageFolderPortal = mDatabaseStorageFolderPortal.get();
        supertype.injectMembers(object);
      }
    }
