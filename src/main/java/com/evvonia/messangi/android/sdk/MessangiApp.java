package com.evvonia.messangi.android.sdk;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.evvonia.messangi.android.sdk.beacons.BeaconUpdaterReceiver;
import com.evvonia.messangi.android.sdk.beacons.MessangiBeaconManager;
import com.evvonia.messangi.android.sdk.commons.MessangiLog;
import com.evvonia.messangi.android.sdk.entities.MessangiBeacon;
import com.evvonia.messangi.android.sdk.entities.MessangiGeofence;
import com.evvonia.messangi.android.sdk.entities.MessangiNotification;
import com.evvonia.messangi.android.sdk.geofences.GeofenceUpdateReceiver;
import com.evvonia.messangi.android.sdk.geofences.MessangiGeofenceManager;
import com.evvonia.messangi.android.sdk.notifications.MessangiNotificationManager;
import com.evvonia.messangi.android.sdk.notifications.NotificationUpdateReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * It is the main class to work with the library.
 * Initialize the Library using any Context.
 */
public class MessangiApp {

    /**
     * Static instance of this class
     */
    private static MessangiApp ourInstance;

    private final Context applicationContext;
    private final MessangiOptions options;
    /**
     * Reference to local storage for workspaces
     */
    private final WorkspaceLocalStoragePF database;


    public MessangiApp(Context applicationContext, MessangiOptions options) {
        this.applicationContext = applicationContext;
        this.options = options;
        // Every construction replaces the shared instance, so getInstance returns whichever
        // MessangiApp was built last. initialize never reuses an existing one.
        ourInstance = this;
        // Create reference for workspaces storage
        database = WorkspaceLocalStoragePF.getInstances();

    }

    /**
     * Static method to always access the same instance of this
     *
     * @return returns the singleton instance of MessangiApp
     */
    public static MessangiApp getInstance() {
        // Only the constructor sets the instance, so this throws until initialize or the
        // constructor has run in the current process.
        if (ourInstance == null) {
            throw new IllegalStateException("MessangiApp is not initialized in this process. Make sure to call " +
                    "MessangiApp.initializeApp(Context) first.");
        }
        return ourInstance;
    }

    /**
     * Initialize the Library using your Default WookSpace and default values
     * Values are read from the resources.
     *
     * @param applicationContext Application Context
     * @return returns the singleton instance of MessangiApp
     */
    public static MessangiApp initialize(Context applicationContext) {
        // Options are read from the app resources on every call, and the new instance replaces the
        // previous one.
        return initialize(applicationContext, MessangiOptions.fromResource(applicationContext));
    }

    /**
     * Initialize the Library using your Default WookSpace and default values
     * Values can be set in the provided Options parameter.
     *
     * @param applicationContext Application Context
     * @param options            Options
     * @return returns the singleton instance of MessangiApp
     */
    public static MessangiApp initialize(Context applicationContext, MessangiOptions options) {
        // Only the context is checked; the options object is stored as given.
        if (applicationContext == null) {
            throw new NullPointerException("Application Context cannot be null.");
        }
        return new MessangiApp(applicationContext, options);
    }

    /**
     * Application Context assigned to this library
     *
     * @return Application Context
     */
    public Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * Options of the library
     *
     * @return Options
     */
    public MessangiOptions getOptions() {
        return options;
    }

    /**
     * Restart all synchronization required to update all information
     * Update Beacons, Geofences and Messages
     */
    public void synchronize() {
        // The message fetch is started but not awaited, so it runs alongside the restarts below
        // and its result is not used here.
        getUnreadMessages();
        for (Workspace wk : getSubscribedWorkspaces()) {
            // A SecurityException is caught per workspace so the loop goes on to the next one. If
            // restartGeofences throws, that workspace's beacons are not restarted.
            try {
                MessangiGeofenceManager.getInstances(wk).restartGeofences();
                MessangiBeaconManager.getInstance(wk).restartBeacons();
            } catch (SecurityException e) {
                MessangiLog.error(e.getLocalizedMessage(), e);
            }
        }
    }


    /**
     * Links the library with the User ID provided
     *
     * @param userID UserID
     * @return Task that will contains the information about the result of the request
     */
    public Task<Boolean> login(final String userID) {
        final MessangiInstanceId instanceId = MessangiInstanceId.getInstance(this);
        String pushToken = instanceId.getPushToken();
        // With no current token, fall back to the one logout saved under removedPushToken, so
        // logging in again re-registers the same token. If that is absent too, null is passed,
        // which clears the stored token.
        if (TextUtils.isEmpty(pushToken)) {
            pushToken = Preferences.getInstance(getApplicationContext()).getString("removedPushToken", null);
        }
        return instanceId
                .setPushToken(pushToken)
                .continueWithTask(new Continuation<Boolean, Task<Boolean>>() {
                    // The user ID update runs whatever the token step returned or threw. The
                    // returned task carries only the result of updateUserID.
                    @Override
                    public Task<Boolean> then(@NonNull Task<Boolean> task) throws Exception {
                        return instanceId.updateUserID(userID);
                    }
                });
    }

