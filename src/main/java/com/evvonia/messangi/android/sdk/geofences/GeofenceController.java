package com.evvonia.messangi.android.sdk.geofences;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.v4.app.ActivityCompat;
import android.support.v4.util.ArrayMap;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.evvonia.messangi.android.sdk.MessangiApp;
import com.evvonia.messangi.android.sdk.Preferences;
import com.evvonia.messangi.android.sdk.Workspace;
import com.evvonia.messangi.android.sdk.analytics.EventType;
import com.evvonia.messangi.android.sdk.analytics.MessangiAnalytics;
import com.evvonia.messangi.android.sdk.commons.MessangiLog;
import com.evvonia.messangi.android.sdk.entities.MessangiGeofence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

class GeofenceController {

  /**
   * Get instance for default Workspace
   *
   * @return singleton instance of Geofence Controller
   */
  public static GeofenceController getInstances() {
    Workspace workspace = MessangiApp.getInstance().getDefaultWorkspace();
    return getInstances(workspace);
  }

  /**
   * Get instance for specific Workspace
   *
   * @param workspace workspace owning the geofences
   * @return singleton instance of Geofence Controller
   */
  public static GeofenceController getInstances(Workspace workspace) {
    return getInstances(workspace, GeofenceOptions.fromResource(MessangiApp.getInstance().getApplicationContext()));
  }

  /**
   * Get instance for specific Workspace
   *
   * @param workspace workspace owning the geofences
   * @param options   what to do with geofences
   * @return singleton instance of Geofence Controller
   */
  public static GeofenceController getInstances(Workspace workspace, GeofenceOptions options) {
    GeofenceController self = map.get(workspace.getPublicKey());
    if (self == null) {

      if (storage == null) {
        MessangiApp app = MessangiApp.getInstance();
        storage = Preferences.getInstance(app.getApplicationContext());
      }

      self = new GeofenceController(workspace, options);
      map.put(workspace.getPublicKey(), self);
    }

    return self;
  }

  private void initialize() {
    if (options.isEnable()) {
      // create geofences
      this.messangiGeofences.clear();
      this.messangiGeofencesToRemove.clear();
      // load from storage
      loadGeofences();
    }
  }

  private final String TAG = "GeofenceController";
  private static Map<String, GeofenceController> map = new ArrayMap<>();
  private final Workspace workspace;
  private final GeofenceAPI api;
  private final GeofenceLocalStoragePF database;
  private final SharedPreferences prefs;
  private final GeofencingClient geofencingClient;
  private final MessangiAnalytics analytics;
  private static Preferences storage;

  private GeofenceOptions options;
  private List<MessangiGeofence> messangiGeofences = new ArrayList<>();//Currently monitored geofences
  private List<MessangiGeofence> messangiGeofencesToRemove = new ArrayList<>();//geofences pending removal
  private List<MessangiGeofence> messangiGeofencesToAdd = new ArrayList<>();//geofences pending registration
  private List<Geofence> geofencesToAdd = new ArrayList<>();

  public Task<List<MessangiGeofence>> fetchGeofences() {
    if (!options.isEnable()) {
      return Tasks.forException(new SecurityException("This Workspace has Disable Geofence Capabilities, if you want use it, enable first"));
    }

    return api.getGeofences()
        .addOnSuccessListener(geofences -> {
          database.add(geofences);

          try {
            addGeofence(geofences, null);
          } catch (SecurityException e) {
            MessangiLog.error(e.getLocalizedMessage(), e);
          }
        })
        .addOnFailureListener(e -> MessangiLog.error(e.getLocalizedMessage(), e));
  }

  public List<MessangiGeofence> getGeofences() {
    return database.list();
  }


  public void setEnable(boolean enable) {
    // first update geofence options
    this.options = GeofenceOptions.newBuilder(this.options)
        .setEnable(enable)
        .build();

    // save in storage
    storage.saveValue("geofenceEnable", enable);
    initialize();
  }


