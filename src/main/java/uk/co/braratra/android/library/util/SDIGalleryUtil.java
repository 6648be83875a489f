/*
 * Holds an abstract endless-list adapter base, typed to shop items, with no members of its own.
 */
package uk.co.braratra.android.library.util;

import com.commonsware.cwac.endless.EndlessAdapter;

import uk.co.braratra.android.library.eo.SDIShopItem;

public class SDIGalleryUtil {


    public static abstract class EndlessGalleryAdapter<T extends SDIShopItem> extends EndlessAdapter {

    }
}
