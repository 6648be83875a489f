/*
 * Looks up the music player fragment's views by resource id inside a given root view, stores them
 * in the fragment's fields, and later clears them. The constructor fills all eighteen fields at
 * once. unbind() may then be called once; it sets the same eighteen fields to null so the fragment
 * no longer refers to that view tree.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import nz.co.meldavia.android.widget.JSACyclicViewPager;

import uk.co.braratra.android.R;

public class SDIMusicPlayerFragment_ViewBinding implements Unbinder {
  /**
   * Holds the fragment from construction until unbind(). Null afterwards means the bindings have
   * already been cleared.
   */
  private SDIMusicPlayerFragment target;

  public SDIMusicPlayerFragment_ViewBinding(SDIMusicPlayerFragment target, View source) {
    this.target = target;

    // Each lookup searches source for the id. If the view is missing, Butter Knife throws an
    // exception whose message uses the quoted field description. The AsType variant also casts the
    // view to the given class.
    target.mPreviousTrackButton = Utils.findRequiredViewAsType(source, R.id.previous_track_imagebutton, "field 'mPreviousTrackButton'", ImageButton.class);
    target.mNextTrackButton = Utils.findRequiredViewAsType(source, R.id.next_track_imagebutton, "field 'mNextTrackButton'", ImageButton.class);
    target.mShuffleButton = Utils.findRequiredViewAsType(source, R.id.shuffle_imagebutton, "field 'mShuffleButton'", ImageButton.class);
    target.mPlayButton = Utils.findRequiredViewAsType(source, R.id.pause_play_imagebutton, "field 'mPlayButton'", ImageButton.class);
    target.mRepeatButton = Utils.findRequiredViewAsType(source, R.id.repeat_imagebutton, "field 'mRepeatButton'", ImageButton.class);
    target.mTrackProgressBar = Utils.findRequiredViewAsType(source, R.id.player_seekbar_indeterminate_progressbar, "field 'mTrackProgressBar'", ProgressBar.class);
    target.mSeekBar = Utils.findRequiredViewAsType(source, R.id.player_seekbar, "field 'mSeekBar'", SeekBar.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'mViewPager'", JSACyclicViewPager.class);
    // This call uses findRequiredView without a type, so the view is assigned without any cast.
    // The same holds for the loading, buffering and top-controls views below.
    target.mTrackControlsLayout = Utils.findRequiredView(source, R.id.track_controls_layout, "field 'mTrackControlsLayout'");
    target.mLoadingProgressBar = Utils.findRequiredView(source, R.id.loading_progressbar, "field 'mLoadingProgressBar'");
    target.mTrackTitleTextView = Utils.findRequiredViewAsType(source, R.id.primary_textview, "field 'mTrackTitleTextView'", TextView.class);
    target.mArtistNameTextView = Utils.findRequiredViewAsType(source, R.id.track_release_textview, "field 'mArtistNameTextView'", TextView.class);
    target.mBufferingProgressBar = Utils.findRequiredView(source, R.id.buffering_progressbar, "field 'mBufferingProgressBar'");
    target.mTopControlsLayout = Utils.findRequiredView(source, R.id.top_controls_layout, "field 'mTopControlsLayout'");
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.music_player_toolbar, "field 'mToolbar'", Toolbar.class);
    target.mCurrentPositionTextView = Utils.findRequiredViewAsType(source, R.id.current_position_textview, "field 'mCurrentPositionTextView'", TextView.class);
    target.mTrackFormatTextView = Utils.findRequiredViewAsType(source, R.id.track_format_textview, "field 'mTrackFormatTextView'", TextView.class);
    target.mTrackDurationTextView = Utils.findRequiredViewAsType(source, R.id.track_duration_textview, "field 'mTrackDurationTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    // The target is copied to a local first, so its fields can still be cleared after this.target
    // is reset.
    SDIMusicPlayerFragment target = this.target;
    // A second call to unbind() throws instead of silently doing nothing, because target is
    // already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The fields cleared here match those filled in the constructor, one for one. A field added
    // there must also be nulled here, or the fragment keeps that view alive.
    target.mPreviousTrackButton = null;
    target.mNextTrackButton = null;
    target.mShuffleButton = null;
    target.mPlayButton = null;
    target.mRepeatButton = null;
    target.mTrackProgressBar = null;
    target.mSeekBar = null;
    target.mViewPager = null;
    target.mTrackControlsLayout = null;
    target.mLoadingProgressBar = null;
    target.mTrackTitleTextView = null;
    target.mArtistNameTextView = null;
    target.mBufferingProgressBar = null;
    target.mTopControlsLayout = null;
    target.mToolbar = null;
    target.mCurrentPositionTextView = null;
    target.mTrackFormatTextView = null;
    target.mTrackDurationTextView = null;
  }
}
