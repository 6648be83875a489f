/*
 * Dagger 1 members-injection binding that fills the three injected fields of SCMGetUserExistsJob
 * and then passes the object to the binding for its superclass, JDHDaggerBackgroundJob. The linker
 * calls attach first, which resolves each dependency by its key. It then calls getDependencies,
 * which reports those bindings so the graph can link them. Later, injectMembers reads a value from
 * each one. The bindings are held in fields between these calls, so injectMembers works only after
 * attach has run.
 */
package uk.co.braratra.commons.eo.server.login;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;

import org.simpleframework.xml.Serializer;

import uk.co.braratra.commons.module.core.SCMServerEndpoints;
import uk.co.braratra.commons.util.SCMServerUtil;

public final class SCMGetUserExistsJob$$InjectAdapter extends Binding<SCMGetUserExistsJob> implements MembersInjector<SCMGetUserExistsJob> {
    private Binding<SCMServerEndpoints> mServerEndpoints;
    private Binding<SCMServerUtil.OauthConsumer> mOauthConsumer;
    private Binding<Serializer> mSerializer;
    private Binding<JDHDaggerBackgroundJob> supertype;

    public SCMGetUserExistsJob$$InjectAdapter() {
        // A null provide key together with a "members/" key means this binding only injects fields
        // and never constructs the job; false marks it as not a singleton.
        super(null, "members/uk.co.braratra.commons.eo.server.login.SCMGetUserExistsJob", false, SCMGetUserExistsJob.class);
    }

    @Override
    public void attach(Linker linker) {
        mServerEndpoints = (Binding<SCMServerEndpoints>) linker.requestBinding("uk.co.braratra.commons.module.core.SCMServerEndpoints", SCMGetUserExistsJob.class, getClass().getClassLoader());
        mOauthConsumer = (Binding<SCMServerUtil.OauthConsumer>) linker.requestBinding("uk.co.braratra.commons.util.SCMServerUtil$OauthConsumer", SCMGetUserExistsJob.class, getClass().getClassLoader());
        mSerializer = (Binding<Serializer>) linker.requestBinding("org.simpleframework.xml.Serializer", SCMGetUserExistsJob.class, getClass().getClassLoader());
        // The superclass is requested by its "members/" key so that the fields it declares are
        // injected as well.
        supertype = (Binding<JDHDaggerBackgroundJob>) linker.requestBinding("members/nz.co.braranex.android.job.JDHDaggerBackgroundJob", SCMGetUserExistsJob.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mServerEndpoints);
        injectMembersBindings.add(mOauthConsumer);
        injectMembersBindings.add(mSerializer);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(SCMGetUserExistsJob object) {
        object.mServerEndpoints = mServerEndpoints.get();
        object.mOauthConsumer = mOauthConsumer.get();
        object.mSerializer = mSerializer.get();
        // The superclass's members are injected after this class's own fields.
        supertype.injectMembers(object);
    }
}
