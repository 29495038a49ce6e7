// Stand-in for GCM PeriodicTask (device side): a task the app asks to be run again and again.
package com.google.android.gms.gcm;

public class PeriodicTask extends Task {

    private PeriodicTask(Class<? extends GcmTaskService> service, String tag) {
        super(service, tag);
    }

    public static class Builder {

        private Class<? extends GcmTaskService> service;
        private String tag;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        // The device runs a task once, when scheduled, so the period is not kept.
        public Builder setPeriod(long seconds) {
            return this;
        }

        public PeriodicTask build() {
            return new PeriodicTask(service, tag);
        }
    }
}
