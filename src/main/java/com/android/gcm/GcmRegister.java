package com.android.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.evvonia.messangi.android.sdk.Messangi;
import com.evvonia.messangi.android.sdk.Preferences;
import com.evvonia.messangi.android.sdk.vo.AnswerVO;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

/**
 * Obtains the push token for the sender id of the app and registers it with the platform. The
 * token is kept once the platform has accepted it.
 */
public class GcmRegister extends IntentService {

    public GcmRegister() {
        super("GcmRegister");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Preferences preferences = Preferences.getInstance(getApplicationContext());
        try {
            String token = InstanceID.getInstance(getApplicationContext())
                    .getToken(preferences.getString(Preferences.GCM_PROJECT_ID), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            AnswerVO answer = Messangi.getInstance().notifyGCM(getApplicationContext(), token);
            if (answer != null && "true".equalsIgnoreCase(answer.getStatus())) {
                preferences.saveValue(Preferences.GCM_PLATFORM_ID, token);
            }
        } catch (Exception e) {
            Messangi.getInstance().error("GCM registration failed", e);
        }
    }
}
