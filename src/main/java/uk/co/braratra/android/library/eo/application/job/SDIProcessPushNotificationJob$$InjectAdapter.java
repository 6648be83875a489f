/*
 * Dagger members-injection binding for SDIProcessPushNotificationJob. The null provide key means
 * it creates no instances; it only fills the job's injected field and then hands the same object
 * to the JDHDaggerBackgroundJob members binding for inherited fields. attach must run first, since
 * it resolves both bindings through the Linker that injectMembers later uses.
 */
package uk.co.braratra.android.library.eo.application.job;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;

import uk.co.braratra.android.library.SDIApplicationModel;

public final class SDIProcessPushNotificationJob$$InjectAdapter extends Binding<SDIProcessPushNotificationJob>
  {
    private Binding<SDIApplicationModel> mModel;
    private Binding<JDHDaggerBackgroundJob> supertype;
    
    public SDIProcessPushNotificationJob$$InjectAdapter()
      {
        super(null, "members/uk.co.braratra.android.library.eo.application.job.SDIProcessPushNotificationJob", false, SDIProcessPushNotificationJob.class);
      }
    
    @Override public void attach(Linker linker) 
      {
        mModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIProcessPushNotificationJob.class, getClass().getClassLoader());
        // The members/ key asks for the superclass's field-injection binding, not for a way to
        // construct it.
        supertype = (Binding<JDHDaggerBackgroundJob>) linker.requestBinding("members/nz.co.braranex.android.job.JDHDaggerBackgroundJob", SDIProcessPushNotificationJob.class, getClass().getClassLoader(), false, true);
      }
    
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) 
      {
        // Both go into the members set, since this binding injects fields only and has no
        // constructor dependencies.
        injectMembersBindings.add(mModel);
        injectMembersBindings.add(supertype);
      }
    
    @Override public void injectMembers(SDIProcessPushNotificationJob object) 
      {
        // The job's own field is set first, then the superclass's fields are filled.
        object.mModel = mModel.get();
        supertype.injectMembers(object);
      }
  }
