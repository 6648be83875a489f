/*
 * Shows a sorted list of button items as a horizontal row of Button views with flexible spacers
 * between them. Public calls such as adding, removing, capping the count or changing an item's
 * text, selection or visibility all end in updateButtonViews. That method first makes the number
 * of Button views match the number of visible items, capped by the maximum. It then binds each
 * view in turn to the visible item at the same index, so wrapper order and visible-item order must
 * stay aligned. When a maximum is set and exceeded, the last view is bound to a synthetic "more"
 * item instead.
 */
package uk.co.braratra.android.library.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

/**
 * LinearLayout that allows addition of Button instances and lays them out horizontally
 */
public class SDIHorizontalButtonLayout extends LinearLayout {

    /**
     * All added items, kept sorted by sort index after every add; hidden items stay here but get
     * no view.
     */
    private final List<ButtonItem> mButtonItems;
    /**
     * Wrappers for the Button views currently in the layout, in on-screen order; wrapper i shows
     * visible item i (or the "more" item in the last slot).
     */
    private final List<ButtonWrapper> mButtonWrappers;
    private int mButtonStyleId;
    private int mButtonLayoutId;
    /**
     * A value of -1 means no limit; setMaxButtonCount only accepts positive values.
     */
    private int mMaxButtonCount;
    /**
     * Non-null only while a maximum is set; it is never stored in mButtonItems, so its sort index
     * of -1 plays no part in ordering.
     */
    private ButtonItem mMoreButtonItem;

    {
        this.mButtonItems = new ArrayList<>();
        this.mButtonWrappers = new ArrayList<>();
        this.mMaxButtonCount = -1;
    }

