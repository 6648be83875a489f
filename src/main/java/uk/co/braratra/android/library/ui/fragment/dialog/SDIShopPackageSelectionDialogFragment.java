/*
 * Shows a bottom-sheet dialog listing purchasable packages obtained from a FragmentListener, and
 * reports the chosen package id and the dismissal back to that listener. onCreateDialog builds the
 * SDIBottomSheetDialog with this fragment as its callback, and that dialog then calls
 * onContentLayoutInflated. onContentLayoutInflated wires the RecyclerView, its RecyclerViewAdapter
 * and the drag-to-dismiss rules. The adapter binds each SDIPackage into a ListItemViewHolder, adds
 * a struck-through "was" price when the config and the price allow it, and on a tap tracks the
 * event, notifies the listener and dismisses the dialog. setListener must be called before the
 * content is inflated and before dismissal, because both paths call the listener without a null
 * check.
 */
package uk.co.braratra.android.library.ui.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.List;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.model.SDIPrice;
import uk.co.braratra.android.library.ui.custom.SDIBottomSheetDialog;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;

public class SDIShopPackageSelectionDialogFragment extends DialogFragment implements SDIBottomSheetDialog.BottomSheetDialogListener {

    private SDIBottomSheetDialog mDialog;

    private FragmentListener mListener;

    private RecyclerView mRecyclerView;
    /**
     * Running sum of vertical scroll deltas. Zero means the list is at its top, which is the only
     * position where touching the list allows dragging the sheet to dismiss it.
     */
    private int mScrollOffset;

    /**
     * No arguments are set, so all data comes from the listener passed to setListener.
     */
    public static SDIShopPackageSelectionDialogFragment newInstance() {
        SDIShopPackageSelectionDialogFragment shopPackageSelectionDialogFragment = new SDIShopPackageSelectionDialogFragment();

        return shopPackageSelectionDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mDialog = new SDIBottomSheetDialog(getActivity(), R.layout.package_selection_store_layout, this);

        return mDialog;
    }

    public void setListener(FragmentListener listener) {
        mListener = listener;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);

        // The listener is called unconditionally, so it must have been set before the dialog is
        // dismissed.
        mListener.onPackageSelectionDialogDismissed();
    }

    @Override
    public void onContentLayoutInflated(View contentView) {
        TextView formatTitle = (TextView) contentView.findViewById(R.id.format_title);
        // Touching the title always re-enables drag-to-dismiss, so the sheet can be pulled down by
        // its header even when the list is scrolled. Returning false leaves the event to normal
        // handling.
        formatTitle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mDialog.setDragToDismiss(true);
                return false;
            }
        });

        mRecyclerView = (RecyclerView) contentView.findViewById(R.id.format_recyclerview);

        // set up the RecyclerView
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The same list feeds the adapter and the height calculation below.
        List<? extends SDIPackage> packages = mListener.getPurchasablePackages();
        mRecyclerView.setAdapter(new RecyclerViewAdapter(getActivity(), packages, this, mListener));
        mRecyclerView.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);

                        // For example, scrolling down 120px and then up 120px brings the offset
                        // back to 0, which re-enables drag-to-dismiss.
                        mScrollOffset += dy;
                        mDialog.setDragToDismiss(mScrollOffset == 0);
                    }
                }
        );
        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each touch re-checks the offset, so a drag that starts at the top may dismiss
                // the sheet, while one that starts mid-list only scrolls. Returning false lets the
                // RecyclerView still handle the event.
                mDialog.setDragToDismiss(mScrollOffset == 0);
                return false;
            }
        });

        // set the height
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mRecyclerView.getLayoutParams();
        // The height is the item count times the fixed row height, so the list is sized to fit
        // every row. For example, 3 packages with a 64px row height give 192px.
        params.height = packages.size() * getResources().getDimensionPixelSize(R.dimen.format_selection_item_height);

    }

    /**
     * Holds the four views of one list row. ButterKnife.bind in the constructor fills the
     * annotated fields from itemView.
     */
    static final class ListItemViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.package_item_layout)
        View mLayout;

        @BindView(R.id.description_textview)
        TextView mDescription;

        @BindView(R.id.was_textview)
        TextView mWasPrice;

        @BindView(R.id.price_textview)
        TextView mPrice;

        public ListItemViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }


    public static class RecyclerViewAdapter extends RecyclerView.Adapter<ListItemViewHolder> {

        @Inject
        SDIRuntimeConfig mRuntimeConfig;

        private List<? extends SDIPackage> mItems;
        private FragmentListener mListener;
        private DialogFragment mDialogFragment;

        /**
         * Injection runs last and fills mRuntimeConfig, which onBindViewHolder reads for every
         * row.
         */
        RecyclerViewAdapter(Context c, List<? extends SDIPackage> list, DialogFragment dialogFragment, FragmentListener listener) {
            mItems = list;
            mListener = listener;
            mDialogFragment = dialogFragment;
            JDHInjectUtil.inject(c, this);
        }

        @Override
        public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // attachToRoot is false because the RecyclerView attaches the row itself.
            View v = inflater.inflate(R.layout.package_selection_store_item, parent, false);

            ListItemViewHolder holder = new ListItemViewHolder(v);

            return holder;
        }

        @Override
        public void onBindViewHolder(ListItemViewHolder holder, int position) {

            final SDIPackage sdiPackage = mItems.get(position);
            SDIPrice price = sdiPackage.getPrice();

            holder.mDescription.setText(SDIPackage.Util.getLongDescription(sdiPackage, sdiPackage.getDescription()));
            holder.mPrice.setText(sdiPackage.getPrice().getFormattedDisplayPrice());

            // The "was" price shows only when the config considers sale prices and this price is
            // on sale. The else branch hides it, so a recycled row does not keep a previous item's
            // struck-through price.
            if (mRuntimeConfig.isSalePriceConsidered() && price.isOnSale()) {

                String was = mDialogFragment.getString(R.string.was);
                String wasPriceString = price.getFormattedRetailPrice();
                Spannable spannableWasString = new SpannableString(was + " " + wasPriceString);
                // The strikethrough starts after the label and its space. For example, with the
                // label "Was", the text "Was 5.00" gets the span from index 4 to 8, end exclusive,
                // so only the price is struck through.
                spannableWasString.setSpan(new StrikethroughSpan(), was.length() + 1, spannableWasString.length(), holder.mWasPrice.getPaintFlags());

                holder.mWasPrice.setText(spannableWasString);

                holder.mWasPrice.setVisibility(View.VISIBLE);

            } else {
                holder.mWasPrice.setVisibility(View.GONE);
            }


            holder.mLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    SDIAnalyticsUtil.trackEventPackageSelected(sdiPackage);

                    mListener.onPackageSelected(sdiPackage.getSdiId());
                    // Dismissing through the dialog also triggers onDismiss, so the listener hears
                    // onPackageSelected first and then onPackageSelectionDialogDismissed.
                    mDialogFragment.getDialog().dismiss();
                }
            });

        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }
    }

    /**
     * Implemented by the host: it supplies the packages and receives the selected package's id and
     * the dismissal.
     */
    public interface FragmentListener {

        void onPackageSelected(long packageId);

        void onPackageSelectionDialogDismissed();

        List<? extends SDIPackage> getPurchasablePackages();

    }
}
