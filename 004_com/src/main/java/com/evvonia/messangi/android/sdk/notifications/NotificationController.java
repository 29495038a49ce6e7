/*
 * Coordinates, for one workspace, the server proxy, the local notification store and the manager
 * that announces notifications. A message whose status is "DELETED" is removed from storage by id,
 * and any other status is stored; only processNotifications also fires the push event. Geo-push
 * messages are fetched only when the device's last known location lies within the given radius.
 * Instances are cached by workspace public key, and creating the first one also initialises the
 * shared Preferences.
 */
package com.evvonia.messangi.android.sdk.notifications;

import android.location.Location;
import android.support.v4.util.ArrayMap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.evvonia.messangi.android.sdk.MessangiApp;
import com.evvonia.messangi.android.sdk.Preferences;
import com.evvonia.messangi.android.sdk.Workspace;
import com.evvonia.messangi.android.sdk.analytics.MessangiAnalytics;
import com.evvonia.messangi.android.sdk.commons.Util;
import com.evvonia.messangi.android.sdk.entities.MessangiNotification;
import com.evvonia.messangi.android.sdk.location.MessangiLocationManager;

import java.util.List;
import java.util.Map;

/**
 * Per-workspace CONTROLLER class for Notification specific actions
 */
class NotificationController {

    /**
     * Controllers keyed by workspace public key, created lazily in getInstances.
     */
    private static Map<String, NotificationController> map = new ArrayMap<>();
    private static Preferences storage;

    private final Workspace workspace;

    private final MessangiAnalytics analytics;

    private final NotificationAPI api;

    private final NotificationLocalStoragePF database;


    public static NotificationController getInstances() {
        MessangiApp app = MessangiApp.getInstance();
        return getInstances(app.getDefaultWorkspace());
    }

    public static NotificationController getInstances(Workspace workspace) {
        MessangiApp app = MessangiApp.getInstance();
        // Notification options are loaded from resources on each call, even when a cached
        // controller is then returned.
        NotificationOptions options = NotificationOptions.fromResource(app.getApplicationContext());
        return getInstances(workspace,options);
    }

    /**
     * The same public key yields the same controller; storage is initialised once, on the first
     * creation for any workspace.
     */
    public static NotificationController getInstances(Workspace workspace, NotificationOptions options) {
        NotificationController self = map.get(workspace.getPublicKey());
        if (self == null) {
            if( storage == null ){
                MessangiApp app = MessangiApp.getInstance();
                storage = Preferences.getInstance( app.getApplicationContext() );
            }
            self = new NotificationController(workspace,options);
            map.put(workspace.getPublicKey(), self);
        }
        return self;
    }

    /**
     * The proxy and storage come from their own per-workspace caches, so this controller shares
     * them with other users of the same workspace.
     */
    private NotificationController(Workspace workspace, NotificationOptions options) {
        this.analytics = MessangiAnalytics.getInstances(workspace);
        this.api = NotificationAPI.getInstances(workspace);
        this.database = NotificationLocalStoragePF.getInstances(workspace);
        this.workspace = workspace;
    }

    /**
     * Fetch Message from API if we in the Defined GeoPush area.
     */
    public Task<MessangiNotification> onGeoPush(String id, String lat, String lon, String radius) {

        // Without a last known location the method returns a failed Task carrying a
        // NullPointerException, and no request is made.
        Location location = MessangiLocationManager.getInstance().getLastKnownLocation();
        if( location != null ){

            final Location geoPushLoc = new Location( id );
            // The coordinates and radius are parsed synchronously, so bad numeric text throws from
            // this call rather than failing the returned Task.
            geoPushLoc.setLatitude( Double.parseDouble( lat ) );
            geoPushLoc.setLongitude( Double.parseDouble( lon ) );

            final float distance = Util.distanceBetween( location, geoPushLoc );

            // The distance and the radius are compared in the same units. For example, with radius
            // "500" a distance of 320.4 fetches the message, while 612.0 returns a Task that
            // succeeds with null.
            if( distance <= Float.parseFloat( radius ) ){
                // A fetched notification is stored before the Task's success reaches later
                // listeners; addOnSuccessListener returns the same Task, so callers get the
                // fetched notification.
                return api.fetchMessage( id ).addOnSuccessListener( notification -> {
                    if( notification != null ){
                        database.add( notification );
                    }
                });

            }else{
                return Tasks.forResult(null);
            }

        }else {return Tasks.forException( new NullPointerException("No location available") );}
    }

    /**
     * Process Message follow his status ( STORE, DELETE, ETC )
     */
    public void processNotifications(MessangiNotification message) {

        if( message.getStatus().equals("DELETED") ){
            database.delete( message.getId() );
        }else{
            // Storing happens before the event fires, so a listener that reads stored
            // notifications sees this one.
            database.add( message );
            MessangiNotificationManager manager = MessangiNotificationManager.getInstances(workspace);
            manager.firePushNotificationEvent( message );
        }
    }

    /**
     * Retrieved Locally Stored Notifications
     * @return list of stored notifications
     */
    public List<MessangiNotification> getStoredNotifications() {
        return database.list();
    }

    /**
     * Delete Specific Notification from local storage
     */
    public void deleteNotification( String notificationId ){
        database.delete( notificationId );
    }

    /**
     * Delete all Notifications from local storage
     */
    public void clearNotifications( ){
        database.clear();
    }

    /**
     * Sends a Response for this workspace
     */
    public Task<Boolean> sendResponse( String text ) {
        return api.sendResponse( text );
    }


    /**
     * Fetch Pending notifications from the server
     * and update Local Storage.
     */
    public Task<List<MessangiNotification>> fetchPendingNotifications() {

        // The Task returned is the one from the proxy, so callers receive the full server list,
        // including "DELETED" entries, once storage has been updated.
        return api.fetchPendingMessages().addOnSuccessListener(
            messages -> {
                for( MessangiNotification message: messages ){
                    if( message.getStatus().equals("DELETED") ){
                        database.delete( message.getId() );
                    }else{
                        database.add( message );
                    }
                }
            }
        );
    }
}
