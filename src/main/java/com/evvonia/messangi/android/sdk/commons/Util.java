package com.evvonia.messangi.android.sdk.commons;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * The old generation's helpers, plus the HTTP call of the new generation's API classes.
 */
public class Util extends com.evvonia.messangi.android.sdk.Util {

    /**
     * HTTPS GET of the escaped URL, as the old RemoteAPI did; returns the body with line breaks
     * removed. A network or HTTP error throws.
     */
    public static String httpRequest(String url) throws IOException {
        URLConnection conn = new URL(escapeUrl(url)).openConnection();
        conn.setUseCaches(false);
        conn.setRequestProperty("accept", "text/xml");
        StringBuilder body = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
            String line;
            while ((line = in.readLine()) != null)
                body.append(line);
        }
        return body.toString();
    }
}
