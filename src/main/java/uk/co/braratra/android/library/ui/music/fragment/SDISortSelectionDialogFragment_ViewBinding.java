/*
 * Binds the A to Z and recently purchased options of the sort dialog into its fields and nulls
 * them again on unbind. The constructor throws if either id is missing under source or is not a
 * CheckedTextView. unbind throws if called a second time, since the first call clears the target.
 */
package uk.co.braratra.android.library.ui.music.fragment;

import android.view.View;
import android.widget.CheckedTextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;

public class SDISortSelectionDialogFragment_ViewBinding implements Unbinder {
    private SDISortSelectionDialogFragment target;

    public SDISortSelectionDialogFragment_ViewBinding(SDISortSelectionDialogFragment target, View source) {
        this.target = target;

        target.mAZButton = Utils.findRequiredViewAsType(source, R.id.sort_a_z_checkedtextview, "field 'mAZButton'", CheckedTextView.class);
        target.mRecentlyDownloadedButton = Utils.findRequiredViewAsType(source, R.id.sort_recently_downloaded_checkedtextview, "field 'mRecentlyDownloadedButton'", CheckedTextView.class);
    }

    @Override
    public void unbind() {
        SDISortSelectionDialogFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mAZButton = null;
        target.mRecentlyDownloadedButton = null;
    }
}
