package com.evvonia.messangi.android.sdk.notifications;

import android.content.SharedPreferences;
import android.support.v4.util.ArrayMap;

import com.evvonia.messangi.android.sdk.MessangiApp;
import com.evvonia.messangi.android.sdk.Workspace;
import com.evvonia.messangi.android.sdk.commons.Util;
import com.evvonia.messangi.android.sdk.entities.MessangiNotification;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

class NotificationLocalStoragePF {

    private static Map<String, NotificationLocalStoragePF> map = new ArrayMap<>( );

    private final SharedPreferences storage;

    public static NotificationLocalStoragePF getInstances() {
        MessangiApp app = MessangiApp.getInstance( );
        return getInstances( app.getDefaultWorkspace( ) );
    }

    public static NotificationLocalStoragePF getInstances( Workspace workspace ) {
        NotificationLocalStoragePF self = map.get( workspace.getPublicKey( ) );
        if( self == null ) {
            self = new NotificationLocalStoragePF( workspace );
            map.put( workspace.getPublicKey( ), self );
        }
        return self;
    }

    private final Workspace workspace;

    private NotificationLocalStoragePF( Workspace workspace ) {

        MessangiApp app = MessangiApp.getInstance();
        this.storage = app.getApplicationContext().getSharedPreferences( "MESSAGES" , 0);
        this.workspace = workspace;

    }

    /**
     * Store Message in a Shared Preferences file
     * this method will store Each Message in a JSON format.
     * if there is a Message with the same id, it will overwritten with
     * new Message properties.
     */
    public void add( MessangiNotification message ) {

        String id = workspace.getPublicKey() + "_" + message.getId();

        storage.edit()
                .putString( id, message.toJSON() )
                .apply();
    }

    /**
     * Store a list of Messages in a Shared Preferences file
     * this method will store Each Message in a JSON format.
     * if there is a Message with the same id, it will overwritten with
     * new message properties.
     */
    public void add( List<MessangiNotification> messages ) {

        SharedPreferences.Editor edit = storage.edit();
        for( MessangiNotification message: messages ){

            String id = workspace.getPublicKey() + "_" + message.getId();

            edit.putString( id, message.toJSON() );
        }
        edit.apply();
    }

    /**
     * List all of this workspace's Notifications stored locally.
     */
    public List<MessangiNotification> list( ) {

        Set<String> ids = storage.getAll().keySet();
        List<MessangiNotification> result = new ArrayList<>(ids.size() );
        for( String id: ids ) {
            if( !id.startsWith( workspace.getPublicKey() + "_" ) ) {
                continue;
            }
            try {

                MessangiNotification notification = MessangiNotification.fromJson( storage.getString( id , null ) );

                result.add( notification );

            } catch ( Exception e ) {
                Util.error( e.getLocalizedMessage(), e );
            }
        }
        return result;
    }

    /**
     * Retrieves a specific Notification from Local Storage
     */
    public MessangiNotification get( String notificationId ) {

        String id = workspace.getPublicKey() + "_" + notificationId;

        try {

            return MessangiNotification.fromJson( storage.getString( id, null ) );

        } catch ( JSONException e ) {
            Util.error( e.getLocalizedMessage(), e );
            return null;
        }
    }



    /**
     * Delete a  Notification From Shared Preferences file
     */
    public void delete( String notificationId ) {

        String id = workspace.getPublicKey() + "_" + notificationId;

        storage.edit()
                .remove( id  )
                .apply();
    }

    /**
     * Delete all of this workspace's Notifications From Shared Preferences file.
     */
    public void clear() {
        SharedPreferences.Editor edit = storage.edit();
        for( String id: storage.getAll().keySet() ) {
            if( id.startsWith( workspace.getPublicKey() + "_" ) ) {
                edit.remove( id );
            }
        }
        edit.apply();
    }

}
