/*
 * Dagger binding that fills the injected fields of an SDICreateAccountJob built elsewhere. attach
 * looks up bindings for the OAuth consumer, the application model, the ObjectMapper and the
 * superclass's members, and getDependencies reports all four. injectMembers then copies their
 * values into the job. attach must run before injectMembers, because the binding fields stay null
 * until it does.
 */
package uk.co.braratra.android.library.eo.application.job;

import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * Auto generated injector
 */
public final class SDICreateAccountJob$$InjectAdapter extends Binding<SDICreateAccountJob> {

    private Binding<SCMServerUtil.OauthConsumer> mConsumer;
    private Binding<SDIApplicationModel> mModel;
    private Binding<ObjectMapper> mMapper;
    private Binding<JDHDaggerBackgroundJob> supertype;

    public SDICreateAccountJob$$InjectAdapter() {
        // The provide key is null and get() is not overridden, so this binding can only inject
        // members; the job takes a Context and is constructed by its caller.
        super(null, "members/uk.co.braratra.android.library.eo.application.job.SDICreateAccountJob", false, SDICreateAccountJob.class);
    }

    @Override
    public void attach(Linker linker) {
        mConsumer = (Binding<SCMServerUtil.OauthConsumer>) linker.requestBinding("uk.co.braratra.commons.util.SCMServerUtil$OauthConsumer", SDICreateAccountJob.class, getClass().getClassLoader());
        mModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDICreateAccountJob.class, getClass().getClassLoader());
        mMapper = (Binding<ObjectMapper>) linker.requestBinding("com.fasterxml.jackson.databind.ObjectMapper", SDICreateAccountJob.class, getClass().getClassLoader());
        // Requests the superclass's members binding, so the fields that JDHDaggerBackgroundJob
        // declares are injected as well.
        supertype = (Binding<JDHDaggerBackgroundJob>) linker.requestBinding("members/nz.co.braranex.android.job.JDHDaggerBackgroundJob", SDICreateAccountJob.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mConsumer);
        injectMembersBindings.add(mModel);
        injectMembersBindings.add(mMapper);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(SDICreateAccountJob object) {
        object.mConsumer = mConsumer.get();
        object.mModel = mModel.get();
        object.mMapper = mMapper.get();
        // The job's own fields are set first, then the superclass's members are injected.
        supertype.injectMembers(object);
    }
}
