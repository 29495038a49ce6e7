// Stand-in for GCM GcmTaskService (device side): a service whose onRunTask runs a scheduled task; started with
// ACTION_TASK_READY, it hands the tag to onRunTask on a thread of its own, as GCM does, then stops.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {

    public static final String SERVICE_ACTION_EXECUTE_TASK = "com.google.android.gms.gcm.ACTION_TASK_READY";
    public static final String SERVICE_PERMISSION = "com.google.android.gms.permission.BIND_NETWORK_TASK_SERVICE";

    public void onInitializeTasks() {
    }

    public abstract int onRunTask(TaskParams params);

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (SERVICE_ACTION_EXECUTE_TASK.equals(intent.getAction())) {
            new Thread(() -> {
                onRunTask(new TaskParams(intent.getStringExtra("tag")));
                stopSelf(startId);
            }).start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
