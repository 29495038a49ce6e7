package com.evvonia.messangi.android.sdk.geofences;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.ArrayMap;

import com.evvonia.messangi.android.sdk.MessangiApp;
import com.evvonia.messangi.android.sdk.Workspace;
import com.evvonia.messangi.android.sdk.commons.MessangiLog;
import com.evvonia.messangi.android.sdk.entities.MessangiGeofence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

class GeofenceLocalStoragePF {
  private final SharedPreferences storage;
  private final Workspace workspace;

  private static Map<String, GeofenceLocalStoragePF> map = new ArrayMap<>();

  public static GeofenceLocalStoragePF getInstances() {
    Workspace workspace = MessangiApp.getInstance().getDefaultWorkspace();
    return getInstances(workspace);
  }

  public static GeofenceLocalStoragePF getInstances(Workspace workspace) {
    GeofenceLocalStoragePF self = map.get(workspace.getPublicKey());
    if(self == null){
      self = new GeofenceLocalStoragePF(workspace);
      map.put(workspace.getPublicKey(),self);
    }
    return self;
  }

  private GeofenceLocalStoragePF(Workspace workspace) {
    // Database
    String databaseId =  "GEOFENCES" + '.' + workspace.getPublicKey();
    Context context = MessangiApp.getInstance().getApplicationContext();
    storage = context.getSharedPreferences(databaseId, Context.MODE_PRIVATE);
    this.workspace = workspace;
  }

  /**
   * Add new geofences to the local storage
   * @param geofence object to add
   */
  public void add(MessangiGeofence geofence){
    String id = workspace.getPublicKey() + "_" + geofence.getRegionId();
    storage.edit().putString(id, geofence.toJSON()).apply();
  }

  /**
   * @param geofences objects to add
   */
  public void add(List<MessangiGeofence> geofences){
    SharedPreferences.Editor edit = storage.edit();

    for (MessangiGeofence geofence : geofences) {
      String id = workspace.getPublicKey() + "_" + geofence.getRegionId();
      edit.putString(id, geofence.toJSON());
    }

    edit.apply();
  }


  /**
   * Fetch all geofences from local storage
   * @return list of geofences
   */
  public List<MessangiGeofence> list(){
    Set<String> list =storage.getAll().keySet();
    List<MessangiGeofence> result = new ArrayList<>(list.size());
    for (String key : list) {
      try {
        MessangiGeofence item = MessangiGeofence.fromJSON(storage.getString(key, null));
        result.add(item);
      } catch (Exception e) {
        MessangiLog.error(e.getLocalizedMessage(), e);
      }
    }
    return result;
  }

  /**
   * Fetches geofence by Id (the workspace public key is prepended here)
   * @param id geofence id
   * @return stored geofence, or null if it is absent or could not be parsed
   */
  public MessangiGeofence get(String id){
    id = workspace.getPublicKey() + "_" +id;
    try {
      return MessangiGeofence.fromJSON(storage.getString(id, ""));
    } catch (JSONException exc) {
      MessangiLog.error(exc.getLocalizedMessage(), exc);
    }
    return null;
  }

  /**
   * Deletes geofence from local storage
   * @param id geofence id
   */
  public void delete(String id){
    id =workspace.getPublicKey() + "_" + id;
    storage.edit().remove(id).apply();
  }

  /**
   * Clear all geofencecs from local storage
   */
  public void clear(){
    storage.edit().clear().apply();
  }
}
