/*
 * Registers this device's FCM token with the cloud server and posts commands to a camera device
 * over HTTP basic authentication. FCM_TokenID_To_Server builds a JSON payload and hands it as form
 * parameters to post(), retrying with a randomized, doubling backoff when post() throws
 * IOException. After the first successful post it records a sent flag through SettingsInfo.
 * displayMessage, getLocaleLanguage and AVTECHHttpAction are independent helpers: a broadcast for
 * the UI, a language tag used in the token payload, and a one-shot POST that returns whether the
 * reply contains an OK line.
 */
package com.jalviria.vacroncam3.tool.FCM;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.jalviria.vacroncam3.connect.SettingsInfo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * Helper class used to communicate with the cloud server.
 */
public final class ServerUtilities {
	/**
	 * Total tries including the first; with 2 there is at most one sleep between attempts.
	 */
	private static final int MAX_ATTEMPTS = 2;	
    private static final int BACKOFF_MILLI_SECONDS = 2000;
    /**
     * Shared generator that adds up to 999 ms of jitter to the first backoff.
     */
    private static final Random random = new Random();
    static final String AVTECH_DEVICE_URL = "/cgi-bin/nobody/Capability.cgi";
    public static final String SENDER_ID = "YOUR_SENDER_ID";
    static SettingsInfo settingsInfo;
    public static final String SERVER_URL = "https://api.camcloud.example/cloudWeb/cloudAPIsAction.do";
	public static final String P2P_SERVER_URL = "http://p2p.camcloud.example/cloudWeb/p2pAction.do";

    /**
     * Intent used to display a message in the screen.
     */
    static final String DISPLAY_MESSAGE_ACTION =
            "DISPLAY_MESSAGE";

    /**
     * Intent's extra that contains the message to be displayed.
     */
    static final String EXTRA_MESSAGE = "message";

    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    static void displayMessage(Context context, String message) {
        // Receivers must filter on DISPLAY_MESSAGE_ACTION and read the text from the EXTRA_MESSAGE
        // extra.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }

    /**
     * Sends the FCM token of this device to the server.
     *
     * @return whether the registration succeeded or not.
     */
    public static boolean FCM_TokenID_To_Server(Context context,
            final String regId,final String mac) {
    	
        String serverUrl = SERVER_URL;
        // Form fields for post(): "method" selects the server operation and "devices" carries the
        // JSON text built below.
        Map<String, String> params = new HashMap<String, String>();
        JSONObject jsonData = new JSONObject();
        try{
        	jsonData.put("ACTION","003");
            jsonData.put("MAC",mac);
            // The token is sent as a fixed prefix followed directly by regId.
            jsonData.put("TOKEN_ID","FCM==20181213"+regId);
            jsonData.put("MOBILE_TYPE", "A");
            jsonData.put("LOGIN_ID","");
            jsonData.put("APP_TYPE","K");
            // Default locale becomes e.g. "zh-TW" and is uppercased to "ZH-TW"; a locale with no
            // country gives "ZH-".
            jsonData.put("LANGUAGE", getLocaleLanguage().toUpperCase());
            
        }catch(Exception e){
        	
        }
        
        params.put("method", "pushData");
        params.put("devices", jsonData.toString());

        // First wait is 2000 ms plus 0 to 999 ms jitter, e.g. 2437 ms; it doubles after each
        // failed attempt except the last.
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
        
       
        // As the server might be down, we will retry it a couple
        // times.
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            try {            	
            	// post() either returns true or throws, so the sent flag is written only after an
            	// HTTP 200 reply.
            	if(post(serverUrl, params)) {
            		new SettingsInfo("").setFCMTokenIDSendFlag("Y");
            	}
                					
                // The first attempt that does not throw ends the loop with success.
                return true;
            } catch (IOException e) {
                // Retry on any error.
				Log.e("Register", "Failed to register on attempt " + i, e);
                // After the last failed attempt there is no sleep; control drops to the final
                // return false.
                if (i == MAX_ATTEMPTS) {
                    break;
                }
                try {
                    Log.d("Register", "Sleeping for " + backoff + " ms before retry");
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    // Interrupted - exit.
                    Log.d("Register", "Thread interrupted: abort remaining retries!");
                    // Restores the interrupt status so code further up the thread can still see
                    // the interruption.
                    Thread.currentThread().interrupt();
                    return false;
                }
                // increase backoff exponentially
                backoff *= 2;
            }            
        }
        return false;
    }

