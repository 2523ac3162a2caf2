/*
 * Holds the connection settings, credentials, device id, date and type passed in by the caller,
 * and talks to an HTTP server through Apache HttpClient using session cookies. sendPost logs in
 * with a form post, optionally hashing the password with SHA-256, and keeps the session cookies it
 * gets back in cookie01 to cookie03. sendGet then sends those cookies with a GET and returns the
 * body. Each request builds its own client and shuts it down afterwards, so the cookie strings are
 * the only state carried from the login to later requests.
 */
package com.jalviria.vacroncam3.connect.ip;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class GMS_PB_List {
	private String IP = ""; 
	private String Port = ""; 
	private String Acc = ""; 
	private String Pwd = "";
	private String deviceID = "";
	private String pbDate = "";
	private int Type = 1;
	/**
	 * Values of the session, session.sig and connect.sid cookies captured by sendPost; empty until
	 * a successful login returns them.
	 */
	String cookie01 = ""; 
	String cookie02 = ""; 
	String cookie03 = "";
	Context cnt = null;
	
	private CookieManager cookieManager=null;
	
	public GMS_PB_List(String ip, String port, String acc, String pwd, String dID, String date, int type,Context context) {
		IP = ip; Port = port; Acc = acc; Pwd = pwd;
		deviceID = dID; pbDate = date; Type = type;
		cnt = context;
	}
	
    /**
     * Returns the response body on HTTP 200 and an empty string otherwise; the WebView cookie
     * store is cleared before the request is built.
     */
    private String sendPost(String url, String name, String pwd,boolean isEnpwd) {
    	CookieSyncManager.createInstance(cnt);  
    	 removeAllCookie(); 
    	
    	HttpPost httpPost = new HttpPost(url);
    	HttpClient httpclient = new DefaultHttpClient();
    	String result = "";

    	// Post parameters
    	List<NameValuePair> params = new ArrayList<NameValuePair>();
    	params.add(new BasicNameValuePair("username", name));
    	// With isEnpwd the password is sent as the uppercase hex SHA-256 of its default-charset
    	// bytes, which is 64 characters long.
    	if (isEnpwd) {
	        MessageDigest digest=null;
	        try {
   			 digest =MessageDigest.getInstance("SHA-256");
   	    	 digest.update(pwd.getBytes());
   	        }catch (Exception e) {
   	        }
	        String password_sha=byte2hex(digest.digest());
	        params.add(new BasicNameValuePair("password", password_sha));
    	} else {
    		params.add(new BasicNameValuePair("password", pwd));
    	}

    	// Request headers
    	httpPost.addHeader("Accept", "application/json, text/javascript, */*; q=0.01");
    	httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
    	httpPost.addHeader("Origin", "http://www.codefrom.com");
    	httpPost.addHeader("Referer", "http://www.codefrom.com/login");
    	httpPost.addHeader("X-Requested-With", "XMLHttpRequest");

    	   
    	try {
  		  httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
    	} catch (Exception e) {
        	e.printStackTrace();
        	return result;
    	}

    	// making POST request.
    	try {
    		HttpResponse httpResponse = httpclient.execute(httpPost);
    		 int statusCode = httpResponse.getStatusLine().getStatusCode();

    		// Only a 200 reply updates the cookies, and a cookie missing from the reply keeps its
    		// earlier value.
    		if (statusCode == 200) {
    			result = EntityUtils.toString(httpResponse.getEntity());
    			//判斷Cookie值
	            List<Cookie> cookies = ((DefaultHttpClient) httpclient).getCookieStore().getCookies();
	            if (cookies.isEmpty()) {
	                Log.i("TAG", "Cookies is empty");
	            } else {
	                //Assign value
	                for (int i = 0; i < cookies.size(); i++) {
	        			Cookie c=cookies.get(i);
	                    Log.i("TAG", "SSS:"+cookies.get(i).getName());
	        	        if(cookies.get(i).getName().equalsIgnoreCase("session")){
	        	        	cookie01 =   c.getValue();
	        	        	Log.i("TAG", "cookie01 set");
	        	        } else if(cookies.get(i).getName().equalsIgnoreCase("session.sig")) {
	        	        	cookie02 =   c.getValue();
	        	        	Log.i("TAG", "cookie02 set");
	        	        } else if(cookies.get(i).getName().equalsIgnoreCase("connect.sid")) {
	        	        	cookie03 =   c.getValue();
	        	        	Log.i("TAG", "cookie03 set");
	        	        }
	                }
	            }
    		} else if (httpResponse.getEntity() != null) {
    			// Reading out the body of a failed reply frees the connection before shutdown.
    			httpResponse.getEntity().consumeContent();
    		}
    	} catch (Exception e) {
        	e.printStackTrace();
    	} finally {
    		// The client is created on each call, so its connection manager is shut down on every
    		// path.
    		httpclient.getConnectionManager().shutdown();
    	}
    	return result;
    }	
	    
    /**
     * Turns bytes into uppercase hex, two digits per byte: {0x0A, 0xFF} gives "0a" (padded from
     * "a") and "ff", then "0AFF".
     */
    private String byte2hex(byte[] b)
    {
        String hs = "";
        for (int n = 0; n < b.length; n++)
        {
            String stmp = (java.lang.Integer.toHexString(b[n] & 0xFF));
            if (stmp.length() == 1)
                hs += ("0" + stmp);
            else
                hs += stmp;
        }
        return hs.toUpperCase();
    }
    
    /**
     * Clears the app's WebView cookies and syncs the change; the HttpClient cookie store used for
     * requests is separate and is new on each call.
     */
    private void removeAllCookie() {
        cookieManager =CookieManager.getInstance();
        cookieManager.removeAllCookie();
        CookieSyncManager.getInstance().sync();
      }
    
	    
    /**
     * Returns the body whatever the status, or an empty string if the request throws.
     */
    private String sendGet(String url) {
    	String result = "";
    	HttpClient httpClient = new DefaultHttpClient();
    	try {
    	    HttpGet httpget = new HttpGet(url);
    	    // When both session cookies are empty, only connect.sid is sent, even if it is empty
    	    // too; otherwise the session and session.sig pair is sent.
    	    if ((cookie01 == null || cookie01.equals("")) && (cookie02 == null || cookie02.equals(""))) {
    	    	httpget.setHeader("Cookie", "connect.sid=" + cookie03);
    	    } else {
        	    httpget.setHeader("Cookie", "session=" + cookie01+"; session.sig="+cookie02);
    	    }
    	    HttpResponse response = null;
    		
    		 Log.d("TAG", "Try to open => "+url);
			response = httpClient.execute(httpget);
    	    HttpEntity resEntity = response.getEntity();
    	    result = EntityUtils.toString(resEntity);
        } catch (Exception e) {
    	  e.printStackTrace();
        } finally {
    	  httpClient.getConnectionManager().shutdown();
        }
        return result;
    }
}
