/*
 * Lets Dagger's linker inject the members of an SDIAddUserCreditCardJob. attach resolves the
 * application model, the database helper, the XML serializer and the members of the
 * JDHDaggerBackgroundJob supertype. getDependencies reports all four as members-injection
 * dependencies. injectMembers copies the three values into the job and then delegates to the
 * supertype binding. There is no get override, so this binding only fills jobs that callers
 * construct themselves, and attach must run before injectMembers.
 */
package uk.co.braratra.android.library.eo.application.job;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;

import org.simpleframework.xml.Serializer;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIDbHelper;

/**
 * A {@link dagger.MembersInjector} implementation for {@link SDIAddUserCreditCardJob}.
 */
public final class SDIAddUserCreditCardJob$$InjectAdapter extends Binding<SDIAddUserCreditCardJob> {

	private Binding<SDIApplicationModel> mModel;
	private Binding<SDIDbHelper> mDbHelper;
	private Binding<Serializer> mSerializer;
	private Binding<JDHDaggerBackgroundJob> supertype;

	public SDIAddUserCreditCardJob$$InjectAdapter() {
		// The null provide key registers only a members key, which fits a job whose constructor
		// needs a Context and so cannot be created by the linker.
		super(null, "members/uk.co.braratra.android.library.eo.application.job.SDIAddUserCreditCardJob", false, SDIAddUserCreditCardJob.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void attach(final Linker linker) {
		this.mModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIAddUserCreditCardJob.class, getClass().getClassLoader());
		this.mDbHelper = (Binding<SDIDbHelper>) linker.requestBinding("uk.co.braratra.android.library.eo.SDIDbHelper", SDIAddUserCreditCardJob.class, getClass().getClassLoader());
		this.mSerializer = (Binding<Serializer>) linker.requestBinding("org.simpleframework.xml.Serializer", SDIAddUserCreditCardJob.class, getClass().getClassLoader());
		// The false flag lets the supertype resolve even if it has no injected members.
		this.supertype = (Binding<JDHDaggerBackgroundJob>) linker.requestBinding("members/nz.co.braranex.android.job.JDHDaggerBackgroundJob", SDIAddUserCreditCardJob.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(this.mModel);
		injectMembersBindings.add(this.mDbHelper);
		injectMembersBindings.add(this.mSerializer);
		injectMembersBindings.add(this.supertype);
	}

	@Override
	public void injectMembers(final SDIAddUserCreditCardJob object) {
		object.mModel = this.mModel.get();
		object.mDbHelper = this.mDbHelper.get();
		object.mSerializer = this.mSerializer.get();
		// The own fields are set before the supertype's, the same order the other job adapter
		// uses.
		this.supertype.injectMembers(object);
	}
}
