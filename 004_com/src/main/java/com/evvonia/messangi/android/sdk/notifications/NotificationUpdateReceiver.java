/*
 * Receives notification broadcasts and routes them to the controller of the workspace named in the
 * intent. It first requires an action, a "publicKey" extra and a subscribed workspace for that
 * key. Each missing piece is reported as a crash event to the default analytics, and the receiver
 * then returns. FETCH_MESSAGE parses the JSON extra and processes it, while both geo-push action
 * spellings fetch the message by location and announce it. Any other action is reported as a crash
 * event.
 */
package com.evvonia.messangi.android.sdk.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evvonia.messangi.android.sdk.MessangiApp;
import com.evvonia.messangi.android.sdk.Workspace;
import com.evvonia.messangi.android.sdk.analytics.MessangiAnalytics;
import com.evvonia.messangi.android.sdk.commons.Util;
import com.evvonia.messangi.android.sdk.entities.MessangiNotification;

import org.json.JSONException;

public class NotificationUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive( Context context, Intent intent) {

        // Validate the action and the workspace key of the intent
        if (intent.getAction() == null) {

            MessangiAnalytics analytics = MessangiAnalytics.getInstances();
            //Log Exception
            analytics.crashEvent( new NullPointerException("GeofenceUpdateReceiver: No Action Received") );

            return;
        }

        if (!intent.hasExtra("publicKey")) {

            MessangiAnalytics analytics = MessangiAnalytics.getInstances();
            //Log Exception
            analytics.crashEvent( new NullPointerException("GeofenceUpdateReceiver: No ClientId in Extras") );

            return;
        }

        String clientId = intent.getStringExtra("publicKey");
        MessangiApp app = MessangiApp.getInstance();
        // The key must match a workspace the app is subscribed to; an unknown key stops processing
        // here.
        Workspace ws = app.findSubscribedWorkspace( clientId );
        if( ws == null ){

            MessangiAnalytics analytics = MessangiAnalytics.getInstances();
            //Log Exception
            analytics.crashEvent( new Exception("GeofenceUpdateReceiver: ClientId: " + clientId + " not are register") );

            return;
        }

        // Obtained only after validation, so a controller is never created for an unknown key.
        NotificationController controller = NotificationController.getInstances( ws );

        switch ( intent.getAction() ) {

            case "com.evvonia.messangi.android.sdk.FETCH_MESSAGE": {

                String json = intent.getStringExtra("notification_json");
                try {
                    // The notification arrives whole in the intent, so no server request is made
                    // on this path.
                    MessangiNotification notification = MessangiNotification.fromJson( json );
                    controller.processNotifications( notification );
                } catch ( JSONException e ) {
                    Util.error( e.getLocalizedMessage(), e );
                    // Invalid JSON is logged and the notification is neither stored nor announced.
                    break;
                }
                break;
            }

            // Both action spellings are handled identically.
            case "com.evvonia.messangi.android.sdk.GEO_PUSH":
            case "com.evvonia.messangi.android.sdk.GEOPUSH": {

                String geopushId    = intent.getStringExtra("geopushId");
                String latitude     = intent.getStringExtra("latitude");
                String longitude    = intent.getStringExtra("longitude");
                String radius       = intent.getStringExtra("radius");

                // The event fires only on success with a notification. Being outside the radius
                // yields null, and a missing location or failed request fails the Task, so nothing
                // is announced in those cases. Storage was already done inside onGeoPush.
                controller.onGeoPush(geopushId,latitude,longitude,radius).addOnSuccessListener( notification -> {
                    if( notification != null ){
                        //FIRE NOTIFICATION TO APP
                        MessangiNotificationManager manager = MessangiNotificationManager.getInstances(ws);
                        manager.firePushNotificationEvent( notification );
                    }
                } );


                break;
            }

            default:
                // Unknown actions are reported rather than ignored silently.
                MessangiAnalytics analytics = MessangiAnalytics.getInstances();
                //Log Exception
                analytics.crashEvent( new Exception("Action: " + intent.getAction() + " not allowed") );
        }
    }
}
