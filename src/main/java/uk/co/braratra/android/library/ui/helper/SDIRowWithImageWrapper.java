/*
 * Row wrapper that looks up the row's release_icon ImageView on the first request.
 */
package uk.co.braratra.android.library.ui.helper;

import android.view.View;
import android.widget.ImageView;

import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

import uk.co.braratra.android.R;

public class SDIRowWithImageWrapper extends JSACustomRowWrapper {

	private ImageView cover = null;
	
	public SDIRowWithImageWrapper(View row) {
		super(row);
	}

	public ImageView getImageView() {
		// Later calls return the cached view without searching the row again.
		if (cover == null) {
			cover = (ImageView) getRow().findViewById(R.id.release_icon);
		}
		
		return cover;
	}
}
