package com.evvonia.messangi.android.sdk.beacons;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.ArrayMap;

import com.evvonia.messangi.android.sdk.MessangiApp;
import com.evvonia.messangi.android.sdk.Workspace;
import com.evvonia.messangi.android.sdk.commons.MessangiLog;
import com.evvonia.messangi.android.sdk.entities.MessangiBeacon;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

class BeaconLocalStoragePF {
  private final SharedPreferences storage;
  private final Workspace workspace;
  private static Map<String, BeaconLocalStoragePF> map = new ArrayMap<>();

  public static BeaconLocalStoragePF getInstances() {
    Workspace workspace = MessangiApp.getInstance().getDefaultWorkspace();
    return getInstances(workspace);
  }

  public static BeaconLocalStoragePF getInstances(Workspace workspace) {
    BeaconLocalStoragePF self = map.get(workspace.getPublicKey());
    if(self == null){
      self = new BeaconLocalStoragePF(workspace);
      map.put(workspace.getPublicKey(),self);
    }
    return self;
  }

  private BeaconLocalStoragePF(Workspace workspace) {
    // Database
    String databaseId =  "BEACONS" + '.' + workspace.getPublicKey();
    Context context = MessangiApp.getInstance().getApplicationContext();
    storage = context.getSharedPreferences(databaseId, Context.MODE_PRIVATE);
    this.workspace = workspace;
  }

  /**
   * Add new beacon to the local storage
   * @param beacon object to add
   */
  public void add(MessangiBeacon beacon){
    String id = workspace.getPublicKey() + "_" + beacon.getRegionId();
    storage.edit().putString(id, beacon.toJSON()).apply();
  }

  /**
   * @param beacons objects to add
   */
  public void add(List<MessangiBeacon> beacons){
    SharedPreferences.Editor edit = storage.edit();

    for (MessangiBeacon beacon : beacons) {
      String id = workspace.getPublicKey() + "_" + beacon.getRegionId();
      edit.putString(id, beacon.toJSON());
    }

    edit.apply();
  }


  /**
   * Fetch all beacons from local storage
   * @return list of beacons
   */
  public List<MessangiBeacon> list(){
    Set<String> list =storage.getAll().keySet();
    List<MessangiBeacon> result = new ArrayList<>(list.size());
    for (String key : list) {
      try {
        MessangiBeacon item = MessangiBeacon.fromJson(storage.getString(key, null));
        result.add(item);
      } catch (Exception e) {
        MessangiLog.error(e.getLocalizedMessage(), e);
      }
    }
    return result;
  }

  /**
   * Fetches beacon by Id (the workspace public key is prepended here)
   * @param id beacon id
   * @return stored beacon, or null if it is absent or could not be parsed
   */
  public MessangiBeacon get(String id){
    id = workspace.getPublicKey() + "_" +id;
    try {
      return MessangiBeacon.fromJson(storage.getString(id, ""));
    } catch (JSONException exc) {
      MessangiLog.error(exc.getLocalizedMessage(), exc);
    }
    return null;
  }

  /**
   * Deletes beacon from local storage
   * @param id beacon id
   */
  public void delete(String id){
    id =workspace.getPublicKey() + "_" + id;
    storage.edit().remove(id).apply();
  }

  /**
   * Clear all beacons from local storage
   */
  public void clear(){
    storage.edit().clear().apply();
  }
}
