/*
 * Row of four option buttons (wishlist, play queue, artist, share) inflated from one layout, each
 * one tracked by an OptionItem that holds its views and its text, selection and visibility. Public
 * setters change an item's state, and the item redraws only when the value really changes.
 * Visibility setters also recompute the spacer views, so that only visible items after the first
 * visible one get a leading gap. Clicks go through fixed wrapper listeners that forward to
 * whatever listener is stored at click time.
 */
package uk.co.braratra.android.library.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import nz.co.meldavia.android.util.JSAObjectUtil;

import uk.co.braratra.android.R;

public class SDIShopReleaseFragmentHeaderOptions extends LinearLayout {

    /**
     * Created at field initialisation, before any constructor body runs, so inflateContents can
     * fill their views straight away.
     */
    private final OptionItem mWishlistOptionItem = new OptionItem();
    private final OptionItem mPlayQueueOptionItem = new OptionItem();
    private final OptionItem mArtistOptionItem = new OptionItem();
    private final OptionItem mShareOptionItem = new OptionItem();

    public SDIShopReleaseFragmentHeaderOptions(Context context) {
        super(context);

        // Every constructor inflates, so the child views exist however the layout is created.
        inflateContents();

    }

    public SDIShopReleaseFragmentHeaderOptions(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflateContents();
    }

    public SDIShopReleaseFragmentHeaderOptions(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflateContents();
    }

    /*
     *** Private Methods ***
      */

    private void inflateContents() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as root attaches the inflated children directly under this LinearLayout.
        inflater.inflate(R.layout.shop_release_fragment_header_options_content, this);

        // findViewById may return null if an id is absent from the layout, so each later use
        // checks the view for null first.
        mWishlistOptionItem.mButton = findViewById(R.id.add_to_wishlist_button);
        mWishlistOptionItem.mTextView = (TextView) findViewById(R.id.add_to_wishlist_textview);
        // Only the wishlist item gets drawable ids; the others keep -1, so updateView never
        // changes their compound drawables.
        mWishlistOptionItem.mSelectedDrawableId = R.drawable.ic_track_option_wishlist_added_holo_light;
        mWishlistOptionItem.mUnselectedDrawableId = R.drawable.ic_track_option_wishlist_holo_light;

        mPlayQueueOptionItem.mButton = findViewById(R.id.add_to_playqueue_button);
        mPlayQueueOptionItem.mTextView = (TextView) findViewById(R.id.add_to_playqueue_textview);
        // The wishlist item is given no padding view, so it never shows a leading gap even when it
        // is not the first visible item.
        mPlayQueueOptionItem.mPaddingView = findViewById(R.id.add_to_playqueue_padding_view);

        mArtistOptionItem.mButton = findViewById(R.id.shop_for_artist_button);
        mArtistOptionItem.mTextView = (TextView) findViewById(R.id.shop_for_artist_textview);
        mArtistOptionItem.mPaddingView = findViewById(R.id.shop_for_artist_padding_view);

        mShareOptionItem.mButton = findViewById(R.id.share_button);
        mShareOptionItem.mTextView = (TextView) findViewById(R.id.share_textview);
        mShareOptionItem.mPaddingView = findViewById(R.id.share_padding_view);

