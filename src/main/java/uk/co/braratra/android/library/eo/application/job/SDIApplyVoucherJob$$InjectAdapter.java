/*
 * Supplies Dagger with the field-injection binding for SDIApplyVoucherJob. attach looks up
 * bindings for the three injected fields and for the base job's members. getDependencies reports
 * those bindings to the graph, and injectMembers fills the fields from them. attach must run
 * before the other two methods, because both read the bindings it stores.
 */
package uk.co.braratra.android.library.eo.application.job;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;

import org.simpleframework.xml.Serializer;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.commons.util.SCMServerUtil;

public final class SDIApplyVoucherJob$$InjectAdapter extends Binding<SDIApplyVoucherJob> {
  private Binding<SCMServerUtil.OauthConsumer> mConsumer;
  private Binding<Serializer> mSerializer;
  private Binding<SDIApplicationModel> mModel;
  private Binding<JDHDaggerBackgroundJob> supertype;

  public SDIApplyVoucherJob$$InjectAdapter() {
    // The null provide key and the members/ key mean this binding only injects fields into an
    // existing job and never constructs one. NOT_SINGLETON keeps each injection independent.
    super(null, "members/uk.co.braratra.android.library.eo.application.job.SDIApplyVoucherJob", 
        NOT_SINGLETON, SDIApplyVoucherJob.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    mConsumer = (Binding<SCMServerUtil.OauthConsumer>) linker.requestBinding("uk.co.braratra.commons.util.SCMServerUtil$OauthConsumer", SDIApplyVoucherJob.class, getClass().getClassLoader());
    mSerializer = (Binding<Serializer>) linker.requestBinding("org.simpleframework.xml.Serializer", SDIApplyVoucherJob.class, getClass().getClassLoader());
    mModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIApplyVoucherJob.class, getClass().getClassLoader());
    // The members/ key asks for the base class's field-injection binding, so the fields inherited
    // from JDHDaggerBackgroundJob are filled by their own binding.
    supertype = (Binding<JDHDaggerBackgroundJob>) linker.requestBinding("members/nz.co.braranex.android.job.JDHDaggerBackgroundJob", SDIApplyVoucherJob.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to collect dependencies.
   * Returns a Set of injected Bindings and a Set of static Bindings.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mConsumer);
    injectMembersBindings.add(mSerializer);
    injectMembersBindings.add(mModel);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects requested fields for the given instance.
   */
  @Override public void injectMembers(SDIApplyVoucherJob object) {
    object.mConsumer = mConsumer.get();
    object.mSerializer = mSerializer.get();
    object.mModel = mModel.get();
    // The subclass fields are set first, then the base class binding injects the inherited fields
    // into the same object.
    supertype.injectMembers(object);
  }
}
