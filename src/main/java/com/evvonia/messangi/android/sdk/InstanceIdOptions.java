package com.evvonia.messangi.android.sdk;

import android.content.Context;
import android.content.res.Resources;

/**
 * Instance ID Options
 */
public class InstanceIdOptions {
    /**
     * Fields
     */
    private boolean autoRegister;

    /**
     * Creates options with the given auto register setting
     */
    public InstanceIdOptions(boolean autoRegister) {
        this.autoRegister = autoRegister;
    }

    /**
     * Constructor using a Builder
     **/
    private InstanceIdOptions(Builder builder) {
        this.autoRegister = builder.autoRegister;
    }

    /**
     * Get Instance Id options from resource.
     * 
     * @param context the context used to read preferences and resources
     * @return the options read from the stored preference, or the resource default
     */
    public static InstanceIdOptions fromResource(final Context context) {
        final Preferences prefs = Preferences.getInstance(context);
        final Resources resources = context.getResources();
        // Fallback used when neither the preference nor the resource can be read.
        boolean autoRegister = true;
        try {
            // The resource value is read before the preference lookup and only serves as its
            // default, so a stored "autoRegister" preference always wins. Any exception, including
            // a missing resource, leaves the true set above.
            autoRegister = prefs.getBoolean("autoRegister", resources.getBoolean(R.bool.auto_register));
        } catch (Exception e) {
            // keep auto register enabled when the value cannot be read
        }
        
        return new InstanceIdOptions(autoRegister);
    }

    /**
     * Returns value of autoRegister
     * 
     * @return the autoRegister
     */
    public boolean isAutoRegisterEnable() {
        return autoRegister;
    }

    /**
     * Returns a new Builder to build on InstanceID options.
     * 
     * @return a new Builder
     */
    public static Builder newBuilder() {
        // A fresh builder starts with auto register off, unlike fromResource, which falls back to
        // on.
        return new Builder();
    }

    /**
     * Returns a new Builder initialized with the values of the given options
     * 
     * @return a new builder
     */
    public static Builder newBuilder(final InstanceIdOptions options) {
        final Builder builder = new Builder();
        // Copies the only field, so the builder fully reproduces the given options.
        builder.autoRegister = options.isAutoRegisterEnable();
        return builder;
    }

    /**
     * Set the auto register option.
     * 
     * @param autoRegister whether auto register is enabled
     */
    protected void setAutoRegister(boolean autoRegister) {
        this.autoRegister = autoRegister;
    }

    /**
     * Builder
     */
    public static final class Builder {
        /**
         * Fields
         */
        private boolean autoRegister;

        /**
         * Constructor
         */
        private Builder() {
        }

        /**
         * Sets the auto register option
         */
        public Builder withAutoRegister(boolean autoRegister) {
            this.autoRegister = autoRegister;
            return this;
        }

        /**
         * Builds an InstanceIdOptions object
         * 
         * @return a new instance of InstanceIdOptions
         */
        public InstanceIdOptions build() {
            // The flag is copied, so later builder calls don't change already built options.
            return new InstanceIdOptions(this);
        }
    }
}
