package com.evvonia.messangi.android.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.provider.Settings;

import com.android.gcm.GcmRegister;
import com.evvonia.messangi.android.sdk.vo.MessageVO;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.Backend;

/**
 * Host side of the old-generation job tests: the stub backend, an app that starts the SDK against it,
 * and Android's part (services, binding, location). The SDK keeps singletons in statics, so a test
 * class launches once (in its first test's app) and its tests share that app.
 */
abstract class OldAppHost implements MessangiListener {
    static final String APP = "ExampleApp", CID = "example-client", KEY = "example-secret", DEVICE = "device1",
            PHONE = "+584121234567", UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
    static Backend server;
    static Application app;
    static MessangiService service;
    static final List<GcmRegister> registrations = new CopyOnWriteArrayList<>();
    static final List<String> heard = new CopyOnWriteArrayList<>();
    final Messangi sdk = Messangi.getInstance();

    /** An app's launch (J1); registeredPhone null: a device not registered yet. */
    void launch(String registeredPhone) throws Exception {
        if (app != null) {
            return;
        }
        Backend.trustServer();
        server = new Backend();
        server.start();
        server.addWorkspace(CID, APP, KEY, "");
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        sdk.loadCredentials(app);
        sdk.loadSubscriptionCredentials(app);
        sdk.loadEnvironment(app);
        Preferences p = prefs();
        p.saveValue(Preferences.EVENTS_URL, server.eventsUrl());
        p.saveValue(Preferences.PUBLIC_IP_URL, server.ipUrl());
        p.saveValue(Preferences.PING_HOST, "127.0.0.1");
        p.saveValue(Preferences.SUBSCRIPTIONS_URL, server.subscriptionsUrl());
        p.saveValue(Preferences.SUBSCRIPTIONS_INSTANCE_ID, "lists1");
        if (registeredPhone != null) {
            p.saveValue("phoneNumber", registeredPhone);
            p.saveValue("phoneActivated", "true");
        } else {
            // Robolectric resolves a binding when bindService is called, so the service must exist before registering
            app.startService(new Intent(app, MessangiService.class));
        }
        sdk.init(app);
        sdk.setUseProductionAPI(false);
        // setUseProductionAPI writes the base URL, so the stub's goes in after it
        p.saveValue(Preferences.REMOTE_API_URL, server.restUrl());
        sdk.addMessangiListener(this);
        runStartedServices();
        sdk.bindService();
        waitFor(() -> registrations.stream().allMatch(r -> shadowOf(r).isStoppedBySelf())
                && (registeredPhone == null || heard.contains("postInit")));
    }

    static Preferences prefs() {
        return Preferences.getInstance(app);
    }

    /** Android's part: creates and starts the services the SDK started. */
    static void runStartedServices() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(GcmRegister.class.getName())) {
                registrations.add(Robolectric.buildService(GcmRegister.class, i).create().startCommand(0, 1).get());
            } else if (service == null) {
                service = Robolectric.buildService(MessangiService.class, i).create().get();
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessangiService.class), service.onBind(i));
            }
        }
    }

    /** Plays Android's part until done holds (SDK threads and AsyncTasks work meanwhile), at most a minute (machines under load). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The device moves: Play services report the location to the SDK. */
    static void moveTo(double latitude, double longitude) {
        Location l = new Location("gps");
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        LocationServices.FusedLocationApi.setMockLocation(new GoogleApiClient.Builder(app).build(), l);
    }

    static Map<String, String> event(String type) {
        return server.events().stream().filter(e -> type.equals(e.get("eventtype"))).findFirst().orElse(null);
    }

    static Map<String, String> regionEvent(String id) {
        return server.regionEvents().stream().filter(e -> id.equals(e.get("fenceId"))).findFirst().orElse(null);
    }

    public void pushReceived(MessageVO message, Workspace workspace) {
        heard.add("push " + message.getId() + " " + workspace.getClientId());
    }

    public void postInit() {
        heard.add("postInit");
    }

    public void onLocationChange(Location location) {
        heard.add("location " + location.getLatitude());
    }

    public void updateFencesStatus(Geofence fence, int transition, Location location, Workspace workspace) {
        heard.add("fence " + fence.getRequestId() + " " + transition + " " + workspace.getClientId());
    }

    public void onGeofenceUpdate(String msgType, String id, Workspace workspace) {
        heard.add(msgType + " " + id + " " + workspace.getClientId());
    }

    public void onBeaconUpdate(String msgType, String id, Workspace workspace) {
        heard.add(msgType + " " + id + " " + workspace.getClientId());
    }
}
