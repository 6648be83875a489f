package uk.co.braratra.android.library.ui;

import android.view.View;

/**
 * A screen that can show a Snackbar: it names the view the Snackbar anchors to.
 */
public interface SDISnackable {

	/**
	 * The view a Snackbar is made on (Snackbar.make finds its parent from it).
	 */
	public View getSnackBarRootView();

}
