/*
 * Mirrors the phone's call state into the application model. startListening registers a new
 * call-state listener and returns it. The caller must keep that instance and later pass it to
 * stopListening, which re-registers it with LISTEN_NONE to stop updates.
 */
package uk.co.braratra.android.library.util;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import uk.co.braratra.android.library.SDIApplication;

public class SDITelephoneStateUtil {


    public static PhoneStateListener startListening(Context context) {
        // Each call creates a separate listener, so calling twice without stopping leaves two
        // registered.
        PhoneStateListener phoneListener = new SimplePhoneStateListener();
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        manager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        return phoneListener;
    }


    public static void stopListening(Context context, PhoneStateListener listener) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        manager.listen(listener, PhoneStateListener.LISTEN_NONE);
    }


    private static class SimplePhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            SDIApplication.getModel().setCallState(state);
        }
    }


}
