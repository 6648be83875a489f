/*
 * Dagger binding that both builds and injects SDIDetermineCountryCodeJob. get() calls the
 * no-argument constructor and then injectMembers. injectMembers only delegates to the superclass's
 * members binding, because the job's injected fields are static and are filled by its static
 * injection instead.
 */
package uk.co.braratra.android.library.eo.application.job;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.meldavia.android.background.JSABackgroundJob;

/**
 * Auto generated injector
 */
public final class SDIDetermineCountryCodeJob$$InjectAdapter extends Binding<SDIDetermineCountryCodeJob> {

    private Binding<JSABackgroundJob.SimpleBackgroundJob> supertype;

    public SDIDetermineCountryCodeJob$$InjectAdapter() {
        // Both a provide key and a members key are given, so the job can be requested as a
        // dependency and built through get().
        super("uk.co.braratra.android.library.eo.application.job.SDIDetermineCountryCodeJob", "members/uk.co.braratra.android.library.eo.application.job.SDIDetermineCountryCodeJob", false, SDIDetermineCountryCodeJob.class);
    }

    @Override
    public void attach(Linker linker) {
        supertype = (Binding<JSABackgroundJob.SimpleBackgroundJob>) linker.requestBinding("members/nz.co.meldavia.android.background.JSABackgroundJob$SimpleBackgroundJob", SDIDetermineCountryCodeJob.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(supertype);
    }

    @Override
    public SDIDetermineCountryCodeJob get() {
        SDIDetermineCountryCodeJob result = new SDIDetermineCountryCodeJob();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(SDIDetermineCountryCodeJob object) {
        supertype.injectMembers(object);
    }
}
