// Stand-in for Google Play services location LocationSettingsResponse (device side): the location settings satisfy the request.
package com.google.android.gms.location;

public final class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
