/*
 * ButterKnife binding for a player-bar page. It looks up the page's five child views by id under
 * source and stores them in the target's fields. unbind nulls those fields and the stored target.
 */
package uk.co.braratra.android.library.ui.custom;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;

public class SDIPlayerBarFragment$TrackPagerAdapterView_ViewBinding implements Unbinder {
  private SDIPlayerBarFragment.TrackPagerAdapterView target;

  public SDIPlayerBarFragment$TrackPagerAdapterView_ViewBinding(SDIPlayerBarFragment.TrackPagerAdapterView target) {
    // Uses the page itself as the search root, so the lookups search the layout that the page
    // inflated into itself.
    this(target, target);
  }

  public SDIPlayerBarFragment$TrackPagerAdapterView_ViewBinding(SDIPlayerBarFragment.TrackPagerAdapterView target, View source) {
    this.target = target;

    // Each required lookup fails if the id is missing under source, and the quoted field name
    // identifies which binding failed.
    target.mCoverImageView = Utils.findRequiredViewAsType(source, R.id.player_bar_cover_imageview, "field 'mCoverImageView'", SDIVolleyNetworkImageView.class);
    // The buffering indicator is kept as a plain View with no type check, because the page only
    // toggles its visibility.
    target.mBufferingProgressBar = Utils.findRequiredView(source, R.id.buffering_progressbar, "field 'mBufferingProgressBar'");
    target.mTrackTextView = Utils.findRequiredViewAsType(source, R.id.track_textview, "field 'mTrackTextView'", TextView.class);
    target.mArtistTextView = Utils.findRequiredViewAsType(source, R.id.artist_textview, "field 'mArtistTextView'", TextView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.play_progressbar, "field 'mProgressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    SDIPlayerBarFragment.TrackPagerAdapterView target = this.target;
    // The target is cleared at the end, so a second unbind call lands here and throws instead of
    // silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mCoverImageView = null;
    target.mBufferingProgressBar = null;
    target.mTrackTextView = null;
    target.mArtistTextView = null;
    target.mProgressBar = null;

    this.target = null;
  }
}
