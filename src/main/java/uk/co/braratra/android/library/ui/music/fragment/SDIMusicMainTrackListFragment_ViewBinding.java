/*
 * Binds the root layout and shuffle button of SDIMusicMainTrackListFragment after the parent
 * class's bindings, failing if either view is missing. unbind clears both fields before the
 * parent's fields, and a second unbind throws.
 */
package uk.co.braratra.android.library.ui.music.fragment;

import android.support.design.widget.FloatingActionButton;
import android.view.View;

import butterknife.internal.Utils;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.ui.fragment.SDIMusicMainListFragment_ViewBinding;

public class SDIMusicMainTrackListFragment_ViewBinding extends SDIMusicMainListFragment_ViewBinding {
  private SDIMusicMainTrackListFragment target;

  public SDIMusicMainTrackListFragment_ViewBinding(SDIMusicMainTrackListFragment target, View source) {
    super(target, source);

    this.target = target;

    target.mFragmentLayout = Utils.findRequiredView(source, R.id.root_fragment_layout, "field 'mFragmentLayout'");
    target.mShuffleFab = Utils.findRequiredViewAsType(source, R.id.fab, "field 'mShuffleFab'", FloatingActionButton.class);
  }

  @Override
  public void unbind() {
    SDIMusicMainTrackListFragment target = this.target;
    // A null target means unbind already ran, so calling it twice fails instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    this.target = null;

    target.mFragmentLayout = null;
    target.mShuffleFab = null;

    super.unbind();
  }
}
