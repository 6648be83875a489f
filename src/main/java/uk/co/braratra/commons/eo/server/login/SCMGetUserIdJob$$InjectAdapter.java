/*
 * Dagger 1 members-injection binding for SCMGetUserIdJob. It resolves the endpoints, OAuth
 * consumer and XML serializer bindings, plus the binding for the superclass
 * JDHDaggerBackgroundJob. The linker calls attach to request each binding by key, then
 * getDependencies to register them. After that, injectMembers assigns the three package-visible
 * fields and delegates to the superclass binding. The fields holding bindings are null until
 * attach runs, so injectMembers depends on that order.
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

public final class SCMGetUserIdJob$$InjectAdapter extends Binding<SCMGetUserIdJob> implements MembersInjector<SCMGetUserIdJob> {
    private Binding<SCMServerEndpoints> mServerEndpoints;
    private Binding<SCMServerUtil.OauthConsumer> mOauthConsumer;
    private Binding<Serializer> mSerializer;
    private Binding<JDHDaggerBackgroundJob> supertype;

    public SCMGetUserIdJob$$InjectAdapter() {
        // The "members/" key with a null provide key makes this binding inject fields only; false
        // marks it as not a singleton.
        super(null, "members/uk.co.braratra.commons.eo.server.login.SCMGetUserIdJob", false, SCMGetUserIdJob.class);
    }

    @Override
    public void attach(Linker linker) {
        mServerEndpoints = (Binding<SCMServerEndpoints>) linker.requestBinding("uk.co.braratra.commons.module.core.SCMServerEndpoints", SCMGetUserIdJob.class, getClass().getClassLoader());
        mOauthConsumer = (Binding<SCMServerUtil.OauthConsumer>) linker.requestBinding("uk.co.braratra.commons.util.SCMServerUtil$OauthConsumer", SCMGetUserIdJob.class, getClass().getClassLoader());
        mSerializer = (Binding<Serializer>) linker.requestBinding("org.simpleframework.xml.Serializer", SCMGetUserIdJob.class, getClass().getClassLoader());
        // The superclass is requested by its members key so that its own injected fields are
        // filled too.
        supertype = (Binding<JDHDaggerBackgroundJob>) linker.requestBinding("members/nz.co.braranex.android.job.JDHDaggerBackgroundJob", SCMGetUserIdJob.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mServerEndpoints);
        injectMembersBindings.add(mOauthConsumer);
        injectMembersBindings.add(mSerializer);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(SCMGetUserIdJob object) {
        object.mServerEndpoints = mServerEndpoints.get();
        object.mOauthConsumer = mOauthConsumer.get();
        object.mSerializer = mSerializer.get();
        // Superclass fields are set after this class's own.
        supertype.injectMembers(object);
    }
}
