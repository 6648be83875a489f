/*
 * Binds three player views and an optional offline text view of an SDIBaseActivity from a root
 * view, and sets them back to null on unbind. The one-argument constructor uses the window's decor
 * view as that root. The offline text view may be missing, in which case its field stays null.
 * unbind may run once; a second call throws IllegalStateException.
 */
package uk.co.braratra.android.library.ui.core;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;

public class SDIBaseActivity_ViewBinding implements Unbinder {
	private SDIBaseActivity target;

	public SDIBaseActivity_ViewBinding(SDIBaseActivity target) {
		this(target, target.getWindow().getDecorView());
	}

	public SDIBaseActivity_ViewBinding(SDIBaseActivity target, View source) {
		this.target = target;

		target.mPlayerView = source.findViewById(R.id.player_fragment);
		target.mPlayerBarLayout = source.findViewById(R.id.playerbar_layout);
		target.mPlayerBarView = source.findViewById(R.id.playerbar_fragment);
		target.mOfflineTextView = Utils.findOptionalViewAsType(source, R.id.offline_textview, "field 'mOfflineTextView'", TextView.class);
	}

	@Override
	public void unbind() {
		SDIBaseActivity target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mPlayerView = null;
		target.mPlayerBarLayout = null;
		target.mPlayerBarView = null;
		target.mOfflineTextView = null;
	}
}
