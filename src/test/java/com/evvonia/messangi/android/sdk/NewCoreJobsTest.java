/*
 * Robolectric tests that drive MessangiApp end to end against an in-process stub backend, covering
 * push token registration, login, phone activation, workspaces, notifications, external pushes and
 * analytics. The backend is started and seeded once and kept in a static field, so state such as
 * tokens, users and events carries over from one test to the next. The helpers build on each
 * other: start initializes the app, login adds a push token and a login, and joined also joins WS.
 * Asynchronous Tasks are awaited by idling the main looper until they complete, and received
 * collects the broadcasts the app sends.
 */
package com.evvonia.messangi.android.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.evvonia.messangi.android.sdk.analytics.MessangiAnalytics;
import com.evvonia.messangi.android.sdk.entities.MessangiNotification;
import com.evvonia.messangi.android.sdk.notifications.MessangiNotificationManager;
import com.evvonia.messangi.android.sdk.push.FcmListenerService;
import com.evvonia.messangi.android.sdk.push.FcmTokenListenerService;
import com.evvonia.messangi.android.sdk.push.MessangiPushManager;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.Backend;

/** The new generation's jobs through MessangiApp, against the stub backend (one per test JVM). */
@RunWith(RobolectricTestRunner.class)
public class NewCoreJobsTest {

    /**
     * APP, KEY and SECRET are the default workspace's name, public key and private key, and WS is
     * the key of a second workspace; start registers both with the backend, and j4 checks the
     * default workspace against the first three.
     */
    static final String APP = "shop", KEY = "appkey", SECRET = "appsecret", WS = "wskey";
    /**
     * Static so the stub server is created, started and seeded only once per JVM; every later test
     * reuses it along with everything it has already recorded.
     */
    static Backend backend;

    /**
     * Both fields are reassigned by every call to start; id is the singleton returned by
     * MessangiInstanceId.getInstance.
     */
    MessangiApp app;
    MessangiInstanceId id;

    /** MessangiAPI keeps the first MessangiApp, so every test starts with the same options. */
    MessangiApp start() throws Exception {
        // The null check makes the server start and the two addWorkspace calls happen only on the
        // first start in the JVM.
        if (backend == null) {
            Backend.trustServer();
            backend = new Backend();
            backend.start();
            backend.addWorkspace(KEY, APP, SECRET, "cb");
            backend.addWorkspace(WS, "Store", "wssecret", "cb");
        }
        // The backend's REST URL is passed in as the server address, so the SDK's requests go to
        // the stub.
        app = MessangiApp.initialize(RuntimeEnvironment.getApplication(),
                new MessangiOptions(APP, KEY, SECRET, backend.restUrl(), "cb"));
        // Saved after initialize, so the preference points analytics at the stub's events
        // endpoint; j13 reads the events back from backend.events().
        Preferences.getInstance(app.getApplicationContext()).saveValue(Preferences.EVENTS_URL, backend.eventsUrl());
        id = MessangiInstanceId.getInstance();
        return app;
    }

    /** Runs the main looper until done (at most 10 s). */
    static void until(Callable<Boolean> done) throws Exception {
        // Up to 1000 rounds with a 10 ms sleep each, which is about 10 s in all. Unlike the helper
        // in NewGeoJobsTest, this one does not assert at the end, so a timeout simply falls
        // through to the caller's next check.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle runs whatever the step that made the condition true had posted to the main
        // looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T> T await(Task<T> task) throws Exception {
        until(task::isComplete);
        // Task.getResult throws if the task is still pending after the wait or if it failed, so a
        // stuck or failed call makes the test error out here.
        return task.getResult();
    }

    /** Started with the push token registered, logged in as user. */
    void login(String user) throws Exception {
        start();
        // Builds the token service the way Android would and fires a refresh, then waits until the
        // instance id holds a token before login is called.
        Robolectric.buildService(FcmTokenListenerService.class).create().get().onTokenRefresh();
        until(() -> id.getPushToken() != null);
        assertTrue(await(app.login(user)));
    }

    /** Logged in as user and joined to WS. */
    Workspace joined(String user) throws Exception {
        login(user);
        // The workspace object comes from the server by its key, not from a local constructor.
        Workspace ws = await(app.getWorkspace(WS));
        assertTrue(await(app.joinToWorkspace(ws)));
        return ws;
    }

