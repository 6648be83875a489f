/*
 * Callback contract that hands an implementer the Gallery whose item selection it should handle.
 */
package uk.co.braratra.android.library.ui.xlarge.shop;

import android.widget.Gallery;

public interface SDIGalleryItemSelectedListener {

    public void onGalleryItemSelected(Gallery gallery);
}
