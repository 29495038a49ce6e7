/*
 * Builds signed GET URLs for a remote messaging API, sends them through a blocking AsyncTask, and
 * turns the XML replies into value objects. Most public methods follow the same path. They read
 * settings from Preferences and join path segments with "/". They sign that string with
 * Util.generateSignature and append the endpoint name and signature to a base URL. They record
 * request and reply with Logger, then wait on AsyncRequest.get(). AsyncRequest.doInBackground
 * chooses between two paths. Region-event, location and analytics URLs go through a ping check,
 * with a 10-second rescheduled retry on one shared scheduler thread. Every other URL returns the
 * reply body. Failures are logged and become null, false or an empty string instead of being
 * thrown to the caller.
 */
package com.evvonia.messangi.android.sdk;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.evvonia.messangi.android.sdk.vo.AnswerVO;
import com.evvonia.messangi.android.sdk.vo.BeaconVO;
import com.evvonia.messangi.android.sdk.vo.GeoFenceVO;
import com.evvonia.messangi.android.sdk.vo.MessageVO;
import com.evvonia.messangi.android.sdk.vo.SubscriptionVO;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParserException;

/**
 * A holder of static calls with no fields of its own. The only shared state is the scheduler
 * inside AsyncRequest and the settings reached through the Preferences and Logger singletons.
 */
class RemoteAPI {
    /**
     * Each call site creates a fresh instance, because an AsyncTask can be executed only once.
     * Callers pass one URL and block on get() for the String that doInBackground returns.
     */
    private static class AsyncRequest extends AsyncTask<String, Void, String> {
        /**
         * Only uri[0] is used. The test is a substring match anywhere in the URL, not a check on
         * the endpoint position. For matched URLs the value handed back is the fixed string below
         * and never the server reply, so geoFenceEvent, sendLocation and logEvent log or print
         * that string as their "response".
         */
        protected String doInBackground(String... uri) {
            // If message to server contains keywords, proceed with network safe connectivity
            // else proceed with regular server call.
            if (uri[0].contains("notifyRegionEvent") || uri[0].contains("sendLocation") || uri[0].contains(eventsUrl())) {
                // Returns after the first ping. Either the request was already sent synchronously
                // on this task thread, or a retry was queued and the task finishes while the retry
                // waits.
                callServerNetworkSafe(uri[0]);
                return "Send to Server";
            } else {
                // An empty string here means callServer caught an exception; callers pass it on to
                // their parsers or substring tests.
                return callServer(uri[0]);
            }
        }

        /**
         * One thread, shared by every AsyncRequest, holds the offline retries.
         */
        private static ScheduledExecutorService scheduler =
                Executors.newScheduledThreadPool(1);

        /**
         * Retries have no limit. Each offline result schedules one new attempt 10 seconds later,
         * and that attempt runs this method again. A URL therefore keeps waiting until a ping
         * succeeds. Retries run one at a time on the single scheduler thread, so a slow ping
         * delays every other queued URL. Only the offline case is retried: once the ping succeeds,
         * an exception inside callServerWithoutReturn is logged and the URL is dropped.
         */
        public void callServerNetworkSafe(final String sUrl) {
            // isOnline blocks for the whole ping. The first check runs on the AsyncTask worker
            // thread and later checks on the scheduler thread.
            if (isOnline()) {
                callServerWithoutReturn(sUrl);
            }
            else {
                // The Runnable captures the same final string, so every retry sends the URL as it
                // was built at event time. It carries the original timestamp and signature, not
                // fresh ones.
                scheduler.schedule(new Runnable() {
                    public void run() {
                        callServerNetworkSafe(sUrl);
                    }
                }, 10, TimeUnit.SECONDS);

            }
        }

        private static String callServer(String sUrl) {
            sUrl = Util.escapeUrl(sUrl);
            Util.debug("callServer with URL: "+sUrl);
            String outputXml = "";
            try {
                URL url = new URL(sUrl);
                // openConnection does not contact the server yet, so the request settings below
                // still take effect. The cast succeeds only for an https URL.
                HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();

                // Disable caching and use the GET method
                conn.setUseCaches(false);
                conn.setRequestMethod("GET");
                conn.setAllowUserInteraction(false);
                conn.setRequestProperty("Content-type", "text/xml");
                conn.setRequestProperty("accept", "text/xml");
                // Read the answer
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while((line = in.readLine()) != null)
                    outputXml += line;
                in.close();
                conn.disconnect();
                Util.debug("end load URL: " + sUrl);
                return outputXml;
            } catch (Exception e) {
                Util.error("ERROR: "+e.getMessage(), e);
                return "";
            }
        }

        /**
         * Uses the same request setup as callServer, but the body is never read. Opening the input
         * stream sends the GET and waits for the status, and the stream is then closed at once.
         * The caller gets no result and no signal of failure; errors appear only in the log.
         */
        private static void callServerWithoutReturn(String sUrl) {
            sUrl = Util.escapeUrl(sUrl);
            Util.debug("callServerWithoutReturn with URL: " + sUrl);
            try {
                URL url = new URL(sUrl);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

                // Disable caching and use the GET method
                conn.setUseCaches(false);
                conn.setRequestMethod("GET");
                conn.setAllowUserInteraction(false);
                conn.setRequestProperty("Content-type", "text/xml");
                conn.setRequestProperty("accept", "text/xml");
                // Read the answer
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                in.close();
                conn.disconnect();
                Util.debug("end load URL: " + sUrl);
            } catch (Exception e) {
                Util.error("ERROR: " + e.getMessage(), e);
            }
        }

