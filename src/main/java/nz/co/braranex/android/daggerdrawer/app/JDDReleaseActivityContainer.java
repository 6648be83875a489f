/*
 * Release-mode activity container that installs the layout straight into the platform content
 * frame and keeps a set of lifecycle callback listeners. Its item-adding methods build placeholder
 * items that inflate no view and attach nothing. Each convenience add method wraps its arguments
 * in a private item subclass, passes it to the matching add overload, and returns it so callers
 * can keep a reference; those overloads take no action. The only state callers share is the
 * content root stored by setContentView and the callback set.
 */
package nz.co.braranex.android.daggerdrawer.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class JDDReleaseActivityContainer implements JDDActivityContainer {

    /**
     * Null until setContentView runs, so getContentRoot returns null before that.
     */
    private ViewGroup mContentRoot;
    /**
     * A HashSet, so registering the same callbacks object twice keeps one entry and removing an
     * unregistered one has no effect; iteration order is unspecified.
     */
    private final Collection<ActivityContainerLifecycleCallbacks> mCallbacks = new HashSet<>();

    @Override
    public ViewGroup setContentView(Activity activity, int layoutResId) {
        // Looked up before the layout is inflated; the returned root is the platform content frame
        // itself, so the caller's layout ends up inside it with nothing wrapped around it.
        mContentRoot = (ViewGroup) activity.findViewById(android.R.id.content);
        activity.setContentView(layoutResId);
        return mContentRoot;
    }

    @Override
    public ViewGroup getContentRoot() {
        return mContentRoot;
    }

    @Override
    public void addActivityContainerLifecycleCallbacks(ActivityContainerLifecycleCallbacks callbacks) {
        mCallbacks.add(callbacks);
    }

    @Override
    public void removeActivityContainerLifecycleCallbacks(ActivityContainerLifecycleCallbacks callbacks) {
        mCallbacks.remove(callbacks);
    }

    @Override
    public Collection<ActivityContainerLifecycleCallbacks> getActivityContainerLifecycleCallbacks() {
        // Returns a copy, so callers may add or remove callbacks while iterating the result
        // without disturbing this set.
        return new ArrayList<>(mCallbacks);
    }

    @Override
    public ButtonContainerItem addButtonContainerItem(String title, String subtitle, View.OnClickListener listener) {
        final ButtonContainerItem item = new EmptyButtonContainerItem(title, subtitle, listener);
        addButtonContainerItem(item);
        return item;
    }

    @Override
    public SpinnerContainerItem addSpinnerContainerItem(String title, String subtitle, List<String> items, int position, AdapterView.OnItemSelectedListener listener) {
        final SpinnerContainerItem item = new EmptySpinnerContainerItem(title, subtitle, items, position, listener);
        addSpinnerContainerItem(item);
        return item;
    }

    @Override
    public SpinnerContainerItem addSpinnerContainerItem(String title, String subtitle, String[] items, int position, AdapterView.OnItemSelectedListener listener) {
        // Arrays.asList wraps the array as a fixed-size list rather than copying it.
        final SpinnerContainerItem item = new EmptySpinnerContainerItem(title, subtitle, Arrays.asList(items), position, listener);
        addSpinnerContainerItem(item);
        return item;
    }

    @Override
    public SwitchContainerItem addSwitchContainerItem(String title, String subtitle, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        final SwitchContainerItem item = new EmptySwitchContainerItem(title, subtitle, checked, listener);
        addSwitchContainerItem(item);
        return item;
    }

    @Override
    public TextViewContainerItem addTextViewContainerItem(String title, String subtitle, String text) {
        final TextViewContainerItem item = new EmptyTextViewContainerItem(title, subtitle, text);
        addTextViewContainerItem(item);
        return item;
    }

    @Override
    public void addButtonContainerItem(ButtonContainerItem item) {

    }

    @Override
    public void addSpinnerContainerItem(SpinnerContainerItem item) {

    }

    @Override
    public void addSwitchContainerItem(SwitchContainerItem item) {

    }

    @Override
    public void addTextViewContainerItem(TextViewContainerItem item) {

    }

    @Override
    public void addViewContainerItem(ViewContainerItem item) {

    }

    @Override
    public boolean isContentViewSet() {
        // Always reports false, even after setContentView has been called.
        return false;
    }

    /**
     * Item whose inflateView returns null, so it holds the title, subtitle and listener passed to
     * the superclass but produces no view; the three classes below follow the same pattern for
     * their item types.
     */
    private static final class EmptyButtonContainerItem extends ButtonContainerItem {

        public EmptyButtonContainerItem(String title, String subtitle, View.OnClickListener listener) {
            super(title, subtitle, listener);
        }

        @Override
        protected View inflateView(ViewGroup root) {
            return null;
        }
    }

    private static final class EmptySpinnerContainerItem extends SpinnerContainerItem {

        public EmptySpinnerContainerItem(String title, String subtitle, List<String> items, int position, AdapterView.OnItemSelectedListener listener) {
            super(title, subtitle, items, position, listener);
        }

        @Override
        protected View inflateView(ViewGroup root) {
            return null;
        }
    }

    private static final class EmptySwitchContainerItem extends SwitchContainerItem {

        public EmptySwitchContainerItem(String title, String subtitle, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
            super(title, subtitle, checked, listener);
        }

        @Override
        protected View inflateView(ViewGroup root) {
            return null;
        }
    }

    private static final class EmptyTextViewContainerItem extends TextViewContainerItem {

        public EmptyTextViewContainerItem(String title, String subtitle, String text) {
            super(title, subtitle, text);
        }

        @Override
        protected View inflateView(ViewGroup root) {
            return null;
        }
    }
}
