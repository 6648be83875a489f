/*
 * Lets Dagger's linker build and fill an SDIAcceptTermsAndConditionsJob. attach resolves bindings
 * for the application model, the data hub and the members of the Job supertype, and
 * getDependencies reports all three as members-injection dependencies. get creates the job with
 * its no-argument constructor and passes it to injectMembers, which assigns the two fields and
 * then hands the object to the supertype binding. attach must run before get or injectMembers,
 * because the binding fields stay null until then.
 */
package uk.co.braratra.android.library.eo.application.job;

import com.birbit.android.jobqueue.Job;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.datahub.SDIDataHub;

/**
 * A {@link dagger.MembersInjector} implementation for {@link SDIAcceptTermsAndConditionsJob}.
 */
public final class SDIAcceptTermsAndConditionsJob$$InjectAdapter extends Binding<SDIAcceptTermsAndConditionsJob> {

	private Binding<SDIApplicationModel> mApplicationModel;
	private Binding<SDIDataHub> mDataHub;
	private Binding<Job> supertype;

	public SDIAcceptTermsAndConditionsJob$$InjectAdapter() {
		// The job is registered under both a provider key and a members key, so it can be
		// requested either way; the false flag makes it non-singleton, so each get returns a new
		// job.
		super("uk.co.braratra.android.library.eo.application.job.SDIAcceptTermsAndConditionsJob", "members/uk.co.braratra.android.library.eo.application.job.SDIAcceptTermsAndConditionsJob", false, SDIAcceptTermsAndConditionsJob.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void attach(final Linker linker) {
		this.mApplicationModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIAcceptTermsAndConditionsJob.class, getClass().getClassLoader());
		this.mDataHub = (Binding<SDIDataHub>) linker.requestBinding("uk.co.braratra.android.library.datahub.SDIDataHub", SDIAcceptTermsAndConditionsJob.class, getClass().getClassLoader());
		// Requests Job's members binding rather than a provider, and the false flag lets it
		// resolve even if Job declares no injected members.
		this.supertype = (Binding<Job>) linker.requestBinding("members/com.birbit.android.jobqueue.Job", SDIAcceptTermsAndConditionsJob.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(this.mApplicationModel);
		injectMembersBindings.add(this.mDataHub);
		injectMembersBindings.add(this.supertype);
	}

	@Override
	public SDIAcceptTermsAndConditionsJob get() {
		final SDIAcceptTermsAndConditionsJob result = new SDIAcceptTermsAndConditionsJob();
		this.injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(final SDIAcceptTermsAndConditionsJob object) {
		object.mApplicationModel = this.mApplicationModel.get();
		object.mDataHub = this.mDataHub.get();
		// The subclass fields are set first, and then the supertype gets its own members.
		this.supertype.injectMembers(object);
	}
}
