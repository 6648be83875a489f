/*
 * Wraps an activity's layout in a drawer and fills that drawer with debug items. setContentView
 * times the layout inflation done by the superclass. It then either fills the drawer at once, or
 * registers itself as the DrawerLayout listener so the fill happens the first time the drawer
 * leaves the idle state. Filling adds the default information items when enabled, tints the drawer
 * background, and shows the app's icon, name and package. It then lays out every container item
 * grouped by group in first-seen order, with a heading before each named group. Four private item
 * subclasses keep their state in the base item and copy each change onto their view once it has
 * been inflated.
 */
package nz.co.braranex.android.daggerdrawer.app;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import nz.co.braranex.android.daggerdrawer.R;
import nz.co.braranex.android.daggerdrawer.util.JDDActivityContainerUtil;
import nz.co.braranex.android.daggerdrawer.view.DetachWindowScrollView;
import nz.co.braranex.android.dynamic.JDHDynamicModuleProvider;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;

/**
 * An implementation of JDDActivityContainer that adds a one-stop solution to getting any and all
 * debug information/controls into one drawer to easily access throughout the application.
 */
public class JDDDebugDrawer extends JDDDrawerActivityContainer implements DetachWindowScrollView
        .OnDetachedFromWindowListener, DrawerLayout.DrawerListener {
    /**
     * Set at the very start of inflateContentItemsViews so that later non-idle drawer states do
     * not build the drawer content a second time.
     */
    private boolean mContentItemViewsInflated;
    private JDHDynamicModuleProvider mDynamicModuleProvider;
    /**
     * Kept by setContentView because onDrawerStateChanged receives no activity but needs one for
     * deferred inflation.
     */
    private Activity mActivity;
    private boolean mAddDefaultContainerItems = true;
    /**
     * Measured in setContentView and read by addDefaultContainerItems, so it must be set before
     * the drawer content is inflated.
     */
    private long mContentViewInflationDurationMillis;
    private boolean mInflateContentItemsViewsOnSetContentView = false;

    /**
     * Filled only by addDefaultContainerItems; every handle is refreshed each time the drawer
     * finishes opening.
     */
    private final List<JDDActivityContainerUtil.OnDrawerOpenedUpdateHandle>
            mOnDrawerOpenedUpdateHandles = new ArrayList<JDDActivityContainerUtil
            .OnDrawerOpenedUpdateHandle>();

    /**
     * Set an optional dynamic module provider so that information from the dynamic modules can be
     * displayed.
     *
     * @param dynamicModuleProvider the dynamic module provider to use
     */
    public void setDynamicModuleProvider(JDHDynamicModuleProvider dynamicModuleProvider) {
        mDynamicModuleProvider = dynamicModuleProvider;
    }

    /**
     * Set whether to add the default JDDActivityContainerItems to this JDDActivityContainer or
     * not.
     *
     * @param addDefaultContainerItems whether default JDDActivityContainerItems should be added
     */
    public void setAddDefaultContainerItems(boolean addDefaultContainerItems) {
        mAddDefaultContainerItems = addDefaultContainerItems;
    }

    /**
     * Set whether to inflate the items views of this JDDActivityContainer when setContentView()
     * is called or to just wait until the drawer starts to open instead.  By default this will be
     * set to false and will only inflate the container items when the drawer starts to open.
     *
     * @param inflateContainerItemViewsOnSetContentView whether to inflate container items
     */
    public void setInflateContainerItemViewsOnSetContentView(boolean inflateContainerItemViewsOnSetContentView) {
        mInflateContentItemsViewsOnSetContentView = inflateContainerItemViewsOnSetContentView;
    }

    /**
     * Items are created as Debug subclasses so that each can inflate and later update its own
     * view. Only items already in the list when inflateContentItemsViews runs get a view, and that
     * method runs once.
     */
    @Override
    public JDDActivityContainer.ButtonContainerItem addButtonContainerItem(String group, String
            label, View.OnClickListener listener) {
        DebugButtonContainerItem button = new DebugButtonContainerItem(group, label, listener);
        addButtonContainerItem(button);
        return button;
    }

    @Override
    public JDDActivityContainer.SpinnerContainerItem addSpinnerContainerItem(String group, String
            label, List<String> items, int selectedIndex, AdapterView.OnItemSelectedListener
            listener) {
        DebugSpinnerContainerItem spinner = new DebugSpinnerContainerItem(group, label, items,
                selectedIndex, listener);
        addSpinnerContainerItem(spinner);
        return spinner;
    }

    /**
     * Converts the array to an ArrayList with JSAArrayUtil and otherwise behaves like the List
     * overload.
     */
    @Override
    public JDDActivityContainer.SpinnerContainerItem addSpinnerContainerItem(String group, String
            label, String[] items, int selectedIndex, AdapterView.OnItemSelectedListener listener) {
        DebugSpinnerContainerItem spinner = new DebugSpinnerContainerItem(group, label,
                JSAArrayUtil.toArrayList(items), selectedIndex, listener);
        addSpinnerContainerItem(spinner);
        return spinner;
    }

    @Override
    public JDDActivityContainer.SwitchContainerItem addSwitchContainerItem(String group, String
            label, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        DebugSwitchContainerItem switchView = new DebugSwitchContainerItem(group, label, checked,
                listener);
        addSwitchContainerItem(switchView);
        return switchView;
    }

    @Override
    public JDDActivityContainer.TextViewContainerItem addTextViewContainerItem(String group,
            String label, String text) {
        DebugTextViewContainerItem textViewItem = new DebugTextViewContainerItem(group, label, text);
        addTextViewContainerItem(textViewItem);
        return textViewItem;
    }

    /**
     * The timer starts before the superclass call, so the duration covers swapping in the drawer
     * layout and inflating the caller's layout. For example, uptimes of 1000 and 1042 give 42 ms.
     * The drawer root from the layout must be a DetachWindowScrollView, or the casts here and in
     * inflateContentItemsViews fail.
     */
    @Override
    public ViewGroup setContentView(Activity activity, int layoutRes) {
        mActivity = activity;
        long start = SystemClock.uptimeMillis();
        ViewGroup root = super.setContentView(activity, layoutRes);
        mContentViewInflationDurationMillis = SystemClock.uptimeMillis() - start;
        ((DetachWindowScrollView) getDrawerRoot()).setOnDetachedFromWindowListener(this);
        // Eager inflation runs only after the duration above is stored, because
        // addLayoutInformation reads it. In the default deferred mode this object becomes the
        // DrawerLayout listener instead, and onDrawerStateChanged does the inflation.
        if (mInflateContentItemsViewsOnSetContentView) {
            inflateContentItemsViews(activity);
        } else {
            //The item views are inflated once the drawer starts to move
            getDrawerLayout().setDrawerListener(this);
        }
        return root;
    }

    /**
     * Builds the drawer content once. Default items are appended before the list is copied, so
     * they take part in grouping. Sorting the copy leaves the stored collection in insertion
     * order.
     */
    private void inflateContentItemsViews(Activity activity) {
        mContentItemViewsInflated = true;
        if (mAddDefaultContainerItems) {
            addDefaultContainerItems(activity);
        }
        final List<ContainerItem> containerItems = new ArrayList<ContainerItem>(getContainerItems());
        DetachWindowScrollView drawerRoot = (DetachWindowScrollView) getDrawerRoot();
        TypedValue colorBackground = JSAResourceUtil.resolveThemeAttribute(activity, android.R.attr
                .colorBackground);
        int transparency = activity.getResources().getInteger(R.integer
                .daggerdrawer_debugdrawer_background_transparency);
        // Puts the resource transparency into the alpha byte and keeps only the RGB of the theme
        // background. For example, a transparency of 204 (0xCC) with a theme colour of 0xFF112233
        // gives 0xCC000000 + 0x112233 = 0xCC112233.
        drawerRoot.setBackgroundColor((transparency << 24) + (colorBackground.data & 0xFFFFFF));
        activity.getLayoutInflater().inflate(R.layout.daggerdrawer_debugdrawer_content,
                drawerRoot);
        LinearLayout drawerContent = (LinearLayout) drawerRoot.findViewById(R.id
                .daggerdrawer_debugdrawer_content);
        ((ImageView) drawerRoot.findViewById(R.id.daggerdrawer_application_icon))
                .setImageDrawable(activity.getPackageManager().getApplicationIcon(activity
                        .getApplicationInfo()));
        ((TextView) drawerRoot.findViewById(R.id.daggerdrawer_application_name))
                .setText(activity.getPackageManager().getApplicationLabel(activity
                        .getApplicationInfo()));
        ((TextView) drawerRoot.findViewById(R.id.daggerdrawer_application_package))
                .setText(activity.getPackageName());
        // LinkedHashSet records each group once, in the order it first appears, including null as
        // its own entry. User items come before the default items in the list, so user groups rank
        // ahead of default groups.
        final Set<String> orderedGroups = new LinkedHashSet<String>();

        for (ContainerItem containerItem : containerItems) {
            orderedGroups.add(containerItem.getGroup());
        }
        final List<String> orderedGroupsList = new ArrayList<String>(orderedGroups);

        // Collections.sort is stable, so items in the same group keep their insertion order. A
        // null group sorts before everything, and other groups sort by their first-seen rank. For
        // example, groups A, B, A, null sort to null, A, A, B.
        Collections.sort(containerItems, new Comparator<ContainerItem>() {
            @Override
            public int compare(ContainerItem lhs, ContainerItem rhs) {
                String lGroup = lhs.getGroup();
                String rGroup = rhs.getGroup();
                if (JSAObjectUtil.equals(lGroup, rGroup)) {
                    return 0;
                }
                if (lGroup == null) {
                    return -1;
                }
                if (rGroup == null) {
                    return 1;
                }
                return orderedGroupsList.indexOf(lGroup) - orderedGroupsList.indexOf(rGroup);
            }
        });

        // lastGroup starts as null, so no heading is written for the ungrouped items that sort
        // first. A heading is written whenever the group changes to a non-null value. One
        // LayoutParams object, with the same top margin, is shared by every heading and item view.
        String lastGroup = null;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams
                        .WRAP_CONTENT);
        layoutParams.topMargin = (int) activity.getResources().getDimension(R.dimen
                .daggerdrawer_debugdrawer_container_item_padding_horizontal);
        for (ContainerItem containerItem : containerItems) {
            if (!JSAObjectUtil.equals(lastGroup, containerItem.getGroup()) && containerItem
                    .getGroup() != null) {
                drawerContent.addView(inflateGroupLabel(drawerContent, containerItem.getGroup()),
                        layoutParams);
                lastGroup = containerItem.getGroup();
            }
            drawerContent.addView(containerItem.inflateView(drawerContent), layoutParams);
        }
    }

    /**
     * Call order sets the order of the default items and their groups. Dynamic module details are
     * added only when a provider was set. The activity-information handle is kept so it can be
     * refreshed on every open. Layout information shows the duration measured in setContentView.
     */
    private void addDefaultContainerItems(Activity activity) {
        if (mDynamicModuleProvider != null) {
            JDDActivityContainerUtil.addDynamicModuleInformation(activity, this,
                    mDynamicModuleProvider);
        }
        mOnDrawerOpenedUpdateHandles.add(JDDActivityContainerUtil.addActivityInformation(activity,
                this));
        JDDActivityContainerUtil.addLayoutInformation(activity, this,
                mContentViewInflationDurationMillis);
        JDDActivityContainerUtil.addBuildInformation(activity, this);
        JDDActivityContainerUtil.addDeviceInformation(activity, this);
        JDDActivityContainerUtil.addMemoryInformation(activity, this);
        JDDActivityContainerUtil.addDatabaseUtils(activity, this);
        JDDActivityContainerUtil.addApplicationUtils(activity, this);
    }

    /**
     * Inflated with attachToRoot false so the caller can add it with the shared layout parameters.
     */
    private View inflateGroupLabel(ViewGroup contentContainer, String group) {
        View groupLabel = LayoutInflater.from(contentContainer.getContext()).inflate(R.layout
                .daggerdrawer_debugdrawer_group_heading, contentContainer, false);
        ((TextView) groupLabel.findViewById(R.id.daggerdrawer_label)).setText(group);
        return groupLabel;
    }

    /**
     * Clears its own listener first. It loops over the copy returned by
     * getActivityContainerLifecycleCallbacks, so removing each callback inside the loop does not
     * disturb iteration. Callbacks come from a HashSet, so their order is unspecified.
     */
    @Override
    public void onDetachedFromWindow() {
        ((DetachWindowScrollView) getDrawerRoot()).setOnDetachedFromWindowListener(null);
        for (ActivityContainerLifecycleCallbacks callbacks : getActivityContainerLifecycleCallbacks()) {
            removeActivityContainerLifecycleCallbacks(callbacks);
            callbacks.onActivityDestroyed();
        }
    }

    /**
     * The list is empty when default items are disabled or the drawer content has not been
     * inflated yet, and then nothing happens.
     */
    @Override
    public void onDrawerOpened(View drawerView) {
        for (JDDActivityContainerUtil.OnDrawerOpenedUpdateHandle handle : mOnDrawerOpenedUpdateHandles) {
            handle.onDrawerOpened();
        }
    }

    /**
     * Any non-idle state, such as dragging or settling, triggers the one-time inflation, so the
     * content is built as the drawer starts moving. mActivity was stored by setContentView, which
     * also registered this listener.
     */
    @Override
    public void onDrawerStateChanged(int newState) {
        if (newState != DrawerLayout.STATE_IDLE && !mContentItemViewsInflated) {
            inflateContentItemsViews(mActivity);
        }
    }

    /**
     * Empty because only opening and state changes matter here; DrawerListener still requires the
     * method.
     */
    @Override
    public void onDrawerClosed(View drawerView) {}

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {}

    /**
     * mButton stays null until inflateView runs. Each setter stores the value in the base item
     * first, so a later inflation picks it up, and then updates the button if it exists.
     */
    private static final class DebugButtonContainerItem extends ButtonContainerItem {
        private Button mButton;

        public DebugButtonContainerItem(String group, String label, View.OnClickListener
                onClickListener) {
            super(group, label, onClickListener);
        }

        @Override
        public void setLabel(String label) {
            super.setLabel(label);
            if (mButton != null) {
                mButton.setText(label);
            }
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            if (mButton != null) {
                mButton.setEnabled(enabled);
            }
        }

        @Override
        public void setOnClickListener(View.OnClickListener listener) {
            super.setOnClickListener(listener);
            if (mButton != null) {
                mButton.setOnClickListener(listener);
            }
        }

        /**
         * Copies every stored value onto the new button, so changes made before inflation are not
         * lost.
         */
        @Override
        protected View inflateView(ViewGroup rootContainer) {
            View view = LayoutInflater.from(rootContainer.getContext()).inflate
                    (R.layout.daggerdrawer_debugdrawer_button_item, rootContainer, false);
            mButton = (Button) view.findViewById(R.id.daggerdrawer_button);
            mButton.setEnabled(isEnabled());
            mButton.setText(getLabel());
            mButton.setOnClickListener(getOnClickListener());
            return view;
        }
    }

    /**
     * Registers itself as the spinner's listener so it can both forward selection events and
     * record the chosen index in the base item.
     */
    private static final class DebugSpinnerContainerItem extends SpinnerContainerItem implements
            AdapterView.OnItemSelectedListener {
        private TextView mLabel;
        private Spinner mSpinner;
        /**
         * Kept from inflateView so setItems can build a new adapter later without a context
         * argument.
         */
        private Context mViewContext;

        public DebugSpinnerContainerItem(String group, String label, List<String> items, int
                selectedIndex, AdapterView.OnItemSelectedListener onItemSelectedListener) {
            super(group, label, items, selectedIndex, onItemSelectedListener);
        }

        @Override
        public void setLabel(String label) {
            super.setLabel(label);
            if (mLabel != null) {
                mLabel.setText(label);
            }
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            if (mSpinner != null) {
                mSpinner.setEnabled(enabled);
            }
        }

        /**
         * Rebuilds the whole adapter from getItems. It then selects the stored index with
         * animation off, which restores the selection that replacing the adapter would otherwise
         * reset.
         */
        @Override
        public void setItems(List<String> items, int selectedIndex) {
            super.setItems(items, selectedIndex);
            if (mSpinner != null) {
                mSpinner.setAdapter(buildAdapter(mViewContext, getItems()));
            }
            if (mSpinner != null) {
                mSpinner.setSelection(getSelectedIndex(), false);
            }
        }

        @Override
        public void setSelectedIndex(int index) {
            super.setSelectedIndex(index);
            if (mSpinner != null) {
                mSpinner.setSelection(index);
            }
        }

        @Override
        public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener
                                                      onItemSelectedListener) {
            super.setOnItemSelectedListener(onItemSelectedListener);
            if (mSpinner != null) {
                mSpinner.setOnItemSelectedListener(onItemSelectedListener);
            }
        }

        @Override
        protected View inflateView(ViewGroup rootContainer) {
            mViewContext = rootContainer.getContext();
            View view = LayoutInflater.from(rootContainer.getContext()).inflate
                    (R.layout.daggerdrawer_debugdrawer_spinner_item, rootContainer, false);
            mLabel = (TextView) view.findViewById(R.id.daggerdrawer_label);
            mLabel.setText(getLabel());
            mSpinner = (Spinner) view.findViewById(R.id.daggerdrawer_spinner);
            mSpinner.setEnabled(isEnabled());
            mSpinner.setAdapter(buildAdapter(rootContainer.getContext(), getItems()));
            mSpinner.setSelection(getSelectedIndex(), false);
            // Registers this item rather than the caller's listener, so selection passes through
            // onItemSelected first.
            mSpinner.setOnItemSelectedListener(this);
            return view;
        }

        /**
         * The caller's listener runs before setSelectedIndex, so during that call getSelectedIndex
         * still returns the previous index.
         */
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            AdapterView.OnItemSelectedListener listener = getOnItemSelectedListener();
            if (listener != null) {
                listener.onItemSelected(parent, view, position, id);
            }
            setSelectedIndex(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            AdapterView.OnItemSelectedListener listener = getOnItemSelectedListener();
            if (listener != null) {
                listener.onNothingSelected(parent);
            }
        }

        /**
         * Uses the platform's simple spinner layouts for the closed row and for the drop-down
         * rows.
         */
        private static SpinnerAdapter buildAdapter(Context context, List<String> items) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                    android.R.layout.simple_spinner_item, items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            return adapter;
        }
    }

    /**
     * Has two display modes: a Switch with a separate label when
     * JSADeviceUtil.isIceCreamSandwich() is true, otherwise a plain button whose text shows both
     * the label and the state. Only the widgets of the chosen mode are set; the others stay null.
     */
    private static final class DebugSwitchContainerItem extends SwitchContainerItem implements
            CompoundButton.OnCheckedChangeListener, View.OnClickListener {
        private Button mButton;
        private TextView mLabel;
        private Switch mSwitch;

        public DebugSwitchContainerItem(String group, String label, boolean checked,
                                        CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
            super(group, label, checked, onCheckedChangeListener);
        }

        /**
         * In button mode the label is part of the button text, so the whole text is rebuilt.
         */
        @Override
        public void setLabel(String label) {
            super.setLabel(label);
            if (mLabel != null) {
                mLabel.setText(label);
            } else if (mButton != null) {
                mButton.setText(getButtonText());
            }
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            if (mSwitch != null) {
                mSwitch.setEnabled(enabled);
            }
            if (mButton != null) {
                mButton.setEnabled(enabled);
            }
        }

        /**
         * In switch mode the Switch is updated directly. In button mode only the text changes, for
         * example "Logging: true".
         */
        @Override
        public void setChecked(boolean checked) {
            super.setChecked(checked);
            if (mSwitch != null) {
                mSwitch.setChecked(checked);
            } else if (mButton != null) {
                mButton.setText(getButtonText());
            }
        }

        @Override
        public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener
                                                       onCheckedChangeListener) {
            super.setOnCheckedChangeListener(onCheckedChangeListener);
            if (mSwitch != null) {
                mSwitch.setOnCheckedChangeListener(onCheckedChangeListener);
            }
        }

        /**
         * The mode is chosen at each inflation, and the setters check which widgets are non-null
         * to know which mode is active.
         */
        @Override
        protected View inflateView(ViewGroup rootContainer) {
            View view;
            if (JSADeviceUtil.isIceCreamSandwich()) {
                view = LayoutInflater.from(rootContainer.getContext()).inflate(R.layout
                        .daggerdrawer_debugdrawer_switch_item, rootContainer, false);
                mLabel = (TextView) view.findViewById(R.id.daggerdrawer_label);
                mLabel.setText(getLabel());
                mSwitch = (Switch) view.findViewById(R.id.daggerdrawer_switch);
                mSwitch.setEnabled(isEnabled());
                mSwitch.setChecked(isChecked());
                mSwitch.setOnCheckedChangeListener(this);
            } else {
                view = LayoutInflater.from(rootContainer.getContext()).inflate(R.layout
                        .daggerdrawer_debugdrawer_button_item, rootContainer, false);
                mButton = (Button) view.findViewById(R.id.daggerdrawer_button);
                mButton.setEnabled(isEnabled());
                mButton.setOnClickListener(this);
                mButton.setText(getButtonText());
            }
            return view;
        }

        /**
         * Flips the stored state, which also rewrites the button text, and then notifies the
         * listener. It passes null for the button because there is no CompoundButton in this mode.
         * For example, a state of false becomes true and the listener receives true.
         */
        @Override
        public void onClick(View v) {
            setChecked(!isChecked());
            OnCheckedChangeListener listener = getOnCheckedChangeListener();
            if (listener != null) {
                listener.onCheckedChanged(null, isChecked());
            }
        }

        /**
         * Forwards Switch changes to whatever listener is stored at the time of the change.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            OnCheckedChangeListener listener = getOnCheckedChangeListener();
            if (listener != null) {
                listener.onCheckedChanged(buttonView, isChecked);
            }
        }

        /**
         * For example, label "Logging" with the state unchecked gives "Logging: false".
         */
        private String getButtonText() {
            return getLabel() + ": " + isChecked();
        }
    }

    /**
     * mLabel and mTextView stay null until inflateView runs, so each setter stores its value in
     * the base item first.
     */
    private static final class DebugTextViewContainerItem extends TextViewContainerItem {
        private TextView mLabel;
        private TextView mTextView;

        public DebugTextViewContainerItem(String group, String label, String text) {
            super(group, label, text);
        }

        @Override
        public void setLabel(String label) {
            super.setLabel(label);
            if (mLabel != null) {
                mLabel.setText(label);
            }
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            if (mTextView != null) {
                mTextView.setEnabled(enabled);
            }
        }

        @Override
        public void setText(String text) {
            super.setText(text);
            if (mTextView != null) {
                mTextView.setText(text);
            }
        }

        @Override
        public void setMaxLines(int maxLines) {
            super.setMaxLines(maxLines);
            if (mTextView != null) {
                mTextView.setMaxLines(maxLines);
            }
        }

        /**
         * Applies the label, enabled state, text and max lines stored so far, so changes made
         * before inflation show up.
         */
        @Override
        protected View inflateView(ViewGroup rootContainer) {
            View view = LayoutInflater.from(rootContainer.getContext()).inflate
                    (R.layout.daggerdrawer_debugdrawer_text_view_item, rootContainer, false);
            mLabel = (TextView) view.findViewById(R.id.daggerdrawer_label);
            mLabel.setText(getLabel());
            mTextView = (TextView) view.findViewById(R.id.daggerdrawer_text_view);
            mTextView.setEnabled(isEnabled());
            mTextView.setText(getText());
            mTextView.setMaxLines(getMaxLines());
            return view;
        }
    }
}
