package com.evvonia.messangi.android.sdk.location;

import android.location.Location;

import com.evvonia.messangi.android.sdk.MessangiApp;
import com.evvonia.messangi.android.sdk.Preferences;
import com.evvonia.messangi.android.sdk.Workspace;

/**
 * Device location. The first getInstance starts the location updates.
 */
public class MessangiLocationManager {

    private static MessangiLocationManager self = null;

    private Location lastKnownLocation = null;

    public static synchronized MessangiLocationManager getInstance() {
        if (self == null) {
            self = new MessangiLocationManager();
            LocationController.getInstance();
        }
        return self;
    }

    private MessangiLocationManager() {
    }

    /**
     * @return the newest fix, or null when none is known
     */
    public Location getLastKnownLocation() {
        if (lastKnownLocation != null)
            return lastKnownLocation;
        return Preferences.getInstance(MessangiApp.getInstance().getApplicationContext()).getLocation("lastKnowLocation");
    }

    void fireLocationUpdate(Location location) {
        this.lastKnownLocation = location;
    }

    /**
     * Sends the last known location to the server of the workspace
     *
     * @param action what asked for it (the push content)
     */
    public void sendMyLocation(Workspace workspace, String action) {
        LocationController.getInstance().sendMyLocation(workspace, action);
    }
}
