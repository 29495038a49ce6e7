/*
 * Reacts to network-change broadcasts by matching the current Wi-Fi network against the wifi
 * beacons of each stored workspace and reporting connect or disconnect. On a real connection it
 * builds a JSON snapshot of ssid, BSSID and the stored public IP. It searches for beacons whose
 * uuid equals one of those values only when that snapshot differs from the one saved under
 * LASTWIFI. notifyConnected saves the snapshot and notifyDisconnected overwrites it with "{}", so
 * the saved value is what links a later disconnect to the earlier connect. Each match logs an
 * event and sends a geofence ENTER or EXIT with the last known location.
 */
package com.evvonia.messangi.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.evvonia.messangi.android.sdk.vo.BeaconVO;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiReceiver extends BroadcastReceiver {
	private String TAG = "WIFI_RECEIVER";


	@Override
	public void onReceive(Context context, Intent intent) {
		List<Workspace> workspaces = Util.getStoredWorkspaces(context);
		NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		String lastWifi 	= Preferences.getInstance(context).getString("LASTWIFI");
		String publicIP			= Preferences.getInstance(context).getString("IP_ADDRESS");
		// Locks the same monitor as the synchronized notify methods, so a broadcast's matching and
		// its saving of LASTWIFI finish before another broadcast on this instance reads LASTWIFI.
		synchronized(this){
			if (netInfo != null && netInfo.isConnected()) { // is really connected
				
				final WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				final WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
				// The receiver returns without reporting when the BSSID is null, equals the
				// literal below, or the IP is 0.
				if(wifiInfo.getBSSID() == null ) return;
				if(wifiInfo.getBSSID().equalsIgnoreCase("00:00:00:00:00:00")) return;
				if(wifiInfo.getIpAddress() == 0 ) return;
				// Android gives a UTF-8 SSID inside double quotes; entries hold it bare.
				String ssid = wifiInfo.getSSID().replaceAll("^\"(.*)\"$", "$1");
				Log.d(TAG,"---------------------START------------------------");
				Log.d(TAG,"ssid: " 			+wifiInfo.getSSID());
				Log.d(TAG,"BSSID: " 		+wifiInfo.getBSSID());
				Log.d(TAG,"PublicIP: " 	+publicIP);
				Log.d(TAG,"IpAddress: " 	+wifiInfo.getIpAddress());
				Log.d(TAG,"HiddenSSID: " 	+wifiInfo.getHiddenSSID());
				Log.d(TAG,"LinkSpeed: " 	+wifiInfo.getLinkSpeed());
				Log.d(TAG,"MacAddress: " 	+wifiInfo.getMacAddress());
				Log.d(TAG,"NetworkId: " 	+wifiInfo.getNetworkId());
				Log.d(TAG,"Rssi: " 			+wifiInfo.getRssi());
				Log.d(TAG,"--------------------END---------------------------");


				// If building the snapshot fails, an empty object is used instead, and its "{}"
				// string still takes part in the comparison below.
				JSONObject  objectWifi = null;
				try {
					objectWifi = new JSONObject();
					objectWifi.put("platform", "ANDROID");
					objectWifi.put("ssid", ssid);
					objectWifi.put("BSSID", wifiInfo.getBSSID());
					objectWifi.put("IpAddress", String.valueOf(publicIP));
				} catch (JSONException e) {
					objectWifi = new JSONObject();
					e.printStackTrace();
				}
				// The snapshot is built the same way each time, so an identical string means the
				// same network and repeated broadcasts for it send no second ENTER.
				if(!lastWifi.equalsIgnoreCase(objectWifi.toString())){
					for(Workspace wk: workspaces){
						for(BeaconVO beacon: wk.getWifiBeacons()){
							if(beacon.getUuid().equalsIgnoreCase(ssid)
									|| beacon.getUuid().equalsIgnoreCase(wifiInfo.getBSSID())
									|| beacon.getUuid().equalsIgnoreCase(publicIP)
									){
								notifyConnected(context,	objectWifi.toString(),beacon ,wk);
								// Only the first matching beacon in a workspace is reported, so
								// each workspace gets at most one event per broadcast.
								break;
							}
						}
					}
				}
			}else{ //disconnect
				Log.d(TAG, "Not connected any wifi");
				JSONObject  objectWifi = null;
				// The "{}" written by notifyDisconnected is 2 characters and fails this test, so
				// further disconnect broadcasts after one reported exit do nothing.
				if(lastWifi!=null && lastWifi.length()>15){ //validation of lastWifi object

					try {
						// A missing ssid, BSSID or IpAddress key throws here, and the catch below
						// then skips all remaining workspaces.
						objectWifi = new JSONObject(lastWifi);
						for(Workspace wk: workspaces){
							for(BeaconVO beacon: wk.getWifiBeacons()){
								if(beacon.getUuid().equalsIgnoreCase(objectWifi.getString("ssid"))
										|| beacon.getUuid().equalsIgnoreCase(objectWifi.getString("BSSID"))
										|| beacon.getUuid().equalsIgnoreCase(objectWifi.getString("IpAddress"))
										){
									notifyDisconnected(context, lastWifi, beacon,wk);
									break;
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}



				}

			}
		}
	}
	
	private synchronized void notifyConnected(Context context, String jsonWifiInfo,BeaconVO beacon ,Workspace workspace) {
		Preferences.getInstance(context).saveValue("LASTWIFI",jsonWifiInfo);
		Messangi.getInstance().logEvent(context,"WIFI_BEACON_CONNECT",jsonWifiInfo,beacon.getName(),workspace);
		// When no location is known, reading it throws, and the event is sent with latitude and
		// longitude 0.0.
		Location location = MessangiLocationManager.getInstance().getLastKnownLocation();
		Double lat;
		Double lng;

		try{
		   lat 	  = location.getLatitude();
		   lng 	  = location.getLongitude();
		}catch(Exception _e){
			lat = 0.0;
			lng = 0.0;
		}
		RemoteAPI.geoFenceEvent(context, beacon.getRegionId(), "ENTER", lat, lng, beacon.getType(),workspace);
	}

	private synchronized void notifyDisconnected(Context context, String jsonWifiInfo,BeaconVO beacon ,Workspace workspace) {
		// Clearing to "{}" makes the next connection to the same network differ from the saved
		// value again, so it is reported as a fresh ENTER.
		Preferences.getInstance(context).saveValue("LASTWIFI","{}");
		Messangi.getInstance().logEvent(context,"WIFI_BEACON_DISCONNECT",jsonWifiInfo,beacon.getName(),workspace);
		Location location = MessangiLocationManager.getInstance().getLastKnownLocation();
		Double lat;
		Double lng;

		try{
			lat 	  = location.getLatitude();
			lng 	  = location.getLongitude();
		}catch(Exception _e){
			lat = 0.0;
			lng = 0.0;
		}
		RemoteAPI.geoFenceEvent(context, beacon.getRegionId(), "EXIT", lat, lng, beacon.getType(),workspace);
		
	}

}