    /**
     * Logout from Messangi. All stored information will be remove, the user must Login again to continue using
     * the library
     *
     * @return Task that will contains the information about the result of the request
     */
    public Task<Boolean> logout() {
        final MessangiInstanceId instanceId = MessangiInstanceId.getInstance(this);
        final Preferences pf = Preferences.getInstance(getApplicationContext());
        // The token is read now, before the removeUserID continuation clears pushToken, so login
        // can reuse it later.
        pf.saveValue("removedPushToken", instanceId.getPushToken());
        return instanceId.removeUserID().continueWithTask(new Continuation<Boolean, Task<Boolean>>() {
            // Runs once the unregister request completes, even if it failed, so local workspace
            // data is wiped in both cases.
            @Override
            public Task<Boolean> then(@NonNull Task<Boolean> task) throws Exception {
                // Workspaces are listed before database.clear() because the clear broadcasts need
                // each workspace's name, keys and callback.
                for (Workspace workspace : database.list()) {
                    MessangiNotificationManager.getInstances(workspace).clearNotifications();
                    clearGeofences(workspace);
                    clearBeacons(workspace);
                }
                database.clear();
                return Tasks.forResult(true);
            }
        });

    }


    /**
     * Sends the same action and extras as clearBeacons; only the explicit target receiver differs.
     */
    private void clearGeofences(Workspace workspace) {
        Intent intent = new Intent(getApplicationContext(), GeofenceUpdateReceiver.class);
        intent.setAction("com.evvonia.messangi.android.sdk.CLEAR_REGIONS");
        intent.putExtra("name", workspace.getName());
        intent.putExtra("publicKey", workspace.getPublicKey());
        intent.putExtra("privateKey", workspace.getPrivateKey());
        intent.putExtra("callback", workspace.getCallback());
        getApplicationContext().sendBroadcast(intent);

    }

