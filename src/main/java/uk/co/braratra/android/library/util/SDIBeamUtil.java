/*
 * Packs an object into an NFC Beam message and registers it for push on a fragment's activity.
 * configureBeam checks the platform level and the NFC adapter, then starts a background task. The
 * task serializes the object with the application's object mapper into a MIME record followed by
 * an application record. Back on the main thread, it pushes the message only if the fragment is
 * still attached and its activity is not finishing.
 */
package uk.co.braratra.android.library.util;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import java.nio.charset.Charset;

import nz.co.meldavia.android.util.JSADeviceUtil;

import uk.co.braratra.android.library.SDIApplication;

public class SDIBeamUtil {

	public static NdefMessage createNdefMessage(Object pObject) {
		try {
			return createNdefMessage(SDIApplication.getObjectMapper().writeValueAsString(pObject));
		}
		catch(Exception ex) {
			// Any serialization failure yields null, which the task's onPostExecute treats as
			// nothing to push.
			return null;
		}
	}

	public static NdefMessage createNdefMessage(String pMessage) {
		// The application record after the MIME record makes a receiving Android device hand the
		// message to that package.
		return new NdefMessage(new NdefRecord[] {
				createMimeRecord("application/uk.co.braratra.android.playlistbeam", pMessage.getBytes()),
				NdefRecord.createApplicationRecord("uk.co.braratra.android")
		});
	}

	public static NdefRecord createMimeRecord(String mimeType, byte[] payload) {
		byte[] mimeBytes = mimeType.getBytes(Charset.forName("US-ASCII"));
		// The payload is stored as given and the record id is left empty.
		return new NdefRecord(NdefRecord.TNF_MIME_MEDIA, mimeBytes, new byte[0], payload);
	}

	public static void configureBeam(Fragment pFragment, Object pContent) {

		// Check if API is Ice Cream Sandwich +.
		if(!JSADeviceUtil.isIceCreamSandwich()) return;

		// Checking for support.
		NfcAdapter lNfcAdapter = NfcAdapter.getDefaultAdapter(SDIApplication.getApplication().getApplicationContext());
		if(lNfcAdapter == null) return;

		// Build and push the message in the background.
		new CreateBeamMessageAsyncTask(pFragment, pContent, lNfcAdapter).execute();
	}

	private static class CreateBeamMessageAsyncTask extends AsyncTask<Void, Void, NdefMessage> {

		private final Fragment 		mFragment;
		private final Object 		mContent;
		private final NfcAdapter 	mNfcAdapter;

		public CreateBeamMessageAsyncTask(Fragment pFragment, Object pContent, NfcAdapter pNfcAdapter) {
			mFragment 	= pFragment;
			mContent 	= pContent;
			mNfcAdapter = pNfcAdapter;
		}

		@Override
		protected NdefMessage doInBackground(Void... params) {
			// Runs off the main thread, so serializing a large object does not block the UI.
			return createNdefMessage(mContent);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(NdefMessage pNdefMessage) {
			super.onPostExecute(pNdefMessage);

			if(!mFragment.isAdded() || mFragment.getActivity().isFinishing() || pNdefMessage == null) return;

			// Push NDEF message.
			mNfcAdapter.setNdefPushMessage(pNdefMessage, mFragment.getActivity(), mFragment.getActivity());
		}
	}

}
