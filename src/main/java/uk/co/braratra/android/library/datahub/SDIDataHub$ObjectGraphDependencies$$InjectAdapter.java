/*
 * Connects the fields of SDIDataHub.ObjectGraphDependencies to bindings from the dagger object
 * graph. attach asks the linker for one binding per injected type. getDependencies reports those
 * bindings as members-injection dependencies. injectMembers copies each binding's current value
 * into the matching field. attach has to run before the other two methods, because until it does
 * every binding field is null.
 */
package uk.co.braratra.android.library.datahub;

import com.birbit.android.jobqueue.JobManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.meldavia.android.ticket.JSATicketMaster;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.SDIDbHelper;

/**
 * This adapter only injects members; it has no provide key, so the graph cannot hand out
 * ObjectGraphDependencies itself through it.
 */
public final class SDIDataHub$ObjectGraphDependencies$$InjectAdapter extends Binding<SDIDataHub.ObjectGraphDependencies> {

	private Binding<SDINetworkHub> mNetworkHub;
	private Binding<SDIDatabaseHub> mDatabaseHub;
	private Binding<JSATicketMaster> mTicketMaster;
	private Binding<SDIDataHubCallbacks> mDataHubCallbacks;
	private Binding<JobManager> mJobManger;
	private Binding<SDIDbHelper> mDbHelper;
	private Binding<SDIApplicationModel> mApplicationModel;
	private Binding<SDIRuntimeConfig> mRuntimeConfig;

	public SDIDataHub$ObjectGraphDependencies$$InjectAdapter() {
		// The null first argument is the provide key and the string is the members key. false
		// marks the binding as not a singleton, and the class is recorded as the type that
		// requires it.
		super(null, "members/uk.co.braratra.android.library.datahub.SDIDataHub$ObjectGraphDependencies", false, uk.co.braratra.android.library.datahub.SDIDataHub.ObjectGraphDependencies.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		// Each key is a fully qualified type name. The linker also receives the requiring class
		// and this adapter's class loader.
		mNetworkHub = (Binding<SDINetworkHub>) linker.requestBinding("uk.co.braratra.android.library.datahub.SDINetworkHub", SDIDataHub.ObjectGraphDependencies.class, getClass().getClassLoader());
		mDatabaseHub = (Binding<SDIDatabaseHub>) linker.requestBinding("uk.co.braratra.android.library.datahub.SDIDatabaseHub", SDIDataHub.ObjectGraphDependencies.class, getClass().getClassLoader());
		mTicketMaster = (Binding<JSATicketMaster>) linker.requestBinding("nz.co.meldavia.android.ticket.JSATicketMaster", SDIDataHub.ObjectGraphDependencies.class, getClass().getClassLoader());
		mDataHubCallbacks = (Binding<SDIDataHubCallbacks>) linker.requestBinding("uk.co.braratra.android.library.datahub.SDIDataHubCallbacks", SDIDataHub.ObjectGraphDependencies.class, getClass().getClassLoader());
		mJobManger = (Binding<JobManager>) linker.requestBinding("com.birbit.android.jobqueue.JobManager", SDIDataHub.ObjectGraphDependencies.class, getClass().getClassLoader());
		mDbHelper = (Binding<SDIDbHelper>) linker.requestBinding("uk.co.braratra.android.library.eo.SDIDbHelper", SDIDataHub.ObjectGraphDependencies.class, getClass().getClassLoader());
		mApplicationModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIDataHub.ObjectGraphDependencies.class, getClass().getClassLoader());
		mRuntimeConfig = (Binding<SDIRuntimeConfig>) linker.requestBinding("uk.co.braratra.android.library.config.SDIRuntimeConfig", SDIDataHub.ObjectGraphDependencies.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// All eight bindings go into injectMembersBindings and none into getBindings, which
		// matches injectMembers: it only assigns fields and builds nothing.
		injectMembersBindings.add(mNetworkHub);
		injectMembersBindings.add(mDatabaseHub);
		injectMembersBindings.add(mTicketMaster);
		injectMembersBindings.add(mDataHubCallbacks);
		injectMembersBindings.add(mJobManger);
		injectMembersBindings.add(mDbHelper);
		injectMembersBindings.add(mApplicationModel);
		injectMembersBindings.add(mRuntimeConfig);
	}

	@Override
	public void injectMembers(SDIDataHub.ObjectGraphDependencies object) {
		// Each get() reads from a binding obtained in attach. The field names, including
		// mJobManger, must match those declared on ObjectGraphDependencies.
		object.mNetworkHub = mNetworkHub.get();
		object.mDatabaseHub = mDatabaseHub.get();
		object.mTicketMaster = mTicketMaster.get();
		object.mDataHubCallbacks = mDataHubCallbacks.get();
		object.mJobManger = mJobManger.get();
		object.mDbHelper = mDbHelper.get();
		object.mApplicationModel = mApplicationModel.get();
		object.mRuntimeConfig = mRuntimeConfig.get();
	}

}
