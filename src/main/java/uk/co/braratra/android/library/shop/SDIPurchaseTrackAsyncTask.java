/*
 * Completes the purchase of a single track from a prepared SDIBasket. The constructor copies the
 * fragment, release and track ids, title, version, release date and price out of the basket.
 * onPreExecute picks a dialog message from the price, doInBackground passes the basket to
 * SDIShopHelper.makePurchase, and onPostExecute acts on the integer it returns. On success it
 * starts the locker update service for the track, queuing a download unless the release date is
 * still ahead, and broadcasts COMPLETED_TRACK_PURCHASE. On failure it shows the error and may open
 * the payment-option screen.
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

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIBasket;
import uk.co.braratra.android.library.service.SDILockerUpdateService;
import uk.co.braratra.android.library.ui.SDIShopVoucherOrAddCreditCardActivity;

public class SDIPurchaseTrackAsyncTask extends AsyncTask< Void, Void, Integer >
{
    ProgressDialog PurchasingTrackDialog = null;
    Long releaseSdiId = null;
    Long trackSdiId = null;
    Fragment mFragment = null;
    String releaseDate = null;
    String title = null;
    String trackVersion = null;
    String price = null;
    /**
     * Kept whole because makePurchase takes the basket itself; the other fields are copies used
     * for the dialog, toasts and intents.
     */
    SDIBasket basket = null;

    /**
     * Action of the broadcast sent after a successful purchase, carrying the track id, release id,
     * title and version.
     */
    public static final String COMPLETED_TRACK_PURCHASE = "uk.co.braratra.android.library.shop.COMPLETED_TRACK_PURCHASE";

    public SDIPurchaseTrackAsyncTask( SDIBasket basket )
    {
        super();
        
        this.basket=basket;
        mFragment = basket.getFragment();
        releaseSdiId = basket.getReleaseSdiId();
        trackSdiId = basket.getTrackSdiId();
        title = basket.getTitle();
        trackVersion = basket.getTrackVersion();
        releaseDate = basket.getReleaseDate();
        price = basket.getPrice();
    }
    
    @Override
    protected Integer doInBackground( Void... params )
    {
        Thread.currentThread().setName( "SDIPurchaseTrackAsyncTask" );
        // Returns 0 on success or a string resource id, which onPostExecute both toasts and
        // compares against no_valid_cards.
        return SDIShopHelper.makePurchase( basket );
    }

    @Override
    protected void onPostExecute( Integer result )
    {
        if( mFragment.getActivity() == null || !mFragment.isAdded() )
            return;
        // The dialog is null if the activity was finishing during onPreExecute, hence the null
        // check.
        if( !mFragment.getActivity().isFinishing() && PurchasingTrackDialog != null )
            PurchasingTrackDialog.dismiss();

        if( result != 0 ) {
            Toast.makeText( mFragment.getActivity(), result, Toast.LENGTH_LONG ).show();
            // Only the no-valid-cards failure leads anywhere beyond the toast: it opens the
            // voucher-or-add-card screen with request code 107, as the other shop tasks do.
            if( result == R.string.no_valid_cards ) {
                Intent i = new Intent( mFragment.getActivity(), SDIShopVoucherOrAddCreditCardActivity.class );
                i.putExtra( "EXTRA_TRACK_SDIID", trackSdiId );
                i.putExtra( "EXTRA_RELEASE_SDIID", releaseSdiId );

                mFragment.startActivityForResult( i, 107 );
            }
        }
        else {
            //update the locker, then notify the release page
            Intent i = new Intent( SDIApplication.getApplication().getApplicationContext(), SDILockerUpdateService.class );
            i.putExtra( "uk.co.braratra.android.library.service.UPDATE_TYPE", "uk.co.braratra.android.library.service.UPDATE_TYPE_LOCKER" );
            i.putExtra( "uk.co.braratra.android.library.service.UPDATE_EXTRA_RELEASE_SDIID", releaseSdiId );
            i.putExtra( "uk.co.braratra.android.library.service.UPDATE_EXTRA_TRACK_SDIID", trackSdiId );
            Toast.makeText( mFragment.getActivity(), R.string.purchase_complete, Toast.LENGTH_SHORT ).show();

            //only queue a download when the release is already out, otherwise tell the user it is a pre-order
            if( !SDIShopHelper.isReleaseDateInFuture( releaseDate ) ) {
                i.putExtra( "uk.co.braratra.android.library.service.UPDATE_EXTRA_DOWNLOAD_ON_COMPLETION", true );
                Toast.makeText( mFragment.getActivity(), R.string.queuing_download, Toast.LENGTH_SHORT ).show();
            }
            else {
                //generate the date friendly string
                StringBuffer sb = new StringBuffer();
                sb.append( mFragment.getActivity().getString( R.string.this_is_a_preorder_item ) ).append( " " );

                SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ssZ" );
                try {
                    // The date must match a date, 'T', a time and an RFC 822 offset such as +0100;
                    // anything else is appended unparsed and the stack trace printed, so a bad
                    // date does not stop the purchase flow.
                    Date date = sdf.parse( releaseDate );
                    java.text.DateFormat dtFormatter = DateFormat.getDateFormat( mFragment.getActivity() );
                    sb.append( dtFormatter.format( date ) );
                }
                catch( ParseException e ) {
                    sb.append( releaseDate );
                    e.printStackTrace();
                }
                Toast.makeText( mFragment.getActivity(), sb.toString(), Toast.LENGTH_LONG ).show();
            }
            // Started for both current tracks and pre-orders; only current ones download.
            SDIApplication.getApplication().getApplicationContext().startService( i );
            Intent pti = new Intent( COMPLETED_TRACK_PURCHASE );
            pti.putExtra( "EXTRA_TRACK_SDIID", trackSdiId );
            pti.putExtra( "EXTRA_RELEASE_SDIID", releaseSdiId );
            pti.putExtra( "EXTRA_TITLE", title );
            pti.putExtra( "EXTRA_TRACKVERSION", trackVersion );
            // Sent after the service start in both branches, so receivers get it whether or not a
            // download was queued.
            mFragment.getActivity().sendBroadcast( pti );
        }

        super.onPostExecute( result );
    }

    @Override
    protected void onPreExecute()
    {
        if( !mFragment.getActivity().isFinishing() ) {
            int msg = R.string.purchasing_track;
            try {

                // A price that parses to zero switches the message. "0.00" gives 0.0 and
                // adding_track, and "0.99" keeps purchasing_track. A null price keeps
                // purchasing_track, and so does one with a currency sign such as "£0", through the
                // swallowed NumberFormatException.
                if( price != null && 0.0 == Float.valueOf( price ) ) {
                    msg = R.string.adding_track;
                }

            }
            catch( NumberFormatException e ) {
            }
            PurchasingTrackDialog = ProgressDialog.show( mFragment.getActivity(), "", mFragment.getActivity().getString( msg ), true );
        }
        super.onPreExecute();
    }
}
