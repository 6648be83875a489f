/*
 * Injects the two fields of SDIDatabasePlaylistPortal through Dagger's Binding protocol. attach
 * asks the linker for the helper and application-model bindings by their class-name keys, and
 * getDependencies reports them as members-injection dependencies. injectMembers then copies each
 * binding's instance into the portal's package-visible fields. attach must run before
 * injectMembers, or the bindings are still null.
 */
package uk.co.braratra.android.library.eo.database.portal;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIDbHelper;

public final class SDIDatabasePlaylistPortal$$InjectAdapter extends Binding<SDIDatabasePlaylistPortal> {
	private Binding<SDIDbHelper> mDbHelper;
	private Binding<SDIApplicationModel> mApplicationModel;

	public SDIDatabasePlaylistPortal$$InjectAdapter() {
		// The null provide key means this binding only injects members into an existing portal and
		// never constructs one; the false flag marks it as not a singleton.
		super(null, "members/uk.co.braratra.android.library.eo.database.portal.SDIDatabasePlaylistPortal", false,
				SDIDatabasePlaylistPortal.class);
	}

	@Override
	public void attach(Linker linker) {
		mDbHelper = (Binding<SDIDbHelper>) linker.requestBinding("uk.co.braratra.android.library.eo.SDIDbHelper",
				SDIDatabasePlaylistPortal.class, getClass().getClassLoader());
		mApplicationModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel",
				SDIDatabasePlaylistPortal.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(mDbHelper);
		injectMembersBindings.add(mApplicationModel);
	}

	@Override
	public void injectMembers(SDIDatabasePlaylistPortal object) {
		object.mDbHelper = mDbHelper.get();
		object.mApplicationModel = mApplicationModel.get();
	}
}
