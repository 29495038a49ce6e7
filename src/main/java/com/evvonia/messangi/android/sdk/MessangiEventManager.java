/*
 * Handles an incoming push for one workspace. onEventReceived finds the workspace, logs the push
 * to that workspace's analytics, then takes one of three paths by type: it fetches unread
 * messages, sends the device location, or sends an explicit broadcast to the geofence, beacon or
 * notification receiver. Broadcasts go through broadcast, which attaches the workspace's keys. A
 * create, update or geopush whose content has too few colon-separated fields is reported as a
 * crash event rather than broadcast.
 */
package com.evvonia.messangi.android.sdk;

import android.content.Context;
import android.content.Intent;

import com.evvonia.messangi.android.sdk.analytics.MessangiAnalytics;
import com.evvonia.messangi.android.sdk.beacons.BeaconUpdaterReceiver;
import com.evvonia.messangi.android.sdk.commons.MessangiLog;
import com.evvonia.messangi.android.sdk.entities.MessangiEvent;
import com.evvonia.messangi.android.sdk.geofences.GeofenceUpdateReceiver;
import com.evvonia.messangi.android.sdk.location.MessangiLocationManager;
import com.evvonia.messangi.android.sdk.notifications.NotificationUpdateReceiver;

import java.util.Map;

/**
 * Routes each push by its "type" field, for the workspace whose public key is the push's "clientId".
 */
public class MessangiEventManager {

    private static final String TAG = "MessangiEventManager";

    public static void onEventReceived(Context context, MessangiEvent event) {
        Map<String, String> data = event.getData();
        String type = data.get("type");
        String content = data.get("content");
        String clientId = data.get("clientId");

        MessangiApp app = MessangiApp.getInstance();
        // A subscribed workspace is tried first. The default workspace is used only when clientId
        // equals the configured public key, ignoring case, so a null clientId never falls back.
        Workspace workspace = app.findSubscribedWorkspace(clientId);
        if (workspace == null && clientId != null && clientId.equalsIgnoreCase(app.getOptions().getPublicKey())) {
            workspace = app.getDefaultWorkspace();
        }
        // Ignore messages of unknown workspaces, or without type or content
        if (workspace == null || type == null || content == null) {
            MessangiLog.warning(TAG, "Push ignored, type: " + type + " clientId: " + clientId);
            return;
        }

        MessangiAnalytics analytics = MessangiAnalytics.getInstances(workspace);
        // This runs before the type switch, so pushes that return early or turn out malformed are
        // still logged.
        analytics.logEvent(type, content, data.get("subject"));

        // The receivers split the content without checks, so the field counts are checked here.
        String[] f = content.split(":");
        // If a field-count check below fails, this stays null and the push is reported as
        // malformed.
        Intent intent = null;
        switch (type) {
            case "TXT_MSG":
            case "GEOFENCE":
            case "BEACON":
                // These types ignore the content: they refresh unread messages and return without
                // any broadcast.
                app.getUnreadMessages();
                return;
            case "CRT_REGION":
            case "UPDT_REGION":
                // String.split drops trailing empty fields, so "a:b:c:d:e" and "a:b:c:d:e:" both
                // give 5 fields and are rejected.
                if (f.length >= 6)
                    intent = broadcast(context, GeofenceUpdateReceiver.class, type, workspace).putExtra("geofenceInfo", content);
                break;
            case "DLT_REGION":
                // Deletes pass the whole content as the ID with no field check, so they always
                // broadcast.
                intent = broadcast(context, GeofenceUpdateReceiver.class, type, workspace).putExtra("geofenceId", content);
                break;
            case "CRT_BEACON":
            case "UPDT_BEACON":
                if (f.length >= 8)
                    intent = broadcast(context, BeaconUpdaterReceiver.class, type, workspace).putExtra("beaconInfo", content);
                break;
            case "DLT_BEACON":
                intent = broadcast(context, BeaconUpdaterReceiver.class, type, workspace).putExtra("beaconId", content);
                break;
            case "GET_LOC":
            case "GEO_LOC":
                MessangiLocationManager.getInstance().sendMyLocation(workspace, content);
                return;
            case "GEO_PUSH":
            case "GEOPUSH":
                // "<unused>:id:latitude:longitude:radius"
                if (f.length >= 5)
                    intent = broadcast(context, NotificationUpdateReceiver.class, type, workspace).putExtra("geopushId", f[1])
                            .putExtra("latitude", f[2]).putExtra("longitude", f[3]).putExtra("radius", f[4]);
                // For "x:42:10.5:-66.9:100", the extras are id "42", latitude "10.5", longitude
                // "-66.9" and radius "100", all sent as strings.
                break;
            default:
                // TRACK_USER: only logged
                return;
        }

        // Only the cases that break out of the switch reach this point.
        if (intent != null)
            context.sendBroadcast(intent);
        else
            analytics.crashEvent(new IllegalArgumentException("Malformed " + type + " push: " + content));
    }

    /**
     * Explicit broadcast carrying the workspace, so a receiver can rebuild a workspace that is not stored
     */
    private static Intent broadcast(Context context, Class<?> receiver, String type, Workspace workspace) {
        // The action is the package prefix plus the push type, for example
        // "com.evvonia.messangi.android.sdk.CRT_REGION", which lets a receiver tell a create from
        // an update.
        return new Intent(context, receiver).setAction("com.evvonia.messangi.android.sdk." + type)
                .putExtra("name", workspace.getName())
                .putExtra("publicKey", workspace.getPublicKey())
                .putExtra("privateKey", workspace.getPrivateKey())
                .putExtra("callback", workspace.getCallback());
    }
}
