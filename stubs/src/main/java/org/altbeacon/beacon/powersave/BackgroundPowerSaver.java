// Stand-in for AltBeacon BackgroundPowerSaver (Bluetooth side): slows scanning in the background; the simulated radio does not scan.
package org.altbeacon.beacon.powersave;

import android.content.Context;

public class BackgroundPowerSaver {

    public BackgroundPowerSaver(Context context) {
    }
}
