/*
 * Event built through a fluent Builder from newBuilder, where each with method sets one field and
 * returns the same builder so calls can be chained.
 */
package com.evvonia.messangi.android.sdk.entities;

import java.util.Map;

/**
 * A push event as received: its id, transport type, sender, sent time and data (content, type,
 * clientId and subject of a Messangi event).
 */
public class MessangiEvent {

    /**
     * Only the builder's data map reaches the event. It is kept by reference, so later changes to
     * the caller's map show through getData.
     */
    private final Map<String, String> data;

    /**
     * Protected, so only this class, its subclasses or its package can create events, and they
     * need a Builder from newBuilder.
     */
    protected MessangiEvent(Builder builder) {
        this.data = builder.data;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public Map<String, String> getData() {
        return data;
    }

    public static final class Builder {
        private String id;
        private String type;
        private String from;
        private long sendTime;
        private Map<String, String> data;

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
            this.data = data;
            return this;
        }
    }
}