    private void clearBeacons(Workspace workspace) {
        Intent intent = new Intent(getApplicationContext(), BeaconUpdaterReceiver.class);
        intent.setAction("com.evvonia.messangi.android.sdk.CLEAR_REGIONS");
        intent.putExtra("name", workspace.getName());
        intent.putExtra("publicKey", workspace.getPublicKey());
        intent.putExtra("privateKey", workspace.getPrivateKey());
        intent.putExtra("callback", workspace.getCallback());
        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Request all available WorkSpaces in Messangi
     *
     * @return Task that will Contains a List of available WorkSpaces
     */
    public Task<List<Workspace>> getAvailableWorkspaces() {
        return MessangiAPI.fetchAvailableWorkspaces();
    }

    /**
     * Update the Workspace List in the local storage.
     *
     * @return Task that will Contains the new WorkSpaces
     */
    public Task<List<Workspace>> syncSubscribedWorkspaces() {
        // addOnSuccessListener returns the same task, so callers get the fetched list as it
        // arrived. Storing, per-workspace sync and the message fetch run only on success.
        return MessangiAPI
                .fetchSubscribedWorkspaces()
                .addOnSuccessListener(new OnSuccessListener<List<Workspace>>() {
                    @Override
                    public void onSuccess(List<Workspace> workspaces) {
                        database.add(workspaces);
                        for (Workspace wk : workspaces) {
                            MessangiGeofenceManager.getInstances(wk).synchronize();
                            MessangiBeaconManager.getInstance(wk).synchronize();
                        }
                        getUnreadMessages();
                    }
                });

    }

    /**
     * Get all Workspaces stored in local storage
     *
     * @return list of stored workspaces
     */
    public List<Workspace> getSubscribedWorkspaces() {
        return database.list();
    }


    /**
     * Search for a stored workspace
     *
     * @param clientId client ID of the WorkSpace
     * @return WorkSpace or null
     */
    public Workspace findSubscribedWorkspace(String clientId) {
        return database.get(clientId);
    }

    /**
     * Search for a Available Workspace
     *
     * @param clientId client ID of the WorkSpace
     * @return Task that will contain the WorkSpace, or fail if none matches
     */
    public Task<Workspace> getWorkspace(final String clientId) {
        // A stored workspace is returned without a network request. Otherwise the available list
        // is fetched and searched by public key, ignoring case.
        Workspace resp = database.get(clientId);
        if (resp != null) {
            return Tasks.forResult(resp);
        }
        return MessangiAPI
                .fetchAvailableWorkspaces()
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        MessangiLog.error(e.getLocalizedMessage(), e);
                    }
                })
                .continueWithTask(new Continuation<List<Workspace>, Task<Workspace>>() {
                    @Override
                    public Task<Workspace> then(@NonNull Task<List<Workspace>> task) throws Exception {
                        // A failed fetch (already logged above) and a null or non-matching result
                        // all end as the same exception, so the original cause is not in the
                        // returned task.
                        if (task.isSuccessful() && task.getResult() != null) {
                            for (Workspace wk : task.getResult()) {
                                if (wk.getPublicKey().equalsIgnoreCase(clientId)) {
                                    return Tasks.forResult(wk);
                                }
                            }
                        }
                        return Tasks.forException(new Exception("No workspace with publicKey: " + clientId + "Available"));
                    }
                });
    }

    /**
     * Subscribe into a Workspace
     *
     * @param workspace WorkSpace Object
     * @return Task that will contains the information about the result of the request
     */
    public Task<Boolean> joinToWorkspace(final Workspace workspace) {
        return MessangiAPI.subscribeToWorkspace(workspace)
                .addOnSuccessListener(new OnSuccessListener<Boolean>() {
                    @Override
                    public void onSuccess(Boolean _valid) {
                        // Stored locally only when the server answers true; the returned task
                        // carries the server answer either way.
                        if (_valid)
                            database.add(workspace);
                    }
                });
    }

    /**
     * Unsubscribe to a workspace
     *
     * @param workspace Workspace Object
     * @return Task that will contains the information about the result of the request
     */
    public Task<Boolean> leaveFromWorkspace(final Workspace workspace) {
        return MessangiAPI.unsubscribeFromWorkspace(workspace)
                .addOnSuccessListener(new OnSuccessListener<Boolean>() {
                    @Override
                    public void onSuccess(Boolean _valid) {
                        if (_valid) {
                            // Removed from local storage by public key, and only when the server
                            // answers true.
                            database.delete(workspace.getPublicKey());
                        }
                    }
                });
    }


    /**
     * Return the Workspace assigned as Default
     * if the Default workspace does not exist, new workspace will be created.
     *
     * @return Default Workspace
     */
    @NonNull
    public Workspace getDefaultWorkspace() {
        // Matched ignoring case. When nothing stored matches, a Workspace built from the options
        // is returned but not stored, so each call builds a new object.
        String defaultClientID = options.getPublicKey();
        for (Workspace wk : getSubscribedWorkspaces()) {
            if (wk.getPublicKey().equalsIgnoreCase(defaultClientID)) {
                return wk;
            }
        }
        return new Workspace(options.getAppName(), options.getPublicKey(), options.getPrivateKey(), options.getCallbackUrl());
    }


    /**
     * Get all stored geofences in the local storage
     *
     * @return list of geofences
     */
    public List<MessangiGeofence> getAllStoredGeofences() {
        // Concatenates the geofences of every subscribed workspace in list order; empty when
        // nothing is subscribed.
        List<Workspace> workspaces = getSubscribedWorkspaces();
        List<MessangiGeofence> geofences = new ArrayList<>();
        for (Workspace wk : workspaces) {
            geofences.addAll(MessangiGeofenceManager.getInstances(wk).getGeofences());
        }
        return geofences;
    }

    /**
     * Get all stored Beacons in local storage
     *
     * @return list of beacons
     */
    public List<MessangiBeacon> getAllStoredBeacons() {
        // Same aggregation as for geofences; empty when nothing is subscribed.
        List<Workspace> workspaces = getSubscribedWorkspaces();
        List<MessangiBeacon> beacons = new ArrayList<>();
        for (Workspace wk : workspaces) {
            beacons.addAll(MessangiBeaconManager.getInstance(wk).getBeacons());
        }
        return beacons;
    }

    /**
     * Request for new messages
     *
     * @return Task that will contains all received new messages
     */
    public Task<List<MessangiNotification>> getUnreadMessages() {
        // One explicit broadcast per pending message, carrying its public key and JSON form; an
        // empty list sends none. A failure is only logged, and the returned task still fails.
        return MessangiAPI
                .fetchPendingMessages()
                .addOnSuccessListener(new OnSuccessListener<List<MessangiNotification>>() {
                    @Override
                    public void onSuccess(List<MessangiNotification> messangiNotifications) {
                        for (MessangiNotification message : messangiNotifications) {
                            Intent intent = new Intent(getApplicationContext(), NotificationUpdateReceiver.class);
                            intent.setAction("com.evvonia.messangi.android.sdk.FETCH_MESSAGE");
                            intent.putExtra("publicKey", message.getPublicKey());
                            intent.putExtra("notification_json", message.toJSON());
                            getApplicationContext().sendBroadcast(intent);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        MessangiLog.error(e.getLocalizedMessage(), e);
                    }
                });
    }

    /**
     * Recover all stored messages in local storage
     *
     * @return list of Notifications
     */
    public List<MessangiNotification> getAllStoredNotifications() {
        List<Workspace> workspaces = getSubscribedWorkspaces();
        List<MessangiNotification> messages = new ArrayList<>();
        for (Workspace wk : workspaces) {
            messages.addAll(MessangiNotificationManager.getInstances(wk).getNotifications());
        }
        return messages;
    }
}
