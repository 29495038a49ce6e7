/*
 * Hosts the old-generation SDK in a launch Activity. onCreate loads credentials, initialises the
 * SDK, writes the backend settings from the launch intent into Preferences, registers itself as
 * listener and shows the registration dialog. Each MessangiListener callback appends one line to
 * shown, which the runner prints step by step.
 */
package example.oldgen;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;

import com.evvonia.messangi.android.sdk.Messangi;
import com.evvonia.messangi.android.sdk.MessangiListener;
import com.evvonia.messangi.android.sdk.Preferences;
import com.evvonia.messangi.android.sdk.Workspace;
import com.evvonia.messangi.android.sdk.vo.MessageVO;
import com.google.android.gms.location.Geofence;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** An app on the old generation: starts the SDK in its launch activity and shows what the SDK reports. */
public class HostActivity extends Activity implements MessangiListener {

    /** The backend settings this build points at, given by the launch intent under these keys. */
    public static final String[] BACKEND = {Preferences.REMOTE_API_URL, Preferences.SUBSCRIPTIONS_URL,
            Preferences.EVENTS_URL, Preferences.PUBLIC_IP_URL, Preferences.PING_HOST};

    /** What the app has shown, in order. */
    public final List<String> shown = new CopyOnWriteArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Messangi messangi = Messangi.getInstance();
        messangi.loadCredentials(this);
        messangi.init(this);
        messangi.setUseProductionAPI(false);
        // A key missing from the intent is saved as null.
        for (String key : BACKEND)
            Preferences.getInstance(this).saveValue(key, getIntent().getStringExtra(key));
        messangi.addMessangiListener(this);
        messangi.registerDialog(this, this);
    }

    public void pushReceived(MessageVO message, Workspace workspace) {
        shown.add("push \"" + message.getTitle() + ": " + message.getContent() + "\" from " + workspace.getName());
    }

    public void postInit() {
        shown.add("SDK ready");
    }

    public void onLocationChange(Location location) {
        shown.add("location " + location.getLatitude() + "," + location.getLongitude());
    }

    public void updateFencesStatus(Geofence fence, int transition, Location location, Workspace workspace) {
        // Every transition other than ENTER, including dwell, is shown as "left".
        shown.add((transition == Geofence.GEOFENCE_TRANSITION_ENTER ? "entered " : "left ") + fence.getRequestId()
                + " of " + workspace.getName());
    }

    /**
     * Only the message type and id are shown; the workspace is not used.
     */
    public void onGeofenceUpdate(String msgType, String id, Workspace workspace) {
        shown.add(msgType + " " + id);
    }

    public void onBeaconUpdate(String msgType, String id, Workspace workspace) {
        shown.add(msgType + " " + id);
    }
}
