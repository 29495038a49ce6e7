/*
 * Keeps workspaces in a private SharedPreferences file named "WORKSPACES", with one JSON string
 * for each public key, through a singleton created on first use. The add methods write or
 * overwrite entries, list decodes every entry, get scans that list, and delete and clear remove
 * entries. The first call to getInstances reads the application context from MessangiApp.
 */
package com.evvonia.messangi.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvonia.messangi.android.sdk.commons.MessangiLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The subscribed workspaces, stored as JSON under their public key.
 */
class WorkspaceLocalStoragePF {

    private static WorkspaceLocalStoragePF self;

    private final SharedPreferences storage;

    static WorkspaceLocalStoragePF getInstances() {
        if (self == null) {
            self = new WorkspaceLocalStoragePF();
        }
        return self;
    }

    private WorkspaceLocalStoragePF() {
        Context context = MessangiApp.getInstance().getApplicationContext();
        storage = context.getSharedPreferences("WORKSPACES", Context.MODE_PRIVATE);
    }

    void add(Workspace workspace) {
        // A workspace whose public key is already stored replaces the old JSON. apply writes to
        // disk asynchronously.
        storage.edit().putString(workspace.getPublicKey(), workspace.toJSON()).apply();
    }

    void add(List<Workspace> workspaces) {
        // One editor is used for the whole list, so every entry is saved by a single apply. If two
        // workspaces share a key, the later one in the list wins.
        SharedPreferences.Editor edit = storage.edit();
        for (Workspace workspace : workspaces) {
            edit.putString(workspace.getPublicKey(), workspace.toJSON());
        }
        edit.apply();
    }

    List<Workspace> list() {
        Set<String> keys = storage.getAll().keySet();
        List<Workspace> result = new ArrayList<>(keys.size());
        for (String key : keys) {
            try {
                // An entry that fails to decode is logged and left out, so the result can be
                // shorter than the number of keys. The order follows the preference map's key set.
                result.add(Workspace.fromJSON(storage.getString(key, null)));
            } catch (Exception e) {
                MessangiLog.error(e.getLocalizedMessage(), e);
            }
        }
        return result;
    }

    /**
     * The stored workspace whose public key matches, ignoring case, or null.
     */
    Workspace get(String publicKey) {
        // Each call decodes every stored entry. delete removes by the exact key, so it matches
        // letter case where get does not.
        for (Workspace workspace : list()) {
            if (workspace.getPublicKey().equalsIgnoreCase(publicKey)) {
                return workspace;
            }
        }
        return null;
    }

    void delete(String publicKey) {
        storage.edit().remove(publicKey).apply();
    }

    void clear() {
        storage.edit().clear().apply();
    }
}
