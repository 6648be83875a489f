/*
 * Performs members injection for JDHDaggerApplication in a Dagger object graph. attach must run
 * first to look up two bindings: the JSAModel marked with the InjectApplicationModel qualifier,
 * and the members binding of the JSAApplication superclass. injectMembers then sets the model
 * field from the first binding and passes the object to the second, so the superclass fields are
 * filled too.
 */
package nz.co.braranex.android.application;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.meldavia.android.app.JSAApplication;
import nz.co.meldavia.android.model.JSAModel;

/**
 * Injection binding to setup mApplicationModel AND provide supertype
 * JSAApplication.
 */

public final class JDHDaggerApplication$$InjectAdapter extends Binding<JDHDaggerApplication>
{
	private Binding<JSAModel> mApplicationModel;
	private Binding<JSAApplication> supertype;

	public JDHDaggerApplication$$InjectAdapter()
	{
		// The null provide key means this binding only injects an existing instance and never
		// constructs one; false marks it as not a singleton.
		super(null, "members/nz.co.braranex.android.application.JDHDaggerApplication", false, JDHDaggerApplication.class);
	}

	@Override
	public void attach(Linker linker)
	{
		mApplicationModel = (Binding<JSAModel>) linker.requestBinding("@nz.co.braranex.android.qualifiers.InjectApplicationModel()/nz.co.meldavia.android.model.JSAModel", JDHDaggerApplication.class, getClass().getClassLoader());
		supertype = (Binding<JSAApplication>) linker.requestBinding("members/nz.co.meldavia.android.app.JSAApplication", JDHDaggerApplication.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Both bindings are reported as members-injection dependencies, and none as provision
		// dependencies.
		injectMembersBindings.add(mApplicationModel);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(JDHDaggerApplication object)
	{
		object.mApplicationModel = mApplicationModel.get();
		supertype.injectMembers(object);
	}

}
