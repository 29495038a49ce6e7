/*
 * Keeps one controller for each workspace public key, tying together that workspace's beacon API,
 * beacon store and analytics. All controllers share one AltBeacon BeaconManager, which is set up
 * with a beacon layout by the first controller and then bound once by each controller. Beacons
 * arrive through fetchBeacons or addBeacon, are stored, and are then monitored as regions keyed by
 * regionId. The manager's enter and exit callbacks reach every controller whose store holds that
 * regionId, which logs an analytics event and notifies the server.
 */
package com.evvonia.messangi.android.sdk.beacons;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.support.v4.util.ArrayMap;

import com.google.android.gms.tasks.Task;
import com.evvonia.messangi.android.sdk.MessangiApp;
import com.evvonia.messangi.android.sdk.Workspace;
import com.evvonia.messangi.android.sdk.analytics.MessangiAnalytics;
import com.evvonia.messangi.android.sdk.entities.MessangiBeacon;
import com.evvonia.messangi.android.sdk.location.MessangiLocationManager;

import java.util.List;
import java.util.Map;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;

/**
 * Stores the beacons of a workspace, monitors them with AltBeacon and reports their enter and exit events.
 * A region's unique ID is the beacon's regionId.
 */
class BeaconController implements BeaconConsumer {

  private static Map<String, BeaconController> map = new ArrayMap<>();
  /**
   * Static and shared. Only the first controller adds the parser, so the layout is registered
   * once.
   */
  private static BeaconManager beaconManager;

  private final BeaconAPI api;
  private final BeaconLocalStoragePF database;
  private final MessangiAnalytics analytics;
  /**
   * False until the bound service connects. Until then monitor does nothing, and
   * onBeaconServiceConnect monitors the stored beacons afterwards.
   */
  private boolean connected = false;

  static BeaconController getInstances(Workspace workspace) {
    BeaconController self = map.get(workspace.getPublicKey());
    if (self == null) {
      self = new BeaconController(workspace);
      map.put(workspace.getPublicKey(), self);
    }
    return self;
  }

  private BeaconController(Workspace workspace) {
    this.api = BeaconAPI.getInstances(workspace);
    this.database = BeaconLocalStoragePF.getInstances(workspace);
    this.analytics = MessangiAnalytics.getInstances(workspace);
    if (beaconManager == null) {
      beaconManager = BeaconManager.getInstanceForApplication(getApplicationContext());
      beaconManager.getBeaconParsers().add(new BeaconParser().
          setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
    }
    // Binding is asynchronous: onBeaconServiceConnect starts the monitoring.
    beaconManager.bind(this);
  }

  /**
   * On success the fetched beacons are stored, and then every stored beacon is monitored again,
   * not only the fetched ones.
   */
  Task<List<MessangiBeacon>> fetchBeacons() {
    return api.getBeacons().addOnSuccessListener(beacons -> {
      database.add(beacons);
      restartBeacons();
    });
  }

  List<MessangiBeacon> getBeacons() {
    return database.list();
  }

  void restartBeacons() {
    for (MessangiBeacon beacon : database.list()) {
      monitor(beacon, true);
    }
  }

  /**
   * @param beaconData "regionId:uuid:major:minor:manufacturer:distance:eventType:name"
   */
  void addBeacon(String beaconData) {
    // Example: "r1:u:1:2:m:5:ENTER:Door" splits into eight fields. With fewer fields, an error
    // event is sent and nothing is stored. Fields after the eighth are ignored, and a colon inside
    // a field shifts every field after it.
    String[] f = beaconData.split(":");
    if (f.length < 8) {
      analytics.crashEvent(new IllegalArgumentException("Invalid beacon: " + beaconData));
      return;
    }
    MessangiBeacon beacon = new MessangiBeacon(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7]);
    database.add(beacon);
    monitor(beacon, true);
  }

  MessangiBeacon getBeacon(String id) {
    return database.get(id);
  }

  void deleteBeacon(MessangiBeacon beacon) {
    if (beacon == null) return;
    database.delete(beacon.getRegionId());
    monitor(beacon, false);
  }

  void removeAllBeacons() {
    // Monitoring is stopped before clearing because the list is read from the store.
    for (MessangiBeacon beacon : database.list()) {
      monitor(beacon, false);
    }
    database.clear();
  }

  private void monitor(MessangiBeacon beacon, boolean start) {
    // Only Bluetooth beacons are monitored.
    if (!connected || !"BEACON".equalsIgnoreCase(beacon.getType())) return;
    try {
      // Any exception from building the region or from the manager is reported as a crash event
      // and not rethrown.
      Beacon b = new Beacon.Builder().setId1(beacon.getUuid()).setId2(beacon.getMajor()).setId3(beacon.getMinor()).build();
      // The region's unique ID is the regionId, which onBeaconEvent uses to find the beacon again.
      Region region = new Region(beacon.getRegionId(), b.getId1(), b.getId2(), b.getId3());
      if (start)
        beaconManager.startMonitoringBeaconsInRegion(region);
      else
        beaconManager.stopMonitoringBeaconsInRegion(region);
    } catch (Exception e) {
      analytics.crashEvent("Error while monitoring beacon '" + beacon.getName() + "'", e);
    }
  }

  /**
   * Reports the event to every workspace monitoring the region, when the beacon's eventType includes it.
   */
  private static void onBeaconEvent(Region region, String event) {
    for (BeaconController controller : map.values()) {
      // The lookup runs in every workspace's store, so a regionId stored in two workspaces reports
      // to both.
      MessangiBeacon beacon = controller.database.get(region.getUniqueId());
      // contains matches substrings, so eventType "ENTER-EXIT" passes both ENTER and EXIT, while
      // "ENTER" passes only ENTER.
      if (beacon == null || !beacon.getEventType().contains(event)) continue;
      Location location = MessangiLocationManager.getInstance().getLastKnownLocation();
      // Without a last known location, both coordinates are sent as -1.0.
      double latitude = location != null ? location.getLatitude() : -1.0;
      double longitude = location != null ? location.getLongitude() : -1.0;
      controller.analytics.logEvent("BEACON_" + event, beacon.getRegionId(), beacon.getName());
      // The returned Task is not awaited; BeaconAPI only logs its failure.
      controller.api.beaconEvent(beacon.getRegionId(), event, latitude, longitude);
    }
  }

  @Override
  public void onBeaconServiceConnect() {
    beaconManager.setMonitorNotifier(new MonitorNotifier() {
      @Override
      public void didEnterRegion(Region region) {
        onBeaconEvent(region, "ENTER");
      }

      @Override
      public void didExitRegion(Region region) {
        onBeaconEvent(region, "EXIT");
      }

      @Override
      public void didDetermineStateForRegion(int state, Region region) {
      }
    });
    // Set after the notifier is installed, so regions started by restartBeacons already have a
    // handler for their events.
    connected = true;
    restartBeacons();
  }

  @Override
  public Context getApplicationContext() {
    return MessangiApp.getInstance().getApplicationContext();
  }

  @Override
  public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
    return getApplicationContext().bindService(intent, serviceConnection, i);
  }

  @Override
  public void unbindService(ServiceConnection serviceConnection) {
    getApplicationContext().unbindService(serviceConnection);
  }
}
