/*
 * Receives fused location update intents and keeps the newest fix in two places: in preferences
 * under "lastKnowLocation", and in the MessangiLocationManager singleton's in-memory field.
 * Intents without a LocationResult are ignored.
 */
package com.evvonia.messangi.android.sdk.location;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;
import com.evvonia.messangi.android.sdk.Preferences;

/**
 * Receives the location updates requested by LocationController
 */
public class LocationService extends IntentService {

    public LocationService() {
        super("LocationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (LocationResult.hasResult(intent)) {
            // Only the newest fix of the batch is kept, and earlier ones in the same result are
            // dropped.
            Location location = LocationResult.extractResult(intent).getLastLocation();
            // getLastKnownLocation falls back to this stored value when the manager has no
            // in-memory fix.
            Preferences.getInstance(getApplicationContext()).saveValue("lastKnowLocation", location);
            // The first getInstance call creates the manager and also starts LocationController.
            MessangiLocationManager.getInstance().fireLocationUpdate(location);
        }
    }
}
