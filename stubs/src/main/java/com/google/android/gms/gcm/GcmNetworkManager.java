// Stand-in for GCM GcmNetworkManager (device side): runs a scheduled task as the device does, by starting the task's
// service (found in the manifest by GCM's ACTION_TASK_READY filter and permission) with the task's tag. It starts it
// once, when scheduled.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

public class GcmNetworkManager {

    public static final int RESULT_SUCCESS = 0;

    private static GcmNetworkManager instance;
    private final Context context;

    private GcmNetworkManager(Context context) {
        this.context = context;
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        if (instance == null) {
            instance = new GcmNetworkManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void schedule(Task task) {
        Intent intent = new Intent(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK).setPackage(context.getPackageName());
        for (ResolveInfo r : context.getPackageManager().queryIntentServices(intent, 0)) {
            if (r.serviceInfo.name.equals(task.service.getName()) && GcmTaskService.SERVICE_PERMISSION.equals(r.serviceInfo.permission)) {
                context.startService(intent.setClassName(context, r.serviceInfo.name).putExtra("tag", task.tag));
            }
        }
    }
}
