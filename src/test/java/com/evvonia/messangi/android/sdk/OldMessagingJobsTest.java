/*
 * Drives the SDK's messaging against the stub backend of OldAppHost: GCM pushes of each type,
 * fetching unread messages, the local inbox, text responses and location on request. The backend
 * queues a message or region, and push hands a GCM Bundle to a freshly created GcmListener. The
 * SDK then fetches, stores, calls the listener (recorded in heard) and posts events back. Most
 * checks wait on both the backend's events and heard. The tests run in name order and share one
 * app launched with a registered phone.
 */
package com.evvonia.messangi.android.sdk;

import static java.util.stream.Collectors.toList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.android.gcm.GcmListener;
import com.evvonia.messangi.android.sdk.vo.BeaconVO;
import com.evvonia.messangi.android.sdk.vo.GeoFenceVO;

import java.util.List;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Old generation: pushes (J6), unread messages (J7), inbox (J8), responses (J9), location on request (J12). */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OldMessagingJobsTest extends OldAppHost {

    @Before
    public void start() throws Exception {
        // After the first test launch returns at once, so the tests share one app and one backend.
        launch(PHONE);
    }

    /** A GCM push as Android delivers it. */
    static void push(String type, String content, String clientId) {
        // The Bundle carries the keys the SDK reads from a push: type, content, a fixed subject
        // and the client id of the target workspace.
        Bundle data = new Bundle();
        data.putString("type", type);
        data.putString("content", content);
        data.putString("subject", "Camp");
        data.putString("clientId", clientId);
        // A new GcmListener is created for each push and called directly with a fixed sender
        // string.
        Robolectric.buildService(GcmListener.class).create().get().onMessageReceived("000000000000", data);
    }

    List<String> fences() {
        // Ids of the geofences the SDK holds, used to see region pushes take effect.
        return sdk.getAllStoredGeofences(app).stream().map(GeoFenceVO::getId).collect(toList());
    }

    List<String> beacons() {
        // Region ids of the stored beacons.
        return sdk.getAllStoredBeacons(app).stream().map(BeaconVO::getRegionId).collect(toList());
    }

    /** Runs first (name order): a push service works in the app of its test, which must be the one the SDK started in. */
    @Test
    public void aPushOfEachTypeReachesItsResult() throws Exception {
        // A push for a client id that no workspace has; the last assertion checks that it left no
        // trace.
        push("TXT_MSG", "stray", "unknown-client");
        // Puts the device where the geo pushes below are centred.
        moveTo(10.5, -66.9);
        for (String type : new String[]{"TXT_MSG", "GEOFENCE", "BEACON", "GEO_PUSH", "GEOPUSH"}) {
            String id = server.queueMessage(DEVICE, CID, type, "text");
            // Geo-push types carry "x:id:lat:lon:radius" around the device, for example "x:" + id
            // + ":10.5:-66.9:100"; other types carry just the message id.
            push(type, type.contains("PUSH") ? "x:" + id + ":10.5:-66.9:100" : id, CID);
            waitFor(() -> heard.contains("push " + id + " " + CID) && event(type) != null);
        }
        for (String type : new String[]{"CRT_REGION", "UPDT_REGION"}) {
            server.addGeofence(CID, type, 10.6, -66.9, 100, "ENTER", "Mall");
            // The region id equals the type name, and the content lists it with latitude,
            // longitude, radius, trigger and name, as in "CRT_REGION:10.6:-66.9:100:ENTER:Mall".
            push(type, type + ":10.6:-66.9:100:ENTER:Mall", CID);
            // The listener records the push type, then the region id and then the client id, so
            // the expected entry repeats the type.
            waitFor(() -> fences().contains(type) && event(type) != null && heard.contains(type + " " + type + " " + CID));
        }
        server.removeRegion(CID, "CRT_REGION");
        // The region is removed on the backend first, then the push names the id to delete.
        push("DLT_REGION", "CRT_REGION", CID);
        waitFor(() -> !fences().contains("CRT_REGION") && event("DLT_REGION") != null && heard.contains("DLT_REGION CRT_REGION " + CID));
        for (String type : new String[]{"CRT_BEACON", "UPDT_BEACON"}) {
            server.addBeacon(CID, type, "Door", "BEACON", "ENTER", UUID, "1", type, "acme", "1");
            // The content adds the UUID, major, minor, a vendor, a flag, the trigger and the name
            // after the region id.
            push(type, type + ":" + UUID + ":1:2:acme:1:ENTER:Door", CID);
            waitFor(() -> beacons().contains(type) && heard.contains(type + " " + type + " " + CID));
        }
        server.removeRegion(CID, "CRT_BEACON");
        push("DLT_BEACON", "CRT_BEACON", CID);
        // Deleting CRT_BEACON must leave UPDT_BEACON in place.
        waitFor(() -> !beacons().contains("CRT_BEACON") && beacons().contains("UPDT_BEACON") && heard.contains("DLT_BEACON CRT_BEACON " + CID));
        // The only TXT_MSG logged is the one from the loop, so the stray push at the start logged
        // nothing.
        assertEquals("the push for an unknown client id is ignored", 1, Logger.getInstance(app).getMessages("TXT_MSG").size());
    }

    @Test
    public void locationIsReportedOnRequest() throws Exception {
        sdk.setLocationType(100);
        sdk.setLocationUpdateTime(1000);
        // Starts location updates, so the mock location that follows reaches the listener and the
        // last known location before moveTo returns; both are checked without waiting.
        MessangiLocationManager.getInstance().onResume();
        moveTo(10.25, -66.5);
        assertTrue(heard.contains("location 10.25"));
        assertEquals(-66.5, sdk.getLastKnownLocation().getLongitude(), 0);
        push("GET_LOC", "req1", CID);
        push("GEO_LOC", "req2", CID);
        // Both requests must come back as reports with the new latitude, the registered phone as
        // user and an action starting with "req", which is the prefix the push contents share.
        waitFor(() -> server.locations().stream().filter(l -> "10.25".equals(l.get("latitude")) && PHONE.equals(l.get("user"))
                && l.get("action").startsWith("req")).count() == 2);
    }

    @Test
    public void unreadMessagesAreFetchedStoredAndAnnounced() throws Exception {
        // A message for a workspace the device has not joined, which must not be announced.
        server.queueMessage(DEVICE, "unknown-client", "Stray", "of a workspace not joined");
        String id = server.queueMessage(DEVICE, CID, "Sale", "50% off");
        sdk.getUnreadMessages(app);
        // The listener is called before getUnreadMessages returns.
        assertTrue(heard.contains("push " + id + " " + CID));
        assertTrue(sdk.getAllStoredMessages(app).stream().anyMatch(m -> m.getId().equals(id)));
        // The broadcast's message extra is JSON that holds the message's id.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.evvonia.messangi.android.sdk.PUSH_NOTIFICATION"
                .equals(i.getAction()) && i.getStringExtra("message").contains("\"id\":\"" + id + "\"")));
        // The third argument of queueMessage, "Sale", comes back as the campaign name of the
        // PUSHRECEIVED event.
        waitFor(() -> server.events().stream().anyMatch(e -> "PUSHRECEIVED".equals(e.get("eventtype")) && "Sale".equals(e.get("campaign_name"))));
        assertEquals("DELIVERED_TO_DEVICE", server.messageStatus(id));
        int announced = heard.size();
        sdk.getUnreadMessages(app);
        // Counting heard before and after shows that the second fetch announces nothing new.
        assertEquals("a second fetch with nothing new announces nothing", announced, heard.size());
    }

    @Test
    public void theInboxIsReadAndDeleted() throws Exception {
        String id = server.queueMessage(DEVICE, CID, "Hi", "there");
        sdk.getUnreadMessages(app);
        assertEquals("there", service.loadMessageFromFile(app, id).getContent());
        // Deleting an id that is not in the inbox reports false.
        assertFalse(service.deleteMessageFromLocalInbox(app, "unknown"));
        assertTrue(service.deleteMessageFromLocalInbox(app, id));
        assertNull(service.loadMessageFromFile(app, id));
        sdk.getUnreadMessages(app);
        // Whatever the second fetch stored, deleteMessages must leave no message with that id.
        sdk.deleteMessages(app);
        assertTrue(sdk.getAllStoredMessages(app).stream().noneMatch(m -> m.getId().equals(id)));
    }

    @Test
    public void responsesReachTheServer() {
        // Accents, a slash and a plus must reach the backend unchanged, with the registered phone
        // as user.
        sdk.sendResponse(app, "Sí, a las 5/6 + 1");
        assertTrue(server.responses().stream().anyMatch(r -> r.get("text").equals("Sí, a las 5/6 + 1") && PHONE.equals(r.get("user"))));
        // A workspace with the wrong key is refused, so sendMessage reports false.
        assertFalse(new Workspace(APP, "wrong-key", CID).sendMessage(app, "refused"));
    }
}
