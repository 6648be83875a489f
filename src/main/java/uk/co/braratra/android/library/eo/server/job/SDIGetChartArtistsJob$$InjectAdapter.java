/*
 * Wires the four injected fields of SDIGetChartArtistsJob for Dagger. attach asks the Linker for
 * one binding per dependency by its key string. getDependencies reports each of those bindings as
 * a members-injection dependency so the graph can link and check them. injectMembers copies each
 * binding's instance into the job and then hands the same object to the JDHDaggerBackgroundJob
 * members binding. attach has to run before the other two methods, because every Binding field is
 * null until then.
 */
package uk.co.braratra.android.library.eo.server.job;

import com.android.volley.RequestQueue;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;

import org.simpleframework.xml.Serializer;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.commons.util.SCMServerUtil;

public final class SDIGetChartArtistsJob$$InjectAdapter extends Binding<SDIGetChartArtistsJob> {
  private Binding<Serializer> mSerializer;
  private Binding<SCMServerUtil.OauthConsumer> mConsumer;
  private Binding<RequestQueue> mQueue;
  private Binding<SDIApplicationModel> mModel;
  private Binding<JDHDaggerBackgroundJob> supertype;

  public SDIGetChartArtistsJob$$InjectAdapter() {
    // The members/ key with a null provider key and a non-singleton flag makes this binding fill
    // fields on a job that already exists; it never constructs one.
    super(null, "members/uk.co.braratra.android.library.eo.server.job.SDIGetChartArtistsJob", false, SDIGetChartArtistsJob.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mSerializer = (Binding<Serializer>) linker.requestBinding("org.simpleframework.xml.Serializer", SDIGetChartArtistsJob.class, getClass().getClassLoader());
    mConsumer = (Binding<SCMServerUtil.OauthConsumer>) linker.requestBinding("uk.co.braratra.commons.util.SCMServerUtil$OauthConsumer", SDIGetChartArtistsJob.class, getClass().getClassLoader());
    mQueue = (Binding<RequestQueue>) linker.requestBinding("com.android.volley.RequestQueue", SDIGetChartArtistsJob.class, getClass().getClassLoader());
    mModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIGetChartArtistsJob.class, getClass().getClassLoader());
    // In Dagger's Linker the two trailing flags ask for the superclass members binding without
    // requiring it to have injections of its own and mark it as a library binding, so linking does
    // not fail if the superclass injects nothing.
    supertype = (Binding<JDHDaggerBackgroundJob>) linker.requestBinding("members/nz.co.braranex.android.job.JDHDaggerBackgroundJob", SDIGetChartArtistsJob.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mSerializer);
    injectMembersBindings.add(mConsumer);
    injectMembersBindings.add(mQueue);
    injectMembersBindings.add(mModel);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(SDIGetChartArtistsJob object) {
    object.mSerializer = mSerializer.get();
    object.mConsumer = mConsumer.get();
    object.mQueue = mQueue.get();
    object.mModel = mModel.get();
    // The superclass binding fills the fields declared in JDHDaggerBackgroundJob, so one
    // injectMembers call covers both levels of the hierarchy.
    supertype.injectMembers(object);
  }
}
