/*
 * Builds the music navigation drawer: onCreateView inflates the layout, binds views and fills in
 * the feedback text, while updateView assembles the drawer entries from the login state and hands
 * them to setItems with Your Music preselected. inflateFooter supplies a settings row whose clicks
 * go through the same fragment listener as ordinary entries. The ITEM_TYPE constants tag each
 * entry so click handlers can tell them apart.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.android.library.ui.core.SDIBaseNavigationDrawerFragment;

public class SDIMusicNavigationDrawer extends SDIBaseNavigationDrawerFragment {
    public static final int ITEM_TYPE_STORE = 202;
    public static final int ITEM_TYPE_YOUR_MUSIC = 200;
    TextView mFeedbackTextView;
    public static final int ITEM_TYPE_DOWNLOADS = 203;
    public static final int ITEM_TYPE_WISHLIST = 204;


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shop_navigation_drawer_fragment, container, false);
        // Binding must happen before mFeedbackTextView is used, because that field is only
        // assigned by the generated view binding.
        ButterKnife.bind(this, view);

        String format = getString(R.string.help_improve_7digital);
        String brandName = getString(R.string.app_brand);
        // The brand name is substituted into the format string; if the string has no specifier,
        // String.format simply ignores the extra argument.
        mFeedbackTextView.setText(String.format(format, brandName));


        return view;
    }



    @Override
    protected void updateView() {


        boolean isAccountSet = SDIShopHelper.isUserLoggedIn(getActivity());


        List<SDIBaseNavigationDrawerFragment.NavDrawerItem> drawerItems = new ArrayList<>();

        drawerItems.add(new SDIBaseNavigationDrawerFragment.NavDrawerItem(getString(R.string.store),R.drawable.ic_nav_store_normal,ITEM_TYPE_STORE));
        drawerItems.add(new SDIBaseNavigationDrawerFragment.NavDrawerItem(getString(R.string.your_music),R.drawable.ic_nav_mymusic_normal,ITEM_TYPE_YOUR_MUSIC));


        // Wishlist appears only for a logged-in user, so the drawer holds three entries when
        // logged out and four when logged in.
        if(isAccountSet){
            drawerItems.add(new SDIBaseNavigationDrawerFragment.NavDrawerItem(getString(R.string.your_wishlist),R.drawable.ic_nav_wishlist_normal,ITEM_TYPE_WISHLIST));
        }

        drawerItems.add(new SDIBaseNavigationDrawerFragment.NavDrawerItem(getString(R.string.downloads),R.drawable.ic_nav_downloads_normal,ITEM_TYPE_DOWNLOADS));


        // Index 1 is always Your Music, because Store and Your Music are added first and
        // unconditionally, and the wishlist is inserted after them.
        final int YOUR_MUSIC_POSITION = 1;
        setItems(drawerItems, drawerItems.get(YOUR_MUSIC_POSITION));
    }


    protected ViewGroup inflateFooter() {
        // The list view is passed as parent only so layout params resolve; attachToRoot is false,
        // so the caller must add the footer itself.
        ViewGroup footer = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.nav_drawer_footer_music, mListView, false);
        TextView settingsTextView = (TextView) footer.findViewById(R.id.settings_button);


        settingsTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mFragmentListener.onNavigationDrawerItemClick(SETTINGS_ITEM);
            }
        });
        settingsTextView.setTextColor(getResources().getColor(R.color.sdi_nav_drawer_color));

        return footer;
    }



}
