/*
 * Receives Firebase Cloud Messaging pushes delivered to the app and forwards each one, wrapped as
 * a FirebaseEvent, to MessangiEventManager.
 */
package com.evvonia.messangi.android.sdk.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.evvonia.messangi.android.sdk.MessangiEventManager;

public class FcmListenerService extends FirebaseMessagingService {

    private static final String TAG = "FcmListenerService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The application context is passed instead of the service itself, so no reference to this
        // service is handed on.
        MessangiEventManager.onEventReceived(getApplicationContext(),
                                             new FirebaseEvent(remoteMessage));
    }
}