        // The wrapper reads mOnClickListener when the click happens, so a listener set later takes
        // effect without re-registering, and a null listener makes the click do nothing.
        if (mWishlistOptionItem.mButton != null) {
            mWishlistOptionItem.mButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mWishlistOptionItem.mOnClickListener != null) {
                        mWishlistOptionItem.mOnClickListener.onClick(v);
                    }
                }
            });
        }

        if (mPlayQueueOptionItem.mButton != null) {
            mPlayQueueOptionItem.mButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mPlayQueueOptionItem.mOnClickListener != null) {
                        mPlayQueueOptionItem.mOnClickListener.onClick(v);
                    }
                }
            });
        }

        if (mArtistOptionItem.mButton != null) {
            mArtistOptionItem.mButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mArtistOptionItem.mOnClickListener != null) {
                        mArtistOptionItem.mOnClickListener.onClick(v);
                    }
                }
            });
        }

        if (mShareOptionItem.mButton != null) {
            mShareOptionItem.mButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mShareOptionItem.mOnClickListener != null) {
                        mShareOptionItem.mOnClickListener.onClick(v);
                    }
                }
            });
        }

        // Pushes the default state (visible, no text, unselected) to the views, then sets the
        // initial spacers.
        updateView();
        updateViewPadding();
    }

    private void updateView() {
        mWishlistOptionItem.updateView();
        mPlayQueueOptionItem.updateView();
        mArtistOptionItem.updateView();
        mShareOptionItem.updateView();
    }

    /*
     *** Public Methods ***
      */

    public void setWishlistSelected(boolean isSelected) {
        mWishlistOptionItem.setSelected(isSelected);
    }

    public void setWishlistText(CharSequence text) {
        mWishlistOptionItem.setText(text);
    }

    public void setPlayQueueText(CharSequence text) {
        mPlayQueueOptionItem.setText(text);
    }

    public void setArtistText(CharSequence text) {
        mArtistOptionItem.setText(text);
    }

    public void setShareText(CharSequence text) {
        mShareOptionItem.setText(text);
    }

    public void setWishlistVisibility(int visibility) {
        mWishlistOptionItem.setVisibility(visibility);

        // Changing one item's visibility can change which item is first visible, so the spacers of
        // all items are recomputed.
        updateViewPadding();
    }

    public void setPlayQueueVisibility(int visibility) {
        mPlayQueueOptionItem.setVisibility(visibility);

        updateViewPadding();
    }

    public void setArtistVisibility(int visibility) {
        mArtistOptionItem.setVisibility(visibility);

        updateViewPadding();
    }

    public void setShareVisibility(int visibility) {
        mShareOptionItem.setVisibility(visibility);

        updateViewPadding();
    }

    /**
     * Only the stored listener changes; the wrapper set up in inflateContents picks it up on the
     * next click.
     */
    public void setOnWishlistClickListener(OnClickListener onClickListener) {
        mWishlistOptionItem.mOnClickListener = onClickListener;
    }

    public void setOnPlayQueueClickListener(OnClickListener onClickListener) {
        mPlayQueueOptionItem.mOnClickListener = onClickListener;
    }

    public void setOnArtistClickListener(OnClickListener onClickListener) {
        mArtistOptionItem.mOnClickListener = onClickListener;
    }

    public void setOnShareClickListener(OnClickListener onClickListener) {
        mShareOptionItem.mOnClickListener = onClickListener;
    }

    /*
     *** Private Methods ***
      */

    // shows the padding view of every visible item except the first visible one
    private void updateViewPadding() {
        // Example: wishlist GONE and the other three visible gives play queue no gap, because it
        // is first visible, while artist and share show theirs.
        boolean noneVisibleYet = true;
        for (OptionItem optionItem : new OptionItem[]{mWishlistOptionItem, mPlayQueueOptionItem, mArtistOptionItem, mShareOptionItem}) {
            // INVISIBLE counts as visible here because it still takes up space, and only GONE is
            // skipped.
            boolean isVisible = optionItem.mVisibility != View.GONE;
            boolean shouldShowBuffer = isVisible && !noneVisibleYet;
            if (optionItem.mPaddingView != null) {
                optionItem.mPaddingView.setVisibility(shouldShowBuffer ? View.VISIBLE : View.GONE);
            }
            if (isVisible) {
                noneVisibleYet = false;
            }
        }
    }

    /*
     *** Inner Classes ***
      */

    private static final class OptionItem {

        private View mButton;
        private TextView mTextView;
        private View mPaddingView;

        private CharSequence mText;
        private boolean mSelected;

        /**
         * Starts VISIBLE so the first updateView leaves every button shown.
         */
        private int mVisibility = View.VISIBLE;
        /**
         * -1 means that no drawable is set for this state.
         */
        private int mSelectedDrawableId = -1;
        private int mUnselectedDrawableId = -1;

        private OnClickListener mOnClickListener;

        private void setVisibility(int visibility) {
            // Returning early on an unchanged value skips a redundant updateView.
            if (visibility == mVisibility) {
                return;
            }

            mVisibility = visibility;
            updateView();
        }

        private void setText(CharSequence text) {

            if (JSAObjectUtil.equals(text, mText)) {
                return;
            }

            mText = text;
            updateView();
        }

        public void setSelected(boolean selected) {

            if (selected == mSelected) {
                return;
            }

            mSelected = selected;
            updateView();
        }

        /**
         * Only the button follows mVisibility, while the text view's own visibility is left as it
         * is.
         */
        private void updateView() {
            if (mButton != null) {
                mButton.setVisibility(mVisibility);
            }

            if (mTextView != null) {
                // A null mText leaves whatever text the layout or an earlier call set.
                if (mText != null) {
                    mTextView.setText(mText);
                }

                int drawableId = mSelected ? mSelectedDrawableId : mUnselectedDrawableId;
                if (drawableId != -1) {
                    // The drawable id is placed in the top slot of the text view, above its text,
                    // with the left, right and bottom slots cleared to 0.
                    mTextView.setCompoundDrawablesWithIntrinsicBounds(0, drawableId, 0, 0);
                }
            }
        }
    }
}
