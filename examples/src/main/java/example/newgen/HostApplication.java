package example.newgen;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.evvonia.messangi.android.sdk.MessangiApp;
import com.evvonia.messangi.android.sdk.MessangiInstanceId;
import com.evvonia.messangi.android.sdk.MessangiOptions;
import com.evvonia.messangi.android.sdk.Preferences;
import com.evvonia.messangi.android.sdk.R;
import com.evvonia.messangi.android.sdk.entities.MessangiNotification;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** An app on the new generation: starts the SDK in its Application and shows what the SDK reports. */
public class HostApplication extends Application {

    /** The backend this build points at (REST base and analytics events URL), set by its build. */
    public static String host, eventsUrl;

    /** What the app has shown, in order. */
    public final List<String> shown = new CopyOnWriteArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        MessangiApp.initialize(this, new MessangiOptions(getString(R.string.messangi_app_name),
                getString(R.string.client_id), getString(R.string.api_client_private_key), host, getString(R.string.callback_url)));
        Preferences.getInstance(this).saveValue(Preferences.EVENTS_URL, eventsUrl);
        final MessangiInstanceId id = MessangiInstanceId.getInstance();
        id.addOnTokenRefreshListener(token -> shown.add("push token " + token));
        id.addOnDeviceReadyListener(() -> shown.add("device ready, user " + id.getUserID()));
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    MessangiNotification n = MessangiNotification.fromJson(intent.getStringExtra("message"));
                    shown.add("notification \"" + n.getTitle() + ": " + n.getContent() + "\" from " + n.getPublicKey());
                } catch (Exception e) {
                    shown.add("unreadable notification " + e);
                }
            }
        }, new IntentFilter("com.evvonia.messangi.android.sdk.PUSH_NOTIFICATION"));
    }
}
