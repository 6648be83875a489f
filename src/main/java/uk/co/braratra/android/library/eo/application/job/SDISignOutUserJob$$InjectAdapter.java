/*
 * Binds and injects the fields of SDISignOutUserJob for the Dagger graph. attach asks the linker
 * for a binding for each injected type, plus the members binding of the JDHDaggerBackgroundJob
 * superclass. getDependencies reports all five as members-injection dependencies. injectMembers
 * copies each bound instance into the job's fields, then hands the object to the superclass
 * binding. attach must run before injectMembers, because the binding fields stay null until then.
 */
package uk.co.braratra.android.library.eo.application.job;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.stream.SDIStreamService;

public final class SDISignOutUserJob$$InjectAdapter extends Binding<SDISignOutUserJob>
{
    private Binding<SDIApplicationModel> mModel;
    private Binding<SDIPlayerServiceLauncher> mPlayerServiceLauncher;
    private Binding<SDIDbHelper> mDbHelper;
    private Binding<SDIStreamService> mStreamService;
    private Binding<JDHDaggerBackgroundJob> supertype;

    public SDISignOutUserJob$$InjectAdapter()
    {
        // The key is the members-injection key for the job class. The null provide key and the
        // false singleton flag make this binding only inject into an existing job, never construct
        // one.
        super(null, "members/uk.co.braratra.android.library.eo.application.job.SDISignOutUserJob", false, SDISignOutUserJob.class);
    }

    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker)
    {
        mModel = (Binding<SDIApplicationModel>)linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDISignOutUserJob.class, getClass().getClassLoader());
        mPlayerServiceLauncher = (Binding<SDIPlayerServiceLauncher>)linker.requestBinding("uk.co.braratra.android.library.service.SDIPlayerServiceLauncher", SDISignOutUserJob.class, getClass().getClassLoader());
        mDbHelper = (Binding<SDIDbHelper>)linker.requestBinding("uk.co.braratra.android.library.eo.SDIDbHelper", SDISignOutUserJob.class, getClass().getClassLoader());
        mStreamService = (Binding<SDIStreamService>)linker.requestBinding("uk.co.braratra.android.library.stream.SDIStreamService", SDISignOutUserJob.class, getClass().getClassLoader());
        // The superclass members binding is requested with mustHaveInjections false and library
        // true, so a superclass with no injected fields of its own is still accepted.
        supertype = (Binding<JDHDaggerBackgroundJob>)linker.requestBinding("members/nz.co.braranex.android.job.JDHDaggerBackgroundJob", SDISignOutUserJob.class, getClass().getClassLoader(), false, true);
    }

    @Override public void getDependencies(Set<Binding<?>> genericDependencies, Set<Binding<?>> membersInjectionDependencies)
    {
        membersInjectionDependencies.add(mModel);
        membersInjectionDependencies.add(mPlayerServiceLauncher);
        membersInjectionDependencies.add(mDbHelper);
        membersInjectionDependencies.add(mStreamService);
        membersInjectionDependencies.add(supertype);
    }

    @Override public void injectMembers(SDISignOutUserJob object)
    {
        object.mModel = mModel.get();
        object.mPlayerServiceLauncher = mPlayerServiceLauncher.get();
        object.mDbHelper = mDbHelper.get();
        object.mStreamService = mStreamService.get();
        // Superclass fields are injected last, after the four fields above are set.
        supertype.injectMembers(object);
    }
}
