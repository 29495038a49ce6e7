package com.evvonia.messangi.android.sdk.push;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.evvonia.messangi.android.sdk.MessangiInstanceId;
import com.evvonia.messangi.android.sdk.commons.MessangiLog;

/**
 * The callback for Token changes in Firebase Cloud Messaging service
 */
public class FcmTokenListenerService extends FirebaseInstanceIdService {

    private static final String TAG = "FcmTokenListenerService";

    /**
     * Callback to receive Firebase Cloud Messaging FCM token refresh notifications
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // The token goes to setPushToken as returned, without a null or empty check, so every
        // refresh overwrites the stored value.
        MessangiLog.debug("FCM Registration Token: " + refreshedToken);
        // If you want to send messages to this application instance or
        // manage this apps subscriptions on the server side, send the
        // Instance ID token to your app server.
        MessangiInstanceId.getInstance().setPushToken(refreshedToken);

    }

}
