/*
 * Holds a workspace's identity (name, key pair, clientId, callback, subscription flag) plus cached
 * lists of messages, geofences, beacons and subscriptions mirrored from local storage through
 * Util. The fetch and sync methods pull data through RemoteAPI, store it with Util, then reload
 * the field from storage. The sync variants also restart monitoring in MessangiLocationManager.
 * Workspaces are saved with toJSON and restored with fromJSON, or read from an XML list with
 * parse. The geofence filters and isSubscribedToList read the fields directly rather than the
 * null-safe getters, so loadData or a fetch must run first.
 */
package com.evvonia.messangi.android.sdk;

import android.content.Context;
import android.util.Xml;

import com.google.android.gms.location.Geofence;
import com.evvonia.messangi.android.sdk.vo.BeaconVO;
import com.evvonia.messangi.android.sdk.vo.GeoFenceVO;
import com.evvonia.messangi.android.sdk.vo.MessageVO;
import com.evvonia.messangi.android.sdk.vo.SubscriptionVO;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Workspace {
	
	public Workspace(String name, String publicKey, String clientId) {
		super();
		this.name = name;
		this.publicKey = publicKey;
		this.clientId = clientId;
		this.subscribed = true;
	}


	public Workspace(String name, String publicKey, String clientId, String callback, boolean subscribed) {
		super();
		this.name = name;
		this.publicKey = publicKey;
		this.clientId = clientId;
		this.callback = callback;
		this.subscribed = subscribed;
	}

	/**
	 * New generation: publicKey is the workspace id (clientId), privateKey the signing secret (field publicKey).
	 */
	public Workspace(String name, String publicKey, String privateKey, String callback) {
		this(name, privateKey, publicKey, callback, true);
	}


	/**
	 * The field publicKey is what getPrivateKey returns, while getPublicKey and getClientId both
	 * return clientId.
	 */
	protected String name;
	protected String publicKey;
	protected String clientId;
	protected String callback;
	protected boolean subscribed;

	protected List<SubscriptionVO> subscriptions;
	
	protected List<GeoFenceVO> geofences;
	protected List<BeaconVO> beacons;
	
	protected List<MessageVO> messages;

	/**
	 * Only reads local storage; a missing message file gives an empty list, and the other lists
	 * are taken as Util returns them.
	 */
	public void loadData(Context ctx){
		try {
			//get messageStorage
			messages = Util.getStoredMessages(ctx,this);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			messages = new ArrayList<MessageVO>();
		}
		geofences = Util.getStoredGeofences(ctx,this);
		beacons = Util.getStoredBeacons(ctx,this);
		subscriptions = Util.getStoredSubscriptions(ctx, this);
	}

	/**
	 * Identity is name, the publicKey field and clientId; callback, the subscribed flag and the
	 * cached lists are ignored, and all three identity fields must be non-null here.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Workspace)) return false;

		Workspace workspace = (Workspace) o;

		if (!getName().equals(workspace.getName())) return false;
		if (!publicKey.equals(workspace.publicKey)) return false;
		return getClientId().equals(workspace.getClientId());

	}

	/**
	 * Uses the same three fields as equals, so equal workspaces share a hash.
	 */
	@Override
	public int hashCode() {
		int result = getName().hashCode();
		result = 31 * result + publicKey.hashCode();
		result = 31 * result + getClientId().hashCode();
		return result;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}
	public String getClientId() {
		return clientId;
	}

	public String getPublicKey() {
		return clientId;
	}

	public String getPrivateKey() {
		return publicKey;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getCallback() {
		return callback;
	}

	public void setCallback(String callback) {
		this.callback = callback;
	}

	public boolean isSubscribed() {
		return subscribed;
	}

	public void setSubscribed(boolean subscribed) {
		this.subscribed = subscribed;
	}

	public List<SubscriptionVO> getSubscriptions() {
		return subscriptions;
	}

	public void setSubscriptions(List<SubscriptionVO> subscriptions) {
		this.subscriptions = subscriptions;
	}

	/**
	 * When nothing is loaded it returns a fresh empty list; otherwise it returns the field itself,
	 * so changes the caller makes reach this workspace.
	 */
	public List<BeaconVO> getBeacons() {
		if(beacons!=null){
			return beacons;
		}else{
			return new java.util.ArrayList<>();
		}
	}

	/**
	 * Keeps beacons whose type is "BEACON", compared case-insensitively, in a new list.
	 */
	public List<BeaconVO> getBluetoothBeacons() {
		if(beacons!=null){
			List<BeaconVO> response = new java.util.ArrayList<>();
			for(BeaconVO beacon:beacons){
				if(beacon.getType().equalsIgnoreCase("BEACON"))response.add(beacon);
			}
			return response;
		}else{
			return new java.util.ArrayList<>();
		}
	}


	public List<BeaconVO> getWifiBeacons() {
		return getWifiBeacons("ALL");
	}
	/**
	 * A subtype of "ALL" keeps every WIFI_BEACON; any other value must equal the manufacturer
	 * case-insensitively, so "x" keeps a wifi beacon whose manufacturer is "X".
	 */
	public List<BeaconVO> getWifiBeacons(String subtype) {
		if(beacons!=null){
			List<BeaconVO> response = new java.util.ArrayList<>();
			for(BeaconVO beacon:beacons){
				if(beacon.getType().equalsIgnoreCase("WIFI_BEACON") && (subtype.equalsIgnoreCase("ALL") || beacon.getManufacturer().equalsIgnoreCase(subtype))  )response.add(beacon);
			}
			return response;
		}else{
			return new java.util.ArrayList<>();
		}
	}

	public void setBeacons(List<BeaconVO> beacons) {
		this.beacons = beacons;
	}

	public List<GeoFenceVO> getGeofences() {
		if(geofences!=null){
			return geofences;
		}else{
			return new java.util.ArrayList<>();
		}
	}

	public void setGeofences(List<GeoFenceVO> geofences) {
		this.geofences = geofences;
	}

	public List<MessageVO> getMessages() {
		if(messages!=null){
			return messages;
		}else{
			return new java.util.ArrayList<>();
		}
	}

	public void setMessages(List<MessageVO> messages) {
		this.messages = messages;
	}


	/**
	 * Reads the three identity keys, and a missing key throws, and the callback if stored. After a
	 * round trip through toJSON, subscribed is true.
	 */
	public static Workspace fromJSON (String json) throws JSONException {
		JSONObject jsonObject = new JSONObject(json);
		String clientId = jsonObject.getString("clientId");
		String name = jsonObject.getString("name");
		String publicKey = jsonObject.getString("publicKey");
		return new Workspace( name,  publicKey,  clientId, jsonObject.optString("callback", null), true);
	}

	/**
	 * org.json drops a key put with a null value, so a null callback is simply absent and fromJSON
	 * reads it back as null; the "{}" fallback would make fromJSON throw.
	 */
	public String toJSON(){
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("clientId", clientId);
			jsonObject.put("name", name);
			jsonObject.put("publicKey", publicKey);
			jsonObject.put("callback", callback);

			return  jsonObject.toString();

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return "{}";

	}
	public void synchronize(Context context) {
		synchronize(context,true);
	}

	/**
	 * Offline it only reloads from storage; online, messages are reread from storage while
	 * geofences, beacons and subscriptions are fetched remotely.
	 */
	public void synchronize(Context context, boolean online){
		loadData(context);
		if(online) {
			fetchMessages(context);
			fetchGeofences(context);
			fetchBeacons(context);
			fetchSubscriptions(context);
		}
	}

	public boolean sendMessage(final Context context, final String message) {
		return RemoteAPI.sendResponse(context, message, this);
	}

	public MessageVO getMessage(final Context   ctx , String msgID){
		return Util.getStoredMessage(ctx,msgID,this);
	}

	/**
	 * True only when Util returns a non-null result; any exception gives false.
	 */
	public boolean deleteMessage(Context ctx, String msgID){
		try {
			return Util.deleteStoragedMessage(ctx,msgID,this) != null;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean deleteAllMessages(Context ctx){
		try {
			Util.deleteStoragedMessages(ctx,this);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}


	/**
	 * The push notification event fires before the message is stored, then the list is reloaded; a
	 * null result or any exception leaves everything unchanged.
	 */
	protected void fetchMessage(final Context context,final String msgID) {
		try {
			MessageVO newMessage = RemoteAPI.fetchMessage(context,msgID,this);
			if( newMessage != null ){
				Messangi.getInstance().firePushNotificationEvent(context,newMessage,this);
				Util.syncMessage(context,newMessage,this);
				messages = Util.getStoredMessages(context,this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Despite the name it contacts no server; it just reloads stored messages, with an empty list
	 * if the file is missing.
	 */
	protected void  fetchMessages(final Context context)  {
		try {
			//get messageStorage
			messages = Util.getStoredMessages(context,this);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			messages = new ArrayList<MessageVO>();
		}
	}

	/**
	 * Geofence monitoring is restarted only after the new list is stored and reloaded.
	 */
	public void syncGeofences(Context context){
		// reload last version of geofences from API
		Util.storeGeofences(context,RemoteAPI.getGeofences(context,this),this);
		geofences = Util.getStoredGeofences(context,this);
		MessangiLocationManager.getInstance().startGeofences();
	}

	/**
	 * Removes the stored geofence with this id and stops monitoring it.
	 */
	public void deleteGeofence(Context context, String id){
		Util.deleteStoredGeofence(context, id, this);
		geofences = Util.getStoredGeofences(context,this);
		MessangiLocationManager.getInstance().deleteGeofence(id);
	}

	protected void fetchGeofences(Context context) {
			Util.storeGeofences(context, RemoteAPI.getGeofences(context, this), this);
			geofences = Util.getStoredGeofences(context, this);
	}

	/**
	 * The match is exact apart from case, so "ENTER-EXIT" geofences go only to getGeofenceBoth and
	 * the three lists never overlap.
	 */
	public List getGeofenceExit() {
		List<Geofence> geo = new java.util.ArrayList<Geofence>();
		for (GeoFenceVO geofence : geofences) {
			if (geofence.getEventType().equalsIgnoreCase("EXIT")) {
				geo.add(geofence.toGeofence());
			}
		}
		return geo;

	}
	public List getGeofenceEnter() {
		List<Geofence> geo = new java.util.ArrayList<Geofence>();
		for (GeoFenceVO geofence : geofences) {
			if (geofence.getEventType().equalsIgnoreCase("ENTER")) {
				geo.add(geofence.toGeofence());
			}
		}
		return geo;

	}


	public List getGeofenceBoth() {
		List<Geofence> geo = new java.util.ArrayList<Geofence>();
		for (GeoFenceVO geofence : geofences) {
			if (geofence.getEventType().equalsIgnoreCase("ENTER-EXIT")) {
				geo.add(geofence.toGeofence());
			}
		}
		return geo;

	}


	public void syncBeacons(Context context){
		fetchBeacons(context);
		MessangiLocationManager.getInstance().startBeacon();
	}

	protected void fetchBeacons(Context context){
		Util.storeBeacons(context, RemoteAPI.getBeacons(context,this),this);
		beacons = Util.getStoredBeacons(context,this);
	}

	public void syncSubscriptions(Context context){
		fetchSubscriptions(context);
	}


	/**
	 * Runs only when the subscriptionsURL preference is longer than 3 characters; otherwise the
	 * field keeps its previous value, possibly null.
	 */
	protected void fetchSubscriptions(Context context){
		String subURL = Preferences.getInstance(context).getString("subscriptionsURL");
		if(subURL.length() > 3) {
			Util.storeSubscriptions(context, RemoteAPI.getSubscriptions(context, this), this);
			subscriptions = Util.getStoredSubscriptions(context, this);
		}
	}

	/**
	 * After the remote change, the full subscription list is fetched again so the stored copy
	 * reflects the server.
	 */
	public void subscribeToList(Context context, String subID){
		String subURL = Preferences.getInstance(context).getString("subscriptionsURL");
		if(subURL.length() > 3) {
			RemoteAPI.subscribeToList(context, subID, this);
			Util.storeSubscriptions(context, RemoteAPI.getSubscriptions(context, this), this);
			subscriptions = Util.getStoredSubscriptions(context, this);
		}
	}
	public void unsubscribeFromList(Context context, String subID){
		String subURL = Preferences.getInstance(context).getString("subscriptionsURL");
		if(subURL.length() > 3) {
			RemoteAPI.unsubscribeFromList(context, subID, this);
			Util.storeSubscriptions(context, RemoteAPI.getSubscriptions(context, this), this);
			subscriptions = Util.getStoredSubscriptions(context, this);
		}
	}

	/**
	 * The first entry whose subId matches case-insensitively decides; no match gives false.
	 */
	public boolean isSubscribedToList(String subID){
		for (SubscriptionVO subs:subscriptions){
			if(subs.getSubId().equalsIgnoreCase(subID)){
				return subs.isSubscribed();
			}

		}
		return false;
	}

	//////////////XML API//////////////////////

	private static final String ns = null;

	/**
	 * nextTag moves to the root start tag, which readXML requires to be "workspaces".
	 */
	public static List<Workspace> parse(String in) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(new StringReader(in));
		parser.nextTag();
		return readXML(parser);
	}

	/**
	 * Each child is consumed through its own end tag, so the next END_TAG seen is the root's;
	 * workspace entries lacking an identity field are dropped.
	 */
	private static List readXML(XmlPullParser parser) throws XmlPullParserException, IOException {
		List entries = new ArrayList();
		parser.require(XmlPullParser.START_TAG, ns, "workspaces");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			// Starts by looking for the entry tag
			if (name.equals("workspace")) {
				Workspace wk = Workspace.parse(parser);
				if(wk!=null) {
					entries.add(wk);
				}
			} else {
				skip(parser);
			}
		}
		return entries;
	}

	/**
	 * When the subscribed tag is absent the flag stays false, unlike the constructors, which
	 * default to true.
	 */
	public static Workspace parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, "workspace");
		String clientId = null;
		String name 	= null;
		String publicKey= null;
		String callbackUrl=null;
		boolean subscribed = false;
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String nameTag = parser.getName();
			if (nameTag.equals("clientId")) {
				clientId = readText(parser);
			} else if (nameTag.equals("name")) {
				name = readText(parser);
			} else if (nameTag.equals("subscribed")) {
				subscribed = readStatus(parser);
			} else if (nameTag.equals("publicKey")) {
				publicKey = readText(parser);
			} else if (nameTag.equals("callbackUrl")) {
				callbackUrl = readText(parser);
			} else {
				skip(parser);
			}
		}

		if(name!=null && publicKey!=null && clientId!=null )return new Workspace( name,  publicKey,  clientId,  callbackUrl, subscribed);
		return null;
	}
	//Any status other than "false" counts as subscribed
	private static boolean readStatus(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, ns, "subscribed");
		String status = readText(parser);
		// Whether or not text was present, readText leaves the parser on the closing tag, which
		// this check confirms.
		parser.require(XmlPullParser.END_TAG, ns, "subscribed");
		return !status.equals("false");
	}

	/**
	 * For an element with text it returns the text and moves onto the end tag; for an empty
	 * element it returns "" and the parser already sits on the end tag.
	 */
	private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = "";
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}

	/**
	 * Tracks nesting depth; for a tag like a holding an empty child b, the depth goes 1, 2, 1, 0
	 * and stops on a's end tag, so the caller's loop continues with the next sibling.
	 */
	private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}


}
