/*
 * Dagger members-injection binding for SDIDatabaseHub. attach looks up the five dependency
 * bindings by key, getDependencies reports them to the graph, and injectMembers copies each
 * binding's instance into the hub field of the same name. The hub fields are package-visible so
 * this adapter can assign them directly. attach must run before injectMembers, because the binding
 * fields stay null until it does.
 */
package uk.co.braratra.android.library.datahub;

import com.android.volley.RequestQueue;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.imageloader.SDIImageLoader;

public final class SDIDatabaseHub$$InjectAdapter extends Binding<SDIDatabaseHub> {
	private Binding<SDIDbHelper> mDbHelper;
	private Binding<SDIApplicationModel> mModel;
	private Binding<SDINetworkHub> mNetworkHub;
	private Binding<SDIImageLoader> mImageLoader;
	private Binding<RequestQueue> mRequestQueue;

	public SDIDatabaseHub$$InjectAdapter() {
		// A null provide key with a members key means this binding only fills fields on an
		// instance that already exists and never constructs one; false marks it as not a
		// singleton.
		super(null, "members/uk.co.braratra.android.library.datahub.SDIDatabaseHub", false,
				SDIDatabaseHub.class);
	}

	@Override public void attach(Linker linker) {
		// Each key is the dependency's fully qualified class name. It is requested on behalf of
		// SDIDatabaseHub and resolved with this adapter's class loader.
		mDbHelper = (Binding<SDIDbHelper>) linker.requestBinding(
				"uk.co.braratra.android.library.eo.SDIDbHelper", SDIDatabaseHub.class,
				getClass().getClassLoader());
		mModel = (Binding<SDIApplicationModel>) linker.requestBinding(
				"uk.co.braratra.android.library.SDIApplicationModel", SDIDatabaseHub.class,
				getClass().getClassLoader());
		mNetworkHub = (Binding<SDINetworkHub>) linker.requestBinding(
				"uk.co.braratra.android.library.datahub.SDINetworkHub", SDIDatabaseHub.class,
				getClass().getClassLoader());
		mImageLoader = (Binding<SDIImageLoader>) linker.requestBinding(
				"uk.co.braratra.android.library.imageloader.SDIImageLoader", SDIDatabaseHub.class,
				getClass().getClassLoader());
		mRequestQueue = (Binding<RequestQueue>) linker.requestBinding(
				"com.android.volley.RequestQueue", SDIDatabaseHub.class,
				getClass().getClassLoader());
	}

	/**
	 * All five bindings go into the members set rather than the get set, because they are used
	 * only for field injection.
	 */
	@Override public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(mDbHelper);
		injectMembersBindings.add(mModel);
		injectMembersBindings.add(mNetworkHub);
		injectMembersBindings.add(mImageLoader);
		injectMembersBindings.add(mRequestQueue);
	}

	/**
	 * Each get() call returns the graph's instance for that key at injection time.
	 */
	@Override public void injectMembers(SDIDatabaseHub object) {
		object.mDbHelper = mDbHelper.get();
		object.mModel = mModel.get();
		object.mNetworkHub = mNetworkHub.get();
		object.mImageLoader = mImageLoader.get();
		object.mRequestQueue = mRequestQueue.get();
	}
}
