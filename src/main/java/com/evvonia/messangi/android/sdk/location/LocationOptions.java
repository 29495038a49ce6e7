/*
 * Bundles the location settings as immutable values: whether location is allowed, the update
 * interval, the faster interval and an integer priority code. fromResource fills each value from
 * stored preferences and falls back to a resource default. newBuilder copies all four fields into
 * a Builder, so callers can change some of them and build a new instance.
 */
package com.evvonia.messangi.android.sdk.location;

import android.content.Context;
import android.content.res.Resources;

import com.evvonia.messangi.android.sdk.Preferences;
import com.evvonia.messangi.android.sdk.R;

/**
 * Location Options
 */
public class LocationOptions {
    private final boolean enable;
    private final long updateTime;
    private final long fasterInterval;
    private final int priority;

    public LocationOptions(boolean enable, long updateTime, long fasterInterval, int priority) {
        this.enable = enable;
        this.updateTime = updateTime;
        this.fasterInterval = fasterInterval;
        this.priority = priority;
    }

    /**
     * @return the options read from the stored preferences, or the resource defaults
     */
    public static LocationOptions fromResource(final Context context) {
        final Preferences prefs = Preferences.getInstance(context);
        final Resources resources = context.getResources();
        // The preference keys differ from the field names: "locationAllowed" feeds enable,
        // "locationMinUpdateTime" feeds fasterInterval and "locationUpdateType" feeds priority.
        // The integer resources widen to long for the two intervals.
        return new LocationOptions(prefs.getBoolean("locationAllowed", resources.getBoolean(R.bool.location_allowed)),
                prefs.getLong("locationUpdateTime", resources.getInteger(R.integer.location_update_time)),
                prefs.getLong("locationMinUpdateTime", resources.getInteger(R.integer.location_faster_interval)),
                prefs.getInt("locationUpdateType", resources.getInteger(R.integer.location_priority)));
    }

    public boolean isEnable() {
        return enable;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public long getFasterInterval() {
        return fasterInterval;
    }

    public int getPriority() {
        return priority;
    }

    public static Builder newBuilder(final LocationOptions options) {
        // Reads the private fields directly, so all four values carry over into the new Builder.
        return new Builder().setEnable(options.enable).setUpdateTime(options.updateTime)
                .setFasterInterval(options.fasterInterval).setPriority(options.priority);
    }

    public static final class Builder {
        /**
         * Unset fields keep their defaults, false and 0. These are only seen if a setter call is
         * removed from newBuilder.
         */
        private boolean enable;
        private long updateTime;
        private long fasterInterval;
        private int priority;

        /**
         * Private, so every Builder comes from newBuilder, already seeded with an existing
         * instance's values.
         */
        private Builder() {
        }

        public Builder setEnable(boolean enable) {
            this.enable = enable;
            return this;
        }

        public Builder setUpdateTime(long updateTime) {
            this.updateTime = updateTime;
            return this;
        }

        public Builder setFasterInterval(long fasterInterval) {
            this.fasterInterval = fasterInterval;
            return this;
        }

        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        /**
         * Values are passed through unchanged, with no range check.
         */
        public LocationOptions build() {
            return new LocationOptions(enable, updateTime, fasterInterval, priority);
        }
    }
}
