/*
 * Connects SCMMovePlaylistTrackJob to Dagger's runtime object graph so that its five annotated
 * fields are filled in. attach looks up one binding per dependency on the Linker, keyed by the
 * type's fully qualified name. getDependencies reports those bindings to the graph. injectMembers
 * copies each resolved value into the job's package-private fields and then hands the object to
 * the superclass's members binding. attach must have run before injectMembers, because the binding
 * fields stay null until then.
 */
package uk.co.braratra.commons.eo.server.playlist;

import com.android.volley.RequestQueue;
import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;

import org.simpleframework.xml.Serializer;

import uk.co.braratra.commons.module.core.SCMServerEndpoints;
import uk.co.braratra.commons.util.SCMServerUtil;

public final class SCMMovePlaylistTrackJob$$InjectAdapter extends Binding<SCMMovePlaylistTrackJob> implements MembersInjector<SCMMovePlaylistTrackJob> {
    private Binding<SCMServerEndpoints> mServerEndpoints;
    private Binding<RequestQueue> mRequestQueue;
    private Binding<ObjectMapper> mObjectMapper;
    private Binding<Serializer> mSerializer;
    private Binding<SCMServerUtil.OauthConsumer> mOauthConsumer;
    private Binding<JDHDaggerBackgroundJob> supertype;

    public SCMMovePlaylistTrackJob$$InjectAdapter() {
        // The null provide key and the "members/" key make this a field-injection binding only, so
        // it cannot create jobs itself; false marks it as not a singleton.
        super(null, "members/uk.co.braratra.commons.eo.server.playlist.SCMMovePlaylistTrackJob", false, SCMMovePlaylistTrackJob.class);
    }

    @Override
    public void attach(Linker linker) {
        mServerEndpoints = (Binding<SCMServerEndpoints>) linker.requestBinding("uk.co.braratra.commons.module.core.SCMServerEndpoints", SCMMovePlaylistTrackJob.class, getClass().getClassLoader());
        mRequestQueue = (Binding<RequestQueue>) linker.requestBinding("com.android.volley.RequestQueue", SCMMovePlaylistTrackJob.class, getClass().getClassLoader());
        mObjectMapper = (Binding<ObjectMapper>) linker.requestBinding("com.fasterxml.jackson.databind.ObjectMapper", SCMMovePlaylistTrackJob.class, getClass().getClassLoader());
        mSerializer = (Binding<Serializer>) linker.requestBinding("org.simpleframework.xml.Serializer", SCMMovePlaylistTrackJob.class, getClass().getClassLoader());
        mOauthConsumer = (Binding<SCMServerUtil.OauthConsumer>) linker.requestBinding("uk.co.braratra.commons.util.SCMServerUtil$OauthConsumer", SCMMovePlaylistTrackJob.class, getClass().getClassLoader());
        // The "members/" prefix asks for the superclass's field-injection binding rather than for
        // an instance of it.
        supertype = (Binding<JDHDaggerBackgroundJob>) linker.requestBinding("members/nz.co.braranex.android.job.JDHDaggerBackgroundJob", SCMMovePlaylistTrackJob.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every binding goes into the members set and none into getBindings, because the job is
        // built with a Context and only its fields are injected.
        injectMembersBindings.add(mServerEndpoints);
        injectMembersBindings.add(mRequestQueue);
        injectMembersBindings.add(mObjectMapper);
        injectMembersBindings.add(mSerializer);
        injectMembersBindings.add(mOauthConsumer);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(SCMMovePlaylistTrackJob object) {
        object.mServerEndpoints = mServerEndpoints.get();
        object.mRequestQueue = mRequestQueue.get();
        object.mObjectMapper = mObjectMapper.get();
        object.mSerializer = mSerializer.get();
        object.mOauthConsumer = mOauthConsumer.get();
        // The superclass fields are filled after this class's own five fields.
        supertype.injectMembers(object);
    }
}
