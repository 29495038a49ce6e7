/*
 * Drives the SDK's location-based reports against the stub backend of OldAppHost: geofence
 * entries, beacon sightings and Wi-Fi connections. In each test the backend is seeded with a
 * region, sdk.synchronize pulls it into the SDK, and then a simulated location, beacon scan or
 * Wi-Fi broadcast triggers the SDK. waitFor plays Android's part until the expected region events,
 * events and listener calls show up on the backend and in heard. The tests run in name order and
 * share one app launched with a registered phone.
 */
package com.evvonia.messangi.android.sdk;

import static java.util.stream.Collectors.toList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.evvonia.messangi.android.sdk.vo.GeoFenceVO;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** Old generation: geofence transitions (J13, also through GeofenceController), beacons (J14), Wi-Fi beacons (J15). */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OldLocationJobsTest extends OldAppHost {

    @Before
    public void start() throws Exception {
        // launch returns at once after the first test, so every test here reuses the app started
        // with PHONE already activated.
        launch(PHONE);
    }

    static void assertReported(Map<String, String> row, String status, String type) {
        // Compares four columns at once so a failure shows all of them: status, region type, the
        // client id as workspace and the ANDROID_ID set at launch as device.
        assertEquals(Arrays.asList(status, type, CID, DEVICE), Arrays.asList(row.get("status"), row.get("type"), row.get("workspace"), row.get("deviceId")));
    }

    /** Runs first (name order): Android delivers the geofence broadcast in the app of the running test. */
    @Test
    public void aGeofenceEnteredIsReportedWithItsWorkspace() throws Exception {
        // A fence of radius 200 m; moving 0.0005 degrees of latitude north, about 55 m, puts the
        // device inside it.
        server.addGeofence(CID, "mall", 10.5, -66.9, 200, "ENTER", "Mall");
        moveTo(10.5005, -66.9);
        sdk.synchronize();
        // The listener's transition 1 is Geofence.GEOFENCE_TRANSITION_ENTER.
        waitFor(() -> regionEvent("mall") != null && heard.contains("fence mall 1 " + CID) && event("GEOFENCE_ENTER") != null);
        assertReported(regionEvent("mall"), "ENTER", "GEOFENCE");
        // The reported latitude is the device's position, not the fence centre.
        assertEquals("10.5005", regionEvent("mall").get("latitude"));
        // distinct collapses repeated broadcasts, so the list has one entry only if every geofence
        // broadcast was addressed to this package.
        assertEquals("the transition goes to this app alone", Collections.singletonList(app.getPackageName()), shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.evvonia.messangi.android.sdk.ACTION_RECEIVE_GEOFENCE".equals(i.getAction())).map(Intent::getPackage).distinct().collect(toList()));
        // fences added through GeofenceController (after a restart with none held, and two adds in a row before
        // Play services connect): Play services start its GeofenceTransitionsIntentService
        server.addGeofence(CID, "park", 10.7, -66.9, 200, "ENTER", "Park");
        // Two more fences, at 10.7 and 10.9, are both far from the device's current position.
        server.addGeofence(CID, "zoo", 10.9, -66.9, 200, "ENTER", "Zoo");
        sdk.synchronize();
        GeofenceController controller = GeofenceController.getInstance(app);
        controller.restartGeofences(null);
        for (String id : Arrays.asList("park", "zoo")) {
            // Each fence is looked up among the stored ones by id; get() fails the test if
            // synchronize did not store it.
            controller.addGeofence(sdk.getAllStoredGeofences(app).stream().filter(f -> f.getId().equals(id)).findFirst().get(), null);
        }
        // Runs the main-looper tasks queued by the adds before the controller's list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Both adds are kept, in the order they were made.
        assertEquals(Arrays.asList("park", "zoo"), controller.getMessangiGeofences().stream().map(GeoFenceVO::getId).collect(toList()));
        moveTo(10.7, -66.9);
        // The transition service must be taken from the started-service queue here, because
        // runStartedServices in waitFor builds only GcmRegister and the first MessangiService and
        // discards any other intent.
        Robolectric.buildService(GeofenceTransitionsIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> regionEvent("park") != null && event("SYNC_GEOFENCE") != null);
        assertReported(regionEvent("park"), "ENTER", "GEOFENCE");
    }

    @Test
    public void beaconEnterIsReported() throws Exception {
        // Both beacons share the UUID and major "1"; door (minor 2) triggers on ENTER and back
        // (minor 3) on EXIT.
        server.addBeacon(CID, "door", "Door", "BEACON", "ENTER", UUID, "1", "2", "acme", "1");
        server.addBeacon(CID, "back", "Back", "BEACON", "EXIT", UUID, "1", "3", "acme", "1");
        sdk.synchronize();
        sdk.syncSubscribedWorkspaces();
        // The scan reports both beacons in range.
        BeaconManager.setBeaconSimulator(() -> Arrays.asList(beacon("2"), beacon("3")));
        waitFor(() -> regionEvent("door") != null && event("BEACON_ENTER") != null);
        assertReported(regionEvent("door"), "ENTER", "BEACON");
        // Back is set for EXIT and has only been sighted, so it has no region event when door's
        // entry arrives.
        assertNull(regionEvent("back"));
    }

    static Beacon beacon(String minor) {
        // Uses the same ids as addBeacon, so minor "2" is door and "3" is back.
        return new Beacon.Builder().setId1(UUID).setId2("1").setId3(minor).build();
    }

    @Test
    public void wifiBeaconConnectIsReportedOnce() throws Exception {
        // The beacon's address is the BSSID the device will connect to.
        server.addBeacon(CID, "cafe", "Cafe", "WIFI_BEACON", "ENTER-EXIT", "aa:bb:cc:dd:ee:ff", "", "", "ALL", "");
        sdk.synchronize();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff");
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.0.9"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // The broadcast Android sends when Wi-Fi connects, carrying a connected NetworkInfo.
        Intent connected = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        new WifiReceiver().onReceive(app, connected);
        // The same connection, delivered a second time, must not produce a second report.
        new WifiReceiver().onReceive(app, connected);
        // The region event is already on the backend when onReceive returns, so it is checked
        // without waiting.
        assertEquals(1, server.regionEvents().stream().filter(e -> e.get("fenceId").equals("cafe")).count());
        assertReported(regionEvent("cafe"), "ENTER", "WIFI_BEACON");
        // The connect event arrives later than the region event, so this check waits.
        waitFor(() -> event("WIFI_BEACON_CONNECT") != null);
        // an entry matched by SSID (Android gives it in quotes)
        server.addBeacon(CID, "home", "Home", "WIFI_BEACON", "ENTER-EXIT", "HomeNet", "", "", "ALL", "");
        sdk.synchronize();
        shadowOf(info).setSSID("HomeNet");
        // A BSSID that no beacon has, so only the SSID can match the new entry.
        shadowOf(info).setBSSID("11:22:33:44:55:66");
        new WifiReceiver().onReceive(app, connected);
        assertReported(regionEvent("home"), "ENTER", "WIFI_BEACON");
    }
}
