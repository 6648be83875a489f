/*
 * Dagger members-injection binding for SDIBaseActivity. attach asks the linker for bindings of the
 * application model, the media route selector and the members of the JDDAppCompatActivity
 * supertype, and getDependencies reports all three. injectMembers then fills both fields and hands
 * the instance to the supertype binding. attach must run before injectMembers, since all three
 * bindings start null.
 */
package uk.co.braratra.android.library.ui.core;

import android.support.v7.media.MediaRouteSelector;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.braranex.android.daggerdrawer.compat.app.JDDAppCompatActivity;

import uk.co.braratra.android.library.SDIApplicationModel;

public final class SDIBaseActivity$$InjectAdapter extends Binding<SDIBaseActivity> {
  private Binding<SDIApplicationModel> mModel;
  private Binding<MediaRouteSelector> mMediaRouteSelector;
  private Binding<JDDAppCompatActivity> supertype;

  public SDIBaseActivity$$InjectAdapter() {
    // A null provide key with a members key means this binding only injects into an existing
    // instance and never constructs one.
    super(null, "members/uk.co.braratra.android.library.ui.core.SDIBaseActivity", false, SDIBaseActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    mModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIBaseActivity.class, getClass().getClassLoader());
    mMediaRouteSelector = (Binding<MediaRouteSelector>) linker.requestBinding("android.support.v7.media.MediaRouteSelector", SDIBaseActivity.class, getClass().getClassLoader());
    // The two extra flags request the supertype's members binding without requiring it to declare
    // injections.
    supertype = (Binding<JDDAppCompatActivity>) linker.requestBinding("members/nz.co.braranex.android.daggerdrawer.compat.app.JDDAppCompatActivity", SDIBaseActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mModel);
    injectMembersBindings.add(mMediaRouteSelector);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(SDIBaseActivity object) {
    object.mModel = mModel.get();
    object.mMediaRouteSelector = mMediaRouteSelector.get();
    // Runs after this class's own fields are set, so the supertype's fields are injected last.
    supertype.injectMembers(object);
  }

}
