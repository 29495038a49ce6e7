/*
 * Holds one process-wide LocationController that turns LocationOptions into fused location updates
 * and persists each option change to Preferences. initialize builds a LocationRequest and, when
 * enabled, checks the device location settings. On success, startLocationUpdates routes updates to
 * LocationService through a PendingIntent, saves the last known location under "lastKnowLocation"
 * and passes it to MessangiLocationManager. Every setter follows the same order: stop updates,
 * rebuild options with one field changed, save that value, then re-initialize. sendMyLocation
 * reads the saved location back and reports it through LocationAPI for a workspace.
 */
package com.evvonia.messangi.android.sdk.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.evvonia.messangi.android.sdk.MessangiApp;
import com.evvonia.messangi.android.sdk.Preferences;
import com.evvonia.messangi.android.sdk.Workspace;
import com.evvonia.messangi.android.sdk.analytics.MessangiAnalytics;
import com.evvonia.messangi.android.sdk.commons.MessangiLog;

import java.util.ArrayList;
import java.util.List;

class LocationController {

    private final String TAG = "LocationController";
    /**
     * Created once; later getInstance calls return it unchanged and ignore the options they pass.
     */
    private static LocationController self = null;
    private static Preferences storage = null;

    private final MessangiAnalytics analytics;

    private LocationOptions options;

    private FusedLocationProviderClient locationClient;
    private LocationRequest mLocationRequest;
    private PendingIntent pendingIntent;

    public static LocationController getInstance() {
        return getInstance(LocationOptions.fromResource(MessangiApp.getInstance().getApplicationContext()));
    }

    public static LocationController getInstance(LocationOptions options) {

        if (self == null) {
            // Storage must exist before the constructor runs, because initialize can start updates
            // whose success path writes to it.
            if (storage == null) {
                MessangiApp app = MessangiApp.getInstance();
                storage = Preferences.getInstance(app.getApplicationContext());
            }
            self = new LocationController(options);
        }

        return self;
    }

    private LocationController(LocationOptions options) {
        this.options = options;
        this.analytics = MessangiAnalytics.getInstances();
        this.initialize();
    }

    public void sendMyLocation(String action) {
        this.sendMyLocation(MessangiApp.getInstance().getDefaultWorkspace(), action);
    }

    public void sendMyLocation(Workspace workspace, String action) {
        // Uses the stored location rather than a fresh fix, so it may be as old as the last update
        // received.
        Location location = storage.getLocation("lastKnowLocation");
        // The returned Task is not observed, so a failed send is only logged inside LocationAPI.
        if(location != null)
            LocationAPI.getInstances(workspace).sendUserLocation(action, location.getLatitude(), location.getLongitude());
        else
            analytics.logEvent("NO_AVAILIBLE_LOCATION", "", action);
    }

    public void updateLocationOptions(LocationOptions options) {
        // Stopping must come first, because stopLocationUpdates checks the enable flag of the
        // options currently held. If the new options were disabled and installed first, the
        // running updates would not be removed.
        this.stopLocationUpdates();
        this.options = options;
        this.initialize();
    }

    public void enableLocation(boolean enable) {
        this.stopLocationUpdates();
        // The builder copies the current options and changes only the enable flag before the value
        // is saved under "locationAllowed".
        this.options = LocationOptions.newBuilder(this.options).setEnable(enable).build();
        storage.saveValue("locationAllowed", enable);
        this.initialize();
    }

    public void setLocationUpdateTime(long time) {
        this.stopLocationUpdates();
        this.options = LocationOptions.newBuilder(this.options).setUpdateTime(time).build();
        storage.saveValue("locationUpdateTime", time);
        this.initialize();
    }

    public void setFasterInterval(long time) {
        this.stopLocationUpdates();
        this.options = LocationOptions.newBuilder(this.options).setFasterInterval(time).build();
        storage.saveValue("locationMinUpdateTime", time);
        this.initialize();
    }

    public void setPriority(int priority) {

        // Rebuilt on each call; these four constants are the only priorities accepted.
        final List<Integer> PRIORITY_LIST = new ArrayList<Integer>() {{
            add(LocationRequest.PRIORITY_NO_POWER);
            add(LocationRequest.PRIORITY_HIGH_ACCURACY);
            add(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            add(LocationRequest.PRIORITY_LOW_POWER);
        }};

        this.stopLocationUpdates();

        int new_priority = priority;

        // Any other value, for example 999, is replaced by PRIORITY_NO_POWER, and that replacement
        // is what gets stored.
        if (!PRIORITY_LIST.contains(priority)) {
            MessangiLog.warning("Priority " + priority + " is not valid value, setting the default: " + LocationRequest.PRIORITY_NO_POWER);
            new_priority = LocationRequest.PRIORITY_NO_POWER;
        }

        this.options = LocationOptions.newBuilder(this.options).setPriority(new_priority).build();
        storage.saveValue("locationUpdateType", new_priority);
        this.initialize();
    }

    //=========== Private Methods

    private void initialize() {
        Context context = MessangiApp.getInstance().getApplicationContext();

        // The client and request are rebuilt on every initialize, even when disabled, so a later
        // stop or start uses the current interval, fastest interval and priority.
        locationClient = LocationServices.getFusedLocationProviderClient(context);
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(this.options.getUpdateTime());
        mLocationRequest.setFastestInterval(this.options.getFasterInterval());
        mLocationRequest.setPriority(this.options.getPriority());

        // When disabled, the settings check is skipped and no updates are requested.
        if(!this.options.isEnable()) return;

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);

        SettingsClient client = LocationServices.getSettingsClient(context);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
        // Updates start only after the settings check succeeds; a failed check is sent to
        // analytics as a crash event and nothing is requested.
        task.addOnSuccessListener((LocationSettingsResponse locationSettingsResponse) -> startLocationUpdates()).addOnFailureListener(analytics::crashEvent);
    }

    /**
     * Requests location updates from the FusedLocationApi.
     */
    private void startLocationUpdates() {
        Context context = MessangiApp.getInstance().getApplicationContext();

        MessangiLog.debug(TAG, "Configuring Location Updates");

        // The enable flag is checked again, and both fine and coarse permissions are required.
        if (this.options.isEnable() &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            MessangiLog.debug(TAG, "Starting Location Updates");

            final Intent serviceIntent = new Intent(context, LocationService.class);
            // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so
            // requesting updates again replaces the earlier registration rather than adding a
            // second one.
            pendingIntent = PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            locationClient.requestLocationUpdates(mLocationRequest, pendingIntent);

            //Get last location
            locationClient.getLastLocation()
                    .addOnSuccessListener((Location location) -> { // Got last known location. In some rare situations this can be null.
                        // A device without a cached fix reports null, in which case nothing is
                        // saved or broadcast.
                        if (location != null) {
                            storage.saveValue("lastKnowLocation", location);
                            MessangiLocationManager.getInstance().fireLocationUpdate(location);
                        }
                    })
                    .addOnFailureListener(analytics::crashEvent);

            MessangiLog.debug(TAG, "Location Updates Scheduled");
        } else {
            MessangiLog.debug(TAG, "Location Updates Not Available");
        }
    }

    /**
     * Removes location updates from the FusedLocationApi.
     */
    private void stopLocationUpdates() {
        // Only removes when the current options are enabled, so it relies on the options still
        // being those the updates were started with.
        if(this.options.isEnable())
            locationClient.removeLocationUpdates(this.pendingIntent);
    }

}
