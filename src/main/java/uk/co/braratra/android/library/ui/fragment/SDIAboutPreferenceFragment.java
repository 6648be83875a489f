/*
 * Builds the About settings screen from an XML resource. It shows the app version, opens a
 * licenses dialog, opens a terms page whose address depends on the current shop id, and opens or
 * removes a privacy policy entry depending on the runtime config. The injected model and config
 * are read inside onCreate and its click handlers, so injection from the host activity must happen
 * before that code runs.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.Html;

import com.afollestad.materialdialogs.MaterialDialog;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.util.SDIServerUtil;
import uk.co.braratra.android.library.util.SDIUiShopUtil;

public class SDIAboutPreferenceFragment extends PreferenceFragment implements JSAOnEventListener<JSAPropertyChangeEvent>
{
    @Inject SDIApplicationModel  mModel;
    @Inject SDIRuntimeConfig     mRuntimeConfig;

    @Override
    public void onAttach(final Activity activity)
    {
        super.onAttach(activity);
        // Injection runs here with the activity just received, so both fields are set once the
        // fragment is attached.
        JDHInjectUtil.inject(activity, this);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Injection runs again before the code below reads mRuntimeConfig directly and mModel
        // inside a click handler.
        JDHInjectUtil.inject(getActivity(), this);
        // The preferences must be inflated before the findPreference calls below; a key missing
        // from the XML would give null and make those calls throw.
        addPreferencesFromResource(R.xml.about_preferences);

        //version number
        findPreference("about_app_version_preference").setSummary("v" + SDIServerUtil.getApplicationVersion(getActivity()) + " release");

        //open source licenses
        findPreference("open_source_licenses_preference").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A new dialog is built on every click, with the HTML in the string resource
                // rendered as styled text.
                MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
                builder.title(R.string.open_source_licenses);
                builder.content(Html.fromHtml(getString(R.string.open_source_licenses_content)));
                MaterialDialog dialog = builder.build();
                dialog.show();
                // Returning true tells the preference framework that the click was handled.
                return true;
            }
        });

        //terms and conditions
        findPreference("terms_and_conditions_preference").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                // The shop id is read when the entry is clicked, not in onCreate, so a shop change
                // made after the screen opened is reflected in the link.
                String shopId = mModel.getPreferencesModel().getShopId();
                String url = SDIUiShopUtil.getCountryTermsAndConditionsUrl(getActivity(), shopId);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
        });

        //privacy policy
        Preference privacyPreference = findPreference("privacy_policy_preference");
        // The config is checked only once, when the screen is created; a later change has no
        // effect until the fragment is recreated.
        if (mRuntimeConfig.isPrivacyPolicyShown()) {
            privacyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    String privacyUrl = getString(R.string._privacy_url);
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl)));
                    return true;
                }
            });
        } else {
            // When the policy is not shown, the entry is taken off the screen instead of being
            // left without a click handler.
            getPreferenceScreen().removePreference(privacyPreference);
        }
    }

    @Override
    public void onEvent(final JSAPropertyChangeEvent event)
    {

    }
}
