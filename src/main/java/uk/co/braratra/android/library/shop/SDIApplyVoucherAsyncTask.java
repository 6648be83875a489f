/*
 * Applies a voucher code to a track or release off the main thread, then acts on the UI thread on
 * the basket the shop returns. onPreExecute shows a progress dialog, doInBackground passes the
 * fragment, both ids and the code to SDIShopHelper.applyVoucher, and onPostExecute dismisses the
 * dialog and branches on the basket's error resource id. When the voucher leaves nothing to pay,
 * the purchase is finished here by starting the locker update service, and every successful basket
 * is also announced by a COMPLETED_ASYNC_APPLY_VOUCHER broadcast. On failure the error is toasted
 * and, for no valid cards, the payment-option screen opens.
 */
package uk.co.braratra.android.library.shop;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import nz.co.meldavia.android.broadcast.JSABroadcastSender;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIBasket;
import uk.co.braratra.android.library.service.SDILockerUpdateService;
import uk.co.braratra.android.library.ui.SDIShopVoucherOrAddCreditCardActivity;

public class SDIApplyVoucherAsyncTask extends AsyncTask< Void, Void, SDIBasket >
{
    /**
     * Replaced in onPreExecute unless the activity is finishing, so the dialog passed to the
     * constructor is dismissed only when no new one was shown.
     */
    ProgressDialog applyingVoucherDialog = null;
    Long releaseSdiId = null;
    Long trackSdiId = null;
    Fragment mFragment = null;
    String releaseDate = null;
    String title = null;
    String trackVersion = null;
    String price = null;
    String voucherCode = null;
    public static final String COMPLETED_ASYNC_APPLY_VOUCHER = "uk.co.braratra.android.library.shop.COMPLETED_APPLY_VOUCHER";

    public SDIApplyVoucherAsyncTask( Fragment fragment, Long releaseSdiId, Long trackSdiId, String title,
            String trackVersion, String releaseDate, String price, String voucherCode, ProgressDialog applyingVoucherDialog )
    {
        super();
        mFragment = fragment;
        this.releaseSdiId = releaseSdiId;
        this.trackSdiId = trackSdiId;
        this.title = title;
        this.trackVersion = trackVersion;
        this.releaseDate = releaseDate;
        this.price = price;
        this.voucherCode = voucherCode;
        this.applyingVoucherDialog = applyingVoucherDialog;
    }

    @Override
    protected SDIBasket doInBackground( Void... params )
    {
        Thread.currentThread().setName( "SDIApplyVoucherAsyncTask" );
        // The returned basket holds the outcome as a string resource id, with 0 for no error, and
        // also holds the ids that are copied into the broadcast.
        return SDIShopHelper.applyVoucher( mFragment, releaseSdiId, trackSdiId, voucherCode );
    }

