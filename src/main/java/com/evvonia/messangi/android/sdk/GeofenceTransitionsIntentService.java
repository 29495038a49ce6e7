package com.evvonia.messangi.android.sdk;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.evvonia.messangi.android.sdk.vo.GeoFenceVO;

import java.util.Calendar;
import java.util.List;

/**
 * Same transition handling as GeofenceReceiver, but it runs on the IntentService worker thread, so
 * no extra thread is needed. Triggering IDs that are missing from the store are deleted.
 */
public class GeofenceTransitionsIntentService extends IntentService {

    protected static final String TAG = "geofence-transitions-service";

    public GeofenceTransitionsIntentService() {
        // TAG becomes the name of the worker thread.
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Util.debug("GeoFence Received");
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        if (geofencingEvent.hasError()) {
            // Error events are dropped silently, and no listener is fired.
            return;
        }

        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // Get the geofences that were triggered. A single event can trigger
        // multiple geofences.
        List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

        Location location = geofencingEvent.getTriggeringLocation();
        SimpleGeofenceStore loadedGeofences = new SimpleGeofenceStore(getApplicationContext());

        for (Geofence geofence : triggeringGeofences) {
            String id = geofence.getRequestId();
            GeoFenceVO auxGeofence = loadedGeofences.getGeofence(id);
            // The stored entry supplies the name used in logging and keeps the enter and exit
            // times.
            if (auxGeofence != null) {

                // time between events
                long currentTime = Calendar.getInstance().getTimeInMillis();
                // Only logged. For example, now = 50000 and creation = 32000 gives 18000.
                long elapsedSinceCreation = currentTime - auxGeofence.getCreationTime();
                long elapsedSinceEnter = currentTime - auxGeofence.getLastEnterTime();
                long elapsedSinceExit = currentTime - auxGeofence.getLastExitTime();

                Util.debug("elapsedSinceCreation: " + elapsedSinceCreation);
                Util.debug("elapsedSinceEnter: " + elapsedSinceEnter);
                Util.debug("elapsedSinceExit: " + elapsedSinceExit);

                // Saved after the time is updated, so the next event reads the new value.
                if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                    // update enter time to now
                    auxGeofence.setLastEnterTime(currentTime);
                    // Call API
                    RemoteAPI.geoFenceEvent(getApplicationContext(), id, "ENTER", location.getLatitude(), location.getLongitude(), "GEOFENCE", loadedGeofences.getWorkspace(id));
                    Messangi.getInstance().logEvent(getApplicationContext(), "GEOFENCE_ENTER", id, auxGeofence.getName());
                    loadedGeofences.saveGeofence(id, auxGeofence);
                }

                if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    // update exit time to now
                    auxGeofence.setLastExitTime(currentTime);
                    // Call API
                    RemoteAPI.geoFenceEvent(getApplicationContext(), id, "EXIT", location.getLatitude(), location.getLongitude(), "GEOFENCE", loadedGeofences.getWorkspace(id));
                    Messangi.getInstance().logEvent(getApplicationContext(), "GEOFENCE_EXIT", id, auxGeofence.getName());
                    loadedGeofences.saveGeofence(id, auxGeofence);
                }

            } else {
                // Remove invalid region.
                MessangiLocationManager.getInstance().deleteGeofence(id);
            }
        }

        // Fired for every triggering geofence, including ones just deleted above.
        for (Geofence geofence : triggeringGeofences) {
            Messangi.getInstance().fireGeofenceTrigger(geofence, geofenceTransition, location, loadedGeofences.getWorkspace(geofence.getRequestId()));
        }


    }


}
