// Stand-in for Google Play services location Geofence (device side): a circle the device watches, named by its request id.
package com.google.android.gms.location;

public interface Geofence {

    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {

        private String requestId;
        private int transitionTypes;
        private double latitude;
        private double longitude;
        private float radius;
        private long duration;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long duration) {
            this.duration = duration;
            return this;
        }

        /**
         * Builds without checks; Play services throws if request id, transition types, region or
         * expiration is unset.
         */
        public Geofence build() {
            return new Device.Fence(requestId, transitionTypes, latitude, longitude, radius, duration);
        }
    }
}