    /** The broadcasts of this action the app receives from now on. */
    List<Intent> received(String action) {
        // The receiver adds to this list on the main looper, so callers idle it (through until or
        // shadowOf) before reading the list.
        List<Intent> sent = new ArrayList<>();
        app.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter(action));
        return sent;
    }

    /**
     * Returns null rather than throwing, so it can serve as an until condition while the
     * notification is still on its way.
     */
    static MessangiNotification find(List<MessangiNotification> list, String msgId) {
        for (MessangiNotification n : list)
            if (n.getId().equals(msgId)) return n;
        return null;
    }

    /**
     * Returns the first backend event whose field key equals value; calling equals on value means
     * events that lack the field are skipped without an NPE.
     */
    static Map<String, String> event(String key, String value) {
        for (Map<String, String> e : backend.events())
            if (value.equals(e.get(key))) return e;
        return null;
    }

    @Test
    public void j1_startsFromResourcesOrGivenOptions() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The one-argument form runs first; start then calls the form that takes options, and
        // getInstance must return the app that start returned.
        MessangiApp.initialize(ctx);
        assertSame(start(), MessangiApp.getInstance());
        assertFalse(id.getDeviceID().isEmpty());
        // A null context together with valid options must throw NullPointerException right away.
        assertThrows(NullPointerException.class, () -> MessangiApp.initialize(null, app.getOptions()));
    }

    @Test
    public void j2_registersThePushTokenAndTellsListeners() throws Exception {
        start();
        // Clears the stored token first so the refresh below is treated as new, whatever an
        // earlier test left behind.
        await(id.setPushToken(null));
        List<String> told = new ArrayList<>();
        id.addOnTokenRefreshListener(told::add);
        Robolectric.buildService(FcmTokenListenerService.class).create().get().onTokenRefresh();
        until(() -> !told.isEmpty());
        String token = FirebaseInstanceId.getInstance().getToken();
        // The listener was told exactly once, with Firebase's current token, and the backend now
        // maps this device id to that token.
        assertEquals(Arrays.asList(token), told);
        assertEquals(token, backend.tokens().get(id.getDeviceID()));
        // the same token again: nothing is sent, no one is told
        assertTrue(await(id.setPushToken(token)));
        assertEquals(1, told.size());
    }

    @Test
    public void j3_logsInValidatesThePhoneAndLogsOut() throws Exception {
        joined("alice");
        assertEquals("alice", backend.user(id.getDeviceID()));
        String phone = "+584121234567";
        assertTrue(await(id.registerPhone(phone)));
        // A wrong code yields false instead of failing the task; the code the backend issued for
        // the number yields true.
        assertFalse(await(id.activatePhone("wrong")));
        assertTrue(await(id.activatePhone(backend.activationCode(phone))));
        // After activation the backend knows the device's user by the phone number instead of the
        // login name.
        assertEquals(phone, backend.user(id.getDeviceID()));
        assertTrue(await(app.logout()));
        // Logout empties the local workspace list, clears the user id and removes the device's
        // user on the backend.
        assertTrue(app.getSubscribedWorkspaces().isEmpty());
        assertNull(id.getUserID());
        assertNull(backend.user(id.getDeviceID()));
    }

    @Test
    public void j4_listsJoinsSyncsAndLeavesWorkspaces() throws Exception {
        start();
        // Logs out first so getAvailableWorkspaces runs logged out and throws
        // IllegalStateException, whatever state an earlier test left.
        await(app.logout());
        assertThrows(IllegalStateException.class, app::getAvailableWorkspaces);
        Workspace ws = joined("bob");
        assertTrue(backend.joined("bob").contains(WS));
        await(app.logout());
        login("bob");
        // After logging out and in again, the sync restores the join from the backend; the lookup
        // with WS in upper case still finds it, so key matching here ignores case.
        assertEquals(1, await(app.syncSubscribedWorkspaces()).size());
        assertEquals("Store", app.findSubscribedWorkspace(WS.toUpperCase()).getName());
        assertTrue(await(app.leaveFromWorkspace(ws)));
        assertTrue(app.getSubscribedWorkspaces().isEmpty());
        assertFalse(backend.joined("bob").contains(WS));
        Workspace def = app.getDefaultWorkspace();
        assertEquals(Arrays.asList(APP, KEY, SECRET, "cb"),
                Arrays.asList(def.getName(), def.getPublicKey(), def.getPrivateKey(), def.getCallback()));
    }

    @Test
    public void j6_deliversUnreadNotifications() throws Exception {
        Workspace ws = joined("carol");
        List<MessangiNotification> got = new ArrayList<>();
        MessangiNotificationManager.getInstances(ws).addOnNotificationReceiveListener(got::add);
        List<Intent> sent = received("com.evvonia.messangi.android.sdk.PUSH_NOTIFICATION");
        String msg = backend.queueMessage(id.getDeviceID(), WS, "Sale", "Half price");
        // The second message targets a workspace the device never joined, so only the first may
        // reach the WS listener.
        String lost = backend.queueMessage(id.getDeviceID(), "nojoin", "Lost", "x");
        await(app.getUnreadMessages());
        until(() -> find(got, msg) != null);
        assertEquals("Sale", find(got, msg).getTitle());
        assertTrue(sent.stream().anyMatch(i -> i.getStringExtra("message").contains("Half price")));
        assertNotNull(find(app.getAllStoredNotifications(), msg));
        assertNull(find(got, lost));
        // Waits until the backend records delivery before fetching again, so the second fetch has
        // nothing new to hand out.
        until(() -> "DELIVERED_TO_DEVICE".equals(backend.messageStatus(msg)));
        int announced = sent.size();
        await(app.getUnreadMessages());
        // The first element is the listener count, which must stay at 1; the second is the
        // broadcast count, which must not grow.
        assertEquals("a second fetch with nothing new announces nothing", Arrays.asList(1, announced), Arrays.asList(got.size(), sent.size()));
    }

    @Test
    public void j7_readsDeletesAndAnswersStoredNotifications() throws Exception {
        Workspace ws = joined("dave");
        String msg = backend.queueMessage(id.getDeviceID(), WS, "Poll", "Yes or no?");
        await(app.getUnreadMessages());
        MessangiNotificationManager manager = MessangiNotificationManager.getInstances(ws);
        until(() -> find(manager.getNotifications(), msg) != null);
        manager.deleteNotification(find(manager.getNotifications(), msg));
        assertNull(find(manager.getNotifications(), msg));
        // backend.responses().get(0) assumes this is the first response the shared backend has
        // recorded in the JVM.
        assertTrue(await(manager.sendResponse("Yes")));
        Map<String, String> r = backend.responses().get(0);
        assertEquals(Arrays.asList("Yes", "dave", WS), Arrays.asList(r.get("text"), r.get("user"), r.get("workspace")));
        await(app.logout());
        assertTrue(manager.getNotifications().isEmpty());
        // Checked on the call itself rather than on an awaited task, so after logout sendResponse
        // throws synchronously.
        assertThrows(IllegalStateException.class, () -> manager.sendResponse("No"));
    }

    @Test
    public void j12_handsOtherPushesToTheApp() throws Exception {
        start();
        List<RemoteMessage> got = new ArrayList<>();
        MessangiPushManager.getInstance().addExternalPushArriveListener(got::add);
        List<Intent> sent = received("com.evvonia.messangi.android.sdk.EXTERNAL_NOTIFICATION");
        FcmListenerService service = Robolectric.buildService(FcmListenerService.class).create().get();
        // A push with no type field.
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("chat", "hi").build());
        // a Messangi-like push of a type the SDK does not know goes to the app too
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("type", "NEWS")
                .addData("content", "x").addData("clientId", KEY).build());
        // Both pushes reach the listener during onMessageReceived itself, before the looper is
        // idled, while the two broadcasts arrive only after the idle.
        assertEquals(2, got.size());
        assertEquals("hi", got.get(0).getData().get("chat"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, sent.size());
    }

    @Test
    public void j13_sendsAnalyticsEvents() throws Exception {
        login("erin");
        MessangiAnalytics analytics = MessangiAnalytics.getInstances();
        analytics.logEvent("OPENED", "home", "spring");
        // The crash is recorded as an event of type "Error" whose extrainfo is the exception
        // message.
        analytics.crashEvent(new IllegalStateException("boom"));
        until(() -> event("eventtype", "OPENED") != null && event("extrainfo", "boom") != null);
        Map<String, String> e = event("eventtype", "OPENED");
        // The event's user field ("mobile") is the login name, and the two extra arguments to
        // logEvent become extrainfo and campaign_name.
        assertEquals(Arrays.asList(id.getDeviceID(), KEY, APP, "erin", "home", "spring"), Arrays.asList(e.get("deviceid"),
                e.get("client"), e.get("app"), e.get("mobile"), e.get("extrainfo"), e.get("campaign_name")));
        assertEquals("Error", event("extrainfo", "boom").get("eventtype"));
        Preferences prefs = Preferences.getInstance(app.getApplicationContext());
        // With analyticsAllowed set to false, logEvent must send nothing.
        prefs.saveValue("analyticsAllowed", false);
        analytics.logEvent("HIDDEN", null, null);
        prefs.saveValue("analyticsAllowed", true);
        analytics.logEvent("SHOWN", null, null);
        // Waits for SHOWN, which was logged after HIDDEN, before checking that HIDDEN never
        // reached the backend.
        until(() -> event("eventtype", "SHOWN") != null);
        assertNull(event("eventtype", "HIDDEN"));
    }
}
