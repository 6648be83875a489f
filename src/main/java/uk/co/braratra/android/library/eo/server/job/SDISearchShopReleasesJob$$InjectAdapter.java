/*
 * Supplies field injection for the releases search job. attach asks the linker for the OAuth
 * consumer, serializer, application model and parent-members bindings. getDependencies reports
 * them so they are linked first. injectMembers assigns the resolved values to the job's
 * package-visible fields and then hands the object to the parent binding. Calling injectMembers
 * before attach would dereference null binding fields.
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
 * Dagger inject adapter for {@link SDISearchShopReleasesJob}
 */
public final class SDISearchShopReleasesJob$$InjectAdapter extends Binding<SDISearchShopReleasesJob> {

    private Binding<SCMServerUtil.OauthConsumer> mConsumer;
    private Binding<Serializer> mSerializer;
    private Binding<SDIApplicationModel> mModel;
    private Binding<JDHDaggerBackgroundJob> supertype;

    public SDISearchShopReleasesJob$$InjectAdapter() {
        // No provide key is given, so this binding can only inject into instances built elsewhere.
        // The false argument keeps it from being a singleton.
        super(null, "members/uk.co.braratra.android.library.eo.server.job.SDISearchShopReleasesJob", false, SDISearchShopReleasesJob.class);
    }

    @Override
    public void attach(Linker linker) {
        mConsumer = (Binding<SCMServerUtil.OauthConsumer>) linker.requestBinding("uk.co.braratra.commons.util.SCMServerUtil$OauthConsumer", SDISearchShopReleasesJob.class, getClass().getClassLoader());
        mSerializer = (Binding<Serializer>) linker.requestBinding("org.simpleframework.xml.Serializer", SDISearchShopReleasesJob.class, getClass().getClassLoader());
        mModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDISearchShopReleasesJob.class, getClass().getClassLoader());
        // Requested through the parent's "members/" key, so inherited fields are handled by that
        // binding.
        supertype = (Binding<JDHDaggerBackgroundJob>) linker.requestBinding("members/nz.co.braranex.android.job.JDHDaggerBackgroundJob", SDISearchShopReleasesJob.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every dependency is a members-injection dependency. The getBindings set is left
        // untouched because nothing is passed to a constructor.
        injectMembersBindings.add(mConsumer);
        injectMembersBindings.add(mSerializer);
        injectMembersBindings.add(mModel);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(SDISearchShopReleasesJob object) {
        object.mConsumer = mConsumer.get();
        object.mSerializer = mSerializer.get();
        object.mModel = mModel.get();
        // The three fields declared on this class are assigned before the parent members are
        // injected.
        supertype.injectMembers(object);
    }
}
