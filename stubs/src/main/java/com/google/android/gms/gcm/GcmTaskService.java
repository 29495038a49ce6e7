// Stand-in for GCM GcmTaskService (device side): a service whose onRunTask runs a scheduled task.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {

    public void onInitializeTasks() {
    }

    public abstract int onRunTask(TaskParams params);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
