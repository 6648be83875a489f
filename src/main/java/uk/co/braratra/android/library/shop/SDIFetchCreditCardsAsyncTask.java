/*
 * Checks the user's payment cards with the shop in the background and then opens the next purchase
 * screen. doInBackground calls SDIShopHelper.fetchUserCardsFromShop, which returns 0 or a string
 * resource id. onPostExecute then counts the valid cards in the local database and opens either
 * the purchase confirmation screen or the voucher-or-add-card screen, passing the same purchase
 * details to both. The progress dialog and the running flag are shared state that callers can
 * drive through showDialog, dismissDialog and isRunning.
 */
package uk.co.braratra.android.library.shop;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.eo.SDIBasket;
import uk.co.braratra.android.library.ui.SDIShopPurchaseConfirmationActivity;
import uk.co.braratra.android.library.ui.SDIShopVoucherOrAddCreditCardActivity;

public class SDIFetchCreditCardsAsyncTask extends AsyncTask< Void, Void, Integer >
{
    ProgressDialog checkingCardsProgressDialog = null;
    Long trackSdiId = null;
    Long releaseSdiId = null;
    Fragment mFragment = null;
    String title = null;
    String trackVersion = null;
    String artistName = null;
    String coverUrl = null;
    String formattedPrice = null;
    String releaseDate = null;
    SDIBasket basket = null;
    /**
     * True from construction until onPostExecute starts; onPreExecute sets it again only when it
     * shows the dialog.
     */
    boolean running = true;

    public SDIFetchCreditCardsAsyncTask( Fragment fragment, Long releaseSdiId, Long trackSdiId, String title,
            String trackVersion, String artistName, String formattedPrice, String coverUrl, String releaseDate )
    {
        super();
        mFragment = fragment;
        this.releaseSdiId = releaseSdiId;
        this.trackSdiId = trackSdiId;
        this.title = title;
        this.trackVersion = trackVersion;
        this.formattedPrice = formattedPrice;
        this.artistName = artistName;
        this.coverUrl = coverUrl;
        this.releaseDate = releaseDate;
    }

    @Override
    protected Integer doInBackground( Void... params )
    {
        Thread.currentThread().setName( "SDIFetchCreditCardsAsyncTask" );
        return SDIShopHelper.fetchUserCardsFromShop( mFragment.getActivity() );
    }

    @Override
    protected void onPostExecute( Integer result )
    {
        // Cleared before the early return, so isRunning reports false even when the fragment has
        // been detached and nothing else happens.
        running = false;
        if( mFragment.getActivity() == null || !mFragment.isAdded() )
            return;
        if( !mFragment.getActivity().isFinishing() ) {
            if( checkingCardsProgressDialog != null ) {

                checkingCardsProgressDialog.dismiss();
            }
        }
        // A non-zero result is a string resource id shown as the error. With 0, the card count
        // comes from the database rather than from the result, so a successful fetch with no valid
        // cards still takes the add-card path.
        if( result != 0 )
            Toast.makeText( mFragment.getActivity(), result, Toast.LENGTH_SHORT ).show();
        else if( SDIShopHelper.getNumberOfValidCardsFromDatabase( mFragment.getActivity() ) > 0 ) {
            Intent i = new Intent( mFragment.getActivity(), SDIShopPurchaseConfirmationActivity.class );
            i.putExtra( "EXTRA_PURCHASE_ARTIST", artistName );
            i.putExtra( "EXTRA_PURCHASE_FORMATTED_PRICE", formattedPrice );
            i.putExtra( "EXTRA_PURCHASE_TITLE", title );
            i.putExtra( "EXTRA_PURCHASE_TRACKVERSION", trackVersion );
            i.putExtra( "EXTRA_RELEASE_COVER_URL", coverUrl );
            i.putExtra( "EXTRA_RELEASE_PURCHASE_DATE", releaseDate );

            i.putExtra( "EXTRA_RELEASE_SDIID", releaseSdiId );
            i.putExtra( "EXTRA_TRACK_SDIID", trackSdiId );
            // 103 is the request code for the confirmation screen; the voucher-or-card branch
            // below uses 107.
            mFragment.startActivityForResult( i, 103 );
        }
        else {
            Intent i = new Intent( mFragment.getActivity(), SDIShopVoucherOrAddCreditCardActivity.class );
            i.putExtra( "EXTRA_PURCHASE_ARTIST", artistName );
            i.putExtra( "EXTRA_PURCHASE_FORMATTED_PRICE", formattedPrice );
            i.putExtra( "EXTRA_PURCHASE_TITLE", title );
            i.putExtra( "EXTRA_PURCHASE_TRACKVERSION", trackVersion );
            i.putExtra( "EXTRA_RELEASE_COVER_URL", coverUrl );
            i.putExtra( "EXTRA_RELEASE_PURCHASE_DATE", releaseDate );

            i.putExtra( "EXTRA_TRACK_SDIID", trackSdiId );
            i.putExtra( "EXTRA_RELEASE_SDIID", releaseSdiId );
            mFragment.startActivityForResult( i, 107 );
            Toast.makeText( mFragment.getActivity(), "Payment Option Required", Toast.LENGTH_SHORT ).show();
        }

        super.onPostExecute( result );
    }

    @Override
    protected void onPreExecute()
    {
        if( !mFragment.getActivity().isFinishing() ) {
            showDialog();
            running = true;
        }
        super.onPreExecute();
    }
    
    public void showDialog()
    {
        // Reuses an existing dialog so repeated calls do not stack new ones; otherwise it builds
        // an indeterminate dialog with an empty title.
        if(checkingCardsProgressDialog!=null)
        checkingCardsProgressDialog.show();
        else
            checkingCardsProgressDialog = ProgressDialog.show( mFragment.getActivity(), "", mFragment.getActivity().getString( R.string.checking_your_details ), true );        
    }
    
    public void dismissDialog(){
        if(checkingCardsProgressDialog!=null){
            checkingCardsProgressDialog.dismiss();
            // Nulling the field makes the next showDialog build a fresh dialog against the
            // fragment's current activity instead of reshowing the old one.
            checkingCardsProgressDialog=null;
        }
    }
    
    public boolean isRunning(){
        return running;
    }
}
