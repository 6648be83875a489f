/*
 * Injects the four fields of SDIUpdateChartArtistsJob: the XML Serializer, the OAuth consumer, the
 * Volley RequestQueue and the application model. attach requests a binding for each, plus the
 * JDHDaggerBackgroundJob superclass members binding. getDependencies reports all five as
 * members-injection dependencies. injectMembers copies each bound value into the job before the
 * superclass binding injects its own fields.
 */
package uk.co.braratra.android.library.eo.application.job;

import com.android.volley.RequestQueue;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;

import org.simpleframework.xml.Serializer;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.commons.util.SCMServerUtil;

public final class SDIUpdateChartArtistsJob$$InjectAdapter extends Binding<SDIUpdateChartArtistsJob>
{
    private Binding<Serializer> mSerializer;
    private Binding<SCMServerUtil.OauthConsumer> mConsumer;
    private Binding<RequestQueue> mQueue;
    private Binding<SDIApplicationModel> mModel;
    private Binding<JDHDaggerBackgroundJob> supertype;

    public SDIUpdateChartArtistsJob$$InjectAdapter()
    {
        // Members-only binding: the null provide key means it never constructs a job, and false
        // marks it as not a singleton.
        super(null, "members/uk.co.braratra.android.library.eo.application.job.SDIUpdateChartArtistsJob", false, SDIUpdateChartArtistsJob.class);
    }

    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker)
    {
        mSerializer = (Binding<Serializer>)linker.requestBinding("org.simpleframework.xml.Serializer", SDIUpdateChartArtistsJob.class, getClass().getClassLoader());
        // The nested consumer class is keyed by its binary name, with $ separating the outer and
        // inner class.
        mConsumer = (Binding<SCMServerUtil.OauthConsumer>)linker.requestBinding("uk.co.braratra.commons.util.SCMServerUtil$OauthConsumer", SDIUpdateChartArtistsJob.class, getClass().getClassLoader());
        mQueue = (Binding<RequestQueue>)linker.requestBinding("com.android.volley.RequestQueue", SDIUpdateChartArtistsJob.class, getClass().getClassLoader());
        mModel = (Binding<SDIApplicationModel>)linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIUpdateChartArtistsJob.class, getClass().getClassLoader());
        supertype = (Binding<JDHDaggerBackgroundJob>)linker.requestBinding("members/nz.co.braranex.android.job.JDHDaggerBackgroundJob", SDIUpdateChartArtistsJob.class, getClass().getClassLoader(), false, true);
    }

    @Override public void getDependencies(Set<Binding<?>> genericDependencies, Set<Binding<?>> membersInjectionDependencies)
    {
        membersInjectionDependencies.add(mSerializer);
        membersInjectionDependencies.add(mConsumer);
        membersInjectionDependencies.add(mQueue);
        membersInjectionDependencies.add(mModel);
        membersInjectionDependencies.add(supertype);
    }

    @Override public void injectMembers(SDIUpdateChartArtistsJob object)
    {
        object.mSerializer = mSerializer.get();
        object.mConsumer = mConsumer.get();
        object.mQueue = mQueue.get();
        object.mModel = mModel.get();
        // The superclass is injected last.
        supertype.injectMembers(object);
    }
}