    public SDIHorizontalButtonLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public SDIHorizontalButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public SDIHorizontalButtonLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(HORIZONTAL);
    }

    public interface OnMoreClickListener {

        void onMoreClick(List<ButtonItem> filteredInvisibleItems);
    }

    public ButtonItem addButton(final int itemId,
                                final int textId,
                                final int drawableSelected,
                                final int drawableUnselected,
                                final int sortIndex,
                                final View.OnClickListener onClickListener) {
        // Resolves the string resource once, so later locale changes do not update the item's
        // text.
        return addButton(itemId, getContext().getString(textId), drawableSelected, drawableUnselected, sortIndex, onClickListener);
    }

    public ButtonItem addButton(final int itemId,
                                final CharSequence text,
                                final int drawableSelected,
                                final int drawableUnselected,
                                final int sortIndex,
                                final View.OnClickListener onClickListener) {
        final ButtonItem item = new ButtonItem(itemId, text, drawableSelected, drawableUnselected, sortIndex, onClickListener);
        mButtonItems.add(item);
        // Collections.sort is stable, so items with equal sort indexes keep the order in which
        // they were added.
        Collections.sort(mButtonItems, new Comparator<ButtonItem>() {
            @Override
            public int compare(ButtonItem lhs, ButtonItem rhs) {
                return lhs.mSortIndex - rhs.mSortIndex;
            }
        });
        updateButtonViews();
        return item;
    }

    /**
     * The single-drawable variant uses the same drawable for the selected and unselected states,
     * so selection does not change the icon.
     */
    public ButtonItem addButton(final int itemId,
                                final int textId,
                                final int drawable,
                                final int sortIndex,
                                final View.OnClickListener onClickListener) {
        return addButton(itemId, getContext().getString(textId), drawable, sortIndex, onClickListener);
    }

    public ButtonItem addButton(final int itemId,
                                final CharSequence text,
                                final int drawable,
                                final int sortIndex,
                                final View.OnClickListener onClickListener) {
        final ButtonItem item = new ButtonItem(itemId, text, drawable, sortIndex, onClickListener);
        mButtonItems.add(item);
        Collections.sort(mButtonItems, new Comparator<ButtonItem>() {
            @Override
            public int compare(ButtonItem lhs, ButtonItem rhs) {
                return lhs.mSortIndex - rhs.mSortIndex;
            }
        });
        updateButtonViews();
        return item;
    }

    public boolean removeButton(final ButtonItem buttonItem) {
        final boolean removed = mButtonItems.remove(buttonItem);
        // An item that was not in the list causes no rebuild of the views.
        if(!removed) {
            return false;
        }

        updateButtonViews();
        return true;
    }

    /**
     * Read only by newButton, so it affects buttons created after the call, not ones already
     * shown.
     */
    public void setButtonStyle(final int textAppearanceId) {
        mButtonStyleId = textAppearanceId;
    }

    /**
     * A non-zero layout id takes precedence over the button style for buttons created afterwards.
     */
    public void setButtonLayout(final int layoutId) {
        this.mButtonLayoutId = layoutId;
    }

    private ButtonWrapper getButtonWrapper(final int index) throws IndexOutOfBoundsException {
        return mButtonWrappers.get(index);
    }

    /**
     * Re-sets text for all buttons and ensures there are the right number of buttons in view.
     */
    private void updateButtonViews() {
        // Must run first so that there is exactly one wrapper per index bound below and
        // getButtonWrapper cannot go out of range.
        addRemoveButtonViews();

        final List<ButtonItem> visibleButtonItems = getVisibleButtonItems();

        // For example, 5 visible items with a maximum of 3 gives 3 iterations; with no maximum all
        // 5 are bound.
        final int loopCount = mMaxButtonCount != -1
                ? Math.min(visibleButtonItems.size(), mMaxButtonCount)
                : visibleButtonItems.size();

        for (int i = 0 ; i < loopCount; i++) {
            final ButtonWrapper buttonWrapper = getButtonWrapper(i);
            // Continuing the example, i == 2 is the "more" slot, so only visible items 0 and 1 get
            // their own buttons; with exactly 3 visible items there is no "more" slot.
            final boolean isMoreButton = mMaxButtonCount != -1 && visibleButtonItems.size() > mMaxButtonCount && i == (mMaxButtonCount - 1);
            final SDIHorizontalButtonLayout.ButtonItem indexButton = isMoreButton
                    ? mMoreButtonItem
                    : visibleButtonItems.get(i);

            buttonWrapper.mButton.setText(indexButton.getText());
            final int drawableId = indexButton.isSelected() ? indexButton.mSelectedDrawableId : indexButton.mUnselectedDrawableId;
            // The drawable goes above the text; an id of 0 means no drawable.
            buttonWrapper.mButton.setCompoundDrawablesWithIntrinsicBounds(0, drawableId, 0, 0);
            // Listeners are re-bound on every update because a view may now show a different item
            // than before.
            buttonWrapper.mButton.setOnClickListener(indexButton.getOnClickListener());
        }
    }

    /**
     * Adds or removes buttons to/from the layout so that there are the correct number. This is called automatically because the number of buttons can change when ButtonItems are added/removed or when the number of visible ButtonItems changes. This operation should be called after any changes to ButtonItems are made.
     */
    private void addRemoveButtonViews() {
        // Applies the same cap as updateButtonViews so the view count and the bound count agree.
        final int visibleButtonItemCount = mMaxButtonCount != -1
                ? Math.min(getVisibleButtonItemCount(), mMaxButtonCount)
                : getVisibleButtonItemCount();
        final int buttonWrapperCount = getButtonWrapperCount();
        if (visibleButtonItemCount == buttonWrapperCount) return;

        if (buttonWrapperCount < visibleButtonItemCount) {
            final int add = visibleButtonItemCount - buttonWrapperCount;
            for (int i = 0; i < add; i++) {
                if (buttonWrapperCount != 0) {
                    addView(newSpacer());
                }
                final ButtonWrapper button = newButton();
                addView(button.mRoot);
                mButtonWrappers.add(button);
            }
        } else {
            // remove each button together with the spacer that follows it
            final int remove = buttonWrapperCount - visibleButtonItemCount;
            for (int i = 0; i < remove; i++) {
                removeViewAt(0);
                // Dropping the first wrapper keeps the list aligned with the views, since the
                // front button view was just removed.
                mButtonWrappers.remove(0);
                // After the last button is removed there is no following spacer to remove.
                if(getChildCount() != 0) {
                    removeViewAt(0);
                }
            }
        }
    }

    /**
     * @return a new space used between buttons
     */
    private View newSpacer() {
        final View spacer = new View(getContext());
        // Zero size with weight 1 makes all spacers share the leftover width equally, spreading
        // the buttons across the row.
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0, 1);
        spacer.setLayoutParams(params);
        return spacer;
    }

    /**
     * @return a new button, inflated from the button layout if one is set, otherwise styled with the button style
     */
    private ButtonWrapper newButton() {
        if(mButtonLayoutId != 0) {
            final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null parent the inflated root gets no layout params from its parent here;
            // addView later supplies the layout's defaults.
            final View rootView = inflater.inflate(mButtonLayoutId, null);

            // A layout whose root is itself a Button serves as both the row child and the button.
            if (rootView instanceof Button) {
                return new ButtonWrapper(rootView, (Button) rootView);
            }

            final Button buttonView = (Button) rootView.findViewById(android.R.id.button1);
            if(buttonView == null) {
                throw new IllegalStateException("button layout must have button with id android.R.id.button1");
            }

            return new ButtonWrapper(rootView, buttonView);
        }

        final Button button = new Button(getContext(), null, mButtonStyleId);
        // Weight 0 keeps buttons at their natural width so that only the spacers stretch.
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
        button.setLayoutParams(params);
        button.setTextAppearance(getContext(), mButtonStyleId);
        return new ButtonWrapper(button, button);
    }

    private int getButtonWrapperCount() {
        return mButtonWrappers.size();
    }

    public void setMaxButtonCount(final int count, final int moreText, final int moreImage, final OnMoreClickListener onMoreClickListener) {
        setMaxButtonCount(count, getContext().getString(moreText), moreImage, onMoreClickListener);
    }

    public void setMaxButtonCount(final int count, final CharSequence moreText, final int moreImage, final OnMoreClickListener onMoreClickListener) {
        // Zero or negative counts are rejected; -1 is reserved internally for "no limit".
        if (count <= 0) throw new IllegalArgumentException("count must be positive integer: " + count);
        mMaxButtonCount = count;
        mMoreButtonItem = new ButtonItem(-1, moreText, moreImage, -1, new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final List<ButtonItem> visibleButtonItems = getVisibleButtonItems();
                // Reads mMaxButtonCount when clicked, not when set. With a maximum of 3 and 5
                // visible items this passes items 2, 3 and 4, the ones hidden behind the "more"
                // button.
                final List<ButtonItem> itemsOverTheMax = visibleButtonItems.subList(mMaxButtonCount - 1, visibleButtonItems.size());
                onMoreClickListener.onMoreClick(itemsOverTheMax);
            }
        });
        updateButtonViews();
    }

    /**
     * Restores the unlimited state and rebuilds, so any "more" button is replaced by real items.
     */
    public void removeMaxButtonCount() {
        mMaxButtonCount = -1;
        mMoreButtonItem = null;
        updateButtonViews();
    }

    /**
     * @return the visible button items
     */
    private List<ButtonItem> getVisibleButtonItems() {
        // Recomputed on each call from the current visibility flags, so callers always see the
        // latest state.
        return JSAArrayUtil.filter(mButtonItems, new JSAArrayUtil.FilterFunction<ButtonItem>() {
            @Override
            public boolean filter(final ButtonItem item) {
                return item.isVisible();
            }
        });
    }

    /**
     * @return number of visible buttons
     */
    private int getVisibleButtonItemCount() {
        int visibleButtons = 0;
        for (final ButtonItem b : mButtonItems) {
            if (b.isVisible()) {
                visibleButtons++;
            }
        }
        return visibleButtons;
    }

    /**
     * Used internally to wrap Button instances.
     */
    private static final class ButtonWrapper {

        /**
         * The view whose text, drawable and listener are set; it may be nested inside mRoot.
         */
        private final Button mButton;
        /**
         * The view actually added to the layout and removed from it.
         */
        private final View mRoot;

        private ButtonWrapper(final View rootView, final Button button) {
            mRoot = rootView;
            mButton = button;
        }
    }

    /**
     * Represents the Button item that is added to the SDIHorizontalButtonLayout
     */
    public final class ButtonItem {

        private final View.OnClickListener mOnClickListener;
        private final int mSortIndex;
        /**
         * The "more" item uses -1 here; ids given to addButton are stored as they are and are not
         * checked for uniqueness.
         */
        private int mId;
        private int mSelectedDrawableId;
        private int mUnselectedDrawableId;
        private boolean mVisible = true;
        private boolean mSelected;
        private CharSequence mText;

        private ButtonItem(final int id, final CharSequence text, final int selectedDrawableId, final int unSelectedDrawableId, final int sortIndex, final View.OnClickListener onClickListener) {
            mId = id;
            mText = text;
            mSelectedDrawableId = selectedDrawableId;
            mUnselectedDrawableId = unSelectedDrawableId;
            mSortIndex = sortIndex;
            mOnClickListener = onClickListener;
        }

        private ButtonItem(final int id, final CharSequence text, final int drawable, final int sortIndex, final View.OnClickListener onClickListener) {
            this(id, text, drawable, drawable, sortIndex, onClickListener);
        }

        public int getId() {
            return mId;
        }

        public View.OnClickListener getOnClickListener() {
            return mOnClickListener;
        }

        public int getSortIndex() {
            return mSortIndex;
        }

        public void setText(CharSequence text) {
            // Unchanged text is ignored to avoid a needless rebuild.
            if (JSAObjectUtil.equals(text, mText)) return;

            mText = text;
            updateButtonViews();
        }

        public CharSequence getText() {
            return mText;
        }

        public void setSelected(boolean isSelected) {
            // Only a real change triggers a rebuild, which swaps the drawable between the selected
            // and unselected ids.
            if (isSelected == mSelected) return;

            mSelected = isSelected;
            updateButtonViews();
        }

        public boolean isSelected() {
            return mSelected;
        }

        /**
         * Changing visibility can add or remove views and shifts which item each existing button
         * shows.
         */
        public void setVisible(boolean visible) {
            if (visible == mVisible) return;
            mVisible = visible;
            updateButtonViews();
        }

        public boolean isVisible() {
            return mVisible;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + " - " + mText;
        }
    }
}
