/*
 * Applies geofence create, update, delete and clear requests carried in broadcast intents to the
 * GeofenceController of one workspace. The workspace comes from the "publicKey" extra. When no
 * subscribed workspace matches, one is built from the name, privateKey and callback extras. A
 * missing action, a missing key or an unresolvable workspace is reported as a crash event and the
 * intent is dropped. Create and update decode a colon-separated "geofenceInfo" string and add the
 * geofence only when location permissions are granted.
 */
package com.evvonia.messangi.android.sdk.geofences;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.evvonia.messangi.android.sdk.MessangiApp;
import com.evvonia.messangi.android.sdk.Workspace;
import com.evvonia.messangi.android.sdk.analytics.MessangiAnalytics;
import com.evvonia.messangi.android.sdk.commons.MessangiLog;
import com.evvonia.messangi.android.sdk.entities.MessangiGeofence;

public class GeofenceUpdateReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
        // Checked before the switch below, because switching on a null String throws
        // NullPointerException.
        if (intent.getAction() == null) {
            MessangiAnalytics.getInstances().crashEvent(new NullPointerException("GeofenceUpdateReceiver: No Action Received"));
            return;
        }

        if (!intent.hasExtra("publicKey")) {
            MessangiAnalytics.getInstances().crashEvent(new NullPointerException("GeofenceUpdateReceiver: No ClientId in Extras"));
            return;
        }

        String publicKey = intent.getStringExtra("publicKey");
        Workspace workspace = MessangiApp.getInstance().findSubscribedWorkspace(publicKey);

        if (workspace == null) {

            String name = intent.getStringExtra("name");
            String privateKey = intent.getStringExtra("privateKey");
            String callback = intent.getStringExtra("callback");

            // hasExtra only proves the key exists, so publicKey is checked for emptiness too; all
            // four values must be non-empty to build a fallback workspace.
            if(!TextUtils.isEmpty(name) &&
                    !TextUtils.isEmpty(publicKey) &&
                    !TextUtils.isEmpty(privateKey) &&
                    !TextUtils.isEmpty(callback)) {
                workspace = new Workspace(name, publicKey, privateKey, callback);
            }

            // Reached when no subscribed workspace matched and at least one fallback extra was
            // empty or absent.
            if(workspace == null) {
                MessangiAnalytics.getInstances().crashEvent(new Exception("GeofenceUpdateReceiver: ClientId: " + publicKey + " not are register"));
                return;
            }
        }

        GeofenceController controller = GeofenceController.getInstances(workspace);

        switch (intent.getAction()) {
            // Create falls through to update, so both add the geofence with the same fields.
            case "com.evvonia.messangi.android.sdk.CRT_REGION":
            case "com.evvonia.messangi.android.sdk.UPDT_REGION": {
                String info = intent.getStringExtra("geofenceInfo");
                // Only indices 0 to 5 are used, so "a:b:c:d:e:f:g" builds a geofence from "a" to
                // "f" and ignores "g"; the public key is appended as the seventh argument.
                String[] params = info.split(":");
                MessangiGeofence messangiGeofence = new MessangiGeofence(params[0], params[1], params[2], params[3], params[4], params[5], publicKey);
                // Both fine and coarse permission must be granted; otherwise the intent is dropped
                // silently, with no log or crash event.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                try {
                    // Failures from adding are only logged here, not sent to analytics as the
                    // early exits above are.
                    controller.addGeofence(messangiGeofence, null);
                } catch (Exception e) {
                    MessangiLog.error(e.getLocalizedMessage(), e);
                }
                break;
            }
            case "com.evvonia.messangi.android.sdk.DLT_REGION": {
                String geofenceId = intent.getStringExtra("geofenceId");
                // The id is passed as read, so an absent "geofenceId" extra arrives as null.
                controller.removeGeofence(geofenceId, null);
                break;
            }
            case "com.evvonia.messangi.android.sdk.CLEAR_REGIONS": {
                controller.removeAllGeofences(null);
                break;
            }

            default:
                MessangiAnalytics.getInstances().crashEvent(new Exception("Action: " + intent.getAction() + " not allowed"));
                break;
        }

    }
}
