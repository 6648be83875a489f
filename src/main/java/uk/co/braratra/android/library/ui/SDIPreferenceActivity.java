/*
 * Hosts the preference screen and carries country selection between the preference fragment and a
 * dialog. When the fragment asks for a country, the activity shows a select-country dialog under a
 * fixed tag. The code and name the dialog returns are then forwarded to the preference fragment
 * found in `onCreate`. Static helpers start the screen plainly, with a preference key to scroll
 * to, or for a result from an activity or a support fragment.
 */
package uk.co.braratra.android.library.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.ui.fragment.SDIPreferenceFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDISelectCountryDialogFragment;
import uk.co.braratra.android.library.util.SDIActivityUtil;

public class SDIPreferenceActivity extends SDIBaseActivity
    implements SDISelectCountryDialogFragment.FragmentListener, SDIPreferenceFragment.FragmentListener {
    /**
     * The same tag is used to show the dialog and to find it again after the activity is
     * recreated.
     */
    private static final String SELECT_COUNTRY_DIALOG_FRAGMENT_TAG = "select_country_dialog_fragment_tag";

    private SDIPreferenceFragment mPreferenceFragment;
    private SDISelectCountryDialogFragment mSelectCountryDialogFragment;

    public static void startActivity(Activity activity) {
        // Passing null means no scroll extra is added to the intent.
        startActivity(activity, null);
    }

    public static void startActivity(Activity activity, String scrollToPreference) {
        // A null activity is rejected up front with `IllegalArgumentException`; the same check
        // guards the other starters.
        if (activity == null) {
            throw new IllegalArgumentException();
        }

        final Intent intent = new Intent();
        intent.setComponent(new ComponentName(activity, SDIPreferenceActivity.class));
        if (scrollToPreference != null) {
            // The extra is added only when a key is given, so callers without one send an intent
            // with no scroll extra at all.
            intent.putExtra("scroll_to_preference", scrollToPreference);
        }
        activity.startActivity(intent);
    }

    public static void startActivityForResult(Activity activity, int requestCode) {
        if (activity == null) {
            throw new IllegalArgumentException();
        }

        activity.startActivityForResult(new Intent(activity, SDIPreferenceActivity.class), requestCode);
    }

    public static void startActivityForResult(Fragment fragment, int requestCode) {
        if (fragment == null) {
            throw new IllegalArgumentException();
        }

        // The intent targets the fragment's host activity, but the fragment itself starts it, so
        // the result comes back to the fragment.
        fragment.startActivityForResult(new Intent(fragment.getActivity(), SDIPreferenceActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SDIActivityUtil.setTaskDescription(this);

        // After recreation the support fragment manager restores a dialog that was open, and this
        // lookup re-binds the field to it.
        if (savedInstanceState != null) {
            mSelectCountryDialogFragment = (SDISelectCountryDialogFragment) getSupportFragmentManager()
                .findFragmentByTag(SELECT_COUNTRY_DIALOG_FRAGMENT_TAG);
        }

        // The preference fragment is found through the platform fragment manager, while the dialog
        // uses the support manager, and this lookup runs on every creation so `onCountrySelected`
        // has a target.
        mPreferenceFragment = (SDIPreferenceFragment) getFragmentManager().findFragmentById(R.id.fragment);
    }

    @Override
    public void onSelectCountry() {
        // A fresh dialog instance is created on each request and replaces any earlier reference.
        mSelectCountryDialogFragment = SDISelectCountryDialogFragment.newInstance();
        mSelectCountryDialogFragment.show(getSupportFragmentManager(), SELECT_COUNTRY_DIALOG_FRAGMENT_TAG);
    }

    @Override
    public void onCountrySelected(String countryCode, String countryName) {
        // Relies on `mPreferenceFragment` having been found in `onCreate`.
        mPreferenceFragment.onCountrySelected(countryCode, countryName);
    }

    @Override
    protected int getContentViewLayoutId() {
        return R.layout.preference_activity;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Returning false keeps the options menu from being displayed on this screen.
        return false;
    }
}
