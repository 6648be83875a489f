/*
 * Binds the fragment's list view and feedback view from its layout, and unbind clears both fields
 * and the stored target.
 */
package uk.co.braratra.android.library.ui.core;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;

public class SDIBaseNavigationDrawerFragment_ViewBinding implements Unbinder {
  private SDIBaseNavigationDrawerFragment target;

  @UiThread
  public SDIBaseNavigationDrawerFragment_ViewBinding(SDIBaseNavigationDrawerFragment target, View source) {
    this.target = target;

    // Required lookups throw if the layout lacks the id, so onViewCreated can use both fields
    // without null checks.
    target.mListView = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'mListView'", ListView.class);
    target.mFeedbackButton = Utils.findRequiredView(source, R.id.feedback_layout, "field 'mFeedbackButton'");
  }

  @Override
  @CallSuper
  public void unbind() {
    SDIBaseNavigationDrawerFragment target = this.target;
    // A second unbind throws because the first already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mListView = null;
    target.mFeedbackButton = null;
  }
}
