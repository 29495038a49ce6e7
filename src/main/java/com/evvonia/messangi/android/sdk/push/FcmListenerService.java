package com.evvonia.messangi.android.sdk.push;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.evvonia.messangi.android.sdk.MessangiEventManager;

/**
 * The callback for message events coming from Firebase Cloud Messaging service to the application
 */
public class FcmListenerService extends FirebaseMessagingService {

    private static final String TAG = "FcmListenerService";

    /**
     * Callback to received notifications from Firebase and forward them to the {@link MessangiEventManager}
     *
     * @param remoteMessage The Firebase Cloud Messaging FCM {@link RemoteMessage}
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Every message takes exactly one path: only data carrying content, type and clientId with
        // a listed type becomes an event, and everything else is passed on as an external push.
        if (isMessangiEvent(remoteMessage)){
            MessangiEventManager.onEventReceived(getApplicationContext(), new FirebaseEvent(remoteMessage));
        } else {
            MessangiPushManager.getInstance().notifyExternalPushArrive(remoteMessage);
        }
    }


    /**
     * Check whether the {@link RemoteMessage} coming from the Firebase Cloud Messaging FCM is a Messangi {@link com.evvonia.messangi.android.sdk.entities.MessangiEvent}
     *
     * @param remoteMessage The Firebase Cloud Messaging FCM {@link RemoteMessage}
     *
     * @return whether the {@link RemoteMessage} coming from the Firebase Cloud Messaging FCM is a Messangi {@link com.evvonia.messangi.android.sdk.entities.MessangiEvent}
     */
    private boolean isMessangiEvent(RemoteMessage remoteMessage){

        String eventContent = remoteMessage.getData().get("content");
        String eventType = remoteMessage.getData().get("type");
        String clientId = remoteMessage.getData().get("clientId");

        //check if is a Messangi event
        boolean isMessangiEvent = clientId != null && eventType != null && eventContent != null;

        if (isMessangiEvent){
            // The null check above guards this switch, because switching on a null String throws
            // NullPointerException.
            switch (eventType) {
                case "GEOFENCE":
                case "BEACON":
                case "TXT_MSG":
                case "CRT_REGION":
                case "UPDT_REGION":
                case "DLT_REGION":
                case "CRT_BEACON":
                case "UPDT_BEACON":
                case "DLT_BEACON":
                case "GET_LOC":
                case "GEO_LOC":
                case "GEO_PUSH":
                // Both spellings are accepted as the same event type.
                case "GEOPUSH":
                case "TRACK_USER":
                    break;
                // An unknown type is not dropped: returning false sends the message to the
                // external push path in onMessageReceived.
                default:
                    Log.w(TAG, "You are getting a invalid MessageType ("+eventType+"), please check your Library version and contact with our Support Team");
                    isMessangiEvent = false;
                    break;
            }

        }

        return isMessangiEvent;
    }

}
