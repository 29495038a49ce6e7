/*
 * Public, per-workspace entry point for notifications, cached by workspace public key. Storage,
 * deletion and responses are delegated to the NotificationController of the same workspace.
 * Announcing a received notification is handled here: an analytics event, a permission-protected
 * broadcast carrying the message as JSON, and a call to a single registered listener.
 * Synchronisation is delegated to MessangiApp rather than to the controller.
 */
package com.evvonia.messangi.android.sdk.notifications;

import android.content.Intent;
import android.support.v4.util.ArrayMap;

import com.google.android.gms.tasks.Task;
import com.evvonia.messangi.android.sdk.MessangiApp;
import com.evvonia.messangi.android.sdk.Preferences;
import com.evvonia.messangi.android.sdk.Workspace;
import com.evvonia.messangi.android.sdk.analytics.MessangiAnalytics;
import com.evvonia.messangi.android.sdk.entities.MessangiNotification;

import java.util.List;
import java.util.Map;

public class MessangiNotificationManager{

    private static Map<String, MessangiNotificationManager> map = new ArrayMap<>();
    private static Preferences storage;

    private final Workspace workspace;

    private final MessangiAnalytics analytics;

    private final NotificationAPI api;

    private final NotificationController controller;


    public static MessangiNotificationManager getInstances() {
        MessangiApp app = MessangiApp.getInstance();
        return getInstances(app.getDefaultWorkspace());
    }

    public static MessangiNotificationManager getInstances(Workspace workspace) {
        MessangiApp app = MessangiApp.getInstance();
        // Options are loaded from resources on every call, even when a cached manager is returned.
        NotificationOptions options = NotificationOptions.fromResource(app.getApplicationContext());
        return getInstances(workspace,options);
    }

    /**
     * The same public key yields the same manager; the shared Preferences are set up on the first
     * creation.
     */
    public static MessangiNotificationManager getInstances(Workspace workspace, NotificationOptions options) {
        MessangiNotificationManager self = map.get(workspace.getPublicKey());
        if (self == null) {
            if( storage == null ){
                MessangiApp app = MessangiApp.getInstance();
                storage = Preferences.getInstance( app.getApplicationContext() );
            }
            self = new MessangiNotificationManager(workspace, options);
            map.put(workspace.getPublicKey(), self);
        }
        return self;
    }

    private MessangiNotificationManager(Workspace workspace, NotificationOptions options) {
        this.analytics = MessangiAnalytics.getInstances(workspace);
        // The controller is looked up per workspace, so this manager and the receiver act on the
        // same controller instance.
        this.controller = NotificationController.getInstances(workspace);
        this.api = NotificationAPI.getInstances(workspace);
        this.workspace = workspace;
    }


    /**
     * Logs the received notification, broadcasts it and notifies the registered listener.
     *
     * @param message the received notification.
     */
    protected void firePushNotificationEvent(MessangiNotification message) {

        // EVENT : PUSHRECEIVED
        analytics.logEvent( "PUSHRECEIVED" , message.getContent() , message.getTitle() );

        // The message is sent as JSON in the "message" extra, and only receivers holding the named
        // permission get the broadcast.
        Intent intent = new Intent("com.evvonia.messangi.android.sdk.PUSH_NOTIFICATION");
        intent.putExtra("message",message.toJSON());
        MessangiApp app = MessangiApp.getInstance();
        app.getApplicationContext().sendBroadcast(intent, "com.evvonia.messangi.permission.pushReceive");

        // The listener is called after the broadcast is sent, on the thread that fired the event.
        if( listener != null ){
            listener.onNotificationReceive(message);
        }
    }


    /**
     * Only one listener is held; each add replaces the previous one, and passing null stops the
     * callbacks.
     */
    private OnNotificationReceiveListener listener;
    public void addOnNotificationReceiveListener( OnNotificationReceiveListener listener ){
        this.listener = listener;
    }

    /**
     * Retrieves locally Stored Notifications
     *
     * @return list of stored notifications
     */
    public List<MessangiNotification> getNotifications(){
        return controller.getStoredNotifications();
    }

    /**
     * Delete Stored MessangiNotification from local storage.
     */
    public void deleteNotification( MessangiNotification notification ){
        // Deletion uses only the notification's id within this workspace.
        controller.deleteNotification( notification.getId() );
    }

    /**
     * Clear Local Stored Messages.
     */
    public void clearNotifications(){
        controller.clearNotifications();
    }

    /**
     * Sends a Response to the specific workspace
     * @param text to send to the Workspace
     */
    public Task<Boolean> sendResponse( String text ){
        return controller.sendResponse(text);
    }

    /**
     * Synchronizes pending notifications from the server.
     * @return task with the unread notifications
     */
    public Task<List<MessangiNotification>> syncronize(){
        MessangiApp app = MessangiApp.getInstance();
        // Pending messages come through the app object rather than this workspace's controller.
        return app.getUnreadMessages();
    }


}
