/*
 * Looks up the release fragment's required root layout in the inflated view and assigns it,
 * chaining to the shared list binding for the inherited fields; unbind clears the field.
 */
package uk.co.braratra.android.library.ui.music.fragment;

import android.view.View;
import android.view.ViewGroup;

import butterknife.internal.Utils;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.ui.fragment.SDIMusicMainListFragment_ViewBinding;

public class SDIMusicMainReleaseListFragment_ViewBinding extends SDIMusicMainListFragment_ViewBinding {
  private SDIMusicMainReleaseListFragment target;

  public SDIMusicMainReleaseListFragment_ViewBinding(SDIMusicMainReleaseListFragment target, View source) {
    super(target, source);

    this.target = target;

    target.mRootFragmentLayout = Utils.findRequiredViewAsType(source, R.id.root_fragment_layout, "field 'mRootFragmentLayout'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    SDIMusicMainReleaseListFragment target = this.target;
    // A second unbind throws, because target is nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRootFragmentLayout = null;

    super.unbind();
  }
}
