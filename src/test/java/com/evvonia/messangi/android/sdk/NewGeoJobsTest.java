/*
 * Robolectric tests for geofences, beacons, location requests and geo-pushes, driven through FCM
 * pushes and simulated device moves against one stub backend kept in a static field. setUp grants
 * the location permissions and initializes the app before each test, and join registers a fresh
 * workspace, sets a token, logs in and joins it. push feeds a RemoteMessage to a newly built
 * FcmListenerService and idles the looper. moveTo sets a mock location and runs every
 * IntentService that Android was asked to start. until asserts its condition at the end, so a
 * timeout fails at the wait itself.
 */
package com.evvonia.messangi.android.sdk;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.evvonia.messangi.android.sdk.beacons.MessangiBeaconManager;
import com.evvonia.messangi.android.sdk.entities.MessangiGeofence;
import com.evvonia.messangi.android.sdk.geofences.GeofenceUpdateReceiver;
import com.evvonia.messangi.android.sdk.geofences.MessangiGeofenceManager;
import com.evvonia.messangi.android.sdk.location.MessangiLocationManager;
import com.evvonia.messangi.android.sdk.notifications.MessangiNotificationManager;
import com.evvonia.messangi.android.sdk.push.FcmListenerService;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class NewGeoJobsTest {
    /**
     * id1 of every beacon in these tests; the simulated beacon (ids 1 and 2) matches the backend's
     * b1 through it.
     */
    private static final String UUID1 = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
    /**
     * Created, started and seeded with the "app1" workspace only once per JVM; each test adds its
     * own workspace through join.
     */
    private static Backend backend;
    private Application ctx;
    private MessangiApp app;

    @Before
    public void setUp() throws Exception {
        if (backend == null) {
            Backend.trustServer();
            backend = new Backend();
            backend.start();
            backend.addWorkspace("app1", "demo", "appKey", "cb");
        }
        ctx = RuntimeEnvironment.getApplication();
        // Granted before initialize, so the SDK starts with location access already allowed.
        shadowOf(ctx).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        app = MessangiApp.initialize(ctx, new MessangiOptions("demo", "app1", "appKey", backend.restUrl(), "cb"));
        // Sends analytics events to the stub so the tests can find them in backend.events().
        Preferences.getInstance(ctx).saveValue(Preferences.EVENTS_URL, backend.eventsUrl());
    }

    // J10: synced geofence of a joined workspace, registered, enter reported when the device moves in
    @Test
    public void syncedGeofenceReportsEnter() throws Exception {
        join("wsG");
        // Geofence g1 at latitude 10, longitude 20, radius 100 m, with type ENTER.
        backend.addGeofence("wsG", "g1", 10.0, 20.0, 100, "ENTER", "Shop");
        await(app.syncSubscribedWorkspaces());
        until(() -> app.getAllStoredGeofences().stream().anyMatch(g -> g.getId().equals("g1")));
        moveTo(10.01, 20.0); // about 1 km away: outside
        // 0.0005° of longitude at latitude 10° is about 0.0005 × 111.3 km × cos 10° ≈ 55 m, inside
        // the 100 m radius; the fix outside first gives an outside-to-inside change.
        moveTo(10.0, 20.0005);
        until(() -> regionEvents("g1", "wsG").size() == 1);
        assertEquals("ENTER", regionEvents("g1", "wsG").get(0).get("status"));
        until(() -> backend.events().stream().anyMatch(e -> "GEOFENCE_ENTER".equals(e.get("eventtype"))));
        // two geofences pushed before Play services confirms the first: both are monitored
        GeofenceUpdateReceiver receiver = new GeofenceUpdateReceiver();
        // Each geofenceInfo is id:lat:lon:radius:type:name, sent straight to the receiver with the
        // workspace key as publicKey.
        for (String info : new String[]{"g2:11.0:20.0:100:ENTER:Two", "g3:12.0:20.0:100:ENTER:Three"})
            receiver.onReceive(ctx, new Intent("com.evvonia.messangi.android.sdk.CRT_REGION")
                    .putExtra("publicKey", "wsG").putExtra("geofenceInfo", info));
        // Inside g2 only; g3 at latitude 12 is roughly 111 km further north.
        moveTo(11.0, 20.0005);
        until(() -> regionEvents("g2", "wsG").size() == 1);
    }

    // J5/J10: geofences added, updated and deleted by push; a short one and an unknown workspace's are dropped
    @Test
    public void geofencePushes() throws Exception {
        Workspace ws = join("wsP");
        push("CRT_REGION", "wsP", "p1:10.5:20.5:50:ENTER:Gate");
        // p2 has only three fields and is dropped; p3 names a workspace that was never joined and
        // is dropped too, so only p1 is stored.
        push("CRT_REGION", "wsP", "p2:10.5:20.5");
        push("CRT_REGION", "nobody", "p3:10.5:20.5:50:ENTER:Gate");
        List<MessangiGeofence> fences = MessangiGeofenceManager.getInstances(ws).getGeofences();
        assertEquals(1, fences.size());
        // The same id with radius 80 replaces the stored radius of 50.
        push("UPDT_REGION", "wsP", "p1:10.5:20.5:80:ENTER:Gate");
        assertEquals(80f, MessangiGeofenceManager.getInstances(ws).getGeofences().get(0).getRadius(), 0);
        push("DLT_REGION", "wsP", "p1");
        assertTrue(MessangiGeofenceManager.getInstances(ws).getGeofences().isEmpty());
    }

    // J11: beacons synced, added and deleted by push, an enter reported
    @Test
    public void beaconsSyncedPushedAndReported() throws Exception {
        Workspace ws = join("wsB");
        // Backend beacon b1 with UUID1, ids "1" and "2", and type BEACON, which is what the enter
        // event reports below.
        backend.addBeacon("wsB", "b1", "Door", "BEACON", "ENTER-EXIT", UUID1, "1", "2", "m", "1.0");
        await(app.syncSubscribedWorkspaces());
        until(() -> MessangiBeaconManager.getInstance(ws).getBeacons().size() == 1);
        push("CRT_BEACON", "wsB", "b2:" + UUID1 + ":3:4:m:1.0:ENTER:Desk");
        // b3 carries only an id, a UUID and one number, so it is dropped; the count of 2 is b1
        // from the sync plus b2.
        push("CRT_BEACON", "wsB", "b3:" + UUID1 + ":5");
        assertEquals(2, MessangiBeaconManager.getInstance(ws).getBeacons().size());
        push("DLT_BEACON", "wsB", "b2");
        // Deleting an id that was never added leaves the count unchanged.
        push("DLT_BEACON", "wsB", "unknown");
        assertEquals(1, MessangiBeaconManager.getInstance(ws).getBeacons().size());
        BeaconManager.setBeaconSimulator(() -> Collections.singletonList(
                new Beacon.Builder().setId1(UUID1).setId2("1").setId3("2").build()));
        until(() -> regionEvents("b1", "wsB").size() == 1);
        assertEquals("BEACON", regionEvents("b1", "wsB").get(0).get("type"));
        // Resets the simulator so later tests see no beacons.
        BeaconManager.setBeaconSimulator(Collections::emptyList);
    }

    // J8: the location is tracked and sent when a GET_LOC push asks
    @Test
    public void getLocPushSendsTrackedLocation() throws Exception {
        join("wsL");
        // Obtained before the move, as in geoPushOnlyInsideRadius, so the manager exists when the
        // mock location is set.
        MessangiLocationManager.getInstance();
        moveTo(12.5, 22.5);
        assertEquals(12.5, MessangiLocationManager.getInstance().getLastKnownLocation().getLatitude(), 0);
        push("GET_LOC", "wsL", "req1");
        // The backend must receive the request id as action, the tracked latitude as the text
        // "12.5" and the workspace key.
        until(() -> backend.locations().stream().anyMatch(l -> "req1".equals(l.get("action"))
                && "12.5".equals(l.get("latitude")) && "wsL".equals(l.get("workspace"))));
    }

    // J9: a geo-push inside its radius delivers its message, one outside or too short does not
    @Test
    public void geoPushOnlyInsideRadius() throws Exception {
        Workspace ws = join("wsQ");
        MessangiLocationManager.getInstance();
        moveTo(30.0, 40.0);
        String device = MessangiInstanceId.getInstance().getDeviceID();
        String near = backend.queueMessage(device, "wsQ", "Near", "hi");
        String far = backend.queueMessage(device, "wsQ", "Far", "bye");
        // The first push puts far at latitude 31, about 111 km from the device and far outside 100
        // m. The GEOPUSH push that follows carries only two fields. Only near, at the device's own
        // position, may be delivered.
        push("GEO_PUSH", "wsQ", "g:" + far + ":31.0:40.0:100");
        push("GEOPUSH", "wsQ", "g:" + far);
        push("GEO_PUSH", "wsQ", "g:" + near + ":30.0:40.0:100");
        until(() -> !MessangiNotificationManager.getInstances(ws).getNotifications().isEmpty());
        assertEquals(1, MessangiNotificationManager.getInstances(ws).getNotifications().size());
        assertEquals(near, MessangiNotificationManager.getInstances(ws).getNotifications().get(0).getId());
    }

    // J3: logout clears geofences and beacons
    @Test
    public void logoutClearsRegions() throws Exception {
        Workspace ws = join("wsX");
        push("CRT_REGION", "wsX", "x1:1.0:2.0:50:ENTER:A");
        push("CRT_BEACON", "wsX", "xb:" + UUID1 + ":7:8:m:1.0:ENTER:B");
        assertEquals(1, MessangiGeofenceManager.getInstances(ws).getGeofences().size());
        assertEquals(1, MessangiBeaconManager.getInstance(ws).getBeacons().size());
        await(app.logout());
        // The extra idle runs whatever work logout posted before the region lists are checked.
        idle();
        assertTrue(MessangiGeofenceManager.getInstances(ws).getGeofences().isEmpty());
        assertTrue(MessangiBeaconManager.getInstance(ws).getBeacons().isEmpty());
    }

    private Workspace join(String id) throws Exception {
        backend.addWorkspace(id, id + "-name", id + "-key", "cb");
        // Sets the token directly instead of going through the token service as
        // NewCoreJobsTest.login does.
        await(MessangiInstanceId.getInstance(app).setPushToken("token1"));
        await(app.login("user1"));
        // Built locally with the same name, public key and private key that were given to the
        // backend just above.
        Workspace ws = new Workspace(id + "-name", id, id + "-key", "cb");
        assertTrue(await(app.joinToWorkspace(ws)));
        return ws;
    }

    private void push(String type, String clientId, String content) {
        RemoteMessage message = new RemoteMessage.Builder("app").addData("type", type)
                .addData("clientId", clientId).addData("content", content).build();
        // A new service instance handles each push, and the idle that follows runs any work the
        // push posted.
        Robolectric.buildService(FcmListenerService.class).create().get().onMessageReceived(message);
        idle();
    }

    // The device moves: its location services send the PendingIntents, Android starts the services.
    private void moveTo(double lat, double lon) throws Exception {
        // Runs pending work first, so every service start it causes is already queued before the
        // location changes.
        idle();
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        LocationServices.getFusedLocationProviderClient(ctx).setMockLocation(location);
        Intent intent;
        // Keeps draining until no start is left, which also covers services started while earlier
        // ones ran.
        while ((intent = shadowOf(ctx).getNextStartedService()) != null) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            // Each service runs synchronously through handleIntent, in the order it was started.
            Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().handleIntent();
        }
        idle();
    }

    private List<Map<String, String>> regionEvents(String id, String workspace) {
        // Beacon events are matched through the same fenceId field as geofence events.
        return backend.regionEvents().stream().filter(e -> id.equals(e.get("fenceId"))
                && workspace.equals(e.get("workspace"))).collect(java.util.stream.Collectors.toList());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void until(BooleanSupplier condition) throws InterruptedException {
        // Up to 250 rounds with a 20 ms sleep each, about 5 s in all, before the assertion below.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static <T> T await(Task<T> task) throws InterruptedException {
        until(task::isComplete);
        return task.getResult();
    }
}
