package com.evvonia.messangi.android.sdk.geofences;

import com.evvonia.messangi.android.sdk.Workspace;
import com.evvonia.messangi.android.sdk.entities.MessangiGeofence;

import java.util.List;

/**
 * Geofences of a workspace
 */
public class MessangiGeofenceManager {

    private final GeofenceController controller;

    public static MessangiGeofenceManager getInstances(Workspace workspace) {
        return new MessangiGeofenceManager(GeofenceController.getInstances(workspace));
    }

    private MessangiGeofenceManager(GeofenceController controller) {
        this.controller = controller;
    }

    /**
     * Registers again the monitored geofences
     *
     * @throws SecurityException when geofences are disabled or the location permission is missing
     */
    public void restartGeofences() throws SecurityException {
        controller.restartGeofences(null);
    }

    /**
     * Fetches the geofences of the workspace from the server, then stores and monitors them
     */
    public void synchronize() {
        controller.fetchGeofences();
    }

    public List<MessangiGeofence> getGeofences() {
        return controller.getGeofences();
    }
}
