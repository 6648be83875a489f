/*
 * Injects the three annotated fields of SCMServerLoginJobLauncher and then its superclass's
 * members, using Dagger's linker to resolve each dependency. The linker must call attach before
 * getDependencies or injectMembers, because both of those read the bindings that attach stores.
 */
package uk.co.braratra.commons.eo.server.login.launcher;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.meldavia.android.background.JSABackgroundJobLauncher;

import org.simpleframework.xml.Serializer;

import uk.co.braratra.commons.module.core.SCMServerEndpoints;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * A {@link Binding} for {@link SCMServerLoginJobLauncher}.
 */
public final class SCMServerLoginJobLauncher$$InjectAdapter extends Binding<SCMServerLoginJobLauncher> implements MembersInjector<SCMServerLoginJobLauncher> {

	/**
	 * These are bound to Provider types, so injectMembers hands the launcher a provider rather
	 * than a resolved value.
	 */
	private Binding<Provider<SCMServerEndpoints>> mServerEndpoints;
	private Binding<Serializer> mSerializer;
	private Binding<Provider<SCMServerUtil.OauthConsumer>> mOauthConsumer;
	private Binding<JSABackgroundJobLauncher> supertype;

	/**
	 * The null provision key means this adapter only injects members of a launcher built elsewhere
	 * and is never asked to construct one; the false flag marks it as not a singleton.
	 */
	public SCMServerLoginJobLauncher$$InjectAdapter() {
		super(null, "members/uk.co.braratra.commons.eo.server.login.launcher.SCMServerLoginJobLauncher", false, SCMServerLoginJobLauncher.class);
	}

	@Override
	public void attach(Linker linker) {
		mServerEndpoints = (Binding<Provider<SCMServerEndpoints>>) linker.requestBinding("javax.inject.Provider<uk.co.braratra.commons.module.core.SCMServerEndpoints>", SCMServerLoginJobLauncher.class, getClass().getClassLoader());
		mSerializer = (Binding<Serializer>) linker.requestBinding("org.simpleframework.xml.Serializer", SCMServerLoginJobLauncher.class, getClass().getClassLoader());
		mOauthConsumer = (Binding<Provider<SCMServerUtil.OauthConsumer>>) linker.requestBinding("javax.inject.Provider<uk.co.braratra.commons.util.SCMServerUtil$OauthConsumer>", SCMServerLoginJobLauncher.class, getClass().getClassLoader());
		// Requests the superclass's members binding by its members key, so that fields declared on
		// JSABackgroundJobLauncher are injected as well.
		supertype = (Binding<JSABackgroundJobLauncher>) linker.requestBinding("members/nz.co.meldavia.android.background.JSABackgroundJobLauncher", SCMServerLoginJobLauncher.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(mServerEndpoints);
		injectMembersBindings.add(mSerializer);
		injectMembersBindings.add(mOauthConsumer);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(SCMServerLoginJobLauncher object) {
		object.mServerEndpoints = mServerEndpoints.get();
		object.mSerializer = mSerializer.get();
		object.mOauthConsumer = mOauthConsumer.get();
		// Delegates to the superclass binding last; without this call the superclass's injected
		// fields would stay unset.
		supertype.injectMembers(object);
	}

}
