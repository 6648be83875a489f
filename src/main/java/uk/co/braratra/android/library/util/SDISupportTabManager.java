package uk.co.braratra.android.library.util;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.HashMap;

import nz.co.meldavia.android.util.JSAArrayUtil;

/**
 * Switches the displayed fragment in response to tab changes from an {@link ActionBar}
 * or a {@link TabHost}.
 */
public class SDISupportTabManager implements TabHost.OnTabChangeListener, ActionBar.TabListener {


    // Fields /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////


    protected HashMap<String, TabInfo> tabInfoMap;
    /**
     * Fragment transactions go through this activity's support fragment manager.
     */
    protected SherlockFragmentActivity activity;
    /**
     * View id the tab fragments are placed into.
     */
    protected int containerId;
    /**
     * Null until the first switch, or when the selected tab is unknown.
     */
    protected TabInfo currentTab;
    protected TabListener tabListener;


    // Public Methods ///////////////////////////////////////////////////////////////////////////////////////////////////////////


    @Override
    public void onTabChanged(String tabId) {
        // Saved before switching because switchToTab replaces currentTab.
        TabInfo oldTab = this.currentTab;
        switchToTab(tabId);
        notifyTabChanged(oldTab, tabId);
    }


    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }


    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }


    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // The ActionBar tab tag must be set, and its string form must be a key of tabInfoMap.
        String tabId = tab.getTag().toString();
        TabInfo oldTab = this.currentTab;
        switchToTab(tabId);
        notifyTabChanged(oldTab, tabId);
    }


    protected void notifyTabChanged(TabInfo oldTab, String newTabId) {
        if (this.tabListener != null) {
            // The order of HashMap keys is not insertion order, so these indexes need not match
            // the order of tab creation.
            Object[] tabIds = this.tabInfoMap.keySet().toArray();
            int oldTabIndex = oldTab == null ? -1 : JSAArrayUtil.indexOf(oldTab.tag, tabIds);
            int newTabIndex = JSAArrayUtil.indexOf(newTabId, tabIds);
            this.tabListener.onTabPositionChanged(oldTabIndex, newTabIndex);

            String oldTabId = oldTab == null ? null : oldTab.tag;

            if (this.tabListener instanceof ExtendedTabListener) {
                ((ExtendedTabListener) this.tabListener).onTabDetailsChanged(oldTabIndex, newTabIndex, oldTabId, newTabId);
            }
        }
    }


    protected void switchToTab(String tabId) {

        // get new tab
        TabInfo newTab = this.tabInfoMap.get(tabId);
        // Selecting the current tab again does nothing, including a commit.
        if (this.currentTab != newTab) {

            FragmentTransaction ft = this.activity.getSupportFragmentManager().beginTransaction();

            // detach old
            if (this.currentTab != null && this.currentTab.fragment != null) {
                ft.detach(this.currentTab.fragment);
            }


            // attach new (unless null which is valid)
            if (newTab != null && newTab.fragmentClass != null) {

                // fetch cached
                if (newTab.fragment == null) {
                    // Reuses a fragment restored by the fragment manager under the tab tag, so no
                    // duplicate is made.
                    newTab.fragment = this.activity.getSupportFragmentManager().findFragmentByTag(tabId);
                }

                // no instance, create the new
                if (newTab.fragment == null) {
                    newTab.fragment = Fragment.instantiate(this.activity, newTab.fragmentClass.getName(), newTab.arguments);
                }

                // revive
                if (newTab.fragment.isDetached()) {
                    // A detached fragment keeps its state and is reattached; replace is used only
                    // on first addition.
                    ft.attach(newTab.fragment);
                }

                // initial addition
                else if (!newTab.fragment.isAdded()) {
                    ft.replace(this.containerId, newTab.fragment, newTab.tag);
                }

            }

            // for tabs with a fragment, the fragment container fills the parent height
            boolean fillHeight = (newTab != null && newTab.fragmentClass != null);
            View tabContent = this.activity.findViewById(android.R.id.tabcontent);
            // The container must be present in the activity's layout, since it is used without a
            // null check.
            View fragmentContainer = this.activity.findViewById(this.containerId);
            if (tabContent != null) {
                tabContent.getLayoutParams().height = fillHeight ? 0 : ViewGroup.LayoutParams.MATCH_PARENT;
            }
            fragmentContainer.getLayoutParams().height = fillHeight ? ViewGroup.LayoutParams.MATCH_PARENT : 0;
            if (tabContent != null) {
                tabContent.requestLayout();
            }
            fragmentContainer.requestLayout();

            this.currentTab = newTab;
            // Committed after currentTab changes; the transaction runs later, not immediately.
            ft.commit();
        }
    }


    // Static Classes ////////////////////////////////////////////////////////////////////////////////////////////////////////////


    /**
     * Defines a factory that generates empty tab contents with zero minimum width and height.
     */
    static class EmptyTabFactory implements TabHost.TabContentFactory {

        /**
         * Must be set before use, because a View cannot be created with a null context.
         */
        protected Context context;


        @Override
        public View createTabContent(String s) {
            View view = new View(context);
            view.setMinimumWidth(0);
            view.setMinimumHeight(0);
            return view;
        }


    }


    /**
     * Maps a tab to its fragment.
     */
    static final class TabInfo {
        /**
         * Map key of the tab and tag of its fragment in the fragment manager.
         */
        protected String tag;
        protected Class<? extends Fragment> fragmentClass;
        protected Bundle arguments;
        /**
         * Created lazily and kept so detach and attach reuse the same instance.
         */
        protected Fragment fragment;
    }


    /**
     * Listens to change of tabs.
     */
    public interface TabListener {
        /**
         * @param previousPosition index of previous tab, or -1 if there was none.
         * @param newPosition      index of new tab, or -1 if not found.
         */
        void onTabPositionChanged(int previousPosition, int newPosition);
    }


    /**
     * Add tab identification for change of tabs.
     */
    public interface ExtendedTabListener extends TabListener {
        /**
         *
         * @param previousPosition index of previous tab, or -1 if there was none.
         * @param newPosition      index of new tab, or -1 if not found.
         * @param previousTabId    id of the tab previously focused, or null if there was none.
         * @param newTabId         id of the tab now focused.
         */
        void onTabDetailsChanged(int previousPosition, int newPosition, String previousTabId, String newTabId);
    }


}
