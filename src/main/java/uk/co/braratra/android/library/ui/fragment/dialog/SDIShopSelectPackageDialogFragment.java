/*
 * Shows a dialog listing the packages of one SDIPackaged item, optionally narrowed to high-quality
 * ones, and returns the chosen package to the target fragment. newInstance stores the item, an
 * optional release and a title in the arguments. onCreateView inflates the list and title views,
 * and onActivityCreated reads the arguments, fills mPackages, and sets a PackageAdapter and a
 * click handler. A tap sends an Intent carrying the item, the release if present and the package
 * id to the target fragment's onActivityResult, then dismisses. The caller must set a target
 * fragment before any tap, because the click handler uses it directly.
 */
package uk.co.braratra.android.library.ui.fragment.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.model.SDIPackaged;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableRelease;

/**
 * Dialog that lets the user choose one of a downloadable's packages.
 */
public class SDIShopSelectPackageDialogFragment extends DialogFragment {

    public static final String PACKAGE_ID = "package_id";
    public static final String DOWNLOADABLE = "downloadable";
    public static final String RELEASE = "release";
    private static final String TITLE = "title";
    private SDIPackaged mDownloadable;
    private SDIPurchasableRelease mRelease;
    private String mTitle;
    private ListView mListView;
    /**
     * The adapter and the click handler share this list, so a tapped position maps to the package
     * shown in that row.
     */
    private final List<SDIPackage> mPackages = new ArrayList<SDIPackage>();
    private TextView mTitleTextView;

    public static SDIShopSelectPackageDialogFragment newInstance(final SDIPurchasableRelease release, final SDIPackaged downloadable, final String title) {
        SDIShopSelectPackageDialogFragment shopSelectFormatDialogFragment = new SDIShopSelectPackageDialogFragment();

        Bundle args = new Bundle();
        args.putSerializable(DOWNLOADABLE, downloadable);
        // A null release is left out, so RELEASE reads back as null and is not added to the result
        // Intent.
        if (release != null) {
            args.putSerializable(RELEASE, release);
        }
        args.putString(TITLE, title);

        shopSelectFormatDialogFragment.setArguments(args);

        return shopSelectFormatDialogFragment;
    }

    /**
     * Shortcut for when no release applies.
     */
    public static SDIShopSelectPackageDialogFragment newInstance(final SDIPackaged downloadable, final String title) {
        return newInstance(null, downloadable, title);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rtn = inflater.inflate(R.layout.select_package_dialog_fragment, container, false);
        mListView = (ListView) rtn.findViewById(R.id.formats_listview);
        mTitleTextView = (TextView) rtn.findViewById(R.id.title_textview);
        // The title feature is requested while the view is being created, before the dialog's
        // content is set, which a feature request requires.
        getDialog().getWindow().requestFeature(STYLE_NO_TITLE);

        return rtn;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The fragment is retained across configuration changes, and the arguments are read again
        // each time onActivityCreated runs.
        super.setRetainInstance(true);

        mDownloadable = (SDIPackaged) getArguments().getSerializable(DOWNLOADABLE);
        mRelease = (SDIPurchasableRelease) getArguments().getSerializable(RELEASE);
        mTitle = getArguments().getString(TITLE);

        mTitleTextView.setText(mTitle);

        // Clearing first stops a repeated onActivityCreated call, such as after the retained
        // fragment is reattached, from adding the packages twice.
        mPackages.clear();

        List<? extends SDIPackage> packages = mDownloadable.getPackages();
        // In HD-only mode the list is narrowed by SDIPackage.Util.getHighQualityPackages before it
        // is shown.
        if (SDIApplication.getRuntimeConfig().isHdOnly()) {
            packages = SDIPackage.Util.getHighQualityPackages(packages);
        }

        mPackages.addAll(packages);

        // Create an array adapter
        mListView.setAdapter(new PackageAdapter(getActivity(), mPackages));

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                Intent intent = new Intent();
                intent.putExtra(DOWNLOADABLE, mDownloadable);
                if (mRelease != null) {
                    intent.putExtra(RELEASE, mRelease);
                }
                // pos indexes mPackages, the same list the adapter shows, so the id matches the
                // tapped row even after HD filtering.
                intent.putExtra(PACKAGE_ID, mPackages.get(pos).getSdiId());
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                // The state-loss variant lets the dismissal go through even if the host's state
                // has already been saved.
                dismissAllowingStateLoss();
            }
        });

    }

    @Override
    public void onResume() {
        // Get existing layout params for the window
        ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
        // Assign window properties to fill the parent
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        // The full width is applied on every resume so the dialog spans the screen. The cast holds
        // because a window's attributes are WindowManager.LayoutParams.
        getDialog().getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);

        if (SDIApplication.isDebugging()) {
            Log.d("Select Formats Dialog", "onResume");
        }

        super.onResume();

    }

    /**
     * Binds each SDIPackage to a select_package_row through a RowWrapper that holds the row's two
     * text views.
     */
    static class PackageAdapter extends JSACustomArrayAdapter<SDIPackage, PackageAdapter.RowWrapper> {

        public PackageAdapter(final Context context, final List<? extends SDIPackage> objects) {
            super(RowWrapper.class, context, R.layout.select_package_row, objects);
        }

        @Override
        protected void updateRow(final RowWrapper row, final SDIPackage object) {
            row.priceTextView.setText(object.getPrice().getFormattedDisplayPrice());

            String description = object.getDescription();
            // A null or empty description shows the literal "Standard".
            row.descriptionTextView.setText(TextUtils.isEmpty(description) ? "Standard" : description);
        }

        static class RowWrapper extends JSACustomRowWrapper {
            public TextView priceTextView;
            public TextView descriptionTextView;

            public RowWrapper(Context context, View row) {
                super(context, row);
                // Each field is looked up by id in the row only if it is still null after the
                // superclass constructor has run.
                if (priceTextView == null) {
                    priceTextView = (TextView) row.findViewById(R.id.price_textview);
                }
                if (descriptionTextView == null) {
                    descriptionTextView = (TextView) row.findViewById(R.id.format_description_textview);
                }
            }
        }
    }

}
