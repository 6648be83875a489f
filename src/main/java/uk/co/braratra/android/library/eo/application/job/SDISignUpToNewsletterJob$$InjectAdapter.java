/*
 * Injects SDISignUpToNewsletterJob's ObjectMapper field. attach looks up the ObjectMapper binding
 * and the members binding of the JDHDaggerBackgroundJob superclass. getDependencies lists both as
 * members-injection dependencies, and injectMembers sets the mapper before passing the object to
 * the superclass binding.
 */
package uk.co.braratra.android.library.eo.application.job;

import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;

public final class SDISignUpToNewsletterJob$$InjectAdapter extends Binding<SDISignUpToNewsletterJob>
{
    private Binding<ObjectMapper> mMapper;
    private Binding<JDHDaggerBackgroundJob> supertype;

    public SDISignUpToNewsletterJob$$InjectAdapter()
    {
        // The null provide key makes this a members-only binding that injects into an existing job
        // and is not a singleton.
        super(null, "members/uk.co.braratra.android.library.eo.application.job.SDISignUpToNewsletterJob", false, SDISignUpToNewsletterJob.class);
    }

    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker)
    {
        mMapper = (Binding<ObjectMapper>)linker.requestBinding("com.fasterxml.jackson.databind.ObjectMapper", SDISignUpToNewsletterJob.class, getClass().getClassLoader());
        supertype = (Binding<JDHDaggerBackgroundJob>)linker.requestBinding("members/nz.co.braranex.android.job.JDHDaggerBackgroundJob", SDISignUpToNewsletterJob.class, getClass().getClassLoader(), false, true);
    }

    @Override public void getDependencies(Set<Binding<?>> genericDependencies, Set<Binding<?>> membersInjectionDependencies)
    {
        membersInjectionDependencies.add(mMapper);
        membersInjectionDependencies.add(supertype);
    }

    @Override public void injectMembers(SDISignUpToNewsletterJob object)
    {
        object.mMapper = mMapper.get();
        // Superclass fields are filled after the mapper.
        supertype.injectMembers(object);
    }
}