        /**
         * Counts the device as online when ping, with "-c 1", exits with 0, meaning one echo to
         * the PING_HOST setting got a reply. Like eventsUrl, it reads Preferences through
         * getInstance(null). An IOException starting the process or an interrupt while waiting
         * both end in false. To callServerNetworkSafe that looks like "offline", so another retry
         * is scheduled.
         */
        private boolean isOnline() {
            Runtime runtime = Runtime.getRuntime();
            try {

                Process ipProcess = runtime.exec("/system/bin/ping -c 1 " + Preferences.getInstance(null).getString(Preferences.PING_HOST, "8.8.8.8"));
                int exitValue = ipProcess.waitFor();
                return (exitValue == 0);
            } catch (IOException e)          {
                Util.error("ERROR: "+e.getMessage(), e);
            }
            catch (InterruptedException e) { Util.error("ERROR: "+e.getMessage(), e); }

            return false;
        }

    }


    /**
     * Registers reg_id for this app with the androidReg endpoint. The signed segments are
     * accountPassword/nameApp/reg_id/messangiAPIClientID/timestamp. The result is the parsed
     * AnswerVO; parse errors, I/O errors and any other exception are logged and give null.
     */
    public static AnswerVO androidReg(Context context, String reg_id){
        Preferences prefs = Preferences.getInstance(context);
        try{
            String timeStamp = Util.generateTimeStamp();
            // url_unsigned is both signed and placed in the path, so the server can rebuild the
            // exact string from the URL and check the signature. Adding, removing or reordering
            // segments changes what the server must parse. The same pattern holds in every signed
            // call below.
            String url_unsigned = prefs.getString("accountPassword")+"/"+prefs.getString("nameApp")+"/"+ reg_id + "/" + prefs.getString("messangiAPIClientID")+"/"+timeStamp;
            // The key here is the app-level messangiAPIClientPrivateKey setting. The timestamp
            // inside the signed string makes consecutive signatures differ even for identical
            // arguments.
            String  signature = Util.generateSignature(url_unsigned,  prefs.getString("messangiAPIClientPrivateKey") ); 
            String url = prefs.getString("remoteApiUrl") + "androidReg" + "/" + url_unsigned + "/" + signature ;
            url = Util.escapeUrl(url);
            Util.debug(url);
            try {
                // Logger records the URL before sending and the reply afterwards, each tagged with
                // the method name and the current epoch milliseconds.
                Logger.getInstance(context).addMessage(url, "androidReg-request",  new java.util.Date().getTime());
                // execute hands the URL to a new task, and get blocks this thread until
                // doInBackground returns. An interrupt or a failure inside the task surfaces as
                // InterruptedException or ExecutionException, which the outer catch turns into
                // null.
                String xmlResponse = new AsyncRequest().execute(url).get();
                Logger.getInstance(context).addMessage(xmlResponse, "androidReg-response",  new java.util.Date().getTime());
                // After a failed call the reply is an empty string. Whatever AnswerVO.parse throws
                // on it is caught below and becomes null.
                return AnswerVO.parse(xmlResponse);
            }catch(XmlPullParserException e){
                Util.error("ERROR: "+e.getMessage(), e);
                return null;
            }catch(IOException e){
                Util.error("ERROR: "+e.getMessage(), e);
                return null;
            }
        }catch(Exception e){
            Util.error("ERROR: "+e.getMessage(), e);
            return null;
        }
    }

    /**
     * Registers a phone number with the registerPhone endpoint. The segments are
     * accountPassword/nameApp/ANDROID/number/messangiAPIClientID/timestamp. The caller learns
     * nothing about the outcome: the reply is only logged.
     */
    public static void registerPhone(Context context, String number){
        Preferences prefs = Preferences.getInstance(context);
        try{
            String timeStamp = Util.generateTimeStamp();
            String url_unsigned = prefs.getString("accountPassword")+"/"+prefs.getString("nameApp")+"/"+"ANDROID"+"/"+ number + "/" + prefs.getString("messangiAPIClientID")+"/"+timeStamp;
            String  signature = Util.generateSignature(url_unsigned,  prefs.getString("messangiAPIClientPrivateKey") ); 
            String url = prefs.getString("remoteApiUrl") + "registerPhone" + "/" + url_unsigned + "/" + signature ;
            url = Util.escapeUrl(url);
            Util.debug(url);
            Logger.getInstance(context).addMessage(url, "registerPhone-request",  new java.util.Date().getTime());
            String xmlResponse = new AsyncRequest().execute(url).get();
            Logger.getInstance(context).addMessage(xmlResponse, "registerPhone-response",  new java.util.Date().getTime());
            // An empty reply means callServer failed. Throwing here routes that case into the
            // catch so that it is logged as an error, like every other failure.
            if(xmlResponse.length()==0)
                throw new NullPointerException();
        }catch(Exception e){
            Util.error("ERROR: "+e.getMessage(), e);
        }
    }

    /**
     * Places the validation flag as the literal "true" or "false" right after userID in the signed
     * string. Returns true only when the parsed status equals "true" ignoring case, so "TRUE" and
     * "True" both count. requireValidation is a Boolean: passing null throws while unboxing inside
     * the try, and the call returns false without sending anything.
     */
    public static boolean registerUser(Context context, String userID, Boolean requireValidation){
        Preferences prefs = Preferences.getInstance(context);
        try {
            String timeStamp  = Util.generateTimeStamp();
            String url_unsigned = prefs.getString("accountPassword")+"/"+prefs.getString("nameApp")+"/"+"ANDROID"+"/"+ userID + "/" + (requireValidation? "true" : "false")+ "/" + prefs.getString("messangiAPIClientID")+"/"+timeStamp;
            String signature = Util.generateSignature(url_unsigned,  prefs.getString("messangiAPIClientPrivateKey") ); 
            String url = prefs.getString("remoteApiUrl") + "registerUser" + "/" + url_unsigned + "/" + signature;
            url = Util.escapeUrl(url);
            Util.debug(url);
            Logger.getInstance(context).addMessage(url, "registerUser-request",  new java.util.Date().getTime());
            String xmlResponse = new AsyncRequest().execute(url).get();
            Logger.getInstance(context).addMessage(xmlResponse, "registerUser-response",  new java.util.Date().getTime());
            AnswerVO answer  = AnswerVO.parse(xmlResponse);
            return answer.getStatus().equalsIgnoreCase("true");
        }catch(Exception e){
            Util.error("ERROR: "+e.getMessage(), e);
            return false;
        }
    }

