/*
 * Checks storage, parsing and dialog rules of the SDK using only the Robolectric application, with
 * no stub backend and no launched SDK. Each test builds its own workspace, files, preferences or
 * activity, so the tests need no particular run order. Stored messages, Wi-Fi beacons and
 * workspaces are written through Util and read back through it. Parsed workspaces come from an
 * inline XML string. The login dialog is driven by clicks, and the test idles the main looper
 * until its error view shows.
 */
package com.evvonia.messangi.android.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.evvonia.messangi.android.sdk.vo.BeaconVO;
import com.evvonia.messangi.android.sdk.vo.MessageVO;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Rules the old generation's jobs rest on that run without a server. */
@RunWith(RobolectricTestRunner.class)
public class OldGenerationRulesTest {

    /**
     * Every store and read below goes into this application's files and preferences.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void storedMessagesArePrunedOldestFirstAndDeletedByStatus() throws Exception {
        Workspace ws = new Workspace("App", "secret", "ws1");
        // A cap of two stored notifications, so storing a third one has to drop one.
        Preferences.getInstance(ctx).saveValue("maxStoredNotifications", 2);
        long now = System.currentTimeMillis();
        for (int i = 1; i <= 3; i++) {
            Util.storeMessage(ctx, new MessageVO("m" + i, "ws1", "t", "c", "SENT"), ws);
            // Backdates each message file by (10 - i) minutes, so m1 is 9 minutes old, m2 8 and m3
            // 7; m1 is the oldest and is the one the cap must drop.
            new File(ctx.getFilesDir(), "ws1/MESSAGES/m" + i).setLastModified(now - (10 - i) * 60000L);
        }
        List<MessageVO> stored = Util.getStoredMessages(ctx, ws);
        assertEquals(2, stored.size());
        assertNull(Util.getStoredMessage(ctx, "m1", ws));
        // A sync whose status is DELETED removes the stored copy instead of updating it.
        Util.syncMessage(ctx, new MessageVO("m3", "ws1", "t", "c", "DELETED"), ws);
        assertNull(Util.getStoredMessage(ctx, "m3", ws));
        // deleting m2 (twice) leaves m22, whose id begins with it
        Util.storeMessage(ctx, new MessageVO("m22", "ws1", "t", "c", "SENT"), ws);
        Util.syncMessage(ctx, new MessageVO("m2", "ws1", "t", "c", "DELETED"), ws);
        // The second call targets a message that is already gone and must not fail.
        Util.syncMessage(ctx, new MessageVO("m2", "ws1", "t", "c", "DELETED"), ws);
        assertEquals("c", Util.getStoredMessage(ctx, "m22", ws).getContent());
    }

    @Test
    public void wifiBeaconsAreStoredByType() {
        Workspace ws = new Workspace("App", "secret", "ws1");
        // Two beacons of type WIFI_BEACON with distinct ids and addresses, stored under one key.
        List<BeaconVO> beacons = Arrays.asList(new BeaconVO("cafe", "Cafe", "WIFI_BEACON", "ENTER", "", "", "", "", "", "true", "aa:bb", "", "", "ALL", ""),
                new BeaconVO("home", "Home", "WIFI_BEACON", "ENTER", "", "", "", "", "", "true", "cc:dd", "", "", "ALL", ""));
        // The last argument is the key they are filed under; reading with the same key must return
        // both.
        Util.storeWifiBeacons(ctx, beacons, ws, "WIFI_BEACON_MAC");
        assertEquals(2, Util.getStoredWifiBeacons(ctx, ws, "WIFI_BEACON_MAC").size());
    }

    /**
     * No service has been started, and the call is made on the test's main thread; getInstance
     * must return null at once rather than block.
     */
    @Test
    public void theServiceIsNotAwaitedOnTheMainThread() {
        // its onCreate would run on this thread, after the wait
        assertNull(MessangiService.getInstance(ctx));
    }

    @Test
    public void workspacesParseAndStoreAsTheServerListsThem() throws Exception {
        // Of the three entries, b has no publicKey and is dropped, so the list holds a and c;
        // "false" reads as not subscribed and "1" as subscribed.
        List<Workspace> parsed = Workspace.parse("<workspaces>"
                + "<workspace><clientId>a</clientId><name>A</name><publicKey>ka</publicKey><subscribed>false</subscribed></workspace>"
                + "<workspace><clientId>b</clientId><name>B</name></workspace>"
                + "<workspace><clientId>c</clientId><name>C</name><publicKey>kc</publicKey><subscribed>1</subscribed></workspace></workspaces>");
        assertEquals(2, parsed.size());
        assertFalse(parsed.get(0).isSubscribed());
        assertTrue(parsed.get(1).isSubscribed());
        Util.storeWorkspaces(ctx, parsed);
        // A second store replaces the first list rather than merging with it, so only c remains.
        Util.storeWorkspaces(ctx, Collections.singletonList(parsed.get(1)));
        List<Workspace> stored = Util.getStoredWorkspaces(ctx);
        assertEquals(1, stored.size());
        assertEquals("c", stored.get(0).getClientId());
    }

    @Test
    public void loginDialogOpensWithItsViewsAndRejectsANumberWithoutPlus() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The same activity is passed for both constructor arguments.
        LoginDialog dialog = new LoginDialog(activity, activity);
        dialog.show();
        assertEquals(activity.getString(R.string.registerHint), ((TextView) dialog.findViewById(R.id.textHint)).getText().toString());
        ((EditText) dialog.findViewById(R.id.inputPhone)).setText("4121234567");
        dialog.findViewById(R.id.btnDoRegister).performClick();
        TextView error = dialog.findViewById(R.id.textBadNumber);
        // The error may show only after work posted to the main looper has run, so each pass
        // sleeps 20 ms and idles the looper; after 100 passes, about two seconds, the assertion
        // below decides.
        for (int i = 0; i < 100 && error.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(activity.getString(R.string.badNumber), error.getText().toString());
    }
}
