/*
 * Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (Play services GCM), which no registry serves
 * here. There is no GCM service to reach, so register() does its small work here: it hands out a registration
 * id for this app and the senders, and the same id again on each later call, as the service does until the
 * app unregisters (which the app never does).
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static GoogleCloudMessaging sInstance;

    private final String mPackageName;
    private final Map<String, String> mRegistrationIds = new HashMap<>();

    private GoogleCloudMessaging(String packageName) {
        mPackageName = packageName;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging(context.getPackageName());
        }
        return sInstance;
    }

    /** The app's registration id for the senders: made once, from the app and senders and a random part. */
    public synchronized String register(String... senderIds) throws IOException {
        // No IOException is ever thrown and any thread may call, while the real register blocks on
        // the GCM service and throws IOException when it is unreachable; ids live only in this
        // object, so a restarted process gets a new random one.
        String senders = TextUtils.join(",", senderIds);
        String id = mRegistrationIds.get(senders);
        if (id == null) {
            id = Long.toHexString(new SecureRandom().nextLong() & Long.MAX_VALUE) + ":" + mPackageName + ":" + senders;
            mRegistrationIds.put(senders, id);
        }
        return id;
    }

    public String getMessageType(Intent intent) {
        if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            return null;
        }
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