    /**
     * Sends the activation code in the slot where registerPhone sends the number, under the
     * activatePhone endpoint. It follows the same true-status rule as registerUser; any failure
     * gives false.
     */
    public static boolean activatePhone(Context context, String code){
        Preferences prefs = Preferences.getInstance(context);
        try{
            String timeStamp  = Util.generateTimeStamp();
            String url_unsigned = prefs.getString("accountPassword")+"/"+prefs.getString("nameApp")+"/"+"ANDROID"+"/"+ code + "/" + prefs.getString("messangiAPIClientID")+"/"+timeStamp;
            String signature = Util.generateSignature(url_unsigned,  prefs.getString("messangiAPIClientPrivateKey") ); 
            String url = prefs.getString("remoteApiUrl") + "activatePhone" + "/" + url_unsigned + "/" + signature;
            url = Util.escapeUrl(url);
            Util.debug(url);
            try {
                Logger.getInstance(context).addMessage(url, "activatePhone-request",  new java.util.Date().getTime());
                String xmlResponse = new AsyncRequest().execute(url).get();
                Logger.getInstance(context).addMessage(xmlResponse, "activatePhone-response",  new java.util.Date().getTime());
                AnswerVO answer  = AnswerVO.parse(xmlResponse);
                return answer.getStatus().equalsIgnoreCase("true");
            }catch(XmlPullParserException e){
                Util.error("ERROR: "+e.getMessage(), e);
                return false;
            }catch(IOException e){
                Util.error("ERROR: "+e.getMessage(), e);
                return false;
            }
        }catch(Exception e){
            Util.error("ERROR: "+e.getMessage(), e);
            return false;
        }
    }

