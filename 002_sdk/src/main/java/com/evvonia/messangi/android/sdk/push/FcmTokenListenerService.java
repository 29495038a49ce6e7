/*
 * Handles Firebase token refreshes by reading the current registration token, writing it to the
 * debug log and storing it in the MessangiInstanceId singleton.
 */
package com.evvonia.messangi.android.sdk.push;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.evvonia.messangi.android.sdk.MessangiInstanceId;
import com.evvonia.messangi.android.sdk.commons.Util;

public class FcmTokenListenerService extends FirebaseInstanceIdService {

    private static final String TAG = "FcmTokenListenerService";

    @Override
    public void onTokenRefresh() {
        // Firebase may return null here if no token has been issued yet, and the value is passed
        // on as it is.
        String pushToken = FirebaseInstanceId.getInstance().getToken();
        Util.debug("FCM Registration Token: " + pushToken);
        MessangiInstanceId.getInstance().setPushToken(pushToken);
    }

}
