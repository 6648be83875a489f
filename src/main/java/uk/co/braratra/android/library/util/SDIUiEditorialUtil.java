/*
 * Maps editorial section names to localized display labels, using the upper-case string variant
 * when caps is set.
 */
package uk.co.braratra.android.library.util;

import android.content.Context;

import nz.co.meldavia.android.util.JSAObjectUtil;

import uk.co.braratra.android.R;

public class SDIUiEditorialUtil {

    /**
     * Compares name with six fixed keys in order and returns the first match's label. For example,
     * "new-albums" with caps false returns R.string.new_releases, and with caps true returns
     * R.string.new_releases_caps.
     */
    public static String getLabel(String name, boolean caps, Context context) {
        if (JSAObjectUtil.equals(name, "featured-products-last-week")) {
            return caps ? context.getString(R.string.featured_caps) : context.getString(R.string.featured);
        } else if (JSAObjectUtil.equals(name, "new-albums")) {
            return caps ? context.getString(R.string.new_releases_caps) : context.getString(R.string.new_releases);
        } else if (JSAObjectUtil.equals(name, "new-tracks")) {
            return caps ? context.getString(R.string.singles_and_eps_caps) : context.getString(R.string.singles_and_eps);
        } else if (JSAObjectUtil.equals(name, "promo_selection")) {
            return caps ? context.getString(R.string.sale_caps) : context.getString(R.string.sale);
        } else if (JSAObjectUtil.equals(name, "new-preorders")) {
            return caps ? context.getString(R.string.future_releases_caps) : context.getString(R.string.future_releases);
        } else if (JSAObjectUtil.equals(name, "new-hd")) {
            return caps ? context.getString(R.string.hd_caps) : context.getString(R.string.hd);
        }
        // A name that matches none of the keys yields an empty string, so the result is never
        // null.
        return "";
    }

}
