/*
 * Binds the list fragment's RecyclerView, progress bar and error text by id to its fields, and
 * clears them on unbind.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;

public class SDIShopArtistDetailsListFragment_ViewBinding implements Unbinder {
  private SDIShopArtistDetailsListFragment target;

  public SDIShopArtistDetailsListFragment_ViewBinding(SDIShopArtistDetailsListFragment target,
      View source) {
    this.target = target;

    // Uses the platform's android.R.id.list id, not an app resource id.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, android.R.id.list, "field 'mRecyclerView'", RecyclerView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'mProgressBar'", ProgressBar.class);
    target.mErrorTextView = Utils.findRequiredViewAsType(source, R.id.error_textview, "field 'mErrorTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    SDIShopArtistDetailsListFragment target = this.target;
    // Unbinding works only once; a repeated call throws because target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mProgressBar = null;
    target.mErrorTextView = null;
  }
}
