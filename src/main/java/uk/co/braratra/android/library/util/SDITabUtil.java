/*
 * Tab helpers. One adds a tab to a JSATabManager with an inflated custom indicator that shows the
 * page title. The other restyles each RelativeLayout child of a TabHost's TabWidget with a
 * background, a 50dp height and a layout weight of 1, which spreads spare width evenly across
 * tabs.
 */
package uk.co.braratra.android.library.util;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import nz.co.meldavia.android.app.JSATabManager;

import uk.co.braratra.android.R;

public class SDITabUtil {
	
	public static void addTabHostTab(Context pcontext, JSATabManager pjsaTabManager, String ppageTitle, Class<? extends Fragment> pclassName) {
		// The page title serves both as the tab's tag and as its visible text.
		TabHost.TabSpec tabSpec = pjsaTabManager.getTabHost().newTabSpec(ppageTitle);
		// The view is inflated against the TabWidget so its layout parameters resolve, but
		// attachToRoot is false because the tab spec, not the inflater, adds the view.
		View tabIndicator = LayoutInflater.from(pcontext)
				.inflate(R.layout.tab_indicator, pjsaTabManager.getTabHost().getTabWidget(), false);
		TextView textView = (TextView) tabIndicator.findViewById(R.id.title);
		textView.setText(ppageTitle);
		textView.setTextColor(pcontext.getResources().getColorStateList(R.drawable.tab_button_text));
		tabSpec.setIndicator(tabIndicator);
		pjsaTabManager.addTab(tabSpec, pclassName);
	}
	
	public static void formatTabHost(final Context pcontext, final TabHost tabs) {
		// Format tabs background
		if (tabs != null && tabs.getTabWidget() != null) {
			TabWidget tabWidget = tabs.getTabWidget();
			
			for (int j = 0; j < tabWidget.getChildCount(); ++j) {
				// This is an exact class match, so subclasses of RelativeLayout and any other view
				// types are left unstyled.
				if (tabWidget.getChildAt(j).getClass().equals(RelativeLayout.class)) {
					RelativeLayout relativeLayout = (RelativeLayout)tabWidget.getChildAt(j);
					((RelativeLayout)relativeLayout).setBackgroundDrawable(pcontext.getResources().getDrawable(R.drawable.tab_background));
					// Converts 50dp to pixels for the screen density; at density 2.0 this is 100
					// px.
					int height = (int)(Math.round(TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP,50,pcontext.getResources().getDisplayMetrics())));
					((RelativeLayout)relativeLayout).setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, height, 1f));
					((RelativeLayout)relativeLayout).setGravity(Gravity.CENTER);
				}
			}
		}
	}
}
