/*
 * Binds the views of the playlist fragment's layout into the fragment's fields, and clears them
 * again later. The fragment gets its toolbar, app bar, list, four album art images, action buttons
 * and shuffle button without doing its own lookups. The constructor looks up every view under the
 * given root once and stores it on the target. unbind later nulls each of those fields and drops
 * the target reference, and it may run only once per binding.
 */
package uk.co.braratra.android.library.ui.music.fragment;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;

public class SDIMusicPlaylistFragment_ViewBinding implements Unbinder {
    /**
     * The fragment being bound; it becomes null once unbind has run, which is how a second unbind
     * call is detected.
     */
    private SDIMusicPlaylistFragment target;

    /**
     * Each lookup throws an exception naming the field if the id is absent under source or the
     * view is not of the expected type, so the layout must contain all twelve views.
     */
    public SDIMusicPlaylistFragment_ViewBinding(SDIMusicPlaylistFragment target, View source) {
        this.target = target;

        // The toolbar id is taken from the library's R class, while every other id here comes from
        // the application's R class.
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
        target.mCollapsingToolbarLayout = Utils.findRequiredViewAsType(source, uk.co.braratra.android.R.id.collapsing_toolbar, "field 'mCollapsingToolbarLayout'", CollapsingToolbarLayout.class);
        target.mAppBarLayout = Utils.findRequiredViewAsType(source, uk.co.braratra.android.R.id.appbar, "field 'mAppBarLayout'", AppBarLayout.class);
        target.mRecyclerView = Utils.findRequiredViewAsType(source, uk.co.braratra.android.R.id.recyclerview, "field 'mRecyclerView'", RecyclerView.class);
        target.mContentLayout = Utils.findRequiredViewAsType(source, uk.co.braratra.android.R.id.main_content, "field 'mContentLayout'", ViewGroup.class);
        target.mAlbumArt1 = Utils.findRequiredViewAsType(source, uk.co.braratra.android.R.id.albumart_1, "field 'mAlbumArt1'", SDIVolleyNetworkImageView.class);
        target.mAlbumArt2 = Utils.findRequiredViewAsType(source, uk.co.braratra.android.R.id.albumart_2, "field 'mAlbumArt2'", SDIVolleyNetworkImageView.class);
        target.mAlbumArt3 = Utils.findRequiredViewAsType(source, uk.co.braratra.android.R.id.albumart_3, "field 'mAlbumArt3'", SDIVolleyNetworkImageView.class);
        target.mAlbumArt4 = Utils.findRequiredViewAsType(source, uk.co.braratra.android.R.id.albumart_4, "field 'mAlbumArt4'", SDIVolleyNetworkImageView.class);
        target.mDownloadAllImageView = Utils.findRequiredViewAsType(source, uk.co.braratra.android.R.id.download_all_button, "field 'mDownloadAllImageView'", ImageView.class);
        target.mEditImageView = Utils.findRequiredViewAsType(source, uk.co.braratra.android.R.id.edit_button, "field 'mEditImageView'", ImageView.class);
        target.mShuffleFab = Utils.findRequiredViewAsType(source, uk.co.braratra.android.R.id.fab, "field 'mShuffleFab'", FloatingActionButton.class);
    }

    @Override
    public void unbind() {
        SDIMusicPlaylistFragment target = this.target;
        // Checking and clearing the reference first makes a second call fail at once, rather than
        // nulling the fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling every field releases the fragment's hold on the bound views; any use of them
        // after this point sees null.
        target.mToolbar = null;
        target.mCollapsingToolbarLayout = null;
        target.mAppBarLayout = null;
        target.mRecyclerView = null;
        target.mContentLayout = null;
        target.mAlbumArt1 = null;
        target.mAlbumArt2 = null;
        target.mAlbumArt3 = null;
        target.mAlbumArt4 = null;
        target.mDownloadAllImageView = null;
        target.mEditImageView = null;
        target.mShuffleFab = null;
    }
}
