/*
 * Makes the media route menu item use ThemeableMediaRouteButton, so its indicator drawable can be
 * read back. The framework calls onCreateMediaRouteButton when it builds the item's action view.
 */
package uk.co.braratra.android.library.ui;

import android.content.Context;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.app.MediaRouteButton;

/**
 * A {@link MediaRouteActionProvider} whose action view is a {@link ThemeableMediaRouteButton}.
 * Menus name it as their media route item's actionProviderClass.
 */
public class ThemeableMediaRouteActionProvider extends MediaRouteActionProvider {

	public ThemeableMediaRouteActionProvider(Context context) {
		super(context);
	}

	@Override
	public MediaRouteButton onCreateMediaRouteButton() {
		return new ThemeableMediaRouteButton(getContext());
	}

}
