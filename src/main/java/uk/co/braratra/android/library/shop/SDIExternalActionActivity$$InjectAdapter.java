/*
 * Dagger binding that builds SDIExternalActionActivity and fills its injected fields. attach looks
 * up bindings by key for the three fields and for the superclass's members, and getDependencies
 * reports all four as members-injection dependencies so the graph can link them. get constructs
 * the activity and then calls injectMembers. injectMembers sets this class's fields and then hands
 * the same object to the superclass binding. attach must run before get or injectMembers, because
 * the binding fields stay null until it does.
 */
package uk.co.braratra.android.library.shop;

import android.content.SharedPreferences;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.braranex.android.ui.JDHDaggerActivity;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;

public final class SDIExternalActionActivity$$InjectAdapter extends Binding<SDIExternalActionActivity> {
  private Binding<SDIApplicationModel> mModel;
  private Binding<SDIRuntimeConfig> mRuntimeConfig;
  private Binding<SharedPreferences> mPublicSharedPreferences;
  private Binding<JDHDaggerActivity> supertype;

  public SDIExternalActionActivity$$InjectAdapter() {
    // The first key is the provide key and the second is the members key. The false flag marks the
    // binding as not a singleton, so each get builds a new activity.
    super("uk.co.braratra.android.library.shop.SDIExternalActionActivity", "members/uk.co.braratra.android.library.shop.SDIExternalActionActivity", false, SDIExternalActionActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    mModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIExternalActionActivity.class, getClass().getClassLoader());
    mRuntimeConfig = (Binding<SDIRuntimeConfig>) linker.requestBinding("uk.co.braratra.android.library.config.SDIRuntimeConfig", SDIExternalActionActivity.class, getClass().getClassLoader());
    // Because the key carries the qualifier annotation as a prefix, it resolves to the
    // SharedPreferences bound with @InjectPublicSharedPreferences rather than to any unqualified
    // SharedPreferences.
    mPublicSharedPreferences = (Binding<SharedPreferences>) linker.requestBinding("@uk.co.braratra.android.library.dagger.InjectPublicSharedPreferences()/android.content.SharedPreferences", SDIExternalActionActivity.class, getClass().getClassLoader());
    // This members/ key requests the superclass's field-injection binding rather than a provider
    // for it.
    supertype = (Binding<JDHDaggerActivity>) linker.requestBinding("members/nz.co.braranex.android.ui.JDHDaggerActivity", SDIExternalActionActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mModel);
    injectMembersBindings.add(mRuntimeConfig);
    injectMembersBindings.add(mPublicSharedPreferences);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SDIExternalActionActivity get() {
    SDIExternalActionActivity result = new SDIExternalActionActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SDIExternalActionActivity object) {
    object.mModel = mModel.get();
    object.mRuntimeConfig = mRuntimeConfig.get();
    object.mPublicSharedPreferences = mPublicSharedPreferences.get();
    // This class's own fields are assigned first, and then injection continues up the class
    // hierarchy.
    supertype.injectMembers(object);
  }
}
