/*
 * Wraps an activity's layout in a DrawerLayout and collects the items and lifecycle callbacks that
 * subclasses display. setContentView replaces the activity's content with the drawer layout and
 * looks up the drawer layout, content root and drawer root by id. It then inflates the caller's
 * layout into the content root. The getters return null until setContentView has run. The add
 * methods only store items; subclasses turn them into views through getContainerItems and
 * getDrawerRoot.
 */
package nz.co.braranex.android.daggerdrawer.app;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import nz.co.braranex.android.daggerdrawer.R;

/**
 * An abstract implementation of JDDActivityContainer using a DrawerLayout;
 */
public abstract class JDDDrawerActivityContainer implements JDDActivityContainer {
    /**
     * ArrayList keeps insertion order and allows duplicates. getContainerItems returns this list
     * itself, not a copy.
     */
    private final Collection<ContainerItem> mContainerItems = new ArrayList<
            ContainerItem>();
    /**
     * HashSet ignores a callback added twice and iterates in no fixed order.
     */
    private final Collection<ActivityContainerLifecycleCallbacks> mCallbacks =
            new HashSet<ActivityContainerLifecycleCallbacks>();
    private boolean mContentViewSet;
    private DrawerLayout mDrawerLayout;
    private ViewGroup mDrawerRoot;
    private ViewGroup mContentRoot;

    @Override
    public ViewGroup setContentView(Activity activity, int layoutRes) {
        // The caller's layout ID is not used here; the activity always gets the drawer layout, and
        // the caller's layout is inflated into its content area below.
        activity.setContentView(R.layout.daggerdrawer_debugdrawer);
        mDrawerLayout = (DrawerLayout) activity.findViewById(R.id.daggerdrawer_drawer_layout);
        mContentRoot = (ViewGroup) activity.findViewById(R.id.daggerdrawer_content);
        mDrawerRoot = (ViewGroup) activity.findViewById(R.id.daggerdrawer_drawer);
        mContentViewSet = true;
        // Passing mContentRoot as the parent attaches the inflated layout to it, and that root is
        // what the method returns.
        LayoutInflater.from(activity).inflate(layoutRes, mContentRoot);
        return mContentRoot;
    }

    @Override
    public boolean isContentViewSet() {
        return mContentViewSet;
    }

    @Override
    public ViewGroup getContentRoot() {
        return mContentRoot;
    }

    /**
     * Get the DrawerLayout being used in this container.
     *
     * @return the DrawerLayout being used
     */
    protected DrawerLayout getDrawerLayout() {
        return mDrawerLayout;
    }

    /**
     * Get the root of the drawer itself, this is where you should add views to be displayed in
     * the drawer.
     *
     * @return the root of the drawer
     */
    protected ViewGroup getDrawerRoot() {
        return mDrawerRoot;
    }

    /**
     * Get all the ContainerItems being used in this container.
     *
     * @return the ContainerItems in this container
     */
    protected Collection<ContainerItem> getContainerItems() {
        return mContainerItems;
    }

    @Override
    public void addActivityContainerLifecycleCallbacks(ActivityContainerLifecycleCallbacks callbacks) {
        mCallbacks.add(callbacks);
    }

    @Override
    public void removeActivityContainerLifecycleCallbacks(
            ActivityContainerLifecycleCallbacks callbacks) {
        mCallbacks.remove(callbacks);
    }

    @Override
    public Collection<ActivityContainerLifecycleCallbacks> getActivityContainerLifecycleCallbacks
            () {
        // Returns a snapshot, so callers can remove callbacks while iterating it, as
        // onDetachedFromWindow in the debug drawer does.
        return new ArrayList<ActivityContainerLifecycleCallbacks>(mCallbacks);
    }

    @Override
    public void addButtonContainerItem(ButtonContainerItem buttonContainerItem) {
        mContainerItems.add(buttonContainerItem);
    }

    @Override
    public void addSpinnerContainerItem(SpinnerContainerItem spinnerContainerItem) {
        mContainerItems.add(spinnerContainerItem);
    }

    @Override
    public void addSwitchContainerItem(SwitchContainerItem switchContainerItem) {
        mContainerItems.add(switchContainerItem);
    }

    @Override
    public void addTextViewContainerItem(TextViewContainerItem textViewContainerItem) {
        mContainerItems.add(textViewContainerItem);
    }

    @Override
    public void addViewContainerItem(ViewContainerItem viewContainerItem) {
        mContainerItems.add(viewContainerItem);
    }
}
