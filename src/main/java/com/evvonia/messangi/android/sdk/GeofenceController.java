/*
 * Keeps the app's geofences in step across an in-memory list, a private SharedPreferences file
 * keyed by geofence id, and Google Play services geofencing. The singleton loads stored geofences
 * when it is built. Add, remove and restart requests stage their geofences in fields and open a
 * fresh GoogleApiClient whose connection callback makes the Play services call. The in-memory list
 * and preferences change only after an add or remove call succeeds, and then the listener receives
 * onGeofencesUpdated; a missing permission, a failed or suspended connection and a failed status
 * call onError instead. The listener field is replaced by each request, so the latest caller also
 * receives results of earlier requests still in flight.
 */
package com.evvonia.messangi.android.sdk;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.evvonia.messangi.android.sdk.vo.GeoFenceVO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class GeofenceController {

    /**
     * Always the application context, so the singleton keeps no Activity alive.
     */
    private Context context;

    private final String TAG = GeofenceController.class.getName();

    private GoogleApiClient googleApiClient;

    /**
     * Geofences loaded from prefs or accepted by a successful add. Every indexOf lookup here
     * depends on GeoFenceVO.equals.
     */
    private List<GeoFenceVO> messangiGeofences;

    /**
     * Staging lists read by the connection callbacks. Each request replaces them, and
     * connectWithCallbacks writes its own copies back once its client connects.
     */
    private List<GeoFenceVO> messangiGeofencesToAdd;
    private List<GeoFenceVO> messangiGeofencesToRemove;
    /**
     * Play services form of messangiGeofencesToAdd, built element by element in the same order.
     */
    private List<Geofence> geofencesToAdd;

    /**
     * Replaced by each request that gets past its early-return checks; restartGeofences sets it
     * even when it then sends nothing.
     */
    private @Nullable GeofenceControllerListener listener;

    private SharedPreferences prefs;

    /**
     * Returns the live list, not a copy, so changes made by callers alter what restart registers
     * and what indexOf finds.
     */
    public List<GeoFenceVO> getMessangiGeofences() {
        return messangiGeofences;
    }

    private static GeofenceController INSTANCE = null;
    /**
     * Only the first Context matters; later arguments are ignored once the instance exists.
     */
    public static GeofenceController getInstance(Context c) {
        if(INSTANCE == null) {
            INSTANCE = new GeofenceController(c);
        }
        return INSTANCE;
    }

    private GeofenceController(Context ctx) {
        this.context = ctx.getApplicationContext();
        this.messangiGeofences = new ArrayList<>();
        // The add staging lists are created by each add call and stay null until the first one.
        this.messangiGeofencesToRemove = new ArrayList<>();

        prefs = this.context.getSharedPreferences("MonitoringGeofences", Context.MODE_PRIVATE);

        // Runs once per process because the instance is cached.
        loadGeofences();
    }

    /**
     * Re-registers every held geofence with Play services using the same PendingIntent as adds,
     * leaving the list and prefs unchanged.
     */
    public void restartGeofences(GeofenceControllerListener listener) {
        this.listener = listener;

        // Play services reject a request with no geofences, so with none held nothing is sent.
        if (messangiGeofences.isEmpty()) {
            return;
        }
        connectWithCallbacks(connectionRestartListener);
    }

    //To add a new geofence to monitor
    public void addGeofence(GeoFenceVO aMessangiGeofence, GeofenceControllerListener listener) {

        // A match by GeoFenceVO.equals is then compared by getUpdate to decide whether the fence
        // has changed.
        int index = messangiGeofences.indexOf(aMessangiGeofence);

        if (index != -1) {

            // If object already exists, only add if is different
            if (aMessangiGeofence.getUpdate().equals(messangiGeofences.get(index).getUpdate())) {
                return;
            }
        }

        // Fresh lists on each call, so a pending add keeps the lists connectWithCallbacks captured
        // for it.
        messangiGeofencesToAdd = new ArrayList<>();
        geofencesToAdd = new ArrayList<>();

        messangiGeofencesToAdd.add(aMessangiGeofence);
        geofencesToAdd.add(aMessangiGeofence.toGeofence());

        this.listener = listener;
        connectWithCallbacks(connectionAddListener);
    }

    /**
     * Applies the same filter to each element. For example, with three fences of which one is
     * stored with an equal update value, two are sent. Duplicates within geoFences are not checked
     * against each other.
     */
    public void addGeofence(List<GeoFenceVO> geoFences, GeofenceControllerListener listener) {

        messangiGeofencesToAdd = new ArrayList<>();
        geofencesToAdd = new ArrayList<>();

        for (GeoFenceVO geofence : geoFences) {

            int index = messangiGeofences.indexOf(geofence);

            if (index != -1) {

                // If object already exists, only add if is different
                if (geofence.getUpdate().equals(messangiGeofences.get(index).getUpdate())) {
                    continue;
                }
            }

            messangiGeofencesToAdd.add(geofence);
            geofencesToAdd.add(geofence.toGeofence());
        }

        // We do not have any geofence the add!
        if (messangiGeofencesToAdd.isEmpty()) {
            // Returns before the listener is set, so the caller gets no callback when everything
            // is already current.
            return;
        }

        this.listener = listener;
        connectWithCallbacks(connectionAddListener);
    }

    public void removeGeofence(GeoFenceVO geofenceToRemove, GeofenceControllerListener listener) {

        messangiGeofencesToRemove = new ArrayList<>();
        messangiGeofencesToRemove.add(geofenceToRemove);

        this.listener = listener;
        connectWithCallbacks(connectionRemoveListener);
    }

    public void removeGeofences(List<GeoFenceVO> geoFences, GeofenceControllerListener listener) {

        // Keeps the caller's own list, so changes the caller makes to it before the callback runs
        // alter which ids are removed.
        messangiGeofencesToRemove = geoFences;

        this.listener = listener;
        connectWithCallbacks(connectionRemoveListener);
    }

    public void removeAllGeofences(GeofenceControllerListener listener) {

        // A snapshot copy, so removeSavedGeofences can remove from messangiGeofences while
        // iterating this list without a concurrent modification error.
        messangiGeofencesToRemove = new ArrayList<>();

        for (GeoFenceVO geo : messangiGeofences) {
            messangiGeofencesToRemove.add(geo);
        }

        this.listener = listener;
        connectWithCallbacks(connectionRemoveListener);
    }

    private void loadGeofences() {
        // Each stored value is read as a string. An entry that fails to parse is printed and
        // skipped but stays in prefs.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet())
        {
            String value = prefs.getString(entry.getKey(), null);
            GeoFenceVO geofence = null;
            try {
                geofence = GeoFenceVO.fromJSON(value);
                messangiGeofences.add(geofence);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a new client for each operation and replaces the field. The callbacks passed in
     * decide which operation runs once connected, and each result handler disconnects the client.
     * An operation started meanwhile replaces the fields, so this operation's client and geofences
     * are put back into them when its own client connects or fails.
     */
    private void connectWithCallbacks(final GoogleApiClient.ConnectionCallbacks callbacks) {

        Log.d(TAG, "connectWithCallbacks: " + callbacks.toString());
        // These copies are what let an overlapping request overwrite the fields without losing
        // this operation's staging lists.
        final List<GeoFenceVO> toAdd = messangiGeofencesToAdd, toRemove = messangiGeofencesToRemove;
        final List<Geofence> fencesToAdd = geofencesToAdd;
        // A one-element array lets the anonymous callbacks reach the client assigned in the same
        // statement.
        final GoogleApiClient[] client = new GoogleApiClient[1];
        googleApiClient = client[0] = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        // For example, if fence A is added and fence B removed before A's client
                        // connects, the fields hold B's client and list. On A's connection they
                        // are reset to A's, so connectionAddListener registers A.
                        googleApiClient = client[0];
                        messangiGeofencesToAdd = toAdd;
                        geofencesToAdd = fencesToAdd;
                        messangiGeofencesToRemove = toRemove;
                        callbacks.onConnected(connectionHint);
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        // The fields are not restored here; sendError goes to whichever listener
                        // is current.
                        callbacks.onConnectionSuspended(i);
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                        // connectionFailedListener disconnects googleApiClient, so the field must
                        // point at this client first.
                        googleApiClient = client[0];
                        connectionFailedListener.onConnectionFailed(connectionResult);
                    }
                })
                .build();
        // connect is asynchronous, so this returns before any callback runs.
        googleApiClient.connect();
    }

    private GeofencingRequest getAddGeofencingRequest() {

        // Copied so the built request does not share the staging list.
        List<Geofence> geofencesToAdd = new ArrayList<Geofence>(this.geofencesToAdd);

        // Logged once for every add request built, before its result is known.
        Messangi.getInstance().logEvent(context, "SYNC_GEOFENCE", null);

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // An enter transition fires at once for any new fence the device is already inside.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofencesToAdd);
        return builder.build();
    }

    private GeofencingRequest getRestartGeofencingRequest() {

        // Rebuilt from the whole held list every time a restart connects.
        List<Geofence> geofencesToAdd = new ArrayList<>();

        for (GeoFenceVO currentFence : messangiGeofences) {
            geofencesToAdd.add(currentFence.toGeofence());
        }

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofencesToAdd);
        return builder.build();
    }

    /**
     * Runs only after Play services accepted the add. The listener is notified after the list and
     * preferences are updated.
     */
    private void saveGeofence() {

        for (GeoFenceVO currentFence : messangiGeofencesToAdd) {

            // Check if we need to update an existing geofence
            int index = messangiGeofences.indexOf(currentFence);
            if (index == -1)  {
                messangiGeofences.add(currentFence);
            }
            else {

                messangiGeofences.set(index, currentFence);
            }

            String json = currentFence.toJSON();

            SharedPreferences.Editor editor = prefs.edit();
            // The key is the id, so a replaced fence overwrites its old JSON. apply writes to disk
            // asynchronously.
            editor.putString(currentFence.getId(), json);
            editor.apply();
        }

        if(listener != null) {
            listener.onGeofencesUpdated();
        }
    }

    private void removeSavedGeofences() {

        SharedPreferences.Editor editor = prefs.edit();

        // Each id is removed from prefs even when the fence is missing from the in-memory list, so
        // stale stored entries are cleared too.
        for (GeoFenceVO currentFence : messangiGeofencesToRemove) {

            int index = messangiGeofences.indexOf(currentFence);
            editor.remove(currentFence.getId());
            if (index != -1) {
                messangiGeofences.remove(index);
            }

            // apply runs once per fence, each time committing what the shared editor holds so far.
            editor.apply();
        }

        if(listener != null) {
            listener.onGeofencesUpdated();
        }
    }

    private void sendError() {
        if(listener != null) {
            listener.onError();
        }
    }

    private GoogleApiClient.ConnectionCallbacks connectionRestartListener = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle connectionHint) {

            Log.d(TAG, "onConnected: connectionRestartListener");

            Intent intent = new Intent(context, GeofenceTransitionsIntentService.class);
            // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent as the add
            // path, so transitions from restarted and added fences reach the same service.
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Without fine location permission this disconnects and reports onError.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Geofences cannot be registered without fine location permission
                googleApiClient.disconnect();
                sendError();
                return;
            }
            // Captured so the result callback disconnects this operation's client even if
            // googleApiClient has been replaced by then.
            final GoogleApiClient client = googleApiClient;
            PendingResult<Status> result = LocationServices.GeofencingApi.addGeofences(googleApiClient, getRestartGeofencingRequest(), pendingIntent);

            result.setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {

                    if (status.isSuccess()) {

                    }
                    else {

                        Log.e(TAG, "Registering geofence failed: " + status.getStatusMessage() + " : " + status.getStatusCode());
                        sendError();
                    }

                    client.disconnect();
                }
            });
        }

        @Override
        public void onConnectionSuspended(int i) {
            Log.e(TAG, "Connecting to GoogleApiClient suspended.");
            sendError();
        }
    };

    private GoogleApiClient.ConnectionCallbacks connectionAddListener = new GoogleApiClient.ConnectionCallbacks() {

        @Override
        public void onConnected(Bundle connectionHint) {

            Log.d(TAG, "onConnected: connectionAddListener");

            Intent intent = new Intent(context, GeofenceTransitionsIntentService.class);
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);


            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Geofences cannot be registered without fine location permission
                googleApiClient.disconnect();
                sendError();
                return;
            }
            final GoogleApiClient client = googleApiClient;
            // Captured and written back before saveGeofence, which reads the field that a newer
            // add may have replaced.
            final List<GeoFenceVO> added = messangiGeofencesToAdd;
            PendingResult<Status> result = LocationServices.GeofencingApi.addGeofences(googleApiClient, getAddGeofencingRequest(), pendingIntent);
            result.setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {

                    if (status.isSuccess()) {
                        messangiGeofencesToAdd = added;
                        saveGeofence();
                    } else {

                        Log.e(TAG, "Registering geofence failed: " + status.getStatusMessage() + " : " + status.getStatusCode());
                        sendError();
                    }

                    client.disconnect();
                }
            });
        }

        @Override
        public void onConnectionSuspended(int i) {
            Log.e(TAG, "Connecting to GoogleApiClient suspended.");
            sendError();
        }
    };

    private GoogleApiClient.ConnectionCallbacks connectionRemoveListener = new GoogleApiClient.ConnectionCallbacks() {

        @Override
        public void onConnected(Bundle connectionHint) {

            // Play services removes geofences by request id, so only ids are sent.
            List<String> geofencesToRemove = new ArrayList<>();

            for (GeoFenceVO currentFence : messangiGeofencesToRemove) {
                geofencesToRemove.add(currentFence.getId());
            }

            // With an empty remove list nothing is sent, the client is disconnected and the listener
            // is not called.
            if (geofencesToRemove.size() > 0) {

                final GoogleApiClient client = googleApiClient;
                // Written back on success because removeSavedGeofences reads the field rather than
                // this captured list.
                final List<GeoFenceVO> removed = messangiGeofencesToRemove;
                PendingResult<Status> result = LocationServices.GeofencingApi.removeGeofences(googleApiClient, geofencesToRemove);
                result.setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {

                        if (status.isSuccess()) {
                            messangiGeofencesToRemove = removed;
                            removeSavedGeofences();
                        } else {

                            Log.e(TAG, "Removing geofence failed: " + status.getStatusMessage());
                            sendError();
                        }

                        client.disconnect();
                    }
                });
            } else {
                googleApiClient.disconnect();
            }
        }

        @Override
        public void onConnectionSuspended(int i) {
            Log.e(TAG, "Connecting to GoogleApiClient suspended.");
            sendError();
        }
    };

    /**
     * Sends the error before disconnecting. A request that fails to connect never reaches
     * onGeofencesUpdated.
     */
    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            Log.e(TAG, "Connecting to GoogleApiClient failed.");
            sendError();
            googleApiClient.disconnect();
        }
    };

    /**
     * onGeofencesUpdated fires only after a successful add or remove has updated the list and
     * prefs. onError covers a missing permission, a failed or suspended connection and a failed
     * status from any operation.
     */
    public interface GeofenceControllerListener {
        void onGeofencesUpdated();
        void onError();
    }
}
