/*
 * Hands the current Firebase registration token to MessangiInstanceId.checkTokenRefresh whenever
 * it is called, outside the refresh callback.
 */
package com.evvonia.messangi.android.sdk;

import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseMain {

    public static void checkFirebaseToken() {
        MessangiInstanceId.checkTokenRefresh(FirebaseInstanceId.getInstance().getToken());
    }
}
