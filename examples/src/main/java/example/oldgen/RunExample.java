/*
 * Drives the old-generation SDK through the same eight steps as the new-generation runner, but the
 * Activity starts the SDK and receives the backend URLs as launch-intent extras. Registration goes
 * through the SDK's login dialog, with the activation code delivered as a constructed SMS
 * broadcast. Pushes arrive through GcmListener. await plays Android: it runs GcmRegister intents
 * inline and creates and starts the one MessangiService at most once. Binds to that service are
 * answered with the same service's binder.
 */
package example.oldgen;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.android.gcm.GcmListener;
import com.android.gcm.GcmRegister;
import com.evvonia.messangi.android.sdk.Messangi;
import com.evvonia.messangi.android.sdk.MessangiService;
import com.evvonia.messangi.android.sdk.Preferences;
import com.evvonia.messangi.android.sdk.R;
import com.evvonia.messangi.android.sdk.Workspace;
import com.evvonia.messangi.android.sdk.vo.GeoFenceVO;
import com.google.android.gms.location.LocationServices;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.Backend;

/**
 * Runs {@link HostActivity} against the stub backend and plays Android (services, SMS, push, location)
 * and the platform (its server), printing step by step what the SDK did and what the server recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started inside run rather than before the class, because here the URLs travel in the launch
     * intent built after the server is up.
     */
    private final Backend server = new Backend();
    private HostActivity activity;
    private int shownUpTo;
    /** The one MessangiService Android runs once the SDK starts it; binding reaches the same object. */
    private final ServiceController<MessangiService> service = Robolectric.buildService(MessangiService.class);
    /**
     * Guards against running create on the controller twice; later start intents for
     * MessangiService are drained and ignored.
     */
    private boolean serviceCreated;

    @Test
    public void run() throws Exception {
        server.start();
        Backend.trustServer();
        // The phone number is both the dialog input and the key the server uses for the activation
        // code and for workspace joins.
        String phone = "+584121234567";
        // The first workspace uses the app's own resource credentials, the same values the SDK
        // loads with loadCredentials.
        server.addWorkspace(app.getString(R.string.client_id), app.getString(R.string.messangi_app_name),
                app.getString(R.string.api_client_private_key), "");
        server.addWorkspace("news-ws", "News", "news-secret", "");
        // Fixes the Android id before the activity starts.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7f3a");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Messangi sdk = Messangi.getInstance();
        // Any bindService for MessangiService gets this controller's binder, so a bound client
        // reaches the same object that await later creates and starts.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessangiService.class),
                service.get().onBind(null));

        System.out.println("\n=== Old generation (Messangi) ===");
        // The extras use the keys listed in HostActivity.BACKEND, which onCreate copies into
        // Preferences.
        Intent launch = new Intent(app, HostActivity.class).putExtra(Preferences.REMOTE_API_URL, server.restUrl())
                .putExtra(Preferences.SUBSCRIPTIONS_URL, server.subscriptionsUrl()).putExtra(Preferences.EVENTS_URL, server.eventsUrl())
                .putExtra(Preferences.PUBLIC_IP_URL, server.ipUrl()).putExtra(Preferences.PING_HOST, "127.0.0.1");
        // setup runs the activity through create, start and resume, so SDK initialisation and the
        // login dialog happen here.
        activity = Robolectric.buildActivity(HostActivity.class, launch).setup().get();
        Preferences prefs = Preferences.getInstance(app);
        step("1. The app starts the SDK", "device id " + sdk.getDeviceID() + ", registered " + sdk.checkDeviceRegistered(app)
                + ", login dialog showing " + ShadowDialog.getLatestDialog().isShowing());

        // GcmRegister saves GCM_PLATFORM_ID only after the platform answers with status "true";
        // await runs GcmRegister, so this waits for that acceptance.
        await(() -> !prefs.getString(Preferences.GCM_PLATFORM_ID).isEmpty());
        step("2. Android hands the SDK a push token", "SDK stored token " + prefs.getString(Preferences.GCM_PLATFORM_ID),
                "server: device " + sdk.getDeviceID() + " has token " + server.tokens().get(sdk.getDeviceID()));

        // The latest dialog is the one HostActivity opened through registerDialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.inputPhone)).setText(phone);
        dialog.findViewById(R.id.btnDoRegister).performClick();
        ProgressBar waiting = dialog.findViewById(R.id.pbRegister);
        // A progress above zero is taken as the sign that the registration request went out and
        // the server has a code for this phone.
        await(() -> waiting.getProgress() > 0);
        String code = server.activationCode(phone);
        // The shape of Android's SMS broadcast: a "3gpp" format and a "pdus" array, here holding
        // one PDU whose text carries the server's code.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("format", "3gpp")
                .putExtra("pdus", new Object[]{smsPdu("+15550100", "Your RM-VALIDATION-CODE: " + code)});
        app.sendBroadcast(sms);
        // Idling runs the SDK's SMS receiver on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Only checks the recorded starts and consumes nothing, so the next await still finds the
        // intent and creates the service.
        while (shadowOf(app).getAllStartedServices().stream().noneMatch(i -> isService(i, MessangiService.class)))
            Thread.sleep(20); // the SDK starts its service, then binds it: Android creates it in between
        // "SDK ready" is added by HostActivity.postInit.
        await(() -> activity.shown.contains("SDK ready"));
        step("3. The user registers " + phone + " in the login dialog; the code comes by SMS",
                "server sent code " + code + "; the dialog is " + (dialog.isShowing() ? "open" : "closed"),
                "SDK: user " + sdk.getUserID() + ", registered " + sdk.checkDeviceRegistered(app)
                        + ", workspaces " + names(sdk.getSubscribedWorkspaces()),
                "server: device user " + server.user(sdk.getDeviceID()) + ", joined " + server.joined(phone));

        List<Workspace> available = sdk.getAvailableWorkspaces();
        // Picked by display name from the list; it stays null when no workspace is named "News".
        Workspace news = null;
        for (Workspace w : available)
            if (w.getName().equals("News"))
                news = w;
        boolean joined = sdk.joinToWorkspace(news);
        step("4. The user joins the workspace News", "SDK: available " + names(available) + ", join " + joined
                + ", subscribed " + names(sdk.getSubscribedWorkspaces()), "server: " + phone + " joined " + server.joined(phone));

        String id = server.queueMessage(sdk.getDeviceID(), "news-ws", "Sale", "Shoes 30% off today");
        // subject carries the campaign name; clientId carries the workspace id.
        push("TXT_MSG", "Shoes 30% off today", "news-ws", "spring-sale");
        await(() -> activity.shown.stream().anyMatch(s -> s.startsWith("push")));
        step("5. The platform queues message " + id + " and pushes TXT_MSG", "SDK: inbox " + sdk.getAllStoredMessages(app).size()
                + " message(s)", "server: " + id + " status " + server.messageStatus(id));

        server.addGeofence("news-ws", "mall", 10.4806, -66.9036, 150, "ENTER-EXIT", "Mall");
        push("CRT_REGION", "mall:10.4806:-66.9036:150:ENTER-EXIT:Mall", "news-ws", "");
        await(() -> !sdk.getAllStoredGeofences(app).isEmpty());
        GeoFenceVO fence = sdk.getAllStoredGeofences(app).get(0);
        step("6. The platform adds geofence mall and pushes CRT_REGION", "SDK stored " + fence.getName() + " at "
                + fence.getLatitude() + "," + fence.getLongitude() + " radius " + fence.getRadius());

        moveTo(10.4810, -66.9030);
        await(() -> server.regionEvents().size() == 1);
        moveTo(10.5000, -66.9000);
        // Also waits for the activity's "left" line from updateFencesStatus, so step 7 prints it.
        await(() -> server.regionEvents().size() == 2 && activity.shown.stream().anyMatch(s -> s.startsWith("left")));
        List<String> rows = new ArrayList<>();
        server.regionEvents().forEach(e -> rows.add("server: " + e.get("type") + " " + e.get("fenceId") + " " + e.get("status")
                + " at " + e.get("latitude") + "," + e.get("longitude") + " by " + e.get("deviceId")));
        step("7. The device walks into the mall and out again", rows.toArray(new String[0]));

        await(() -> server.events().stream().anyMatch(e -> e.get("eventtype").equals("GEOFENCE_EXIT")));
        List<String> events = new ArrayList<>();
        server.events().forEach(e -> events.add(e.get("eventtype")));
        step("8. Analytics the server received", events.toString());
        server.stop();
    }

    /** Android delivers a push to the app's GCM listener service. */
    private void push(String type, String content, String workspace, String campaign) {
        Bundle data = new Bundle();
        data.putString("type", type);
        data.putString("content", content);
        data.putString("clientId", workspace);
        data.putString("subject", campaign);
        // A fresh GcmListener handles each push, called synchronously on the test thread.
        Robolectric.buildService(GcmListener.class).create().get().onMessageReceived("sender", data);
    }

    /** Google Play services reports a new device location. */
    private void moveTo(double lat, double lon) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        LocationServices.getFusedLocationProviderClient(app).setMockLocation(l);
    }

    /** Android's part while the SDK works: runs the intent services it started and the main looper. */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            // Runs GcmRegister intents inline and handles MessangiService only once. Intents for
            // any other service are taken from the queue and dropped.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
                if (isService(started, GcmRegister.class))
                    Robolectric.buildIntentService(GcmRegister.class, started).create().handleIntent();
                else if (isService(started, MessangiService.class) && !serviceCreated) {
                    // Flags 0 and start id 1, the first start Android would give.
                    service.create().startCommand(0, 1);
                    serviceCreated = true;
                }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Checked again after the loop, so a condition met on the last round still passes.
        if (!done.getAsBoolean())
            throw new AssertionError("the SDK did not get there in 30 s");
    }

    /**
     * Matches on the component's class name only.
     */
    private static boolean isService(Intent intent, Class<?> service) {
        return intent.getComponent().getClassName().equals(service.getName());
    }

    private void step(String title, String... lines) {
        System.out.println(title);
        for (String s : lines)
            System.out.println("   " + s);
        // Prints the activity's entries added since the previous step, then advances shownUpTo
        // past them.
        for (; shownUpTo < activity.shown.size(); shownUpTo++)
            System.out.println("   app shows: " + activity.shown.get(shownUpTo));
    }

    private static List<String> names(List<Workspace> workspaces) {
        List<String> names = new ArrayList<>();
        for (Workspace w : workspaces)
            names.add(w.getName());
        return names;
    }

    /** A GSM SMS-DELIVER PDU with UCS-2 text, as the radio hands an SMS to Android. */
    private static byte[] smsPdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // Drops the leading "+" and pads an odd digit count with "F". For example, "123" becomes
        // "123F", while "1234" stays as it is.
        String digits = from.substring(1), d = digits.length() % 2 == 0 ? digits : digits + "F";
        pdu.write(0); // no SMSC
        pdu.write(0x04); // SMS-DELIVER
        // The address length counts digits, not bytes, so the padding "F" is excluded: "123" gives
        // 3.
        pdu.write(digits.length());
        pdu.write(0x91); // international number
        for (int i = 0; i < d.length(); i += 2)
            pdu.write(Integer.parseInt(d.substring(i + 1, i + 2) + d.charAt(i), 16));
        pdu.write(0); // protocol
        pdu.write(0x08); // UCS-2
        pdu.write(new byte[]{0x62, 0x21, 0x71, 0x21, 0, 0, 0}, 0, 7); // time stamp 2026-12-17 12:00:00
        // UTF-16BE gives two bytes per character, so the length written is the byte count: a
        // 10-character text gives 20. ByteArrayOutputStream.write(int) keeps only the low 8 bits,
        // so texts must stay under 128 characters.
        byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(ud.length);
        pdu.write(ud, 0, ud.length);
        return pdu.toByteArray();
    }
}