    /**
     * Unlike the registration calls, the signed string starts at nameApp with no accountPassword.
     * The user segment is written as "userid=" followed by the phoneNumber setting. Returns the
     * list from Workspace.parse, or null on any failure. InterruptedException, SQLException and
     * ExecutionException are printed and fall through to the final return null.
     */
    public static List<Workspace> fetchAvailibleWorkspaces(Context context){
        Preferences prefs = Preferences.getInstance(context);
        try{
            String timeStamp  = Util.generateTimeStamp();
            String url_unsigned = prefs.getString("nameApp")+"/"+"ANDROID"+"/userid="+prefs.getString("phoneNumber")+"/"+prefs.getString("messangiAPIClientID")+"/"+timeStamp;
            String signature = Util.generateSignature(url_unsigned,  prefs.getString("messangiAPIClientPrivateKey") ); 
            String url = prefs.getString("remoteApiUrl") + "getWorkspaces" + "/" + url_unsigned + "/" + signature;
            url = Util.escapeUrl(url);
            Util.debug(url);
            try {
                Logger.getInstance(context).addMessage(url, "fetchAvailibleWorkspaces-request",  new java.util.Date().getTime());
                String xmlResponse = new AsyncRequest().execute(url).get();
                Logger.getInstance(context).addMessage(xmlResponse, "fetchAvailibleWorkspaces-response",  new java.util.Date().getTime());
                return Workspace.parse(xmlResponse);
            }catch(XmlPullParserException e){
                Util.error("ERROR: "+e.getMessage(), e);
                return null;
            }catch(IOException e){
                Util.error("ERROR: "+e.getMessage(), e);
                return null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
        return null;
    }

    /**
     * Uses the same getWorkspaces endpoint and signing as fetchAvailibleWorkspaces. The only
     * difference is the filter segment "subscribed=true&userid=…", where the "&" sits inside one
     * path segment and is part of the signed string.
     */
    public static List<Workspace> fetchSubscribedWorkspaces(Context context){
        Preferences prefs = Preferences.getInstance(context);
        try{
            String timeStamp  = Util.generateTimeStamp();
            String url_unsigned = prefs.getString("nameApp")+"/"+"ANDROID"+"/subscribed=true&userid="+prefs.getString("phoneNumber")+"/"+prefs.getString("messangiAPIClientID")+"/"+timeStamp;
            String signature = Util.generateSignature(url_unsigned,  prefs.getString("messangiAPIClientPrivateKey") ); 
            String url = prefs.getString("remoteApiUrl") + "getWorkspaces" + "/" + url_unsigned + "/" + signature;
            url = Util.escapeUrl(url);
            Util.debug(url);
            try {
                Logger.getInstance(context).addMessage(url, "fetchAvailibleWorkspaces-request",  new java.util.Date().getTime());
                String xmlResponse = new AsyncRequest().execute(url).get();
                Logger.getInstance(context).addMessage(xmlResponse, "fetchAvailibleWorkspaces-response",  new java.util.Date().getTime());
                return Workspace.parse(xmlResponse);
            }catch(XmlPullParserException e){
                Util.error("ERROR: "+e.getMessage(), e);
                return null;
            }catch(IOException e){
                Util.error("ERROR: "+e.getMessage(), e);
                return null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
        return null;
    }

    /**
     * Workspace calls sign with the workspace's own publicKey and put its clientId in the client
     * slot instead of the app-level settings, so both fields must be set on the object. Success
     * means "true" appears anywhere in the reply text. For example, "<status>true</status>" gives
     * true, and the empty reply after a failed call gives false.
     */
    public static boolean subscribeToWorkspace(Context context, Workspace workspace){
        Preferences prefs = Preferences.getInstance(context);
        try{
            String timeStamp  = Util.generateTimeStamp();
            String url_unsigned = prefs.getString("nameApp") + "/" +"ANDROID"+"/"+prefs.getString("phoneNumber")+"/"+workspace.clientId+"/"+timeStamp;
            String signature = Util.generateSignature(url_unsigned,  workspace.publicKey ); 
            String url = prefs.getString("remoteApiUrl") + "joinWorkspace" + "/" + url_unsigned + "/" + signature;
            url = Util.escapeUrl(url);
            Util.debug(url);
            try {
                Logger.getInstance(context).addMessage(url, "subscribeToWorkspace-request", new java.util.Date().getTime());
                String xmlResponse = new AsyncRequest().execute(url).get();
                Logger.getInstance(context).addMessage(xmlResponse,
                        "subscribeToWorkspace-response", new java.util.Date().getTime());
                return xmlResponse.contains("true");
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }

        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Mirrors subscribeToWorkspace, with the same signed segments and key but the detachWorkspace
     * endpoint.
     */
    public static boolean unsubscribeFromWorkspace(Context context, Workspace workspace){
        Preferences prefs = Preferences.getInstance(context);
        try{
            String timeStamp  = Util.generateTimeStamp();
            String url_unsigned = prefs.getString("nameApp") + "/" + "ANDROID"+"/"+prefs.getString("phoneNumber")+"/"+workspace.clientId+"/"+timeStamp;
            String signature = Util.generateSignature(url_unsigned,  workspace.publicKey ); 
            String url = prefs.getString("remoteApiUrl") + "detachWorkspace" + "/" + url_unsigned + "/" + signature;
            url = Util.escapeUrl(url);
            Util.debug(url);
            try {
                Logger.getInstance(context).addMessage(url, "unsubscribeFromWorkspace-request",  new java.util.Date().getTime());
                String xmlResponse = new AsyncRequest().execute(url).get();
                Logger.getInstance(context).addMessage(xmlResponse, "unsubscribeFromWorkspace-response",  new java.util.Date().getTime());
                // As in subscribeToWorkspace, success is "true" in the reply. An empty reply after
                // a failed call gives false.
                return xmlResponse.contains("true");
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Fetches one message by id. The signed string is only id/clientId/timestamp, with no app,
     * device or phone segment, and the workspace key signs it. Returns the parsed MessageVO, or
     * null on any failure.
     */
    public static MessageVO fetchMessage(Context context,String id, Workspace workspace){
        Preferences prefs = Preferences.getInstance(context);
        try{
            String timeStamp  = Util.generateTimeStamp();
            String url_unsigned = id + "/" +workspace.clientId+"/"+timeStamp;
            String signature = Util.generateSignature(url_unsigned,  workspace.publicKey ); 
            String url = prefs.getString("remoteApiUrl") + "getMessage" + "/" + url_unsigned + "/" + signature;
            url = Util.escapeUrl(url);
            Util.debug(url);
            try {
                Logger.getInstance(context).addMessage(url, "fetchMessage-request",  new java.util.Date().getTime());
                String xmlResponse = new AsyncRequest().execute(url).get();
                Logger.getInstance(context).addMessage(xmlResponse, "fetchMessage-response",  new java.util.Date().getTime());
                return MessageVO.parse(xmlResponse);
            }catch(XmlPullParserException e){
                Util.error("ERROR: "+e.getMessage(), e);
                return null;
            }catch(IOException e){
                Util.error("ERROR: "+e.getMessage(), e);
                return null;
            }
        }catch(Exception e){
            Util.error("ERROR: "+e.getMessage(), e);
            return null;
        }
    }

    /**
     * Reports delivery by sending the fixed status DELIVERED_TO_DEVICE to updateMsgStatus.
     * updateMessage below sends a caller-chosen status to updateMessageStatus and reads the reply
     * through AnswerVO instead of a substring test.
     */
    public static boolean notifyDelivered(Context context,String messageId, Workspace workspace){
        Preferences prefs = Preferences.getInstance(context);
        try{
            String timeStamp = Util.generateTimeStamp();
            String url_unsigned = messageId + "/" + "DELIVERED_TO_DEVICE"+"/"+workspace.clientId+"/"+timeStamp;
            String  signature = Util.generateSignature(url_unsigned,  workspace.publicKey ); 
            String url = prefs.getString("remoteApiUrl") + "updateMsgStatus" + "/" + url_unsigned + "/" + signature ;
            url = Util.escapeUrl(url);
            Util.debug(url);
            try {
                Logger.getInstance(context).addMessage(url, "notifyDelivered-request",  new java.util.Date().getTime());
                String xmlResponse = new AsyncRequest().execute(url).get();
                Logger.getInstance(context).addMessage(xmlResponse, "notifyDelivered-response",  new java.util.Date().getTime());
                // As in unsubscribeFromWorkspace, success is "true" in the reply.
                return xmlResponse.contains("true");
            }catch(Exception e){
                Util.error("ERROR: "+e.getMessage(), e);
                return false;
            }
        }catch(Exception e){
            Util.error("ERROR: "+e.getMessage(), e);
            return false;
        }
    }

    /**
     * The workspace-scoped variant: the client segment and signing key come from the workspace.
     * The overload below calls the same endpoint with the app-level client ID and private key.
     * Returns the raw List from MessageVO.parseMultiple, or null on failure.
     */
    public static List fetchPendingMessages(Context context,Workspace workspace){
        Preferences prefs = Preferences.getInstance(context);
        try{
            String timeStamp = Util.generateTimeStamp();
            String url_unsigned = prefs.getString("accountPassword")+"/" + prefs.getString("nameApp")+"/"+"ANDROID"+"/"+workspace.clientId+"/"+timeStamp;
            String signature = Util.generateSignature(url_unsigned,  workspace.publicKey ); 
            String url = prefs.getString("remoteApiUrl") + "getPendingMessages" + "/" + url_unsigned + "/" + signature;
            url = Util.escapeUrl(url);
            Util.debug(url);
            try{
                Logger.getInstance(context).addMessage(url, "fetchPendingMessages-request",  new java.util.Date().getTime());
                String xmlResponse = new AsyncRequest().execute(url).get();
                Logger.getInstance(context).addMessage(xmlResponse, "fetchPendingMessages-response",  new java.util.Date().getTime());
                return MessageVO.parseMultiple(xmlResponse);
            }catch(XmlPullParserException e){
                Util.error("ERROR: "+e.getMessage(), e);
                return null;
            }catch(IOException e){
                Util.error("ERROR: "+e.getMessage(), e);
                return null;
            }
        }catch(Exception e){
            Util.error("ERROR: "+e.getMessage(), e);
            return null;
        }
    }

    public static List fetchPendingMessages(Context context){
        Preferences prefs = Preferences.getInstance(context);
        try{
            String timeStamp  = Util.generateTimeStamp();
            // Uses the same segments as the workspace variant, with messangiAPIClientID in the
            // client slot.
            String url_unsigned = prefs.getString("accountPassword")+"/" + prefs.getString("nameApp")+"/"+"ANDROID"+"/"+prefs.getString("messangiAPIClientID")+"/"+timeStamp;
            String signature = Util.generateSignature(url_unsigned,  prefs.getString("messangiAPIClientPrivateKey") ); 
            String url = prefs.getString("remoteApiUrl") + "getPendingMessages" + "/" + url_unsigned + "/" + signature;
            url = Util.escapeUrl(url);
            Util.debug(url);
            try{
                Logger.getInstance(context).addMessage(url, "fetchPendingMessages-request", new java.util.Date().getTime());
                String xmlResponse = new AsyncRequest().execute(url).get();
                Logger.getInstance(context).addMessage(xmlResponse, "fetchPendingMessages-response",  new java.util.Date().getTime());
                return MessageVO.parseMultiple(xmlResponse);
            }catch(XmlPullParserException e){
                Util.error("ERROR: "+e.getMessage(), e);
                return null;
            }catch(IOException e){
                Util.error("ERROR: "+e.getMessage(), e);
                return null;
            }
        }catch(Exception e){
            Util.error("ERROR: "+e.getMessage(), e);
            return null;
        }
    }

    /**
     * Calls a separate service at the subscriptionsURL setting. Here the workspace fields swap
     * roles: clientId is the signing key, and publicKey goes into the URL between the signed
     * segments and the signature. The signed string has no timestamp, so it is identical on every
     * call, and the fixed segment "mdemo" sits between the instance ID and the phone number.
     */
    public static List getSubscriptions(Context context,Workspace workspace){
        Preferences prefs = Preferences.getInstance(context);
        try{
            String url_unsigned = prefs.getString("subscriptionsInstanceID")+"/"+"mdemo"+"/"+prefs.getString("phoneNumber");
            String signature = Util.generateSignature(url_unsigned, workspace.clientId ); 
            String url = prefs.getString("subscriptionsURL") + "/" + "getDistributionList" + "/" + url_unsigned + "/" + workspace.publicKey + "/" + signature;
            url = Util.escapeUrl(url);
            Util.debug(url);
            try{
                Logger.getInstance(context).addMessage(url, "getSubscriptions-request",  new java.util.Date().getTime());
                String xmlResponse = new AsyncRequest().execute(url).get();
                Logger.getInstance(context).addMessage(xmlResponse, "getSubscriptions-response",  new java.util.Date().getTime());
                return SubscriptionVO.parses(xmlResponse);
            }catch(XmlPullParserException e){
                Util.error("ERROR: "+e.getMessage(), e);
                return null;
            }catch(IOException e){
                Util.error("ERROR: "+e.getMessage(), e);
                return null;
            }
        }catch(Exception e){
            Util.error("ERROR: "+e.getMessage(), e);
            return null;
        }
    }

    /**
     * Adds the phone number to list subId on the subscriptions service, signed like
     * getSubscriptions. The URL is built outside the try, so an exception there, such as one from
     * a null workspace, reaches the caller. Failures of the request itself are only logged, and
     * the reply is never inspected.
     */
    public static void subscribeToList(Context context,String subId,Workspace workspace){
        Preferences prefs = Preferences.getInstance(context);
        String url_unsigned = prefs.getString("subscriptionsInstanceID")+"/"+subId+"/"+prefs.getString("phoneNumber");
        String signature = Util.generateSignature(url_unsigned,  workspace.clientId ); 
        String url = prefs.getString("subscriptionsURL") + "/" + "addUserDistributionList" + "/" + url_unsigned + "/" + workspace.publicKey + "/" + signature;
        url = Util.escapeUrl(url);
        Util.debug(url);
        try{
            Logger.getInstance(context).addMessage(url, "subscribeToList-request",  new java.util.Date().getTime());
            String xmlResponse = new AsyncRequest().execute(url).get();
            Logger.getInstance(context).addMessage(xmlResponse, "subscribeToList-response",  new java.util.Date().getTime());
        }catch(Exception e){
            Util.error("ERROR: "+e.getMessage(), e);
        }
    }
    /**
     * Works like subscribeToList but uses the removeUserDistributionList endpoint; it has the same
     * split between uncaught URL-building errors and logged request errors.
     */
    public static void unsubscribeFromList(Context context,String subId,Workspace workspace){

        Preferences prefs = Preferences.getInstance(context);
        String url_unsigned = prefs.getString("subscriptionsInstanceID")+"/"+subId+"/"+prefs.getString("phoneNumber");
        String signature = Util.generateSignature(url_unsigned,  workspace.clientId ); 
        String url = prefs.getString("subscriptionsURL") + "/" + "removeUserDistributionList" + "/" + url_unsigned + "/" + workspace.publicKey + "/" + signature;
        url = Util.escapeUrl(url);
        Util.debug(url);
        try{
            Logger.getInstance(context).addMessage(url, "unsubscribeFromList-request",  new java.util.Date().getTime());
            String xmlResponse = new AsyncRequest().execute(url).get();
            Logger.getInstance(context).addMessage(xmlResponse, "unsubscribeFromList-response",  new java.util.Date().getTime());
        }catch(Exception e){
            Util.error("ERROR: "+e.getMessage(), e);
        }
    }

    /**
     * The signed segments are nameApp/clientId/timestamp, keyed by the workspace publicKey. The
     * reply goes to GeoFenceVO.parse; any failure gives null.
     */
    public static List getGeofences(Context context,Workspace workspace){
        Preferences prefs = Preferences.getInstance(context);
        try{
            String timeStamp  = Util.generateTimeStamp();
            String url_unsigned = prefs.getString("nameApp")+"/"+workspace.clientId+"/"+timeStamp;
            String signature = Util.generateSignature(url_unsigned,  workspace.publicKey ); 
            String url = prefs.getString("remoteApiUrl") + "getGeoFences" + "/" + url_unsigned + "/" + signature;
            url = Util.escapeUrl(url);
            Util.debug(url);
            try{
                Logger.getInstance(context).addMessage(url, "getGeofences-request",  new java.util.Date().getTime());
                String xmlResponse = new AsyncRequest().execute(url).get();
                Logger.getInstance(context).addMessage(xmlResponse, "getGeofences-response",  new java.util.Date().getTime());
                return GeoFenceVO.parse(xmlResponse);
            }catch(XmlPullParserException e){
                Util.error("ERROR: "+e.getMessage(), e);
                return null;
            }catch(IOException e){
                Util.error("ERROR: "+e.getMessage(), e);
                return null;
            }
        }catch(Exception e){
            Util.error("ERROR: "+e.getMessage(), e);
            return null;
        }
    }

    /**
     * Uses the same signed segments and key as getGeofences; only the endpoint name and the parser
     * differ.
     */
    public static List getBeacons(Context context,Workspace workspace){
        Preferences prefs = Preferences.getInstance(context);
        try{
            String timeStamp  = Util.generateTimeStamp();
            String url_unsigned = prefs.getString("nameApp")+"/"+workspace.clientId+"/"+timeStamp;
            String  signature = Util.generateSignature(url_unsigned,  workspace.publicKey ); 
            String url = prefs.getString("remoteApiUrl") + "getBeacons" + "/" + url_unsigned + "/" + signature;
            url = Util.escapeUrl(url);
            Util.debug(url);
            try{
                Logger.getInstance(context).addMessage(url, "getBeacons-request",  new java.util.Date().getTime());
                String xmlResponse = new AsyncRequest().execute(url).get();
                Logger.getInstance(context).addMessage(xmlResponse, "getBeacons-response",  new java.util.Date().getTime());
                return BeaconVO.parse(xmlResponse);
            }catch(XmlPullParserException e){
                Util.error("ERROR: "+e.getMessage(), e);
                return null;
            }catch(IOException e){
                Util.error("ERROR: "+e.getMessage(), e);
                return null;
            }
        }catch(Exception e){
            Util.error("ERROR: "+e.getMessage(), e);
            return null;
        }
    }

    public static List getWifiBeaconsBySSID(Context context,Workspace workspace){
        return getWifiBeacons(context, "WIFI_BEACON_SSID", workspace);
    }

    public static List getWifiBeaconsByMAC(Context context,Workspace workspace){
        return getWifiBeacons(context, "WIFI_BEACON_MAC", workspace);
    }

    public static List getWifiBeaconsByIP(Context context,Workspace workspace){
        return getWifiBeacons(context, "WIFI_BEACON_IP", workspace);
    }

    /**
     * Queries getBeaconList with the filter segment "APPNAME=<nameApp>&BEACONTYPE=<type>". With
     * nameApp "demo" and the MAC wrapper, that segment reads
     * "APPNAME=demo&BEACONTYPE=WIFI_BEACON_MAC". The Logger entries reuse the getBeacons tags.
     */
    public static List getWifiBeacons(Context context, String beaconType, Workspace workspace){
        Preferences prefs = Preferences.getInstance(context);
        try{
            String timeStamp  = Util.generateTimeStamp();
            // 2147483647 is Integer.MAX_VALUE. The fixed leading segments and the
            // APPNAME/BEACONTYPE pair are all part of the signed string. beaconType is one of the
            // three WIFI_BEACON_* values passed by the wrappers above.
            String url_unsigned = "1/2147483647/"+"APPNAME="+prefs.getString("nameApp")+"&BEACONTYPE="+beaconType+"/"+workspace.clientId+"/"+timeStamp;
            String  signature = Util.generateSignature(url_unsigned,  workspace.publicKey ); 
            String url = prefs.getString("remoteApiUrl") + "getBeaconList" + "/" + url_unsigned + "/" + signature;
            url = Util.escapeUrl(url);
            Util.debug(url);
            try{
                Logger.getInstance(context).addMessage(url, "getBeacons-request",  new java.util.Date().getTime());
                String xmlResponse = new AsyncRequest().execute(url).get();
                Logger.getInstance(context).addMessage(xmlResponse, "getBeacons-response",  new java.util.Date().getTime());
                // Besides the Logger entry, the raw reply is written to logcat under the
                // BEACONSWIFI tag.
                Log.d("BEACONSWIFI", "getWifiBeacons: " + xmlResponse);
                return new ArrayList<BeaconVO>();
            }catch(Exception e){
                Util.error("ERROR: "+e.getMessage(), e);
                return null;
            }
        }catch(Exception e){
            Util.error("ERROR: "+e.getMessage(), e);
            return null;
        }
    }

    /**
     * Reports status for fence_id at a position. The endpoint name notifyRegionEvent sends the
     * request down AsyncRequest's ping-and-retry path, so get() returns the fixed "Send to Server"
     * string instead of a reply. When the device is offline, the signed URL is held and resent
     * every 10 seconds until a ping succeeds. The same timeStamp appears twice in the signed
     * string.
     */
    public static void geoFenceEvent(Context context,String fence_id,String status,double lat,double lon,String type, Workspace workspace){
        Preferences prefs = Preferences.getInstance(context);
        try{
            String timeStamp  = Util.generateTimeStamp();
            // lat and lon enter through Double's string form, so 10.5 becomes "10.5" and 0.0001
            // becomes "1.0E-4" inside the signed segments.
            String url_unsigned = fence_id +"/"+ prefs.getString("accountPassword") +"/"+ status +"/"+ timeStamp +"/"+ lat+"/"+lon+"/"+type+"/"+prefs.getString("nameApp")+"/"+"ANDROID"+"/"+ workspace.clientId+"/"+timeStamp;
            String signature = Util.generateSignature(url_unsigned,  workspace.publicKey ); 
            String url = prefs.getString("remoteApiUrl") + "notifyRegionEvent" + "/" + url_unsigned + "/" + signature;
            url = Util.escapeUrl(url);
            Util.debug(url);
            try{
                Logger.getInstance(context).addMessage(url, "geoFenceEvent-request",  new java.util.Date().getTime());
                String xmlResponse = new AsyncRequest().execute(url).get();
                Logger.getInstance(context).addMessage(xmlResponse, "geoFenceEvent-response",  new java.util.Date().getTime());
            }catch(Exception e){
                Util.error("ERROR: "+e.getMessage(), e);
            }
        }catch(Exception e){
            Util.error("ERROR: "+e.getMessage(), e);
        }
    }

    /**
     * Answers request requestId with a position. As with geoFenceEvent, the endpoint name routes
     * it through the retry path, and the logged response is the fixed string. The phone number and
     * the literal "APP" are signed segments, and timeStamp again appears twice.
     */
    public static void sendLocation(Context context, String requestId, double lat, double lng, Workspace workspace){
        Preferences prefs = Preferences.getInstance(context);
        try{
            String timeStamp = Util.generateTimeStamp();
            String url_unsigned = requestId + "/" + prefs.getString("phoneNumber") + "/" + timeStamp + "/" + lat+"/"+lng+"/"+"APP"+"/"+workspace.clientId+"/"+timeStamp;
            String  signature = Util.generateSignature(url_unsigned,  workspace.publicKey ); 
            String url = prefs.getString("remoteApiUrl") + "sendLocation" + "/" + url_unsigned + "/" + signature;
            url = Util.escapeUrl(url);
            Util.debug(url);
            try{
                Logger.getInstance(context).addMessage(url, "sendLocation-request",  new java.util.Date().getTime());
                String xmlResponse = new AsyncRequest().execute(url).get();
                Logger.getInstance(context).addMessage(xmlResponse, "sendLocation-response",  new java.util.Date().getTime());
            }catch(Exception e){
                Util.error("ERROR: "+e.getMessage(), e);
            }
        }catch(Exception e){
            Util.error("ERROR: "+e.getMessage(), e);
        }
    }

    /**
     * Sets message id to the caller's status through updateMessageStatus. Returns true only when
     * the parsed AnswerVO status equals "true" ignoring case. Parse errors, an empty reply that
     * fails to parse, and any other exception give false.
     */
    public static boolean updateMessage(Context context,String id,String status, Workspace workspace){
        Preferences prefs = Preferences.getInstance(context);
        try{
            String timeStamp = Util.generateTimeStamp();
            String url_unsigned = id + "/" + status+"/"+workspace.clientId+"/"+timeStamp;
            String  signature = Util.generateSignature(url_unsigned,  workspace.publicKey ); 
            String url = prefs.getString("remoteApiUrl") + "updateMessageStatus" + "/" + url_unsigned + "/" + signature;
            url = Util.escapeUrl(url);
            Util.debug(url);
            try {
                Logger.getInstance(context).addMessage(url, "updateMessage-request",  new java.util.Date().getTime());
                String xmlResponse = new AsyncRequest().execute(url).get();
                Logger.getInstance(context).addMessage(xmlResponse, "updateMessage-response",  new java.util.Date().getTime());
                AnswerVO answer  = AnswerVO.parse(xmlResponse);
                return answer.getStatus().equalsIgnoreCase("true");
            }catch(XmlPullParserException e){
                Util.error("ERROR: "+e.getMessage(), e);
                return false;
            }catch(IOException e){
                Util.error("ERROR: "+e.getMessage(), e);
                return false;
            }
        }catch(Exception e){
            Util.error("ERROR: "+e.getMessage(), e);
            return false;
        }
    }


    /**
     * The reply text is passed through Util.safeBase64Encode before anything else, and the encoded
     * form, not the raw text, is both signed and placed in the path. The phone number, nameApp and
     * ANDROID follow it. The result follows the same true-status rule as updateMessage.
     */
    public static boolean sendResponse(Context context,String text, Workspace workspace){
        Preferences prefs = Preferences.getInstance(context);
        try{
            text = Util.safeBase64Encode(text);
            String timeStamp = Util.generateTimeStamp();
            String url_unsigned = text + "/" + prefs.getString("phoneNumber")+"/"+prefs.getString("nameApp")+"/"+"ANDROID"+"/"+workspace.clientId+"/"+timeStamp;
            String signature = Util.generateSignature(url_unsigned,  workspace.publicKey ); 
            String url = prefs.getString("remoteApiUrl") + "sendResponse" + "/" + url_unsigned + "/" + signature ;
            url = Util.escapeUrl(url);
            Util.debug(url);
            try{
                Logger.getInstance(context).addMessage(url, "sendResponse-request",  new java.util.Date().getTime());
                String xmlResponse = new AsyncRequest().execute(url).get();
                Logger.getInstance(context).addMessage(xmlResponse, "sendResponse-response",  new java.util.Date().getTime());
                AnswerVO answer  = AnswerVO.parse(xmlResponse);
                return answer.getStatus().equalsIgnoreCase("true");
            }catch(XmlPullParserException e){
                Util.error("ERROR: "+e.getMessage(), e);
                return false;
            }catch(IOException e){
                Util.error("ERROR: "+e.getMessage(), e);
                return false;
            }
        }catch(Exception e){
            Util.error("ERROR: "+e.getMessage(), e);
            return false;
        }
    }

    /**
     * @param https, set this to true for https calls
     */
    public static String getPublicIp(boolean https) throws IOException {
        // Plain-text public IP lookup; https reads the publicIpURL setting, else plain http. It runs on the calling
        // thread and throws IOException to the caller.
        URL ipify = (https)
                ? new URL(Preferences.getInstance(null).getString(Preferences.PUBLIC_IP_URL, "https://api.ipify.org"))
                : new URL("http://api.ipify.org");

        // This is a plain URLConnection with no cast, so both schemes work here, unlike
        // callServer. The lookup runs on the calling thread, not through AsyncRequest.
        URLConnection conn = ipify.openConnection();
        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

        // Only the first line of the reply is returned. An empty body makes readLine return null,
        // and logEvent checks for that before saving.
        String ip = in.readLine();

        in.close();

        return ip;
    }

    private static String readStream(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(is),1000);
        for (String line = r.readLine(); line != null; line =r.readLine()){
            sb.append(line);
        }
        is.close();
        return sb.toString();
    }

    /**
     * The analytics events endpoint, setting eventsURL; Preferences must exist already.
     */
    static String eventsUrl() {
        // doInBackground checks every URL for this value as a substring, and URLs that contain it
        // take the ping-and-retry path. logEvent starts its URL with this value, and changing the
        // setting changes which URLs match.
        return Preferences.getInstance(null).getString(Preferences.EVENTS_URL, Preferences.EVENTS_URL_DEFAULT);
    }

    /**
     * Sends one analytics event as a query string on the eventsURL setting instead of a signed
     * path. Optional parameters are appended in a fixed order. Each one is skipped on its own when
     * its value is missing or its step throws, so one bad value does not stop the event. The call
     * blocks first on a public IP lookup and then, when analytics is allowed, on the send.
     */
    public static void logEvent(Context context, String eventType, String extras, String campaignName, Workspace workspace){
        Preferences prefs = Preferences.getInstance(context);
        String timeStamp = Util.generateTimeStamp();
        // deviceid carries the trimmed accountPassword setting. The timestamp comes from the same
        // Util.generateTimeStamp used for signed calls.
        String url = eventsUrl() + "?deviceid="+ prefs.getString("accountPassword").trim()+"&client="+workspace.clientId+"&app="+prefs.getString("nameApp")+"&platform=ANDROID&eventtype="+eventType+"&timestamp="+timeStamp;
        String version = null;
        try {
            // When no last known location exists, both latitude and longitude are left out
            // together.
            Location loc = MessangiLocationManager.getInstance().getLastKnownLocation();
            if (loc != null)
                url += "&latitude=" + loc.getLatitude() + "&longitude=" + loc.getLongitude();
        }catch(Exception e){
            Util.error("ERROR: "+e.getMessage(), e);
        }
        try {
            String phone = Preferences.getInstance(context).getString("phoneNumber");
            if (phone != null)
                url += "&mobile=" + URLEncoder.encode(phone.trim(), "UTF-8");
        }catch(Exception e){
            Util.error("ERROR: "+e.getMessage(), e);
        }

        try {
            if (extras != null)
                url += "&extrainfo=" + URLEncoder.encode(extras, "UTF-8");
        }catch(Exception e){
            Util.error("ERROR: "+e.getMessage(), e);
        }

        // The IP lookup runs before the analyticsAllowed check on the calling thread, so it and
        // the IP_ADDRESS write happen even for events that are not sent.
        String address = null;
        try {
            address = getPublicIp(true);
            if (address != null)
                prefs.saveValue("IP_ADDRESS", address);
        }catch(Exception e){
            Util.error("ERROR: "+e.getMessage(), e);
        }

        try {

            // The stored value is read back instead of the lookup result. A failed lookup
            // therefore still sends the address saved by an earlier call, and an empty stored
            // value leaves the parameter out.
            address = prefs.getString("IP_ADDRESS");
            if (!address.equalsIgnoreCase(""))
                url += "&address=" + URLEncoder.encode(address, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            // The version parameter is the fixed string 3.6.0. If encoding throws, the catch
            // appends a fixed fallback value instead.
            version = "3.6.0";
            if (version != null)
                url += "&version="+URLEncoder.encode(version, "UTF-8");
        }catch(Exception e){
            url += "&version=3E";
            Util.error("ERROR: "+e.getMessage(), e);
        }
        try {
            if (campaignName != null)
                url += "&campaign_name="+URLEncoder.encode(campaignName, "UTF-8");
        }catch(Exception e){
            Util.error("ERROR: "+e.getMessage(), e);
        }

        url = Util.escapeUrl(url);
        Util.debug(url);
        try{
            // When analyticsAllowed is false, the URL is built but neither sent nor queued. When
            // it is sent, the URL contains eventsUrl(), so the debug line prints "Send to Server"
            // rather than a server reply.
            if (Preferences.getInstance(context).getBoolean("analyticsAllowed", true)) {
                String response = new AsyncRequest().execute(url).get();
                Util.debug("Event: '" + response + "'");
            }
        }catch(Exception e){
            Util.error("ERROR: "+e.getMessage(), e);
        }
    }

    /**
     * Reports whether a fixed backend host name resolves through DNS; nothing is sent to that
     * host. The lookup blocks the calling thread, and an UnknownHostException is logged and gives
     * false.
     */
    public static boolean checkConnection(){
        try{
            InetAddress ipAddr = InetAddress.getByName("api.notify-backend.example");
            return !ipAddr.toString().equals("");
        }catch(UnknownHostException e){
            Util.error("ERROR: "+e.getMessage(), e);
            return false;
        }
    }
}
