/*
 * Checks what the SDK's start leaves behind on a Robolectric device launched for PHONE before each
 * test. It covers the push token the server holds, the default workspace joined, analytics events
 * with their fields, the local request and response logs, and the public IP written by a scheduled
 * task. Each test reads results through the host's server, event and preference helpers. Much of
 * that work finishes off the test thread, so the tests poll with waitFor instead of asserting at
 * once.
 */
package com.evvonia.messangi.android.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.gcm.GcmRegister;

import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Old generation: start (J1), push token (J2), analytics (J16), local request log (J17), public IP (J18). */
@RunWith(RobolectricTestRunner.class)
public class OldStartJobsTest extends OldAppHost {

    @Before
    public void start() throws Exception {
        // Every test below relies on this start: the token, workspace and logs they read are
        // produced by it.
        launch(PHONE);
    }

    @Test
    public void startRegistersThePushTokenJoinsTheDefaultWorkspaceAndCompletesInit() throws Exception {
        assertTrue(heard.contains("postInit"));
        // The token the server stored for DEVICE must equal the one saved locally, which shows
        // registration reached the server and was kept.
        assertEquals(server.tokens().get(DEVICE), prefs().getString(Preferences.GCM_PLATFORM_ID));
        assertTrue(server.joined(PHONE).contains(CID));
        assertEquals(CID, sdk.getDefaultWorkspace().getClientId());
        // INIT is reported off the test thread, so it is polled for rather than asserted directly.
        waitFor(() -> event("INIT") != null);
        // a token the server refuses (wrong app key) is not kept
        prefs().saveValue(Preferences.MESSANGI_API_CLIENT_PRIVATE_KEY, "wrong");
        // Cleared first, so the later check for an empty token proves the refused token was not
        // saved.
        prefs().saveValue(Preferences.GCM_PLATFORM_ID, "");
        app.startService(new Intent(app, GcmRegister.class));
        runStartedServices();
        // The registration runs in the background; the test waits until every started registration
        // has stopped itself before it reads the preference.
        waitFor(() -> registrations.stream().allMatch(r -> shadowOf(r).isStoppedBySelf()));
        // The real key is put back before the check so the steps that follow run with it.
        prefs().saveValue(Preferences.MESSANGI_API_CLIENT_PRIVATE_KEY, KEY);
        assertEquals("", prefs().getString(Preferences.GCM_PLATFORM_ID));
        // the app's process starts again: the saved base URL stays
        Preferences.instance = null;
        assertEquals(server.restUrl(), prefs().getString(Preferences.REMOTE_API_URL));
    }

    @Test
    public void analyticsEventsArriveUnlessDisabled() throws Exception {
        // Both calls send asynchronously; the wait below holds until the server has each event.
        sdk.logEvent(app, "CHECKOUT", "cart 3", "Summer");
        sdk.reportError(new Exception("boom"));
        waitFor(() -> event("CHECKOUT") != null && event("Error") != null);
        Map<String, String> e = event("CHECKOUT");
        // extrainfo and campaign_name come from the two strings passed to logEvent; the other
        // fields come from the launched device and app.
        assertEquals(Arrays.asList(DEVICE, CID, APP, "cart 3", "Summer", PHONE, "127.0.0.1"), Arrays.asList(e.get("deviceid"),
                e.get("client"), e.get("app"), e.get("extrainfo"), e.get("campaign_name"), e.get("mobile"), e.get("address")));
        // reportError is sent as an event named Error, with the exception message as its
        // extrainfo.
        assertEquals("boom", event("Error").get("extrainfo"));
        prefs().saveValue(Preferences.ANALYTICS_ALLOWED, false);
        // While ANALYTICS_ALLOWED is false this event must not reach the server.
        service.logEvent(app, "HIDDEN", null);
        prefs().saveValue(Preferences.ANALYTICS_ALLOWED, true);
        assertNull(event("HIDDEN"));
    }

    @Test
    public void requestsAndAnswersAreLoggedLocally() {
        Logger log = Logger.getInstance(app);
        // The first logged registration request carries the path /androidReg/DEVICE/APP/.
        assertTrue(log.getMessages("androidReg-request").get(0).getMessage().contains("/androidReg/" + DEVICE + "/" + APP + "/"));
        assertTrue(log.getJSONMessages("androidReg-response").contains("true"));
        assertTrue(log.getMessages(0, 1).isEmpty());
    }

    @Test
    public void thePublicIpIsRefreshedByTheScheduledTask() throws Exception {
        // Emptied first, so the wait can only pass once the task writes the address.
        prefs().saveValue(Preferences.IP_ADDRESS, "");
        // forceInit must cause a start of ReloadPublicIP, which the next line picks up.
        MessangiLocationManager.getInstance().forceInit(app, service);
        // Robolectric records the start the scheduler made (found through the manifest) but runs nothing: run it as Android does
        Intent task = shadowOf(app).getNextStartedService();
        assertEquals(ReloadPublicIP.class.getName(), task.getComponent().getClassName());
        // Building the service from the recorded intent keeps its action and extras, so
        // onStartCommand sees the same start the scheduler made.
        Robolectric.buildService(ReloadPublicIP.class, task).create().startCommand(0, 1);
        // The address is written off the test thread, so it is polled for.
        waitFor(() -> "127.0.0.1".equals(prefs().getString(Preferences.IP_ADDRESS)));
    }
}
