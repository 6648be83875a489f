/*
 * Completes the purchase of a whole release from a prepared SDIBasket and updates the app once the
 * shop answers. The constructor copies the fragment, release id, title and release date out of the
 * basket. onPreExecute shows a progress dialog, doInBackground passes the basket to
 * SDIShopHelper.makePurchase, and onPostExecute acts on its result. A zero result starts the
 * locker update service for the release and broadcasts COMPLETED_RELEASE_PURCHASE. A non-zero
 * result is shown as a toast and, when it reports no valid cards, opens the payment-option screen.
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

public class SDIPurchaseReleaseAsyncTask extends AsyncTask< Object, Void, Integer >
{
    ProgressDialog purchasingReleaseDialog = null;
    /**
     * Defaults to -1 but is overwritten from the basket in the constructor.
     */
    long releaseSdiId = -1;
    Fragment mFragment = null;
    String releaseDate = null;
    String title = null;
    SDIBasket basket = null;

    public static final String COMPLETED_RELEASE_PURCHASE = "uk.co.braratra.android.library.shop.COMPLETED_RELEASE_PURCHASE";

    public SDIPurchaseReleaseAsyncTask( SDIBasket basket )
    {
        super();
        this.basket = basket;
        mFragment = basket.getFragment();
        releaseSdiId = basket.getReleaseSdiId();
        title = basket.getTitle();
        releaseDate = basket.getReleaseDate();
    }

    @Override
    protected Integer doInBackground( Object... params )
    {
        Thread.currentThread().setName( "SDIPurchaseReleaseAsyncTask" );
        // The result is 0 on success or a string resource id describing the failure, which
        // onPostExecute shows directly in a toast.
        return SDIShopHelper.makePurchase( basket );
    }

    @Override
    protected void onPostExecute( Integer result )
    {
        // Returns before touching the dialog when the fragment is detached, since every following
        // step needs its activity.
        if( mFragment.getActivity() == null || !mFragment.isAdded() )
            return;
        if( !mFragment.getActivity().isFinishing() && purchasingReleaseDialog != null )
            purchasingReleaseDialog.dismiss();

        if( result != 0 ) {
            Toast.makeText( mFragment.getActivity(), result, Toast.LENGTH_LONG ).show();
            if( result == R.string.no_valid_cards ) {
                Intent i = new Intent( mFragment.getActivity(), SDIShopVoucherOrAddCreditCardActivity.class );
                // -1 as the track id marks this as a whole-release purchase; the completion
                // broadcast uses the same marker.
                i.putExtra( "EXTRA_TRACK_SDIID", -1L );
                i.putExtra( "EXTRA_RELEASE_SDIID", releaseSdiId );

                mFragment.startActivityForResult( i, 107 );
            }
        }
        else {
            // Only the release id is added here, whereas the track task also adds a track id.
            Intent i = new Intent( SDIApplication.getApplication().getApplicationContext(), SDILockerUpdateService.class );
            i.putExtra( "uk.co.braratra.android.library.service.UPDATE_TYPE", "uk.co.braratra.android.library.service.UPDATE_TYPE_LOCKER" );
            i.putExtra( "uk.co.braratra.android.library.service.UPDATE_EXTRA_RELEASE_SDIID", releaseSdiId );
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

                // Parses the release date as a date, 'T', a time and an RFC 822 offset such as
                // +0100; on ParseException the unparsed string is appended, so the pre-order toast
                // still shows something.
                SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ssZ" );
                try {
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
            // Started for both current releases and pre-orders, as in the track task.
            SDIApplication.getApplication().getApplicationContext().startService( i );

            //notify the release/locker page
            Intent pri = new Intent( COMPLETED_RELEASE_PURCHASE );
            pri.putExtra( "EXTRA_TRACK_SDIID", -1L );
            pri.putExtra( "EXTRA_RELEASE_SDIID", releaseSdiId );
            pri.putExtra( "EXTRA_TITLE", title );
            // Sent with the activity's own sendBroadcast rather than JSABroadcastSender, which the
            // voucher task uses.
            mFragment.getActivity().sendBroadcast( pri );
        }
        super.onPostExecute( result );
    }

    @Override
    protected void onPreExecute()
    {
        // The dialog is created only while the activity is live; if the activity was finishing,
        // purchasingReleaseDialog stays null and onPostExecute skips the dismiss.
        if( !mFragment.getActivity().isFinishing() )
            purchasingReleaseDialog = ProgressDialog.show( mFragment.getActivity(), "",
                    mFragment.getActivity().getString( R.string.purchasing_album ), true );

        super.onPreExecute();
    }
}