    @Override
    protected void onPostExecute( SDIBasket basket )
    {
        int result = basket.getErrorResId();
        // Everything below, dismissing the dialog included, is skipped once the fragment has lost
        // its activity or the activity is finishing.
        if( mFragment.getActivity() != null && !mFragment.getActivity().isFinishing() ) {
            if( applyingVoucherDialog != null )
                applyingVoucherDialog.dismiss();

            // A zero error id with a missing basket id or item id still counts as a failure and is
            // reported below as problem_creating_basket.
            if( result == 0 && basket.getBasketId() != null && basket.getBasketItemId() != null ) {

                // A zero amount due completes the purchase here; otherwise nothing is bought and
                // only the broadcast reports the amount still due.
                if( basket.amountDueIsZero() ) {
                    //we have succeeded
                    Intent i = new Intent( SDIApplication.getApplication().getApplicationContext(), SDILockerUpdateService.class );
                    i.putExtra( "uk.co.braratra.android.library.service.UPDATE_TYPE", "uk.co.braratra.android.library.service.UPDATE_TYPE_LOCKER" );
                    i.putExtra( "uk.co.braratra.android.library.service.UPDATE_EXTRA_RELEASE_SDIID", releaseSdiId );
                    i.putExtra( "uk.co.braratra.android.library.service.UPDATE_EXTRA_TRACK_SDIID", trackSdiId );
                    Toast.makeText( mFragment.getActivity(), R.string.purchase_complete, Toast.LENGTH_SHORT ).show();

                    //handle pre-orders
                    if( !SDIShopHelper.isReleaseDateInFuture( releaseDate ) ) {
                        //add download up to the update service
                        i.putExtra( "uk.co.braratra.android.library.service.UPDATE_EXTRA_DOWNLOAD_ON_COMPLETION", true );
                        Toast.makeText( mFragment.getActivity(), R.string.queuing_download, Toast.LENGTH_SHORT ).show();
                    }
                    else {
                        StringBuffer sb = new StringBuffer();
                        sb.append( mFragment.getActivity().getString( R.string.this_is_a_preorder_item ) ).append( " " );

                        // The release date must be a date, 'T', a time and an RFC 822 offset such
                        // as +0100; any other shape throws ParseException and the raw string is
                        // shown instead.
                        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ssZ" );

                        try {
                            Date date = sdf.parse( releaseDate );
                            java.text.DateFormat dtFormatter = DateFormat.getDateFormat( mFragment.getActivity() );

                            sb.append( dtFormatter.format( date ) );
                        }
                        catch( ParseException e ) {
                            // we couldn't parse it, but just print the string and don't
                            // worry about it, it's not fatal.
                            sb.append( releaseDate );
                            e.printStackTrace();
                        }

                        Toast.makeText( mFragment.getActivity(), sb.toString(), Toast.LENGTH_LONG ).show();
                    }
                    // For a pre-order the intent lacks the download flag, so the locker update
                    // runs without queuing a download.
                    SDIApplication.getApplication().getApplicationContext().startService( i );
                }

                Intent pti = new Intent( COMPLETED_ASYNC_APPLY_VOUCHER );
                pti.putExtra( "EXTRA_TRACK_SDIID", trackSdiId );
                pti.putExtra( "EXTRA_RELEASE_SDIID", releaseSdiId );
                pti.putExtra( "EXTRA_TITLE", title );
                pti.putExtra( "EXTRA_TRACKVERSION", trackVersion );
                pti.putExtra( "EXTRA_BASKETID", basket.getBasketId() );
                pti.putExtra( "EXTRA_BASKETITEMID", basket.getBasketItemId() );
                // Sent with the formatted amount so a listener can tell a voucher that covered
                // everything from one that still leaves something to pay.
                pti.putExtra( "EXTRA_AMOUNT_DUE_IS_ZERO", basket.amountDueIsZero() );
                pti.putExtra( "EXTRA_PURCHASE_PRICE", basket.getFormattedAmountDue() );

                JSABroadcastSender.sendBroadcast( mFragment.getActivity(), pti );

            }
            else {
                // Zero here means the failure came from missing ids rather than from a reported
                // error, so a generic message replaces it before the toast.
                if( result == 0 )
                    result = R.string.problem_creating_basket;
                Toast.makeText( mFragment.getActivity(), result, Toast.LENGTH_LONG ).show();

                if( result == R.string.no_valid_cards ) {
                    Intent i = new Intent( mFragment.getActivity(), SDIShopVoucherOrAddCreditCardActivity.class );
                    i.putExtra( "EXTRA_TRACK_SDIID", trackSdiId );
                    i.putExtra( "EXTRA_RELEASE_SDIID", releaseSdiId );

                    // Request code 107 is also what the purchase tasks use to open this screen.
                    mFragment.startActivityForResult( i, 107 );
                }

            }
        }

        super.onPostExecute( basket );
    }

    @Override
    protected void onPreExecute()
    {
        if( !mFragment.getActivity().isFinishing() ) {
            //create loading window
            int msg = R.string.applying_voucher;
            applyingVoucherDialog = new ProgressDialog( mFragment.getActivity(), R.style.DarkProgressDialog );
            applyingVoucherDialog.setMessage( mFragment.getActivity().getString( msg ) );
            applyingVoucherDialog.show();
        }
        super.onPreExecute();
    }
}
