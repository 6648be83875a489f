package nz.co.meldavia.android.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;

/**
 * Mixin to obtain events between tab content at the activity level.
 */
@SuppressWarnings("deprecation")
@Deprecated
public class JSATabInnerMixin implements JSABroadcastReceiver {
	/**
	 * Instance of activity that hosts the tab host
	 */
	protected Activity activity;
	/**
	 * This must be set before any broadcast arrives, because onReceive calls it unchecked whenever
	 * this activity's view matches.
	 */
	protected OnNavigateListener navigateListener;
	
	/**
	 * Handles the "tabChanged" broadcast
	 */
	@Override
	public void onReceiveBroadcast(String action, Intent intent) {
		//use the content view of the current activity to identify tabs
		View rootView = activity.findViewById(android.R.id.content);
		
		//only handle the change if the activity has a content view
		if (rootView != null) {
			
			
			//get the extras
			int tabHostId = intent.getIntExtra("tabHostId", 0);
			
			String oldTag = intent.getStringExtra("oldTag");
			String newTag = intent.getStringExtra("newTag");
			
			// Here -1 marks an index missing from the intent; missing view ids and tabHostId read
			// as 0.
			int oldIndex = intent.getIntExtra("oldIndex", -1);
			int newIndex = intent.getIntExtra("newIndex", -1);
			
			int oldViewId = intent.getIntExtra("oldViewId", 0);
			int newViewId = intent.getIntExtra("newViewId", 0);

			//always call onTabChanged(...) if an ExtendedListener is given
			OnExtendedNavigateListener extendedListener = getExtendedListener();
			// This fires for every receiving mixin on every change, before the shown and hidden
			// checks, whether or not this activity is involved.
			if (extendedListener != null) {
				extendedListener.onTabChanged(tabHostId, oldTag, newTag,
						oldIndex, newIndex);
			}
			
			//check if our old tab was shown before (we changed tab away from us)
			boolean oldShown = System.identityHashCode(rootView) == oldViewId;
			// If this activity held the tab being left, listeners are told the tag being navigated
			// to.
			if (oldShown)
				navigateListener.onNavigateTo(newTag);

			//call onNewTabShown(...) if this tab was shown before
			if (oldShown && extendedListener != null) {
				extendedListener.onNewTabShown(tabHostId, newTag, newIndex);
			}

			//check it the new tab is being shown to us (we are now viewing a new tab)
			boolean newShown = System.identityHashCode(rootView) == newViewId;
			// If this activity is the tab now shown, listeners are told the tag navigated away
			// from. A mixin matches at most one side unless old and new ids are equal.
			if (newShown) {
				navigateListener.onNavigateFrom(oldTag);
			}

			//call onOldTabHidden(...) if this tab is being navigated from
			if (newShown && extendedListener != null) {
				extendedListener.onOldTabHidden(tabHostId, oldTag, oldIndex);
			}
		}
	}
	
	/**
	 * Returns the navigate listener as an extended listener. Will be null if not implemented
	 */
	protected OnExtendedNavigateListener getExtendedListener () {
		// This returns null for a plain OnNavigateListener and also when navigateListener is null.
		return !(navigateListener instanceof OnExtendedNavigateListener) ? null : (OnExtendedNavigateListener)navigateListener;
	}

	/**
	 * Listener to be notified of tab navigation changes.
	 */
	public static interface OnNavigateListener {
		/**
		 * Called when navigating to a tab
		 */
		void onNavigateTo (String newTag);
		/**
		 * Called when navigating from a tab
		 */
		void onNavigateFrom (String oldTag);
	}

	/**
	 * Simple class used to implement OnNavigateListener. 
	 */
	public static class SimpleOnNavigateListener implements OnNavigateListener {

		/**
		 * These are no-op defaults, so subclasses override only the callbacks they need.
		 */
		public void onNavigateTo(String newTag) { }

		public void onNavigateFrom(String oldTag) { }

	}

	/**
	 * Extended navigate listener to receive more events from tab changes.
	 */
	public static interface OnExtendedNavigateListener extends OnNavigateListener {
		/**
		 * Called on every tab change, before {@link #onNavigateTo(String)} and {@link #onNavigateFrom(String)}
		 */
		void onTabChanged (int tabHostId, String oldTag, String newTag, int oldIndex, int newIndex);

		/**
		 * Called after {@link #onNavigateTo(String)} with additional information
		 */
		void onNewTabShown (int tabHostId, String newTag, int newIndex);
		/**
		 * Called after {@link #onNavigateFrom(String)} with additional information
		 */
		void onOldTabHidden(int tabHostId, String oldTag, int oldIndex);
	}
	
	/**
	 * Simple class used to implement OnExtendedNavigateListener.
	 */
	public static class SimpleOnExtendedNavigateListener implements OnExtendedNavigateListener {
		
		/**
		 * These are no-op defaults for every callback, including the two inherited from
		 * OnNavigateListener.
		 */
		public void onTabChanged(int tabHostId, String oldTag, String newTag, int oldIndex, int newIndex) { }
		
		public void onNewTabShown(int tabHostId, String newTag, int newIndex) { }

		public void onOldTabHidden(int tabHostId, String oldTag, int oldIndex) {	}

		public void onNavigateTo(String newTag) { }

		public void onNavigateFrom(String oldTag) { }
		
	}
}
