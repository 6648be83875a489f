package nz.co.meldavia.android.app;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import nz.co.meldavia.android.broadcast.JSABroadcastSender;

/**
 * TabHost extension which sends a broadcast when the current tab changes.
 *
 */
@SuppressWarnings("deprecation")
@Deprecated
public class JSATabHost extends TabHost {

	/**
	 * Set the currently active tab. If the tab actually changes, a "tabChanged" broadcast
	 * is sent with the old and new index, content view ids and tags.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void setCurrentTab(int index) {
		// The old state is read before super.setCurrentTab, because afterwards these getters
		// return the new tab.
		int oldIndex = getCurrentTab ();
		View oldView = getCurrentView ();
		String oldTag = getCurrentTabTag ();
		
		//do the old implementation
		super.setCurrentTab(index);
		
		int newIndex = getCurrentTab ();
		
		// Selecting the tab that is already current sends no broadcast.
		if (oldIndex != newIndex) {
			View newView = getCurrentView ();
			String newTag = getCurrentTabTag ();
			
			Intent intent = new Intent ("tabChanged");
			
			intent.putExtra("oldIndex", oldIndex);
			intent.putExtra("newIndex", newIndex);
			
			//find the content views to use to help identification
			if (oldView != null) {
				// This is the identity hash of the content view, not a resource id, so receivers
				// can compare it with their own root view.
				int oldViewId = System.identityHashCode(oldView.findViewById(android.R.id.content));
				intent.putExtra("oldViewId", oldViewId);
			}
			
			if (newView != null) {
				int newViewId = System.identityHashCode(newView.findViewById(android.R.id.content));
				intent.putExtra("newViewId", newViewId);
			}
			
			//send the tag used
			if (oldTag != null) {
				intent.putExtra("oldTag", oldTag);
			}
			
			if (newTag != null) {
				intent.putExtra("newTag", newTag);
			}
			
			// The broadcast is sent only after the superclass has switched tabs, so receivers see
			// the new tab as current.
			JSABroadcastSender.sendBroadcast(getContext(), intent);
		}
	}
	
	protected JSATabHost() {
		super(null);
	}
	
	public JSATabHost(Context context) {
		super(context);
	}
	
	public JSATabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
