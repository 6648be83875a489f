/*
 * Holds only a private constant set to ShowcaseView's simple name.
 */
package uk.co.welnevel.showcaseview;

public class Utils {

    private static final String TAG = ShowcaseView.class.getSimpleName();
}
