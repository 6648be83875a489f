/*
 * Binds the list, pull-to-refresh layout and root layout of the playlist list fragment into its
 * fields, and clears them on unbind. The list uses the platform id android.R.id.list, while the
 * other two use application ids. A missing view or a view of the wrong type makes the constructor
 * throw.
 */
package uk.co.braratra.android.library.ui.music.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.ui.custom.SDISwipeRefreshLayout;

public class SDIMusicPlaylistListFragment_ViewBinding implements Unbinder {
    private SDIMusicPlaylistListFragment target;

    public SDIMusicPlaylistListFragment_ViewBinding(SDIMusicPlaylistListFragment target, View source) {
        this.target = target;

        target.mListView = Utils.findRequiredViewAsType(source, android.R.id.list, "field 'mListView'", ListView.class);
        target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.ptr_layout, "field 'mSwipeRefreshLayout'", SDISwipeRefreshLayout.class);
        target.mRootFragmentLayout = Utils.findRequiredViewAsType(source, R.id.root_fragment_layout, "field 'mRootFragmentLayout'", ViewGroup.class);
    }

    @Override
    public void unbind() {
        SDIMusicPlaylistListFragment target = this.target;
        // A second unbind throws, because the first one nulled the target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mListView = null;
        target.mSwipeRefreshLayout = null;
        target.mRootFragmentLayout = null;
    }
}
