/*
 * Receives broadcasts that carry a workspace public key and routes them to that workspace's
 * NotificationController. Geo-push broadcasts trigger a location check and a possible fetch, while
 * fetch-message broadcasts carry a notification as JSON to be stored or deleted. Bad input is
 * reported to analytics as a crash event instead of being thrown.
 */
package com.evvonia.messangi.android.sdk.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evvonia.messangi.android.sdk.MessangiApp;
import com.evvonia.messangi.android.sdk.Workspace;
import com.evvonia.messangi.android.sdk.analytics.MessangiAnalytics;
import com.evvonia.messangi.android.sdk.commons.MessangiLog;
import com.evvonia.messangi.android.sdk.entities.MessangiNotification;

import org.json.JSONException;

public class NotificationUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // The three guards run in order and each stops processing after reporting; analytics for
        // the default workspace is used because the target workspace is not known yet.
        if (intent.getAction() == null) {
            MessangiAnalytics.getInstances().crashEvent(new NullPointerException("NotificationUpdateReceiver: No Action Received"));
            return;
        }

        if (!intent.hasExtra("publicKey")) {
            MessangiAnalytics.getInstances().crashEvent(new NullPointerException("NotificationUpdateReceiver: No ClientId in Extras"));
            return;
        }

        String clientId = intent.getStringExtra("publicKey");

        // Only workspaces the app is subscribed to are accepted.
        Workspace workspace = MessangiApp.getInstance().findSubscribedWorkspace(clientId);
        if (workspace == null) {
            MessangiAnalytics.getInstances().crashEvent(new Exception("NotificationUpdateReceiver: ClientId: " + clientId + " not are register"));
            return;
        }

        NotificationController controller = NotificationController.getInstances(workspace);

        switch (intent.getAction()) {
            // Both spellings of the action share one branch.
            case "com.evvonia.messangi.android.sdk.GEO_PUSH":
            case "com.evvonia.messangi.android.sdk.GEOPUSH":

                String geopushId = intent.getStringExtra("geopushId");
                String latitude = intent.getStringExtra("latitude");
                String longitude = intent.getStringExtra("longitude");
                String radius = intent.getStringExtra("radius");

                // Extras are passed as strings; a missing extra reaches onGeoPush as null, where
                // parsing it throws inside onReceive. The push event fires only when a message was
                // fetched, since a null result means the device was outside the radius.
                controller
                        .onGeoPush(geopushId, latitude, longitude, radius)
                        .addOnSuccessListener(notification -> {
                            if (notification != null)
                                MessangiNotificationManager.getInstances(workspace).firePushNotificationEvent(notification);
                        })
                        .addOnFailureListener(exception -> MessangiAnalytics.getInstances(workspace).crashEvent(exception));

                break;
            case "com.evvonia.messangi.android.sdk.FETCH_MESSAGE":

                String json = intent.getStringExtra("notification_json");

                try {
                    // Malformed JSON is only logged, with no crash event, unlike the other failure
                    // paths.
                    controller.processNotifications(MessangiNotification.fromJson(json));
                } catch (JSONException e) {
                    MessangiLog.error(e.getLocalizedMessage(), e);
                }

                break;
            default:
                // Unknown actions are reported through the default workspace's analytics, not the
                // resolved workspace's.
                MessangiAnalytics.getInstances().crashEvent(new Exception("Action: " + intent.getAction() + " not allowed"));
        }
    }
}
