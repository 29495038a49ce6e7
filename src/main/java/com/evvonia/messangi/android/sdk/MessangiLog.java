/*
 * Holds one immutable log entry, a message, a type and a timestamp, fixed by the constructor and
 * only read back through getters.
 */
package com.evvonia.messangi.android.sdk;

/**
 * One row of the local request log kept by Logger.
 */
public class MessangiLog {

    private final String message;
    private final String type;
    private final long timestamp;

    /**
     * No argument is checked, so a null message or type is stored and returned as is.
     */
    public MessangiLog(String message, String type, long timestamp) {
        this.message = message;
        this.type = type;
        this.timestamp = timestamp;
    }

    public String getMessage() {
        return message;
    }

    public String getType() {
        return type;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
