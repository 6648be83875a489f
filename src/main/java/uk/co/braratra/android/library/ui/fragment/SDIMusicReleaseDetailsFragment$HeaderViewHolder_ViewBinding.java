/*
 * Butter Knife view binding that fills a HeaderViewHolder from the release header layout. The
 * spacer and more-items views are stored as plain Views; the title, artist and formats views as
 * TextViews; and the download view as an ImageButton. Each lookup fails when its id is absent or
 * the view has a different type. mReleaseTagsTextView and mHeaderOptions are not bound here, so
 * they keep whatever value they already had.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.library.R;

public final class SDIMusicReleaseDetailsFragment$HeaderViewHolder_ViewBinding implements Unbinder {
  private SDIMusicReleaseDetailsFragment.HeaderViewHolder target;

  public SDIMusicReleaseDetailsFragment$HeaderViewHolder_ViewBinding(SDIMusicReleaseDetailsFragment.HeaderViewHolder target,
      View source) {
    this.target = target;

    target.mSpacer = Utils.findRequiredView(source, R.id.spacer, "field 'mSpacer'");
    target.mReleaseTitleTextview = Utils.findRequiredViewAsType(source, uk.co.braratra.android.R.id.release_title_textview, "field 'mReleaseTitleTextview'", TextView.class);
    target.mReleaseArtistTextView = Utils.findRequiredViewAsType(source, uk.co.braratra.android.R.id.release_artist_textview, "field 'mReleaseArtistTextView'", TextView.class);
    target.mFormatsTextView = Utils.findRequiredViewAsType(source, uk.co.braratra.android.R.id.formats_textview, "field 'mFormatsTextView'", TextView.class);
    target.mDownloadButton = Utils.findRequiredViewAsType(source, uk.co.braratra.android.R.id.download_button, "field 'mDownloadButton'", ImageButton.class);
    target.mMoreItemsButton = Utils.findRequiredView(source, uk.co.braratra.android.R.id.more_items_button, "field 'mMoreItemsButton'");
  }

  @Override
  public void unbind() {
    SDIMusicReleaseDetailsFragment.HeaderViewHolder target = this.target;
    // A second unbind finds target already null and throws, so unbind must run at most once per
    // binding object.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSpacer = null;
    target.mReleaseTitleTextview = null;
    target.mReleaseArtistTextView = null;
    target.mFormatsTextView = null;
    target.mDownloadButton = null;
    target.mMoreItemsButton = null;
  }
}
