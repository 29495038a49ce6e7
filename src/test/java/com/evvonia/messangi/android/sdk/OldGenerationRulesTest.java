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

import com.evvonia.messangi.android.sdk.vo.AnswerVO;
import com.evvonia.messangi.android.sdk.vo.GeoFenceVO;
import com.evvonia.messangi.android.sdk.vo.MessageVO;
import com.evvonia.messangi.android.sdk.vo.SubscriptionVO;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

/** Rules the old generation's jobs rest on that run without a server. */
@RunWith(RobolectricTestRunner.class)
public class OldGenerationRulesTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void messagesParseFromServerXmlAndRoundTripThroughJson() throws Exception {
        List<MessageVO> messages = MessageVO.parseMultiple("<messages>"
                + "<message><id>m1</id><clientId>ws1</clientId><title>Sale</title><content>50% &amp; more</content><status>SENT</status></message>"
                + "<message><title>no id</title></message>"
                + "<message><id>m2</id><clientId>ws2</clientId><title/><content>x</content><status>DELETED</status></message></messages>");
        assertEquals(2, messages.size());
        MessageVO copy = MessageVO.fromJson(messages.get(0).toJSON());
        assertEquals(Arrays.asList("m1", "ws1", "Sale", "50% & more", "SENT"),
                Arrays.asList(copy.getId(), copy.getClientId(), copy.getTitle(), copy.getContent(), copy.getStatus()));
        assertEquals("", messages.get(1).getTitle());
        assertEquals("m9", MessageVO.parse("<message><id>m9</id><status>READ</status></message>").getId());
    }

    @Test
    public void answersAndSubscriptionsParse() throws Exception {
        assertEquals("true", AnswerVO.parse("<response><status>true</status></response>").getStatus());
        try {
            AnswerVO.parse("");
            fail("an empty body is no answer");
        } catch (XmlPullParserException expected) {
        }
        List<SubscriptionVO> lists = SubscriptionVO.parses("<subscriptions>"
                + "<subscription><subId>news</subId><name>News</name><description>d</description><subscribed>false</subscribed></subscription>"
                + "<subscription><subId>promo</subId><name>Promo</name><description>d</description><subscribed>yes</subscribed></subscription></subscriptions>");
        assertFalse(lists.get(0).isSubscribed());
        assertTrue(SubscriptionVO.fromJSON(lists.get(1).toJSON()).isSubscribed());
    }

    @Test
    public void storedMessagesArePrunedOldestFirstAndDeletedByStatus() throws Exception {
        Workspace ws = new Workspace("App", "secret", "ws1");
        Preferences.getInstance(ctx).saveValue("maxStoredNotifications", 2);
        long now = System.currentTimeMillis();
        for (int i = 1; i <= 3; i++) {
            Util.storeMessage(ctx, new MessageVO("m" + i, "ws1", "t", "c", "SENT"), ws);
            new File(ctx.getFilesDir(), "ws1/MESSAGES/m" + i).setLastModified(now - (10 - i) * 60000L);
        }
        List<MessageVO> stored = Util.getStoredMessages(ctx, ws);
        assertEquals(2, stored.size());
        assertNull(Util.getStoredMessage(ctx, "m1", ws));
        Util.syncMessage(ctx, new MessageVO("m3", "ws1", "t", "c", "DELETED"), ws);
        assertNull(Util.getStoredMessage(ctx, "m3", ws));
    }

    @Test
    public void workspacesParseAndStoreAsTheServerListsThem() throws Exception {
        List<Workspace> parsed = Workspace.parse("<workspaces>"
                + "<workspace><clientId>a</clientId><name>A</name><publicKey>ka</publicKey><subscribed>false</subscribed></workspace>"
                + "<workspace><clientId>b</clientId><name>B</name></workspace>"
                + "<workspace><clientId>c</clientId><name>C</name><publicKey>kc</publicKey><subscribed>1</subscribed></workspace></workspaces>");
        assertEquals(2, parsed.size());
        assertFalse(parsed.get(0).isSubscribed());
        assertTrue(parsed.get(1).isSubscribed());
        Util.storeWorkspaces(ctx, parsed);
        Util.storeWorkspaces(ctx, Collections.singletonList(parsed.get(1)));
        List<Workspace> stored = Util.getStoredWorkspaces(ctx);
        assertEquals(1, stored.size());
        assertEquals("c", stored.get(0).getClientId());
    }

    @Test
    public void geofenceStoreFindsStoredFencesAndKeepsTheirTimes() {
        Workspace ws = new Workspace("App", "secret", "ws1");
        Util.storeWorkspaces(ctx, Collections.singletonList(ws));
        Util.storeGeofences(ctx, Collections.singletonList(new GeoFenceVO("f1", "10.5", "-66.9", "100", "ENTER", "Mall")), ws);
        SimpleGeofenceStore store = new SimpleGeofenceStore(ctx);
        GeoFenceVO fence = store.getGeofence("f1");
        assertEquals("Mall", fence.getName());
        assertEquals("ws1", store.getWorkspace("f1").getClientId());
        fence.setLastEnterTime(1234L);
        store.saveGeofence("f1", fence);
        assertEquals(1234L, new SimpleGeofenceStore(ctx).getGeofence("f1").getLastEnterTime());
        assertNull(store.getGeofence("unknown"));
    }

    @Test
    public void loginDialogOpensWithItsViewsAndRejectsANumberWithoutPlus() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoginDialog dialog = new LoginDialog(activity, activity);
        dialog.show();
        assertEquals(activity.getString(R.string.registerHint), ((TextView) dialog.findViewById(R.id.textHint)).getText().toString());
        ((EditText) dialog.findViewById(R.id.inputPhone)).setText("4121234567");
        dialog.findViewById(R.id.btnDoRegister).performClick();
        TextView error = dialog.findViewById(R.id.textBadNumber);
        for (int i = 0; i < 100 && error.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(activity.getString(R.string.badNumber), error.getText().toString());
    }
}
