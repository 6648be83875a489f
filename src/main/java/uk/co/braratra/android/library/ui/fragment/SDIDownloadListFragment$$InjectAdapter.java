/*
 * Lets Dagger build an SDIDownloadListFragment and fill its five injected fields. The linker calls
 * attach first, which resolves one binding per field plus a members binding for
 * SDIActionModeBaseListFragment. get and injectMembers read those bindings, so neither works
 * before attach has run. get makes a new fragment with the no-argument constructor and passes it
 * to injectMembers, which sets this class's fields and then hands the inherited fields to the
 * superclass binding.
 */
package uk.co.braratra.android.library.ui.fragment;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.download.SDIDownloader;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.stream.SDIStreamService;
import uk.co.braratra.android.library.ui.core.SDIActionModeBaseListFragment;

/**
 * A binding for {@link uk.co.braratra.android.library.ui.fragment.SDIDownloadListFragment}
 */
public final class SDIDownloadListFragment$$InjectAdapter extends Binding<SDIDownloadListFragment> {


	/**
	 * Each field binding is requested by the fully qualified name of the field's type and stays
	 * null until attach runs.
	 */
	private Binding<SDIApplicationModel> mModel;
	private Binding<SDIDownloader> mDownloader;
	private Binding<SDIDownloadQueue> mDownloadQueue;
	private Binding<SDIDbHelper> mDbHelper;
	private Binding<SDIStreamService> mStreamService;
	private Binding<SDIActionModeBaseListFragment> supertype;

	/**
	 * Registers the provide key and the members key for the fragment; the false flag leaves the
	 * binding unscoped, so every get call returns a new instance.
	 */
	public SDIDownloadListFragment$$InjectAdapter() {
		super(
			"uk.co.braratra.android.library.ui.fragment.SDIDownloadListFragment", 
			"members/uk.co.braratra.android.library.ui.fragment.SDIDownloadListFragment", 
			false, 
			SDIDownloadListFragment.class);
	}


	@Override
	@SuppressWarnings("unchecked")
	public void attach(final Linker linker) {
		mModel = (Binding<SDIApplicationModel>)linker.requestBinding(
				"uk.co.braratra.android.library.SDIApplicationModel", 
				SDIDownloadListFragment.class,
				getClass().getClassLoader());
		mDownloader = (Binding<SDIDownloader>)linker.requestBinding(
				"uk.co.braratra.android.library.download.SDIDownloader", 
				SDIDownloadListFragment.class,
				getClass().getClassLoader());
		mDownloadQueue = (Binding<SDIDownloadQueue>)linker.requestBinding(
				"uk.co.braratra.android.library.download.SDIDownloadQueue", 
				SDIDownloadListFragment.class,
				getClass().getClassLoader());
		mDbHelper = (Binding<SDIDbHelper>)linker.requestBinding(
				"uk.co.braratra.android.library.eo.SDIDbHelper", 
				SDIDownloadListFragment.class,
				getClass().getClassLoader());
		mStreamService = (Binding<SDIStreamService>)linker.requestBinding(
				"uk.co.braratra.android.library.stream.SDIStreamService", 
				SDIDownloadListFragment.class,
				getClass().getClassLoader());
		// The superclass is requested by its members key, with flags that let it have no injected
		// members of its own, so only its field injection is reused here.
		supertype = (Binding<SDIActionModeBaseListFragment>)linker.requestBinding(
				"members/uk.co.braratra.android.library.ui.core.SDIActionModeBaseListFragment", 
				SDIDownloadListFragment.class,
				getClass().getClassLoader(),
				false, true);
	}


	@Override
	public void getDependencies(
		final Set<Binding<?>> getBindings, 
		final Set<Binding<?>> injectMembersBindings) {
			
		// Every dependency is a field or supertype injection, so all of them go into the members
		// set and the get set stays empty.
		injectMembersBindings.add(mModel);
		injectMembersBindings.add(mDownloader);
		injectMembersBindings.add(mDownloadQueue);
		injectMembersBindings.add(mDbHelper);
		injectMembersBindings.add(mStreamService);
		injectMembersBindings.add(supertype);
	}


	@Override
	public SDIDownloadListFragment get() {
		final SDIDownloadListFragment result = new SDIDownloadListFragment();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(final SDIDownloadListFragment object) {
		object.mModel = mModel.get();
		object.mDownloader = mDownloader.get();
		object.mDownloadQueue = mDownloadQueue.get();
		object.mDbHelper = mDbHelper.get();
		object.mStreamService = mStreamService.get();
		// Runs last, so the inherited fields are filled after this class's own five.
		supertype.injectMembers(object);
	}

}
