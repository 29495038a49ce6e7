/*
 * Holds one immutable flag that says whether geofencing is on. fromResource reads the boolean
 * resource first and passes it as the default to the stored "geofenceEnable" lookup. newBuilder
 * copies an existing instance into a Builder, so callers can change the flag and build a new
 * instance without touching the original.
 */
package com.evvonia.messangi.android.sdk.geofences;

import android.content.Context;

import com.evvonia.messangi.android.sdk.Preferences;
import com.evvonia.messangi.android.sdk.R;

/**
 * Geofence Options
 */
public class GeofenceOptions {
    private final boolean enable;

    public GeofenceOptions(boolean enable) {
        this.enable = enable;
    }

    /**
     * @return the options read from the stored preference, or the resource default
     */
    public static GeofenceOptions fromResource(final Context context) {
        boolean enable = context.getResources().getBoolean(R.bool.geofence_enable);
        // The resource value is only the fallback given to the preference lookup, so a stored
        // value set at runtime decides the result.
        return new GeofenceOptions(Preferences.getInstance(context).getBoolean("geofenceEnable", enable));
    }

    public boolean isEnable() {
        return enable;
    }

    public static Builder newBuilder(final GeofenceOptions options) {
        return new Builder().setEnable(options.isEnable());
    }

    public static final class Builder {
        /**
         * Defaults to false until setEnable is called, which newBuilder always does.
         */
        private boolean enable;

        /**
         * Private, so newBuilder is the only way to get a Builder, and each one starts from an
         * existing instance.
         */
        private Builder() {
        }

        public Builder setEnable(boolean enable) {
            this.enable = enable;
            return this;
        }

        public GeofenceOptions build() {
            return new GeofenceOptions(enable);
        }
    }
}
