/*
 * Stand-in for android.support.v7.app.MediaRouteDialogFactory of the support library mediarouter-v7, which no
 * registry serves here. There is never a route to choose, so it makes no dialog.
 */
package android.support.v7.app;

/**
 * Lacks the support library's methods that create the chooser and controller dialog fragments.
 */
public class MediaRouteDialogFactory {

    private static final MediaRouteDialogFactory sDefault = new MediaRouteDialogFactory();

    public MediaRouteDialogFactory() {
    }

    public static MediaRouteDialogFactory getDefault() {
        return sDefault;
    }
}