  /**
   * Attempts to re-register all geofences registered to local cache.
   * If Geofence registry not return successfully, don't fire any exception to process
   *
   * @throws IllegalStateException
   * @throws SecurityException
   */
  @RequiresPermission(allOf = {android.Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
  public void restartGeofences(GeofenceControllerListener listener) throws IllegalStateException, SecurityException {
    if (!options.isEnable()) {
      throw new SecurityException("This Workspace has Disable Geofence Capabilities, if you want use it, enable first");
    }

    if (!this.messangiGeofences.isEmpty()) {
      restartMonitoringGeofences(listener);
    }
  }

  /**
   * Attempts to register a geofence with Google Geofence API
   *
   * @param geofenceAddListener callback listener for geofence registry, NULL for NO CALLBACK
   * @throws IllegalStateException
   */
  @RequiresPermission(allOf = {android.Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
  public void addGeofence(MessangiGeofence geofence, GeofenceControllerListener geofenceAddListener) throws IllegalStateException, SecurityException {
    if (!options.isEnable()) {
      throw new SecurityException("This Workspace has Disable Geofence Capabilities, if you want use it, enable first");
    }

    this.messangiGeofencesToAdd.clear();
    this.geofencesToAdd.clear();

    boolean isNew = true;
    // if geofences was previously registered
    if (messangiGeofences.contains(geofence)) {
      int index = messangiGeofences.indexOf(geofence);

      MessangiGeofence oldGeofence = messangiGeofences.get(index);
      // ensure parameters are different
      if (geofence.getLatitude() == oldGeofence.getLatitude() &&
          geofence.getLongitude() == oldGeofence.getLongitude() &&
          geofence.getRadius() == oldGeofence.getRadius() &&
          geofence.getName().equals(oldGeofence.getName()) &&
          geofence.getEventType().equals(oldGeofence.getEventType())) {
        isNew = false;
      }

    }
    // if geofence is new, or is an already registered geofences with updated config
    if (isNew) {
      // save in local storage
      database.add(geofence);
      // add messangiGeofence to registry list
      messangiGeofencesToAdd.add(geofence);
      // create geofence to Google
      geofencesToAdd.add(geofence.toGeofence());

      addMonitoringGeofences(geofenceAddListener);
    }

  }

  /**
   * Attempts to register all given geofences with Google Geofence API
   *
   * @param geofenceAddListener callback listener for geofence registry, NULL for NO CALLBACK
   * @throws IllegalStateException
   */
  @RequiresPermission(allOf = {android.Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
  public void addGeofence(List<MessangiGeofence> geofences, GeofenceControllerListener geofenceAddListener) throws IllegalStateException, SecurityException {
    if (!options.isEnable()) {
      throw new SecurityException("This Workspace has Disable Geofence Capabilities, if you want use it, enable first");
    }

    this.messangiGeofencesToAdd.clear();
    this.geofencesToAdd.clear();

    for (MessangiGeofence geofence : geofences) {
      boolean isNew = true;
      // if geofences was previously registered
      if (messangiGeofences.contains(geofence)) {
        int index = messangiGeofences.indexOf(geofence);

        MessangiGeofence oldGeofence = messangiGeofences.get(index);
        // ensure parameters are different
        if (geofence.getLatitude() == oldGeofence.getLatitude() &&
            geofence.getLongitude() == oldGeofence.getLongitude() &&
            geofence.getRadius() == oldGeofence.getRadius() &&
            geofence.getName().equals(oldGeofence.getName()) &&
            geofence.getEventType().equals(oldGeofence.getEventType())) {
          isNew = false;
        }

      }
      // if geofence is new, or is an already registered geofences with updated config
      if (isNew) {
        // save in local storage
        database.add(geofence);
        // add messangiGeofence to registry list
        messangiGeofencesToAdd.add(geofence);
        // create geofence to Google
        geofencesToAdd.add(geofence.toGeofence());
      }
    }

    if (messangiGeofencesToAdd.isEmpty())
      return; //If all geofences already exists, not add again

    addMonitoringGeofences(geofenceAddListener);
  }

  /**
   * Attempts to removes a geofences from device whatch for changes.
   *
   * @throws IllegalStateException
   */
  public void removeGeofence(MessangiGeofence geofence, GeofenceControllerListener listener) throws IllegalStateException {
    this.messangiGeofencesToRemove.clear();

    // adds geofences
    this.messangiGeofencesToRemove.add(geofence);
    // delete from local storage
    database.delete(geofence.getGeoFenceId());

    stopMonitoringGeofences(listener);
  }

  /**
   * Attempts to removes a geofences from device whatch for changes.
   *
   * @throws IllegalStateException
   */
  public void removeGeofence(String geofenceId, GeofenceControllerListener listener) throws IllegalStateException {
    this.messangiGeofencesToRemove.clear();

    // search geofence by Id
    MessangiGeofence geofence = database.get(geofenceId);

    // if geofences exists
    if (geofence != null) {
      // delete from local storage
      database.delete(geofenceId);
      // recreate for Google api
      this.messangiGeofencesToRemove.add(geofence);
      // remove geofences
      stopMonitoringGeofences(listener);
    }
  }

  /**
   * Attempts to removes a list of gofences from registry
   *
   * @param geofencesToRemove list of geofence objects to stop monitoring
   * @param listener          optional for fire after removed geofence
   * @throws IllegalStateException
   */
  public void removeGeofences(List<MessangiGeofence> geofencesToRemove, GeofenceControllerListener listener) throws IllegalStateException {
    this.messangiGeofencesToRemove.clear();
    // adds geofences
    this.messangiGeofencesToRemove.addAll(geofencesToRemove);

    for (MessangiGeofence geofence : geofencesToRemove) {
      database.delete(geofence.getGeoFenceId());
    }

    stopMonitoringGeofences(listener);
  }

  /**
   * Attempts to removes a all geofences from registry
   *
   * @param listener optional for fire after removed geofence
   * @throws IllegalStateException
   */
  public void removeAllGeofences(GeofenceControllerListener listener) throws IllegalStateException {
    this.messangiGeofencesToRemove.clear();
    // adds geofences
    this.messangiGeofencesToRemove.addAll(messangiGeofences);

    database.clear();

    stopMonitoringGeofences(listener);
  }

  /**
   * Constructor, basic initialization of variables.
   *
   * @param workspace workspace owning the geofences
   */
  private GeofenceController(Workspace workspace, GeofenceOptions options) {
    this.workspace = workspace;
    this.database = GeofenceLocalStoragePF.getInstances(workspace);
    this.api = GeofenceAPI.getInstances(workspace);
    this.analytics = MessangiAnalytics.getInstances(workspace);
    this.options = options;

    MessangiApp app = MessangiApp.getInstance();
    Context context = app.getApplicationContext();
    this.prefs = context.getSharedPreferences("MonitoringGeofences", Context.MODE_PRIVATE);
    this.geofencingClient = LocationServices.getGeofencingClient(context);
    initialize();
  }

  // Add to Geofencing API
  private GeofencingRequest getAddGeofencingRequest() {
    ArrayList<Geofence> geofences = new ArrayList<>(this.geofencesToAdd);
    StringBuilder geoLabels = new StringBuilder("geofenceIds");
    for (Geofence geofence : geofences) {
      geoLabels.append(":").append(geofence.getRequestId());
    }
    analytics.logEvent(EventType.SYNC_GEOFENCE, geoLabels.toString(), null);
    GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
    builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
    builder.addGeofences(geofences);
    return builder.build();
  }

  private GeofencingRequest getRestartGeofencingRequest() {
    List<Geofence> geofences = new ArrayList<>();
    StringBuilder geoLabels = new StringBuilder("geofenceIds");
    for (MessangiGeofence messangiGeofence : messangiGeofences) {
      Geofence geofence = messangiGeofence.toGeofence();
      geofences.add(geofence);
      geoLabels.append(":").append(geofence.getRequestId());
    }
    analytics.logEvent(EventType.SYNC_GEOFENCE, geoLabels.toString(), null);
    GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
    builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
    builder.addGeofences(geofences);
    return builder.build();
  }

  /**
   * Helper function to persist geofences, when Google Geofence Request are recognized successfully
   *
   * @param added    geofences of that request
   * @param listener callback listener for geofence registry, NULL for NO CALLBACK
   */
  private void saveGeofence(List<MessangiGeofence> added, @Nullable GeofenceControllerListener listener) {
    // open saved geofences as shared prefs
    SharedPreferences.Editor editor = this.prefs.edit();
    for (MessangiGeofence geofence : added) {
      int index = messangiGeofences.indexOf(geofence);
      // add to registered list of geofences
      if (index == -1) {
        // geofences do not exists
        messangiGeofences.add(geofence);
      } else {
        // geofence exists in list, update
        messangiGeofences.set(index, geofence);
      }

      MessangiLog.debug(TAG, (index == -1 ? "Create" : "Update") + " Geofence :" + geofence.toString());

      //add json string to shared prefs
      String geofenceJSON = geofence.toJSON();
      editor.putString(geofence.getId(), geofenceJSON);
    }
    editor.apply();

    if (listener != null) {
      listener.monitoringGeofencesReady();
    }
  }

  /**
   * Helper function to remove persistent geofences, when Google Geofence Removes are recognized successfully
   *
   * @param removed  geofences of that removal
   * @param listener callback listener for geofence registry, NULL for NO CALLBACK
   */
  private void removeSavedGeofences(List<MessangiGeofence> removed, @Nullable GeofenceControllerListener listener) {
    // open saved geofences as shared prefs
    SharedPreferences.Editor editor = this.prefs.edit();
    for (MessangiGeofence geofence : removed) {
      int index = messangiGeofences.indexOf(geofence);

      MessangiLog.debug(TAG, "Delete Geofence :" + geofence.toString());
      //remove json string from shared prefs
      editor.remove(geofence.getId());
      if (index != -1) {
        messangiGeofences.remove(index);
      }
    }
    editor.apply();

    if (listener != null) {
      listener.monitoringGeofencesReady();
    }
  }

  /**
   * Loads local storage geofences to global array
   */
  private void loadGeofences() {
    // get all shared prefs with MonitoringGeofences key
    Map<String, ?> geofenceMonitList = this.prefs.getAll();
    for (Map.Entry<String, ?> geofence : geofenceMonitList.entrySet()) {
      // create geofence from json string
      String geofenceJSON = this.prefs.getString(geofence.getKey(), null);
      try {
        MessangiGeofence geofenceObj = MessangiGeofence.fromJSON(geofenceJSON);
        // add to registered list of geofences
        this.messangiGeofences.add(geofenceObj);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  @RequiresPermission(allOf = {android.Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
  private void addMonitoringGeofences(@Nullable GeofenceControllerListener listener) throws SecurityException {
    MessangiApp app = MessangiApp.getInstance();
    Context context = app.getApplicationContext();
    if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      throw new SecurityException(new Throwable("No permission granted: ACCESS_FINE_LOCATION"));
    }

    Intent intent = new Intent(context, GeofenceTransitionsIntentService.class);
    PendingIntent geofencePendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    List<MessangiGeofence> added = new ArrayList<>(this.messangiGeofencesToAdd);
    this.geofencingClient.addGeofences(getAddGeofencingRequest(), geofencePendingIntent)
        .addOnSuccessListener((result) ->
            saveGeofence(added, listener)
        )
        .addOnFailureListener(e -> {
          analytics.crashEvent("Add Geofence failed", e);
          if (listener != null) {
            listener.onError(e.getLocalizedMessage());
          }
        });
  }

  @RequiresPermission(allOf = {android.Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
  private void restartMonitoringGeofences(@Nullable GeofenceControllerListener listener) throws SecurityException {
    MessangiApp app = MessangiApp.getInstance();
    Context context = app.getApplicationContext();
    if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      throw new SecurityException(new Throwable("No permission granted: ACCESS_FINE_LOCATION"));
    }

    Intent intent = new Intent(context, GeofenceTransitionsIntentService.class);
    PendingIntent geofencePendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    this.geofencingClient.addGeofences(getRestartGeofencingRequest(), geofencePendingIntent)
        .addOnSuccessListener((result) -> {
          MessangiLog.debug("Restarted Monitoring Geofences");
          if (listener != null) {
            listener.monitoringGeofencesReady();
          }
        })
        .addOnFailureListener(e -> {
          analytics.crashEvent("Restart Monitoring failed", e);
          if (listener != null) {
            listener.onError(e.getLocalizedMessage());
          }
        });
  }

  private void stopMonitoringGeofences(@Nullable final GeofenceControllerListener listener) {
    // prepares list of ids
    List<String> ids = new ArrayList<>();
    List<MessangiGeofence> removed = new ArrayList<>(messangiGeofencesToRemove);
    for (MessangiGeofence geofence : removed) {
      ids.add(geofence.getId());
    }
    // only if list has values
    if (ids.size() > 0) {
      geofencingClient.removeGeofences(ids)
          .addOnSuccessListener(result ->
              removeSavedGeofences(removed, listener)
          )
          .addOnFailureListener(e -> {
            analytics.crashEvent("Removing geofence failed", e);
            if (listener != null) {
              listener.onError(e.getMessage());
            }
          });
    }
  }

  /**
   * Callback for geofence monitoring operations
   */
  public interface GeofenceControllerListener {
    void monitoringGeofencesReady();

    void onError(String reason);
  }

}
