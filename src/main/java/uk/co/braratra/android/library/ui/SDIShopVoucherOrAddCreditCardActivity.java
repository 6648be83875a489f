package uk.co.braratra.android.library.ui;

import android.os.Bundle;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;

/**
 * Lets a user without a saved card add one or use a voucher before buying. The fragment is
 * declared in the layout, reads the purchase extras from the intent and sets the result.
 */
public class SDIShopVoucherOrAddCreditCardActivity extends SDIBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected int getContentViewLayoutId() {
        return R.layout.shop_voucher_or_add_creditcard_layout;
    }
}
