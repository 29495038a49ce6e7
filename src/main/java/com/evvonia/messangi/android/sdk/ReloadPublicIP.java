/*
 * Periodic GcmTaskService job that asks RemoteAPI for the public IP address and stores it under
 * IP_ADDRESS.
 */
package com.evvonia.messangi.android.sdk;

import android.util.Log;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

/**
 * Periodic service to check the current public ip address
 */

public class ReloadPublicIP extends GcmTaskService {

    private static final String TAG = "ReloadPublicIP";

    public ReloadPublicIP() {
    }

    @Override
    public void onInitializeTasks() {
        super.onInitializeTasks();
    }

    @Override
    public int onRunTask(TaskParams taskParams) {
        Preferences prefs = Preferences.getInstance(getApplicationContext());
        try {
            String address = RemoteAPI.getPublicIp(true);
            // A null result keeps the previous stored address; exceptions are printed, and the
            // task still reports RESULT_SUCCESS to GcmNetworkManager.
            if (address != null) prefs.saveValue(Preferences.IP_ADDRESS, address);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(TAG, "onRunTask: " + "CALL PERIOID ");
        return GcmNetworkManager.RESULT_SUCCESS;
    }
}
