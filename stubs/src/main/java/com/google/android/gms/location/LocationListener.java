// Stand-in for Google Play services location LocationListener (device side): told each new device location.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
