// Stand-in for Firebase RemoteMessage (device side): a push message, built by the host with RemoteMessage.Builder; it travels in a Bundle.
package com.google.firebase.messaging;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage implements Parcelable {

    public static final Creator<RemoteMessage> CREATOR = new Creator<RemoteMessage>() {
        @Override
        public RemoteMessage createFromParcel(Parcel in) {
            return new RemoteMessage(in.readBundle(RemoteMessage.class.getClassLoader()));
        }

        @Override
        public RemoteMessage[] newArray(int size) {
            return new RemoteMessage[size];
        }
    };

    private final Bundle bundle;

    private RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        Bundle data = bundle.getBundle("data");
        Map<String, String> map = new HashMap<>();
        for (String key : data.keySet()) {
            map.put(key, data.getString(key));
        }
        return map;
    }

    public String getMessageId() {
        return bundle.getString("messageId");
    }

    public String getMessageType() {
        return bundle.getString("messageType");
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public String getTo() {
        return bundle.getString("to");
    }

    public String getCollapseKey() {
        return bundle.getString("collapseKey");
    }

    public long getSentTime() {
        return bundle.getLong("sentTime");
    }

    public int getTtl() {
        return bundle.getInt("ttl");
    }

    public int getPriority() {
        return bundle.getInt("priority");
    }

    public int getOriginalPriority() {
        return bundle.getInt("originalPriority");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(bundle);
    }

    /**
     * This Builder sets only the recipient and the data, so the other getters give null or 0 here;
     * the Firebase builder can also set message id, type, collapse key and TTL.
     */
    public static class Builder {

        private final Bundle bundle = new Bundle();
        private final Bundle data = new Bundle();

        public Builder(String to) {
            bundle.putString("to", to);
        }

        public Builder addData(String key, String value) {
            data.putString(key, value);
            return this;
        }

        public RemoteMessage build() {
            Bundle message = new Bundle(bundle);
            message.putBundle("data", new Bundle(data));
            return new RemoteMessage(message);
        }
    }
}
