package nz.co.braranex.android.daggerdrawer.app;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.braranex.android.ui.JDHDaggerActivity;

/** Dagger binding that injects the members of {@link JDDActivity}. */
public final class JDDActivity$$InjectAdapter extends Binding<JDDActivity> {
  private Binding<Provider<JDDActivityContainer>> mActivityContainerProvider;
  private Binding<JDHDaggerActivity> supertype;

  /** Creates a binding to JDDActivity members and dependencies. */
  public JDDActivity$$InjectAdapter() {
    // The first key provides instances and the second injects members. False marks the binding as
    // not a singleton.
    super("nz.co.braranex.android.daggerdrawer.app.JDDActivity", "members/nz.co.braranex.android.daggerdrawer.app.JDDActivity", false, JDDActivity.class);
  }

  /** Links this adapter to its dependency bindings. */
  @Override
  public void attach(Linker linker) {
    // The key carries the qualifier, so it matches only a Provider bound with
    // @InjectActivityContainer.
    mActivityContainerProvider = (Binding<Provider<JDDActivityContainer>>) linker.requestBinding("@nz.co.braranex.android.daggerdrawer.qualifiers.InjectActivityContainer()/javax.inject.Provider<nz.co.braranex.android.daggerdrawer.app.JDDActivityContainer>", JDDActivity.class, getClass().getClassLoader());
    // The superclass members binding is requested without requiring it to have injectable members.
    supertype = (Binding<JDHDaggerActivity>) linker.requestBinding("members/nz.co.braranex.android.ui.JDHDaggerActivity", JDDActivity.class, getClass().getClassLoader(), false, true);
  }

  /** Adds this binding's dependencies. */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are members-injection dependencies. Constructing JDDActivity itself needs none.
    injectMembersBindings.add(mActivityContainerProvider);
    injectMembersBindings.add(supertype);
  }

  /** Instantiates and injects the fields and methods of a new JDDActivity. */
  @Override
  public JDDActivity get() {
    JDDActivity result = new JDDActivity();
    injectMembers(result);
    return result;
  }

  /** Injects the fields and methods of an existing JDDActivity. */
  @Override
  public void injectMembers(JDDActivity object) {
    // The subclass field is set first, then the superclass members are injected through the linked
    // supertype binding.
    object.mActivityContainerProvider = mActivityContainerProvider.get();
    supertype.injectMembers(object);
  }

}