    /**
     * Issue a POST request to the server.
     *
     * @param endpoint POST address.
     * @param params request parameters.
     *
     * @throws IOException propagated from POST.
     */
    private static boolean post(String endpoint, Map<String, String> params)
            throws IOException {
        
    	URL url;
       
        	try {
	            url = new URL(endpoint);
	        } catch (MalformedURLException e) {
	            // A bad URL becomes an unchecked exception, so it escapes the IOException retry
	            // loop in FCM_TokenID_To_Server.
	            throw new IllegalArgumentException("invalid url: " + endpoint);
	        }
	        
	        // Builds key=value pairs joined by '&', e.g. "method=pushData&devices={...}", in
	        // HashMap iteration order, with the values appended as they are.
	        StringBuilder bodyBuilder = new StringBuilder();
	        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
	        // constructs the POST body using the parameters
			while (iterator.hasNext()) {
	            Map.Entry<String, String> param = iterator.next();
	            bodyBuilder.append(param.getKey()).append('=')
	                    .append(param.getValue());
	            if (iterator.hasNext()) {
	                bodyBuilder.append('&');
	            }
	        }
	        String body = bodyBuilder.toString();
	        Log.v("Post 到 Server ", "Posting " + body + "' to " + url);
	        // The byte array is made before connecting because setFixedLengthStreamingMode needs
	        // the exact body length in advance.
	        byte[] bytes = body.getBytes();
	        HttpURLConnection conn = null;
	        try {
	            conn = (HttpURLConnection) url.openConnection();
	            conn.setDoOutput(true);
	            conn.setUseCaches(false);
	            conn.setFixedLengthStreamingMode(bytes.length);
	            conn.setRequestMethod("POST");
	            conn.setRequestProperty("Content-Type",
	                    "application/x-www-form-urlencoded;charset=UTF-8");
	            // post the request
	            OutputStream out = conn.getOutputStream();
	            out.write(bytes);
	            out.close();
	            // handle the response
	            int status = conn.getResponseCode();
	            // Any status other than 200 is turned into IOException, which the caller treats as
	            // a retryable failure.
	            if (status != 200) {
	              throw new IOException("Post failed with error code " + status);
	            }
        	} 
	        finally {
	            if (conn != null) {
	                // Disconnects whether the request succeeded or threw, so each call opens a
	                // fresh connection.
	                conn.disconnect();
	            }
	        }
        
        return true;
    }
    
    public static String getLocaleLanguage(){
		Locale l = Locale.getDefault();
		// Returns language and country joined by a hyphen, e.g. "en-US".
		String languageAndCountry = String.format("%s-%s", l.getLanguage(), l.getCountry());
		return languageAndCountry;
	}
    /**
     * Posts data to the device with basic authentication.
     *
     * @param url device URL
     * @param account device account
     * @param password device password
     * @param incomingData data to post
     * @return whether the device answered with "OK"
     */
    public static boolean AVTECHHttpAction(String url,String account,String password,final String incomingData) {
		URL postUrl ;
		String Authorization = "";
		boolean responseCodeIsOK = false;
		
		// Builds the Basic authentication value from "account:password"; NO_WRAP keeps the Base64
		// text on one line, as a header value needs.
		String inputstring = account +":"+password;
		Authorization = new String(Base64.encode(inputstring.getBytes(), Base64.NO_WRAP));
		Log.i("TAG","AVTECHHttpAction creat");
		
		DataOutputStream output = null;
        BufferedReader reader = null;
		try {
			postUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) postUrl.openConnection(); 
            // Both timeouts are 500 ms, so an unreachable device fails fast and the method returns
            // false.
            connection.setReadTimeout(500);
            connection.setConnectTimeout(500);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
            connection.setRequestProperty("Authorization", "Basic " + Authorization);
            connection.setDoOutput(true);

            
            // Send post request
            output = new DataOutputStream(connection.getOutputStream());
            output.writeBytes(incomingData);
            
            
            output.flush();
            output.close();
            output = null;

            
            
            
            // The response body is read only for status 200; any other status leaves the result
            // false.
            if(connection.getResponseCode() == 200){//連線成功
            	Log.i("TAG","responseCode OK");
            	reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                
            	String line;
            	while ((line = reader.readLine()) != null) {
					
					// Succeeds only when a whole line equals "OK"; reading stops at the first such
					// line.
					if (line.equals("OK")){
						responseCodeIsOK = true;
						break;
					}
				}
                reader.close();
                reader = null;
                
            }
            Log.i("TAG","responseCode NO");
		} catch (Exception e) {			
			// Any failure, including timeouts and a malformed URL, is logged and the method
			// returns false.
			e.printStackTrace();
			
		}finally{
            if(output != null){
				try {
					output.close();
				} catch (Exception e) {					
				}
            }
                
            if(reader!=null){
                try {
					reader.close();
				} catch (Exception e) {}
            }
        }
		Log.i("TAG","responseCode isOK = "+responseCodeIsOK);
		return responseCodeIsOK;
    }
}
