/*
 * Dagger binding that creates and injects JDDAppCompatActivity instances. attach resolves two
 * bindings by string key: the Provider of the activity container marked with the
 * InjectActivityContainer qualifier, and the members binding of the JDHDaggerAppCompatActivity
 * superclass. getDependencies reports both of these as members-injection dependencies. attach must
 * run before get or injectMembers, since both read the bindings it fills in.
 */
package nz.co.braranex.android.daggerdrawer.compat.app;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.braranex.android.compat.ui.JDHDaggerAppCompatActivity;
import nz.co.braranex.android.daggerdrawer.app.JDDActivityContainer;

public final class JDDAppCompatActivity$$InjectAdapter extends Binding<JDDAppCompatActivity> {
  private Binding<Provider<JDDActivityContainer>> mActivityContainerProvider;
  private Binding<JDHDaggerAppCompatActivity> supertype;

  public JDDAppCompatActivity$$InjectAdapter() {
    // Provide key, then members key, false for not a singleton, and the class the binding is for.
    super("nz.co.braranex.android.daggerdrawer.compat.app.JDDAppCompatActivity", "members/nz.co.braranex.android.daggerdrawer.compat.app.JDDAppCompatActivity", false, JDDAppCompatActivity.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    mActivityContainerProvider = (Binding<Provider<JDDActivityContainer>>) linker.requestBinding("@nz.co.braranex.android.daggerdrawer.qualifiers.InjectActivityContainer()/javax.inject.Provider<nz.co.braranex.android.daggerdrawer.app.JDDActivityContainer>", JDDAppCompatActivity.class, getClass().getClassLoader());
    supertype = (Binding<JDHDaggerAppCompatActivity>) linker.requestBinding("members/nz.co.braranex.android.compat.ui.JDHDaggerAppCompatActivity", JDDAppCompatActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mActivityContainerProvider);
    injectMembersBindings.add(supertype);
  }

  @Override
  public JDDAppCompatActivity get() {
    JDDAppCompatActivity result = new JDDAppCompatActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(JDDAppCompatActivity object) {
    // The subclass field is set first, then the superclass members; a Provider is stored rather
    // than a container, so no container is made until the activity calls get.
    object.mActivityContainerProvider = mActivityContainerProvider.get();
    supertype.injectMembers(object);
  }

}
