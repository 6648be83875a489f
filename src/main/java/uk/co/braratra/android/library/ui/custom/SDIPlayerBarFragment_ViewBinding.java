/*
 * Binds the views of an SDIPlayerBarFragment found under a source view and wires the play/pause
 * button's debounced click to the fragment's onPlayPauseButtonClick. The constructor does all
 * lookups and listener setup, and unbind undoes them. Once unbind has run, the binding cannot be
 * used again.
 */
package uk.co.braratra.android.library.ui.custom;

import android.view.View;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import nz.co.meldavia.android.widget.JSAViewPager;

import uk.co.braratra.android.R;

public class SDIPlayerBarFragment_ViewBinding implements Unbinder {
  private SDIPlayerBarFragment target;

  /**
   * Holds the play/pause view apart from the fragment's field so unbind can still remove its click
   * listener after the field is nulled.
   */
  private View playPauseImageButtonView;

  public SDIPlayerBarFragment_ViewBinding(final SDIPlayerBarFragment target, View source) {
    this.target = target;

    View view;
    target.mContentLayout = Utils.findRequiredView(source, R.id.content_layout, "field 'mContentLayout'");
    // findRequiredView throws if the id is missing from source, so the layout must contain all
    // three ids.
    view = Utils.findRequiredView(source, R.id.play_pause_imagebutton, "field 'mPlayPauseImageButton' and method 'onPlayPauseButtonClick'");
    target.mPlayPauseImageButton = Utils.castView(view, R.id.play_pause_imagebutton, "field 'mPlayPauseImageButton'", ImageButton.class);
    playPauseImageButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onPlayPauseButtonClick();
      }
    });
    target.mPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mPager'", JSAViewPager.class);
  }

  @Override
  public void unbind() {
    SDIPlayerBarFragment target = this.target;
    // Nulling target first makes a second unbind call throw rather than clear the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mContentLayout = null;
    target.mPlayPauseImageButton = null;
    target.mPager = null;

    playPauseImageButtonView.setOnClickListener(null);
    playPauseImageButtonView = null;
  }
}
