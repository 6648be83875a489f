/*
 * Connects a playlist row's name view, count view and four album-art views to the row wrapper's
 * fields by resource id, and later clears them. A lookup throws an exception naming the field if
 * the id is missing or the view has the wrong type. unbind works once only: it drops the target,
 * so a second call throws.
 */
package uk.co.braratra.android.library.ui.helper;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;

public class SDIPlaylistsAdapter$RowWrapper_ViewBinding implements Unbinder {
  private SDIPlaylistsAdapter.RowWrapper target;

  public SDIPlaylistsAdapter$RowWrapper_ViewBinding(SDIPlaylistsAdapter.RowWrapper target,
      View view) {
    this.target = target;

    target.playlistNameTextView = Utils.findRequiredViewAsType(view, R.id.playlist_name_textview, "field 'playlistNameTextView'", TextView.class);
    target.playlistCountTextView = Utils.findRequiredViewAsType(view, R.id.playlist_count_textview, "field 'playlistCountTextView'", TextView.class);
    target.mAlbumArt1 = Utils.findRequiredViewAsType(view, R.id.albumart_1, "field 'mAlbumArt1'", SDIVolleyNetworkImageView.class);
    target.mAlbumArt2 = Utils.findRequiredViewAsType(view, R.id.albumart_2, "field 'mAlbumArt2'", SDIVolleyNetworkImageView.class);
    target.mAlbumArt3 = Utils.findRequiredViewAsType(view, R.id.albumart_3, "field 'mAlbumArt3'", SDIVolleyNetworkImageView.class);
    target.mAlbumArt4 = Utils.findRequiredViewAsType(view, R.id.albumart_4, "field 'mAlbumArt4'", SDIVolleyNetworkImageView.class);
  }

  @Override
  public void unbind() {
    SDIPlaylistsAdapter.RowWrapper target = this.target;
    // The target is dropped before the fields are cleared, so a repeated call stops here rather
    // than writing to a detached wrapper.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.playlistNameTextView = null;
    target.playlistCountTextView = null;
    target.mAlbumArt1 = null;
    target.mAlbumArt2 = null;
    target.mAlbumArt3 = null;
    target.mAlbumArt4 = null;
  }
}
