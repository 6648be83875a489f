/*
 * Fills a drawer row holder's title and icon fields from its row view, and unbind clears them
 * again along with the stored holder.
 */
package uk.co.braratra.android.library.ui.core;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SDIBaseNavigationDrawerFragment$NavViewHolder_ViewBinding implements Unbinder {
  private SDIBaseNavigationDrawerFragment.NavViewHolder target;

  @UiThread
  public SDIBaseNavigationDrawerFragment$NavViewHolder_ViewBinding(SDIBaseNavigationDrawerFragment.NavViewHolder target, View source) {
    this.target = target;

    // Optional lookup leaves the field null when the row view lacks the id; updateRow returns
    // early for divider items before it touches these fields.
    target.itemTextView = Utils.findOptionalViewAsType(source, android.R.id.text1, "field 'itemTextView'", TextView.class);
    target.mIconImageView = Utils.findOptionalViewAsType(source, android.R.id.icon1, "field 'mIconImageView'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SDIBaseNavigationDrawerFragment.NavViewHolder target = this.target;
    // Nulling target before clearing the fields makes a second unbind throw instead of silently
    // repeating.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.itemTextView = null;
    target.mIconImageView = null;
  }
}
