/*
 * Shows a shop welcome message whose text names the country of the stored shop id, and reports
 * taps on its OK button to the hosting activity. The layout is inflated in onCreateView.
 * onActivityCreated then finds the views, builds the text and wires the button, so it relies on
 * that view already existing. The activity receives events only if it implements FragmentListener.
 */
package uk.co.braratra.android.library.ui.xlarge.shop;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;

public class SDIShopWelcomeXLargeFragment extends SherlockFragment {


    private TextView messageTextView;
    private Button okButton;
    /**
     * Set only when the hosting activity implements FragmentListener. Otherwise it stays null and
     * OK taps are ignored.
     */
    private FragmentListener listener;


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.shop_welcome_fragment, parent, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // get listener
        if (getActivity() instanceof FragmentListener) {
            this.listener = (FragmentListener) getActivity();
        }

        // cache references
        this.messageTextView = (TextView) getView().findViewById(R.id.message_textview);
        this.okButton = (Button) getView().findViewById(R.id.ok_button);


        // construct text to display
        String introTextTemplate = getString(R.string.shop_introduction);
        String appName = getString(R.string.app_name);
        String shopIdForCountry = SDIApplication.getApplicationModel().getPreferencesModel().getShopId();
        // Defaults to 0, so a shop id not found in country_shop_id_values shows the first entry of
        // country_array. If the id appears more than once, the loop keeps the last match.
        int index = 0;
        for (int i = 0; i < getResources().getStringArray(R.array.country_shop_id_values).length; i++) {
            if (getResources().getStringArray(R.array.country_shop_id_values)[i].equals(shopIdForCountry)) index = i;
        }
        // Assumes country_array is parallel to country_shop_id_values and at least as long. For
        // example, a match at index 2 shows the third country name.
        String countryName = getResources().getStringArray(R.array.country_array)[index];
        // insert the country name after the app name, if the app name is present
        String renderedIntroText = introTextTemplate.contains(appName)
                ? introTextTemplate.replaceFirst(appName, appName + " " + countryName)
                : introTextTemplate;
        this.messageTextView.setText(renderedIntroText);



        // wire up events
        this.okButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (SDIShopWelcomeXLargeFragment.this.listener != null) {
                    SDIShopWelcomeXLargeFragment.this.listener.onOkClicked();
                }
            }
        });
    }



    /**
     * Defines events for this fragment.
     */
    public interface FragmentListener {

        /**
         * "Ok!" button clicked.
         */
        void onOkClicked();

    }



}
