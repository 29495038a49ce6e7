// Stand-in for GCM GcmNetworkManager (device side): keeps the scheduled tasks, one per service and tag; it runs none.
package com.google.android.gms.gcm;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GcmNetworkManager {

    public static final int RESULT_SUCCESS = 0;

    private static GcmNetworkManager instance;
    private final Map<String, Task> tasks = new HashMap<>();

    private GcmNetworkManager() {
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        if (instance == null) {
            instance = new GcmNetworkManager();
        }
        return instance;
    }

    public synchronized void schedule(Task task) {
        tasks.put(task.service.getName() + "/" + task.tag, task);
    }
}
