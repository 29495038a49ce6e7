/*
 * Applies beacon broadcasts (create, update, delete, clear) to the workspace named by the
 * "publicKey" extra. That workspace is found among the subscribed ones, or built from the name,
 * private key and callback extras when all of them are non-empty. The intent action then picks
 * which call is made on that workspace's BeaconController. A missing action, a missing key or a
 * workspace that can't be resolved is reported as a crash event and the broadcast is dropped.
 */
package com.evvonia.messangi.android.sdk.beacons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.evvonia.messangi.android.sdk.MessangiApp;
import com.evvonia.messangi.android.sdk.Workspace;
import com.evvonia.messangi.android.sdk.analytics.MessangiAnalytics;
import com.evvonia.messangi.android.sdk.entities.MessangiBeacon;

public class BeaconUpdaterReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    // The action must be checked here because the switch below would throw a NullPointerException
    // on a null string.
    if (intent.getAction() == null) {
      MessangiAnalytics.getInstances().crashEvent(new NullPointerException("BeaconUpdaterReceiver: No Action Received"));
      return;
    }

    if (!intent.hasExtra("publicKey")) {
      MessangiAnalytics.getInstances().crashEvent(new NullPointerException("BeaconUpdaterReceiver: No ClientId in Extras"));
      return;
    }

    String publicKey = intent.getStringExtra("publicKey");

    Workspace workspace  = MessangiApp.getInstance().findSubscribedWorkspace(publicKey);

    if(workspace == null){
      String name = intent.getStringExtra("name");
      String privateKey = intent.getStringExtra("privateKey");
      String callback = intent.getStringExtra("callback");

      // If any of the four values is empty, workspace stays null and the check below reports the
      // broadcast.
      if(!TextUtils.isEmpty(name) && !TextUtils.isEmpty(publicKey) && !TextUtils.isEmpty(privateKey) && !TextUtils.isEmpty(callback))
        workspace = new Workspace(name,publicKey, privateKey, callback);

      if(workspace == null){
        MessangiAnalytics.getInstances().crashEvent(new Exception("BeaconUpdaterReceiver: ClientId: " + publicKey + " not are register"));
        return;
      }
    }

    BeaconController controller = BeaconController.getInstances(workspace);

    String beaconId;

    switch (intent.getAction()) {
      // Create and update share one path, and addBeacon receives the raw "beaconInfo" string.
      case "com.evvonia.messangi.android.sdk.CRT_BEACON":
      case "com.evvonia.messangi.android.sdk.UPDT_BEACON":
        String beaconData = intent.getStringExtra("beaconInfo");
        controller.addBeacon(beaconData);
        break;
      case "com.evvonia.messangi.android.sdk.DLT_BEACON":
        beaconId = intent.getStringExtra("beaconId");
        // The beacon is looked up first because deleteBeacon takes the object, not its id.
        MessangiBeacon beacon = controller.getBeacon(beaconId);
        controller.deleteBeacon(beacon);
        break;
      case "com.evvonia.messangi.android.sdk.CLEAR_REGIONS":
        controller.removeAllBeacons();
        break;
      default:
        // Unknown actions are only reported, so the receiver still returns normally.
        MessangiAnalytics.getInstances().crashEvent(new Exception("Action: " + intent.getAction() + " not allowed"));
        break;
    }
  }
}
