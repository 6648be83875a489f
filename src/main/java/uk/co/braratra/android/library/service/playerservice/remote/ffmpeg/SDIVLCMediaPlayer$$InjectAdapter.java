/*
 * Dagger 1 members-injection binding for the VLC player. attach requests the player-model binding
 * and the superclass's members binding, and getDependencies reports both. injectMembers sets the
 * model field and then delegates to the supertype binding, so the inherited injected fields are
 * filled as well.
 */
package uk.co.braratra.android.library.service.playerservice.remote.ffmpeg;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.model.SDIPlayerModel;
import uk.co.braratra.android.library.service.playerservice.remote.SDISingleRemoteMediaPlayer;

/**
 * A {@code dagger.MembersInjector} for {@link SDIVLCMediaPlayer}.
 */
public final class SDIVLCMediaPlayer$$InjectAdapter extends Binding<SDIVLCMediaPlayer> {
  private Binding<SDIPlayerModel> mPlayerModel;
  private Binding<SDISingleRemoteMediaPlayer> supertype;

  public SDIVLCMediaPlayer$$InjectAdapter() {
    super(null, "members/uk.co.braratra.android.library.service.playerservice.remote.ffmpeg.SDIVLCMediaPlayer", false, SDIVLCMediaPlayer.class);
  }

  @Override public void attach(Linker linker) {
    mPlayerModel = (Binding<SDIPlayerModel>) linker.requestBinding("uk.co.braratra.android.library.model.SDIPlayerModel", SDIVLCMediaPlayer.class, getClass().getClassLoader());
    // The false argument lets the superclass have no injectable members without failing linking,
    // and true marks it as a library binding.
    supertype = (Binding<SDISingleRemoteMediaPlayer>) linker.requestBinding("members/uk.co.braratra.android.library.service.playerservice.remote.SDISingleRemoteMediaPlayer", SDIVLCMediaPlayer.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mPlayerModel);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(SDIVLCMediaPlayer object) {
    object.mPlayerModel = mPlayerModel.get();
    supertype.injectMembers(object);
  }

}
