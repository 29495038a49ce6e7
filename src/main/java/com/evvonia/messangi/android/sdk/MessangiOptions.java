package com.evvonia.messangi.android.sdk;

import android.content.Context;
import android.content.res.Resources;

/**
 * The app's credentials: app name, public key (the app's id in URLs), private key (the signing
 * secret), host (the REST base URL, ending in "/") and the default workspace's callback URL.
 */
public class MessangiOptions {

    private final String appName;
    private final String publicKey;
    private final String privateKey;
    private final String host;
    private final String callbackUrl;

    public MessangiOptions(String appName, String publicKey, String privateKey, String host, String callbackUrl) {
        this.appName = appName;
        this.publicKey = publicKey;
        this.privateKey = privateKey;
        this.host = host;
        this.callbackUrl = callbackUrl;
    }

    /**
     * Reads the options from the resources, which the app overrides with its own values.
     */
    public static MessangiOptions fromResource(Context context) {
        Resources res = context.getResources();
        return new MessangiOptions(res.getString(R.string.messangi_app_name), res.getString(R.string.client_id),
                res.getString(R.string.api_client_private_key), res.getString(R.string.messangi_host),
                res.getString(R.string.callback_url));
    }

    public String getAppName() {
        return appName;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public String getHost() {
        return host;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }
}
