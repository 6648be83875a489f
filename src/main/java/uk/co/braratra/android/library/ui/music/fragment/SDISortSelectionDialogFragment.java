/*
 * Offers two sort orders for the music screen, A to Z and recently purchased, as a small dialog.
 * Choosing one stores its code in the music model, records analytics, notifies the listener if
 * there is one and closes the dialog. On opening, the option matching the stored code is shown
 * checked. The listener comes from the host activity when it implements FragmentListener, or from
 * setFragmentListener.
 */
package uk.co.braratra.android.library.ui.music.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckedTextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;

/**
 * Displays sort options for the music screen
 */
public class SDISortSelectionDialogFragment extends DialogFragment  {

    public static final String TAG = SDISortSelectionDialogFragment.class.getName();

    @Inject SDIApplicationModel mModel;

    @BindView(R.id.sort_a_z_checkedtextview)
    protected CheckedTextView mAZButton;

    @BindView(R.id.sort_recently_downloaded_checkedtextview)
    protected CheckedTextView mRecentlyDownloadedButton;

    public static SDISortSelectionDialogFragment newInstance() {
        return new SDISortSelectionDialogFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // If the activity implements the listener, it replaces any listener set earlier through
        // setFragmentListener; otherwise that earlier listener is kept.
        if (getActivity() instanceof FragmentListener) {
            mEventListener = (FragmentListener) getActivity();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Injection comes first because the sort-type switch below reads mModel.
        JDHInjectUtil.inject(getActivity(), this);

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                .setCancelable(true);

        // Inflate the view
        final View view = getActivity().getLayoutInflater().inflate(R.layout.music_sort_fragment, null);
        dialog.setView(view);

        // Inject the view
        ButterKnife.bind(this, view);

        // The buttons are only usable after ButterKnife.bind above fills mAZButton and
        // mRecentlyDownloadedButton.
        mAZButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAZButton.setChecked(!mAZButton.isChecked());
                // Code 20 is the A to Z sort that the switch below checks for.
                mModel.getYourMusicModel().setSortType(20);

                SDIAnalyticsUtil.trackEventSettingsMusicSortOrder(getString(R.string.a_z));
                SDIAnalyticsUtil.trackEventYourMusicMenuSortByAZ();

                if (mEventListener != null) {
                    mEventListener.onSortAZSelected();
                }

                dismiss();
            }
        });


        mRecentlyDownloadedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRecentlyDownloadedButton.setChecked(!mRecentlyDownloadedButton.isChecked());
                // Code 21 is the recently purchased sort.
                mModel.getYourMusicModel().setSortType(21);

                SDIAnalyticsUtil.trackEventSettingsMusicSortOrder(getString(R.string.recently_purchased));
                SDIAnalyticsUtil.trackEventYourMusicMenuSortByRecentlyPurchased();

                if (mEventListener != null) {
                    mEventListener.onSortRecentlyPurchasedSelected();
                }

                dismiss();
            }
        });

        // 20: A-Z, 21: recently purchased
        switch (mModel.getYourMusicModel().getSortType()) {
            // Any stored code other than 20 or 21 matches no case and leaves both options
            // unchecked.
            case 20:
                mAZButton.setChecked(true);
                break;
            case 21:
                mRecentlyDownloadedButton.setChecked(true);
                break;
        }

        return dialog.create();
    }
    @Override
    public void onStart()
    {
        super.onStart();
        // getDialog returns null when the fragment is not shown as a dialog, so there is no window
        // to size.
        if(getDialog() == null)
            return;

        Window window = getDialog().getWindow();

        Rect displayRectangle = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        // After super.onStart has shown the dialog, its window is set to the fixed
        // sort_by_dialog_width and to the height of its content.
        window.setLayout(getResources().getDimensionPixelSize(R.dimen.sort_by_dialog_width), ViewGroup.LayoutParams.WRAP_CONTENT);
    }


    //
    // Interface
    //

    public interface FragmentListener {
        void onSortAZSelected();
        void onSortRecentlyPurchasedSelected();
    }

    private FragmentListener mEventListener;

    /**
     * Sets the listener directly; onActivityCreated may later replace it with the activity.
     */
    public void setFragmentListener(FragmentListener fragmentListener) {
        mEventListener = fragmentListener;
    }
}
