/*
 * Dagger binding that fills the two @Inject fields of SDIMoveCompleteDownloadTracksJob and then
 * runs the field injection of its JSABackgroundJob.SimpleBackgroundJob supertype. The calls must
 * come in order: attach resolves the three bindings through the Linker, getDependencies reports
 * them for graph checks, and injectMembers reads them. Calling injectMembers before attach would
 * fail, because the binding fields are still null.
 */
package uk.co.braratra.android.library.eo.database.job;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.meldavia.android.background.JSABackgroundJob;

import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabaseStorageFolderPortal;

/**
 * A binding of {@link uk.co.braratra.android.library.eo.database.job.SDIMoveCompleteDownloadTracksJob}'s members for dependency injection.
 */
public final class SDIMoveCompleteDownloadTracksJob$$InjectAdapter extends Binding<SDIMoveCompleteDownloadTracksJob> {

	/**
	 * Resolved in attach and read in injectMembers to supply the job's database helper.
	 */
	private Binding<SDIDbHelper> mDbHelper;
	private Binding<SDIDatabaseStorageFolderPortal> mStorageFolderPortal;
	private Binding<JSABackgroundJob.SimpleBackgroundJob> supertype;

	public SDIMoveCompleteDownloadTracksJob$$InjectAdapter() {
		// The null provide key makes this a members-only binding: it injects fields into an
		// existing job and never constructs one, which fits the job's Context constructor.
		super(null, "members/uk.co.braratra.android.library.eo.database.job.SDIMoveCompleteDownloadTracksJob", false, SDIMoveCompleteDownloadTracksJob.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time
	 * according to their dependency graph.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		mDbHelper = (Binding<SDIDbHelper>) linker.requestBinding("uk.co.braratra.android.library.eo.SDIDbHelper", SDIMoveCompleteDownloadTracksJob.class, getClass().getClassLoader());
		mStorageFolderPortal = (Binding<SDIDatabaseStorageFolderPortal>) linker.requestBinding("uk.co.braratra.android.library.eo.database.portal.SDIDatabaseStorageFolderPortal", SDIMoveCompleteDownloadTracksJob.class, getClass().getClassLoader());
		// The "members/" key asks only for the supertype's field injection, so injectMembers can
		// pass the same object up the hierarchy.
		supertype = (Binding<JSABackgroundJob.SimpleBackgroundJob>) linker.requestBinding("members/nz.co.meldavia.android.background.JSABackgroundJob$SimpleBackgroundJob", SDIMoveCompleteDownloadTracksJob.class, getClass().getClassLoader(), false, true);
	}

	/**
	* Used internally obtain dependency information, such as for cyclical
	* graph detection.
	*/
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// All three bindings are listed as members-injection dependencies, since none of them is
		// used to call a constructor.
		injectMembersBindings.add(mDbHelper);
		injectMembersBindings.add(mStorageFolderPortal);
		injectMembersBindings.add(supertype);
	}

	/**
	 * Injects any member fields annotated with @Inject in SDIMoveCompleteDownloadTracksJob.
	 */
	@Override
	public void injectMembers(SDIMoveCompleteDownloadTracksJob object) {
		object.mDbHelper = mDbHelper.get();
		object.mStorageFolderPortal = mStorageFolderPortal.get();
		// The supertype is injected after this class's own fields.
		supertype.injectMembers(object);
	}

}
