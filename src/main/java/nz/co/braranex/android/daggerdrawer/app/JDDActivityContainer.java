/*
 * Declares a container that hosts an activity's content view alongside labelled, grouped control
 * items such as buttons, spinners, switches and text rows. Each item kind is an abstract class
 * holding its label, group, enabled flag and value or listener state, and leaves building its view
 * to inflateView. The lifecycle callbacks registered here are what
 * JDDActivity.validateActivityContainer removes and notifies when isContentViewSet is false on
 * first start.
 */
package nz.co.braranex.android.daggerdrawer.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import java.util.Collection;
import java.util.List;

public interface JDDActivityContainer {

    /**
     * Callbacks added here come back from getActivityContainerLifecycleCallbacks, which
     * JDDActivity walks while removing and notifying each entry.
     */
    void addActivityContainerLifecycleCallbacks(ActivityContainerLifecycleCallbacks callbacks);

    Collection<ActivityContainerLifecycleCallbacks> getActivityContainerLifecycleCallbacks();

    ViewGroup setContentView(Activity activity, int resId);

    void removeActivityContainerLifecycleCallbacks(ActivityContainerLifecycleCallbacks callbacks);

    ViewGroup getContentRoot();

    boolean isContentViewSet();

    /**
     * Overloads taking raw values return the item they create, so the caller can later change its
     * label, state or listener; the overloads taking an item accept one the caller built.
     */
    ButtonContainerItem addButtonContainerItem(String group, String label, View.OnClickListener listener);

    SpinnerContainerItem addSpinnerContainerItem(String group, String label, List<String> spinnerItems, int selectedPosition, AdapterView.OnItemSelectedListener listener);

    /**
     * Array form of the spinner overload; selectedPosition is passed alongside the items as an
     * index into them.
     */
    SpinnerContainerItem addSpinnerContainerItem(String group, String label, String[] spinnerItems, int selectedPosition, AdapterView.OnItemSelectedListener listener);

    SwitchContainerItem addSwitchContainerItem(String group, String label, boolean checked, CompoundButton.OnCheckedChangeListener listener);

    TextViewContainerItem addTextViewContainerItem(String group, String title, String text);
    void addTextViewContainerItem(TextViewContainerItem viewContainerItem);

    void addButtonContainerItem(ButtonContainerItem containerItem);
    void addSpinnerContainerItem(SpinnerContainerItem containerItem);
    void addSwitchContainerItem(SwitchContainerItem containerItem);
    void addViewContainerItem(ViewContainerItem itemContainer);

    /**
     * Invoked by JDDActivity.validateActivityContainer right after the callback is removed from
     * the container.
     */
    public static interface ActivityContainerLifecycleCallbacks {
        void onActivityDestroyed();
    }

    /**
     * Base for every item: the group is fixed at construction, while label and enabled can change
     * later.
     */
    public static abstract class ContainerItem {
        private final String mGroup;
        private String mLabel;

        /**
         * Items start enabled until setEnabled(false) is called.
         */
        private boolean mEnabled = true;

        public ContainerItem(String group, String label) {
            mGroup = group;
            mLabel = label;
        }

        /**
         * Builds the item's view under the given parent; each concrete item supplies its own.
         */
        protected abstract View inflateView(ViewGroup parent);

        public String getGroup() {
            return mGroup;
        }

        public String getLabel() {
            return mLabel;
        }

        public boolean isEnabled() {
            return mEnabled;
        }

        public void setLabel(String label) {
            mLabel = label;
        }

        public void setEnabled(boolean enabled) {
            this.mEnabled = enabled;
        }
    }

    public static abstract class ButtonContainerItem extends ContainerItem {
        private View.OnClickListener mOnClickListener;

        public ButtonContainerItem(String group, String label, View.OnClickListener onClickListener) {
            super(group, label);
            mOnClickListener = onClickListener;
        }

        public View.OnClickListener getOnClickListener() {
            return mOnClickListener;
        }

        public void setOnClickListener(View.OnClickListener onClickListener) {
            mOnClickListener = onClickListener;
        }
    }

    /**
     * Spinner item keeping the option list and selected index as separate fields; nothing here
     * checks the index against the list, so index 3 with a two-item list is stored unchanged.
     */
    public static abstract class SpinnerContainerItem extends ContainerItem {
        private List<String> mItems;
        private int mSelectedIndex;
        private AdapterView.OnItemSelectedListener mOnItemSelectedListener;

        public SpinnerContainerItem(String group, String label, List<String> items, int selectedIndex, AdapterView.OnItemSelectedListener onItemSelectedListener) {
            super(group, label);
            mItems = items;
            mSelectedIndex = selectedIndex;
            mOnItemSelectedListener = onItemSelectedListener;
        }

        public List<String> getItems() {
            return mItems;
        }

        public AdapterView.OnItemSelectedListener getOnItemSelectedListener() {
            return mOnItemSelectedListener;
        }

        public int getSelectedIndex() {
            return mSelectedIndex;
        }

        /**
         * Replaces the list and the selection together, so a new list only keeps the old index if
         * the caller passes it again.
         */
        public void setItems(List<String> items, int selectedIndex) {
            mItems = items;
            mSelectedIndex = selectedIndex;
        }

        public void setSelectedIndex(int selectedIndex) {
            mSelectedIndex = selectedIndex;
        }

        public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener onItemSelectedListener) {
            mOnItemSelectedListener = onItemSelectedListener;
        }
    }

    /**
     * Switch item holding the checked state and its change listener; setChecked only updates the
     * stored flag and does not call the listener.
     */
    public static abstract class SwitchContainerItem extends ContainerItem {
        private boolean mChecked;
        private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener;

        public SwitchContainerItem(String group, String label, boolean checked, CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
            super(group, label);
            mOnCheckedChangeListener = onCheckedChangeListener;
            mChecked = checked;
        }

        public CompoundButton.OnCheckedChangeListener getOnCheckedChangeListener() {
            return mOnCheckedChangeListener;
        }

        public boolean isChecked() {
            return mChecked;
        }

        public void setChecked(boolean checked) {
            mChecked = checked;
        }

        public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
            mOnCheckedChangeListener = onCheckedChangeListener;
        }
    }

    public static abstract class TextViewContainerItem extends ContainerItem {
        private String mText;
        /**
         * Defaults to 2 and is not validated, so zero or negative values are stored as given.
         */
        private int mMaxLines = 2;

        public TextViewContainerItem(String group, String label, String text) {
            super(group, label);
            mText = text;
        }

        public String getText() {
            return mText;
        }

        public int getMaxLines() {
            return mMaxLines;
        }

        public void setText(String text) {
            mText = text;
        }

        public void setMaxLines(int maxLines) {
            mMaxLines = maxLines;
        }
    }

    /**
     * Item with no state beyond group, label and enabled; a concrete subclass provides its view
     * through inflateView.
     */
    public static abstract class ViewContainerItem extends ContainerItem {
        public ViewContainerItem(String group, String label) {
            super(group, label);
        }
    }
}
