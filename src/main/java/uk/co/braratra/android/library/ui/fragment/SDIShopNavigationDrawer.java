/*
 * Navigation drawer for the shop. On creation it inflates the drawer layout, binds its views and
 * fills the feedback text by formatting a help string with the brand name. Its footer holds a
 * settings button that forwards clicks to the drawer's listener as SETTINGS_ITEM. updateView does
 * nothing here.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.ui.core.SDIBaseNavigationDrawerFragment;

public class SDIShopNavigationDrawer extends SDIBaseNavigationDrawerFragment {

    /**
     * Filled by the view binding during onCreateView.
     */
    TextView mFeedbackTextView;

    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {
        View layout = aInflater.inflate(R.layout.shop_navigation_drawer_fragment, aContainer, false);
        ButterKnife.setDebug(true);
        // Binding has to come before the feedback text is set, or mFeedbackTextView would still be
        // null.
        ButterKnife.bind(this, layout);

        String helpText = getString(R.string.help_improve_7digital);
        String brandName = getString(R.string.app_brand);
        // The help string holds a format placeholder that takes the brand name.
        mFeedbackTextView.setText(String.format(helpText, brandName));

        return layout;
    }

    @Override
    protected ViewGroup inflateFooter() {
        // Passing mListView as parent with false gives the footer layout parameters without
        // attaching it; the caller decides where it goes.
        final ViewGroup footer = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.nav_drawer_footer, mListView, false);

        final TextView settingsButton = (TextView) footer.findViewById(R.id.settings_button);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                // Settings is sent through the same listener callback as the drawer's list items,
                // using the base class's SETTINGS_ITEM constant.
                mFragmentListener.onNavigationDrawerItemClick(SDIBaseNavigationDrawerFragment.SETTINGS_ITEM);
            }
        });
        settingsButton.setTextColor(getResources().getColor(R.color.sdi_nav_drawer_color));
        return footer;
    }

    @Override
    protected void updateView() {
        // NOT USED
    }

}
