/*
 * Stand-in for android.support.v7.app.MediaRouteActionProvider of the support library mediarouter-v7, which
 * no registry serves here: an action provider whose action view is a MediaRouteButton. The menu item keeps
 * its own visibility, so the button still shows although no route is ever found.
 */
package android.support.v7.app;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.view.View;

public class MediaRouteActionProvider extends ActionProvider {

    private MediaRouteSelector mSelector = MediaRouteSelector.EMPTY;
    private MediaRouteDialogFactory mDialogFactory = MediaRouteDialogFactory.getDefault();
    private MediaRouteButton mButton;

    public MediaRouteActionProvider(Context context) {
        super(context);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        if (selector == null) {
            throw new IllegalArgumentException("selector must not be null");
        }
        // The support library also moves its MediaRouter callback to the new selector and
        // refreshes the route state here; this stub only stores the selector and passes it to the
        // button.
        if (!mSelector.equals(selector)) {
            mSelector = selector;
            if (mButton != null) {
                mButton.setRouteSelector(selector);
            }
        }
    }

    public void setDialogFactory(MediaRouteDialogFactory factory) {
        if (factory == null) {
            throw new IllegalArgumentException("factory must not be null");
        }
        if (mDialogFactory != factory) {
            mDialogFactory = factory;
            if (mButton != null) {
                mButton.setDialogFactory(factory);
            }
        }
    }

    public MediaRouteButton onCreateMediaRouteButton() {
        return new MediaRouteButton(getContext());
    }

    @Override
    public View onCreateActionView() {
        mButton = onCreateMediaRouteButton();
        mButton.setRouteSelector(mSelector);
        mButton.setDialogFactory(mDialogFactory);
        return mButton;
    }
}
