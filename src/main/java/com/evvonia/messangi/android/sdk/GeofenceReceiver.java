package com.evvonia.messangi.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.evvonia.messangi.android.sdk.vo.GeoFenceVO;

import java.util.Calendar;
import java.util.List;

/**
 * Handles geofence transitions delivered as a broadcast. Unlike GeofenceTransitionsIntentService,
 * it leaves unknown geofence IDs in place.
 */
public class GeofenceReceiver extends BroadcastReceiver {
    Context context;
    Intent broadcastIntent = new Intent();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stored in a field so the worker thread can reach it.
        this.context = context;
        Util.debug("GeoFence Received");

        // Get the Geofence Event from the Intent sent by Location Services.
        final GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        if (geofencingEvent.hasError()) {
            // Errors are only logged, and no trigger listener is fired.
            handleError(geofencingEvent);
        } else {
            // Handle the transition off the main thread.
            Thread worker = new Thread() {
                @Override
                public void run() {
                    handleEnterExit(geofencingEvent);
                }
            };
            // The thread is not joined, so onReceive returns before the transition is handled.
            worker.start();


        }

    }

    private void handleError(GeofencingEvent geofencingEvent) {
        int errorCode = geofencingEvent.getErrorCode();
        String errorMessage = GeofenceStatusCodes.getStatusCodeString(errorCode);
        Util.debug(errorMessage);
    }

    private void handleEnterExit(GeofencingEvent geofencingEvent) {
        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // Get the geofences that were triggered. A single event can trigger
        // multiple geofences.
        List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

        Location location = geofencingEvent.getTriggeringLocation();
        // The store is rebuilt for each event, so the last saved enter and exit times are read.
        SimpleGeofenceStore loadedGeofences = new SimpleGeofenceStore(context);

        for (Geofence geofence : triggeringGeofences) {
            String id = geofence.getRequestId();
            GeoFenceVO auxGeofence = loadedGeofences.getGeofence(id);
            // IDs that are not in the store are skipped here, but they are still passed to
            // fireGeofenceTrigger.
            if (auxGeofence != null) {

                // time between events
                long currentTime = Calendar.getInstance().getTimeInMillis();
                // These values are only logged, and no grace period is checked. For example, now =
                // 50000 and lastEnter = 32000 gives elapsedSinceEnter = 18000.
                long elapsedSinceCreation = currentTime - auxGeofence.getCreationTime();
                long elapsedSinceEnter = currentTime - auxGeofence.getLastEnterTime();
                long elapsedSinceExit = currentTime - auxGeofence.getLastExitTime();

                Util.debug("elapsedSinceCreation: " + elapsedSinceCreation);
                Util.debug("elapsedSinceEnter: " + elapsedSinceEnter);
                Util.debug("elapsedSinceExit: " + elapsedSinceExit);

                // Only ENTER and EXIT update the store. Any other transition still reaches the
                // listeners below.
                if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                    // update enter time to now
                    auxGeofence.setLastEnterTime(currentTime);
                    // Call API
                    RemoteAPI.geoFenceEvent(context, id, "ENTER", location.getLatitude(), location.getLongitude(), "GEOFENCE", loadedGeofences.getWorkspace(id));
                    Messangi.getInstance().logEvent(context, "GEOFENCE_ENTER", id, auxGeofence.getName());
                    loadedGeofences.saveGeofence(id, auxGeofence);
                }

                if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    // update exit time to now
                    auxGeofence.setLastExitTime(currentTime);
                    // Call API
                    RemoteAPI.geoFenceEvent(context, id, "EXIT", location.getLatitude(), location.getLongitude(), "GEOFENCE", loadedGeofences.getWorkspace(id));
                    Messangi.getInstance().logEvent(context, "GEOFENCE_EXIT", id, auxGeofence.getName());
                    loadedGeofences.saveGeofence(id, auxGeofence);
                }


            }
        }

        // Fired once for each triggering geofence, with the workspace that holds it.
        for (Geofence geofence : triggeringGeofences) {
            Messangi.getInstance().fireGeofenceTrigger(geofence, geofenceTransition, location, loadedGeofences.getWorkspace(geofence.getRequestId()));
        }


    }
}
