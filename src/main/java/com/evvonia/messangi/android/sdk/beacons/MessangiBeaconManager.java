package com.evvonia.messangi.android.sdk.beacons;

import com.evvonia.messangi.android.sdk.Workspace;
import com.evvonia.messangi.android.sdk.entities.MessangiBeacon;

import java.util.List;

/**
 * Beacons of a workspace
 */
public class MessangiBeaconManager {

  private final BeaconController controller;

  public static MessangiBeaconManager getInstance(Workspace workspace) {
    return new MessangiBeaconManager(BeaconController.getInstances(workspace));
  }

  private MessangiBeaconManager(BeaconController controller) {
    this.controller = controller;
  }

  /**
   * Monitors again the stored beacons
   */
  public void restartBeacons() {
    controller.restartBeacons();
  }

  /**
   * Fetches the beacons of the workspace from the server, then stores and monitors them
   */
  public void synchronize() {
    controller.fetchBeacons();
  }

  public List<MessangiBeacon> getBeacons() {
    return controller.getBeacons();
  }
}
