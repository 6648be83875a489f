package uk.co.braratra.android.library.ui.helper.adapter;

import android.view.View;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImagePackage;

/**
 * A shared interface for all Shop card view holders.
 *
 */
public interface SDICardViewHolder {
    /**
     * Views and the image package used by the shared card image loading and recycling code.
     */
    public ImageView getImageView();
    public View getItemView();
    public NetworkImagePackage getNetworkImagePackage();
}
