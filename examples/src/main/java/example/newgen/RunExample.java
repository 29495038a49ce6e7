/*
 * Drives the new-generation SDK through eight printed steps under Robolectric: push token, login,
 * joining a workspace, a pushed message, a pushed geofence, two location moves and the analytics
 * that result. A single stub Backend is started before the application exists, and its URLs reach
 * HostApplication through static fields. run() plays Android's side directly by calling the SDK's
 * Firebase services, mocking locations and completing Tasks. Between actions, await polls a
 * condition while running the intent services the SDK started and draining the main looper. step
 * prints each step's lines, then any entries the app added to shown since the previous step.
 */
package example.newgen;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.evvonia.messangi.android.sdk.MessangiApp;
import com.evvonia.messangi.android.sdk.MessangiInstanceId;
import com.evvonia.messangi.android.sdk.Workspace;
import com.evvonia.messangi.android.sdk.entities.MessangiGeofence;
import com.evvonia.messangi.android.sdk.push.FcmListenerService;
import com.evvonia.messangi.android.sdk.push.FcmTokenListenerService;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.RemoteMessage;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.backend.Backend;

/**
 * Runs {@link HostApplication} against the stub backend and plays Android (services, push, location) and
 * the platform (its server), printing step by step what the SDK did and what the server recorded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class RunExample {

    private static final Backend server = new Backend();
    private HostApplication host;
    /**
     * Index of the first entry in host.shown not yet printed; step advances it so each entry is
     * printed once.
     */
    private int shownUpTo;

    /** The platform's server, up before the app starts; the app's build points at it. */
    @BeforeClass
    public static void startServer() throws Exception {
        server.start();
        Backend.trustServer();
        // the first TLS handshake, here: made first inside the test, the JDK's TLS set-up fails on Robolectric's Conscrypt
        new URL(server.ipUrl()).openStream().close();
        // These statics must be set here, before the test method, because HostApplication.onCreate
        // reads them when Robolectric creates the application.
        HostApplication.host = server.restUrl();
        HostApplication.eventsUrl = server.eventsUrl();
        server.addWorkspace("example-client", "ExampleApp", "example-secret", ""); // the app's credentials (its resources)
        // "news-ws" is the id fetched in step 4 and sent as clientId in every push.
        server.addWorkspace("news-ws", "News", "news-secret", "cb");
    }

    @Test
    public void run() throws Exception {
        // Robolectric has already created the application from @Config and run onCreate, so the
        // SDK is initialised and the app's listeners and receiver are registered.
        host = (HostApplication) RuntimeEnvironment.getApplication();
        // Granted before any step, so the geofence and location steps later on are not refused.
        shadowOf(host).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MessangiApp sdk = MessangiApp.getInstance();
        MessangiInstanceId id = MessangiInstanceId.getInstance();

        System.out.println("\n=== New generation (MessangiApp) ===");
        step("1. The app starts the SDK", "device id " + id.getDeviceID() + ", push token " + id.getPushToken()
                + ", user registered " + id.userRegistered() + ", host " + sdk.getOptions().getHost());

        // Builds the token service through its lifecycle and calls onTokenRefresh directly; await
        // then waits until the SDK has registered the user with the server.
        Robolectric.buildService(FcmTokenListenerService.class).create().get().onTokenRefresh();
        await(id::userRegistered);
        step("2. Android hands the SDK a push token", "SDK: token " + id.getPushToken() + ", user " + id.getUserID(),
                "server: device " + id.getDeviceID() + " has token " + server.tokens().get(id.getDeviceID())
                        + ", user " + server.user(id.getDeviceID()));

        // result blocks until the Task completes and its listeners have run.
        boolean loggedIn = result(sdk.login("alice"));
        step("3. The user logs in as alice", "SDK: login " + loggedIn + ", user " + id.getUserID(),
                "server: device user " + server.user(id.getDeviceID()));

        List<Workspace> available = result(sdk.getAvailableWorkspaces());
        Workspace news = result(sdk.getWorkspace("news-ws"));
        boolean joined = result(sdk.joinToWorkspace(news));
        step("4. The user joins the workspace News", "SDK: available " + names(available) + ", join " + joined
                + ", subscribed " + names(sdk.getSubscribedWorkspaces()), "server: alice joined " + server.joined("alice"));

        String msg = server.queueMessage(id.getDeviceID(), "news-ws", "Sale", "Shoes 30% off today");
        push("TXT_MSG", "news-ws", "Shoes 30% off today");
        // Only a parsed notification adds a line starting with "notification"; a failed parse adds
        // "unreadable ..." instead, which does not satisfy this wait and ends in the 30 s timeout.
        await(() -> host.shown.stream().anyMatch(s -> s.startsWith("notification")));
        step("5. The platform queues message " + msg + " and pushes TXT_MSG", "SDK: stored notifications "
                + sdk.getAllStoredNotifications().size(), "server: " + msg + " status " + server.messageStatus(msg));

        server.addGeofence("news-ws", "mall", 10.4806, -66.9036, 150, "ENTER-EXIT", "Mall");
        // The content repeats the six values given to addGeofence, joined by colons in the same
        // order.
        push("CRT_REGION", "news-ws", "mall:10.4806:-66.9036:150:ENTER-EXIT:Mall");
        await(() -> !sdk.getAllStoredGeofences().isEmpty());
        // The server holds one geofence, so index 0 is the mall.
        MessangiGeofence fence = sdk.getAllStoredGeofences().get(0);
        step("6. The platform adds geofence mall and pushes CRT_REGION", "SDK stored " + fence.getName() + " at "
                + fence.getLatitude() + "," + fence.getLongitude() + " radius " + fence.getRadius());

        // This point is about 0.0004° north and 0.0006° east of the centre, roughly 44 m and 66 m,
        // about 80 m in total, which is inside the 150 m radius.
        moveTo(10.4810, -66.9030);
        // Waits for the enter event before moving out, so the two region events reach the server
        // in order.
        await(() -> server.regionEvents().size() == 1);
        // 0.0194° of latitude is about 2.1 km, well outside the fence.
        moveTo(10.5000, -66.9000);
        await(() -> server.regionEvents().size() == 2);
        List<String> rows = new ArrayList<>();
        server.regionEvents().forEach(e -> rows.add("server: " + e.get("type") + " " + e.get("fenceId") + " " + e.get("status")
                + " at " + e.get("latitude") + "," + e.get("longitude") + " by " + e.get("deviceId")));
        step("7. The device walks into the mall and out again", rows.toArray(new String[0]));

        // Analytics arrive apart from region events, so this waits for the exit event itself; the
        // constant-first equals tolerates events with no eventtype.
        await(() -> server.events().stream().anyMatch(e -> "GEOFENCE_EXIT".equals(e.get("eventtype"))));
        List<String> events = new ArrayList<>();
        server.events().forEach(e -> events.add(e.get("eventtype")));
        step("8. Analytics the server received", events.toString());
        server.stop();
    }

    /** Android delivers a push to the app's Firebase messaging service. */
    private void push(String type, String workspace, String content) {
        RemoteMessage message = new RemoteMessage.Builder("sender").addData("type", type)
                .addData("clientId", workspace).addData("content", content).build();
        // A fresh service instance handles each push, called synchronously on the test thread.
        Robolectric.buildService(FcmListenerService.class).create().get().onMessageReceived(message);
    }

    /** Google Play services reports a new device location. */
    private void moveTo(double lat, double lon) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        LocationServices.getFusedLocationProviderClient(host).setMockLocation(l);
    }

    private <T> T result(Task<T> task) throws InterruptedException {
        // The SDK may complete the task on its own threads; await keeps running intent services
        // and the looper in the meantime.
        await(task::isComplete);
        // Idling after completion lets the listeners the SDK attached to the task run before the
        // result is used; getResult on a failed task throws and ends the test.
        shadowOf(Looper.getMainLooper()).idle(); // the SDK's own listeners on the task
        return task.getResult();
    }

    /** Android's part while the SDK works: runs the intent services it started and the main looper. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // 600 rounds with a 50 ms sleep each give the 30 s in the message. The condition is
        // checked first, so one already true returns without running anything.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            // Drains every queued start, including starts made by services that ran earlier in
            // this same loop.
            for (Intent started; (started = shadowOf(host).getNextStartedService()) != null; )
                runIntentService(started);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        if (!done.getAsBoolean())
            throw new AssertionError("the SDK did not get there in 30 s");
    }

    private static void runIntentService(Intent intent) {
        try {
            // asSubclass throws ClassCastException when the started component is not an
            // IntentService.
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            // handleIntent runs onHandleIntent synchronously on this thread.
            Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().handleIntent();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void step(String title, String... lines) {
        System.out.println(title);
        for (String s : lines)
            System.out.println("   " + s);
        for (; shownUpTo < host.shown.size(); shownUpTo++)
            System.out.println("   app shows: " + host.shown.get(shownUpTo));
    }

    private static List<String> names(List<Workspace> workspaces) {
        List<String> names = new ArrayList<>();
        for (Workspace w : workspaces)
            names.add(w.getName());
        return names;
    }
}
