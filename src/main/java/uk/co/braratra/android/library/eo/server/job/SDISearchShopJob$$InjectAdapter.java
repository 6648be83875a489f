/*
 * Supplies field injection for the search job. attach asks the linker for bindings of the OAuth
 * consumer, the XML serializer, the application model and the parent job's members.
 * getDependencies reports all four so the linker resolves them. injectMembers then copies each
 * resolved value into the job's package-visible fields and passes the object on to the parent
 * binding. attach must run before injectMembers, because the binding fields stay null until then.
 */
package uk.co.braratra.android.library.eo.server.job;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;

import org.simpleframework.xml.Serializer;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * Dagger inject adapter for {@link SDISearchShopJob}
 */
public final class SDISearchShopJob$$InjectAdapter extends Binding<SDISearchShopJob> {

    private Binding<SCMServerUtil.OauthConsumer> mConsumer;
    private Binding<Serializer> mSerializer;
    private Binding<SDIApplicationModel> mModel;
    private Binding<JDHDaggerBackgroundJob> supertype;

    public SDISearchShopJob$$InjectAdapter() {
        // A null provide key and a "members/" key make this binding inject fields into an existing
        // instance rather than create one, and false marks it as not a singleton.
        super(null, "members/uk.co.braratra.android.library.eo.server.job.SDISearchShopJob", false, SDISearchShopJob.class);
    }

    @Override
    public void attach(Linker linker) {
        mConsumer = (Binding<SCMServerUtil.OauthConsumer>) linker.requestBinding("uk.co.braratra.commons.util.SCMServerUtil$OauthConsumer", SDISearchShopJob.class, getClass().getClassLoader());
        mSerializer = (Binding<Serializer>) linker.requestBinding("org.simpleframework.xml.Serializer", SDISearchShopJob.class, getClass().getClassLoader());
        mModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDISearchShopJob.class, getClass().getClassLoader());
        // The parent class is requested by its members key, so the fields it declares are filled
        // by its own binding and not here.
        supertype = (Binding<JDHDaggerBackgroundJob>) linker.requestBinding("members/nz.co.braranex.android.job.JDHDaggerBackgroundJob", SDISearchShopJob.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All four bindings go into injectMembersBindings and none into getBindings, because this
        // adapter only injects fields and takes nothing through a constructor.
        injectMembersBindings.add(mConsumer);
        injectMembersBindings.add(mSerializer);
        injectMembersBindings.add(mModel);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(SDISearchShopJob object) {
        object.mConsumer = mConsumer.get();
        object.mSerializer = mSerializer.get();
        object.mModel = mModel.get();
        // The parent's members are injected after this class's three fields, on the same object.
        supertype.injectMembers(object);
    }
}
