/*
 * Dagger member injection for SCMLoginUserJob. attach looks up bindings for the job's server
 * endpoints, its serializer and its superclass's members, and getDependencies reports them.
 * injectMembers fills the two fields, then hands the object to the superclass binding. attach must
 * run before injectMembers, or the bindings are still null.
 */
package uk.co.braratra.commons.eo.server.login;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;

import org.simpleframework.xml.Serializer;

import uk.co.braratra.commons.module.core.SCMServerEndpoints;

public final class SCMLoginUserJob$$InjectAdapter extends Binding<SCMLoginUserJob> implements MembersInjector<SCMLoginUserJob> {
    private Binding<SCMServerEndpoints> mServerEndpoints;
    private Binding<Serializer> mSerializer;
    private Binding<JDHDaggerBackgroundJob> supertype;

    public SCMLoginUserJob$$InjectAdapter() {
        // With no provide key, this binding only injects existing objects and cannot create them;
        // false marks it as not a singleton.
        super(null, "members/uk.co.braratra.commons.eo.server.login.SCMLoginUserJob", false, SCMLoginUserJob.class);
    }

    @Override
    public void attach(Linker linker) {
        mServerEndpoints = (Binding<SCMServerEndpoints>) linker.requestBinding("uk.co.braratra.commons.module.core.SCMServerEndpoints", SCMLoginUserJob.class, getClass().getClassLoader());
        mSerializer = (Binding<Serializer>) linker.requestBinding("org.simpleframework.xml.Serializer", SCMLoginUserJob.class, getClass().getClassLoader());
        // The members key asks for the superclass's injector. The last two flags let that class
        // have no injections and mark the binding as a library one.
        supertype = (Binding<JDHDaggerBackgroundJob>) linker.requestBinding("members/nz.co.braranex.android.job.JDHDaggerBackgroundJob", SCMLoginUserJob.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mServerEndpoints);
        injectMembersBindings.add(mSerializer);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(SCMLoginUserJob object) {
        object.mServerEndpoints = mServerEndpoints.get();
        object.mSerializer = mSerializer.get();
        // The superclass's members are filled after this class's own two fields.
        supertype.injectMembers(object);
    }
}
