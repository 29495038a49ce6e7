/*
 * Drives workspace and distribution-list membership for PHONE through the SDK and checks each
 * change twice: on the host's server and in what the SDK reports locally. Both tests run after
 * launch, so the default workspace CID is already joined.
 */
package com.evvonia.messangi.android.sdk;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Old generation: workspaces (J10) and distribution lists (J11). */
@RunWith(RobolectricTestRunner.class)
public class OldWorkspaceJobsTest extends OldAppHost {

    @Before
    public void start() throws Exception {
        launch(PHONE);
    }

    @Test
    public void workspacesAreListedJoinedAndLeft() {
        server.addWorkspace("shop", "Shop", "shop-secret", "https://127.0.0.1/cb");
        // The new workspace must appear among the available ones; get() throws if it is missing.
        Workspace shop = sdk.getAvailableWorkspaces().stream().filter(w -> w.getClientId().equals("shop")).findFirst().get();
        assertFalse(shop.isSubscribed());
        // Same client id but the wrong key, so the join must be refused.
        assertFalse(sdk.joinToWorkspace(new Workspace("Shop", "wrong-key", "shop")));
        assertTrue(sdk.joinToWorkspace(shop));
        assertTrue(server.joined(PHONE).contains("shop"));
        assertEquals("Shop", sdk.getWorkspace("shop").getName());
        assertTrue(sdk.syncSubscribedWorkspaces().stream().anyMatch(w -> w.getClientId().equals("shop")));
        assertTrue(sdk.leaveFromWorkspace(shop));
        assertFalse(server.joined(PHONE).contains("shop"));
        assertNull(sdk.getWorkspace("shop"));
        // After leaving, only the default workspace is left.
        assertEquals(1, sdk.getSubscribedWorkspaces().size());
    }

    @Test
    public void distributionListsAreJoinedAndLeft() {
        server.addDistributionList(CID, "news", "News");
        assertTrue(service.subscribeToList(app, "news"));
        assertTrue(server.listSubscribers(CID, "news").contains(PHONE));
        assertTrue(service.isSaved("news"));
        assertTrue(sdk.getSubscriptionList().get(0).isSubscribed());
        // The return value is not checked here, only that nothing is saved for a list the server
        // lacks.
        service.subscribeToList(app, "unknown-list");
        assertFalse(service.isSaved("unknown-list"));
        service.unsubscribeFromList(app, "news");
        assertFalse(server.listSubscribers(CID, "news").contains(PHONE));
        assertFalse(service.isSaved("news"));
    }
}
