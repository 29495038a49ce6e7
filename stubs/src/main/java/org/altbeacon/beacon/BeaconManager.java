// Stand-in for AltBeacon BeaconManager (Bluetooth side): one per app; keeps monitored regions and scans the simulated beacons.
package org.altbeacon.beacon;

import android.content.Context;

import org.altbeacon.beacon.simulator.BeaconSimulator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BeaconManager {

    private static volatile BeaconManager instance;
    private static volatile BeaconSimulator simulator;

    private final List<BeaconParser> parsers = new ArrayList<>();
    private final Map<String, Region> regions = new LinkedHashMap<>();
    private final Set<String> inside = new HashSet<>();
    private MonitorNotifier monitorNotifier;

    private BeaconManager() {
    }

    public static synchronized BeaconManager getInstanceForApplication(Context context) {
        if (instance == null) {
            instance = new BeaconManager();
        }
        return instance;
    }

    // Each call runs one scan: monitored regions are entered or left as the simulator's beacons match them.
    public static void setBeaconSimulator(BeaconSimulator beaconSimulator) {
        simulator = beaconSimulator;
        BeaconManager manager = instance;
        if (manager != null) {
            manager.scan();
        }
    }

    public List<BeaconParser> getBeaconParsers() {
        return parsers;
    }

    public void bind(BeaconConsumer consumer) {
        consumer.onBeaconServiceConnect();
    }

    public synchronized void setMonitorNotifier(MonitorNotifier notifier) {
        monitorNotifier = notifier;
    }

    // Nothing starts ranging, so this notifier is never called.
    public void setRangeNotifier(RangeNotifier notifier) {
    }

    public void startMonitoringBeaconsInRegion(Region region) {
        synchronized (this) {
            regions.put(region.getUniqueId(), region);
        }
        scan();
    }

    private synchronized void scan() {
        BeaconSimulator source = simulator;
        List<Beacon> seen = source == null ? Collections.<Beacon>emptyList() : source.getBeacons();
        for (Region region : new ArrayList<>(regions.values())) {
            boolean in = false;
            for (Beacon beacon : seen) {
                in |= region.matchesBeacon(beacon);
            }
            if (in == inside.contains(region.getUniqueId())) {
                continue;
            }
            if (in) {
                inside.add(region.getUniqueId());
            } else {
                inside.remove(region.getUniqueId());
            }
            if (monitorNotifier != null) {
                if (in) {
                    monitorNotifier.didEnterRegion(region);
                } else {
                    monitorNotifier.didExitRegion(region);
                }
                monitorNotifier.didDetermineStateForRegion(in ? MonitorNotifier.INSIDE : MonitorNotifier.OUTSIDE, region);
            }
        }
    }
}
