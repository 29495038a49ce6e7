/*
 * Handles geofence transition intents from Play services. For each triggering geofence, it reads
 * the JSON stored under the request id in the "MonitoringGeofences" preferences. It then resolves
 * the workspace from the geofence's client id, using the subscribed workspace or, when the id
 * matches the app's public key, the default one. A geofence with no resolvable workspace is
 * unregistered. Any other geofence has its enter or exit sent to GeofenceAPI and logged to
 * analytics.
 */
package com.evvonia.messangi.android.sdk.geofences;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;
import com.evvonia.messangi.android.sdk.MessangiApp;
import com.evvonia.messangi.android.sdk.Workspace;
import com.evvonia.messangi.android.sdk.analytics.MessangiAnalytics;
import com.evvonia.messangi.android.sdk.entities.MessangiGeofence;

import java.util.Collections;

import org.json.JSONException;

/**
 * Reports the enter and exit transitions of the monitored geofences to the server of their workspace.
 * Triggering IDs with no stored geofence or workspace stop being monitored.
 */
public class GeofenceTransitionsIntentService extends IntentService {

    public GeofenceTransitionsIntentService() {
        super("geofence-transitions-service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // On error only the error code is logged, and the whole event is dropped: nothing is
        // reported or removed.
        if (geofencingEvent.hasError()) {
            MessangiAnalytics.getInstances().crashEvent(new Exception("Geofence error: " + geofencingEvent.getErrorCode()));
            return;
        }

        int transition = geofencingEvent.getGeofenceTransition();
        // Any other transition, such as dwell, maps to null, so the geofence is not reported but
        // can still be removed below.
        String status = transition == Geofence.GEOFENCE_TRANSITION_ENTER ? "ENTER"
                : transition == Geofence.GEOFENCE_TRANSITION_EXIT ? "EXIT" : null;
        // Read once and shared by every geofence in this event.
        Location l = geofencingEvent.getTriggeringLocation();
        MessangiApp app = MessangiApp.getInstance();
        // saved by GeofenceController for every monitored geofence, with its workspace id
        SharedPreferences monitored = getSharedPreferences("MonitoringGeofences", MODE_PRIVATE);

        for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
            String id = geofence.getRequestId();
            MessangiGeofence messangiGeofence = null;
            Workspace workspace = null;
            try {
                // If parsing throws JSONException, workspace stays null, and the geofence is
                // unregistered below.
                messangiGeofence = MessangiGeofence.fromJSON(monitored.getString(id, ""));
                workspace = app.findSubscribedWorkspace(messangiGeofence.getClientId());
                // The client id is compared to the public key ignoring case, and only then is the
                // default workspace used.
                if (workspace == null && messangiGeofence.getClientId().equalsIgnoreCase(app.getOptions().getPublicKey()))
                    workspace = app.getDefaultWorkspace();
            } catch (JSONException e) {
                MessangiAnalytics.getInstances().crashEvent(e);
            }

            // Removal happens whatever the transition was, including the null status.
            if (workspace == null) {
                // Remove invalid region.
                LocationServices.getGeofencingClient(this).removeGeofences(Collections.singletonList(id));
            } else if (status != null) {
                GeofenceAPI.getInstances(workspace).geoFenceEvent(id, status, l.getLatitude(), l.getLongitude(), "GEOFENCE");
                // The event name joins the prefix and the status, for example "GEOFENCE_EXIT".
                MessangiAnalytics.getInstances(workspace).logEvent("GEOFENCE_" + status, id, messangiGeofence.getName());
            }
        }
    }
}
