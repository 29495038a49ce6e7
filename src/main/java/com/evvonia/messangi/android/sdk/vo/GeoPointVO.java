package com.evvonia.messangi.android.sdk.vo;

/** A point given by latitude and longitude in degrees. */
public class GeoPointVO {

    private final double latitude;
    private final double longitude;

    public GeoPointVO(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
