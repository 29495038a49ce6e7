/*
 * Persists notifications as JSON strings in a private SharedPreferences file per workspace, one
 * entry per notification id. Instances are cached by public key, and each file is named MESSAGES.
 * followed by that key, so workspaces keep separate entries. Writes use apply, which updates
 * memory at once and writes to disk in the background.
 */
package com.evvonia.messangi.android.sdk.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.ArrayMap;

import com.evvonia.messangi.android.sdk.MessangiApp;
import com.evvonia.messangi.android.sdk.Workspace;
import com.evvonia.messangi.android.sdk.commons.MessangiLog;
import com.evvonia.messangi.android.sdk.entities.MessangiNotification;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

class NotificationLocalStoragePF {

    private static Map<String, NotificationLocalStoragePF> map = new ArrayMap<>();

    private final SharedPreferences storage;
    private final Workspace workspace;

    public static NotificationLocalStoragePF getInstances() {
        return NotificationLocalStoragePF.getInstances(MessangiApp.getInstance().getDefaultWorkspace());
    }

    public static NotificationLocalStoragePF getInstances(Workspace workspace) {

        NotificationLocalStoragePF self = map.get(workspace.getPublicKey());

        if (self == null) {
            self = new NotificationLocalStoragePF(workspace);
            map.put(workspace.getPublicKey(), self);
        }
        return self;
    }

    private NotificationLocalStoragePF(Workspace workspace) {
        // For public key abc the file is MESSAGES.abc.
        String databaseId = "MESSAGES." + workspace.getPublicKey();
        storage = MessangiApp.getInstance().getApplicationContext()
                .getSharedPreferences(databaseId, Context.MODE_PRIVATE);
        this.workspace = workspace;
    }

    public void add(MessangiNotification notification) {
        // For public key abc and id 42 the entry key is abc_42; adding the same id again
        // overwrites the stored JSON.
        String id = workspace.getPublicKey() + "_" + notification.getId();
        storage.edit().putString(id, notification.toJSON()).apply();
    }

    public void add(List<MessangiNotification> notifications) {
        // All entries go through one editor and one apply, so the batch is committed together.
        SharedPreferences.Editor edit = storage.edit();
        for (MessangiNotification notification : notifications) {
            String id = workspace.getPublicKey() + "_" + notification.getId();
            edit.putString(id, notification.toJSON());
        }
        edit.apply();
    }

    public List<MessangiNotification> list() {

        // The order of the result follows the key set of getAll, not insertion order.
        Set<String> ids = storage.getAll().keySet();
        List<MessangiNotification> notifications = new ArrayList<>(ids.size());

        for (String id : ids) {
            try {
                MessangiNotification notification = MessangiNotification.fromJson(storage.getString(id, null));
                notifications.add(notification);
            } catch (Exception e) {
                MessangiLog.error(e.getLocalizedMessage(), e);
            }
        }

        return notifications;
    }

    public MessangiNotification get(String notification_id) {
        String id = workspace.getPublicKey() + "_" + notification_id;
        try {
            return MessangiNotification.fromJson(storage.getString(id, null));
        } catch (JSONException e) {
            MessangiLog.error(e.getLocalizedMessage(), e);
            return null;
        }
    }

    public void delete(String notification_id) {
        String id = workspace.getPublicKey() + "_" + notification_id;
        // Removing an id that is not stored changes nothing.
        storage.edit().remove(id).apply();
    }

    public void clear() {
        // Wipes the whole file, that is every stored notification of this workspace.
        storage.edit().clear().apply();
    }
}
