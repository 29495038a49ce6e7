package com.evvonia.messangi.android.sdk.entities;

import java.util.HashMap;
import java.util.Map;

/**
 * A push event as received: its id, transport type, sender, sent time and data (content, type,
 * clientId and subject of a Messangi event).
 */
public class MessangiEvent {

    private final String id;
    private final String type;
    private final String from;
    private final long sendTime;
    private final Map<String, String> data;

    protected MessangiEvent(Builder builder) {
        this.id = builder.id;
        this.type = builder.type;
        this.from = builder.from;
        this.sendTime = builder.sendTime;
        this.data = builder.data;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getFrom() {
        return from;
    }

    public long getSendTime() {
        return sendTime;
    }

    /** Never null. */
    public Map<String, String> getData() {
        return data;
    }

    public static final class Builder {
        private String id;
        private String type;
        private String from;
        private long sendTime;
        private Map<String, String> data = new HashMap<>();

        private Builder() {
        }

        public Builder withId(String id) {
            this.id = id;
            return this;
        }

        public Builder withType(String type) {
            this.type = type;
            return this;
        }

        public Builder withFrom(String from) {
            this.from = from;
            return this;
        }

        public Builder withSendTime(long sendTime) {
            this.sendTime = sendTime;
            return this;
        }

        public Builder withData(Map<String, String> data) {
            this.data = data == null ? new HashMap<String, String>() : new HashMap<>(data);
            return this;
        }
    }
}
