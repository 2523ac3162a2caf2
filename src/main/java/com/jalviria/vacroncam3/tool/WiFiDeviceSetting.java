/*
 * Reads and changes settings on a networked camera over HTTP. Most methods send a body to
 * "/vb.htm" through Util.vacronCamHttpAction, together with a Base64 "account:password" token, and
 * count the call as done when the reply contains "OK". A read sends a key alone, a write sends
 * key=value, and getters return the text after "key=". Each method catches its own exceptions and
 * returns a default such as false, "", "--" or "-1". getDeviceAllStatus sends many keys in one
 * POST via vacronCamHttpActionAll, while other helpers list SD files from JSON, upload a file as
 * multipart data and pick a writable UpdateFile folder.
 */
package com.jalviria.vacroncam3.tool;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has only static members, so nothing is remembered between calls apart from the Util credential
 * fields that each method reads.
 */
public class WiFiDeviceSetting {
	/**
	 * Each constant is a parameter name placed in the request body. A getter sends it alone and
	 * then looks for "name=" in the reply, and a setter sends "name=value".
	 */
	public static final String GET_DEVICE_INFO = "DeviceInfo";
	/**
	 * Unlike most keys, this one and GET_RESET2DEFAULT already carry "=1", so sending the constant
	 * alone asks the device to act rather than to report.
	 */
	public static final String GET_SD_FORMAT = "FormatDisk=1";
	public static final String GET_SD_FILE = "SdLife";
	public static final String GET_RESET2DEFAULT = "reset2default=1";
	public static final String GET_SETTING_PLATE = "Plate";
	public static final String GET_DEVICE_RESOLUTION = "VideoResolution1";
	public static final String GET_DEVICE_FPS = "framerate1";
	public static final String GET_DEVICE_VIDEO_NORM = "VideoNorm";
	public static final String GET_DEVICE_GPS_OSD = "PreOsdRegion2";
	public static final String GET_DEVICE_OSD = "PreOsdEnable";
	public static final String GET_SETTING_WIFI_NAME = "WlanSsid";
	public static final String GET_SETTING_WIFI_PWD = "WlanWpaPsk";
	/**
	 * No method sends this as a request key of its own. getBattery and getDeviceAllStatus look for
	 * tokens starting with it inside device info text, and getDeviceAllStatus also uses it as a
	 * map key.
	 */
	public static final String GET_DEVICE_BATTERY = "Battery";
	public static final String GET_AUDIO = "audioenable";
	public static final String GET_DEVICE_BRIGHTNESS = "brightness";
	public static final String GET_DEVICE_BITRATE = "bitrate1";
	public static final String GET_DEVICE_SPEED_UNIT = "SpeedUnit";
	public static final String RECORD_ITEM_LENGTH = "RecordItemLength";
	public static final String DEVICE_RECORD_ENABLE = "RecordEnableCh3";
	public static final String DEVICE_GSENSOR_ENABLE = "GSensorEnable";
	public static final String DEVICE_GSENSOR_LEVEL = "GSensorLevel";
	public static final String DEVICE_OFFTIME = "PowerOffTime";
	public static final String DEVICE_CHANGE_LIVE = "ChangeLiveView";

	/**
	 * getADAS_Datas uses this as a URL path rather than as a body parameter, unlike the keys
	 * above.
	 */
	public static final String DEVICE_GET_ADAS = "iva_cfg.ini";
	public static final String DEVICE_SET_ADAS = "SetIvaCfg.cgi";
	public static final String DEVICE_TIMEZONE = "timezone";
    public static final String DEVICE_RESTART = "ipcamrestartcmd";

	/**
	 * Builds the Basic authorization token from Util.WiFi_ACC and Util.WiFi_PWD joined by a colon.
	 * NO_WRAP keeps the Base64 output on one line so it can go into a header; for example
	 * "admin:1234" encodes to "YWRtaW46MTIzNA==". toBase64 does the same encoding for explicit
	 * credentials.
	 */
	private static String GetAdminBase64DecodedStr() {
		String tmp = Util.WiFi_ACC+":"+ Util.WiFi_PWD;
        tmp = new String(Base64.encode(tmp.getBytes(), Base64.NO_WRAP));
		return tmp;
	}

	/**
	 * Sets the device clock to the phone's current local time and returns true only when the reply
	 * contains "OK".
	 */
	public static boolean setDate(String device,int port)
	{
		
		boolean status=false;
		try
		{
			// The pattern puts exactly one space between date and time, so splitting on a space
			// yields two parts: date first, then time.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String date = sdf.format(new Date());
			
			String [] data= date.split(" ");
			   
			Log.i("TAG","ResData:"+data.toString());
			
			if(data.length==2)
			{
				
				// The date part changes from "yyyy-MM-dd" to "yyyy/MM/dd". The time part is sent
				// unchanged as HH:mm:ss.
				data[0]=data[0].replaceAll("-","/");
				
				// The account and password are embedded in the URL and also passed as the Base64
				// token. Most methods below repeat this pattern.
				String URL="http://"+Util.WiFi_ACC+":"+Util.WiFi_PWD+"@"+device+":"+port+"/vb.htm";

				// Both values go into one body, "newdate=...&newtime=...", so date and time are
				// set in a single request.
				String ResData=Util.vacronCamHttpAction(URL, GetAdminBase64DecodedStr(), "newdate="+data[0]+"&newtime="+data[1]);

				Log.i("TAG","ResData:"+ResData);
		        
		        // This is a plain substring test: any reply text containing "OK" counts as
		        // success. A null reply throws here, and the catch then returns false.
		        if(ResData.indexOf("OK")>=0)
 				{
 					status=true;
 				}
			}
			
		}
		catch(Exception e)
		{
			status=false;
		}
		
		return status;
		
		
	}

	
	/**
	 * Returns the device info text after "DeviceInfo=". If the reply has "OK" but not that key, it
	 * returns the whole reply; if the reply lacks "OK" or the call fails, it returns "".
	 */
	public static String getDeviceInfo(String device,int port)
	{
	   
	   String status="";
		 try
		 {
		        String URL="http://"+Util.WiFi_ACC+":"+Util.WiFi_PWD+"@"+device+":"+port+"/vb.htm";
		        String ResData=Util.vacronCamHttpAction(URL, GetAdminBase64DecodedStr(), GET_DEVICE_INFO);
		        Log.i("TAG","ResData:"+ResData);
			      
 				if(ResData.indexOf("OK")>=0)
 				{
 					if(ResData.indexOf("DeviceInfo=")>=0)
 					{
 						// 11 is the length of "DeviceInfo=", so the result starts at the first
 						// character of the value and runs to the end of the reply.
 						status=ResData.substring(ResData.indexOf("DeviceInfo=")+11);
 					}
 					else
 					{
 						status=ResData;
 					}
 				}
			     	
			      
			       
		 } catch (Exception e) {
			   
		 }
		 
		 return status;
	}
	
		 /**
		  * Fetches device info and extracts the token that follows "mac=", up to the next space.
		  */
		 public static String GetInfo_Mac(String device,int port)
		 {
		 String status="";
		 
		 try
		 {
			 
		        String URL="http://"+Util.WiFi_ACC+":"+Util.WiFi_PWD+"@"+device+":"+port+"/vb.htm";
		        String ResData=Util.vacronCamHttpAction(URL, GetAdminBase64DecodedStr(), GET_DEVICE_INFO);

				if(ResData.indexOf("OK")>=0)
				{
					if(ResData.indexOf("DeviceInfo=")>=0)
					{
			
						// Splitting on "mac=" must give exactly two parts. A reply without the
						// key, or with it twice, leaves the result empty.
						String[] tmp2=ResData.substring(ResData.indexOf("DeviceInfo=")+11).split("mac=");
						
						if(tmp2.length==2)
						{
							// The MAC must be followed by a space and more text. For "mac=AA:BB
							// uid=X" the split gives ["AA:BB","uid=X"] and returns "AA:BB". A MAC
							// at the very end of the reply gives one part and leaves "", because
							// split drops trailing empty strings.
							String[] tmp3=tmp2[1].split(" ");
							if(tmp3.length>=2)
							status=tmp3[0];
						}
					}
				}
			 
		 }
		 catch(Exception e)
		 {
		 }
		 
		return status;
		 
	 }
	 
	 	/**
	 	 * Parses the same way as GetInfo_Mac but keys on "uid=". The key must occur exactly once
	 	 * and its value must be followed by a space and more text, otherwise "" is returned.
	 	 */
	 	public static String GetInfo_UID(String device,int port)
	 	{
	 		String status="";
	 		
		 try
		 {
			 
		        String URL="http://"+Util.WiFi_ACC+":"+Util.WiFi_PWD+"@"+device+":"+port+"/vb.htm";
		        String ResData=Util.vacronCamHttpAction(URL, GetAdminBase64DecodedStr(), GET_DEVICE_INFO);

				if(ResData.indexOf("OK")>=0)
				{
					if(ResData.indexOf("DeviceInfo=")>=0)
					{
						String ResData2=ResData.substring(ResData.indexOf("DeviceInfo=")+11);
						
						String[] tmp2=ResData2.split("uid=");
							
						if(tmp2.length==2)
						{
							String[] tmp3=tmp2[1].split(" ");
							if(tmp3.length>=2)
							status=tmp3[0];
						}
					}
				}
			 
		 }
		 catch(Exception e)
		 {
		 }
		 
		return status;
		 
	 }
	 
	/**
	 * Posts an empty body to "/DeviceInfo" and collects reply lines of the form key=value into a
	 * map. Only model, mdvr_id, cam, time, uid and mac are kept. A non-200 status, a connection
	 * error or an outer failure yields an empty map, never null.
	 */
	public static HashMap<String,String> GetInfo_Ary(String device,int port)
	{
		
		try
		{
	      URL url;
		  HttpURLConnection connection;
		  DataOutputStream dStream=null;
	      BufferedReader in=null;
		  
		  // Unlike the vb.htm calls, this request sets no Authorization header; the credentials
		  // appear only in the URL.
		  String webpage = "http://"+Util.WiFi_ACC+":"+Util.WiFi_PWD+"@"+device+":"+port+"/DeviceInfo";
     	  HashMap<String,String> rtnAry=new HashMap<String,String>();
     	  
		  try
		  {				 
			    url = new URL(webpage);
			    connection = (HttpURLConnection) url.openConnection();
			    connection.setRequestMethod("POST");
			   	connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				connection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
				// Only the connect phase is bounded, at 5000 ms; no read timeout is set here.
				connection.setConnectTimeout(5000);
				connection.setDoOutput(true);
			    dStream = new DataOutputStream(connection.getOutputStream());
			    // Writing an empty string with doOutput enabled sends the POST with an empty body.
			    dStream.writeBytes("");
			    dStream.flush();
			    dStream.close();
			    
			    int responseCode = connection.getResponseCode();
			    
			    // Any status other than 200 returns the still-empty map created above.
			    if(responseCode!=HttpStatus.SC_OK)
			    {
			       return rtnAry;	
			    }
			    
			    in = new BufferedReader(
				new InputStreamReader(connection.getInputStream()));
			    
			    rtnAry=new HashMap<String,String>();
			    			    
			    String line;
			    while ((line = in.readLine()) != null) {
			    	
			        try {
			        	// The line is split on every "=". A line with no "=", or with "=" inside
			        	// its value, gives a length other than 2 and is skipped. Unknown keys are
			        	// ignored, and a repeated key keeps its last value.
			        	String[] tmp=line.split("=");

				        if(tmp.length==2)
				        {
				        	if(tmp[0].equals("model"))
				        	{
				        		rtnAry.put("model",tmp[1]);
				        	}
				        	else if(tmp[0].equals("mdvr_id"))
				        	{
				        		rtnAry.put("mdvr_id",tmp[1]);
				        	}
				        	else if(tmp[0].equals("cam"))
				        	{
				        		rtnAry.put("cam",tmp[1]);
				        	}
				        	else if(tmp[0].equals("time"))
				        	{
				        		rtnAry.put("time",tmp[1]);
				        	}
				        	else if(tmp[0].equals("uid"))
				        	{
				        		rtnAry.put("uid",tmp[1]);
				        	}
				        	else if(tmp[0].equals("mac"))
				        	{
				        		rtnAry.put("mac",tmp[1]);
				        	}
				        }
				        
			        } catch (Exception e) {
			 
			        }
			    }
			    
			    in.close();
			    
		 } catch (Exception e) {
			    
			 
		} finally {
	        // Runs on every exit path, including the early non-200 return, and ignores errors from
	        // closing.
	        try {
	            if (dStream != null) {               
	            	dStream.close();
	            }
	            if (in != null) {               
	                in.close();
	            }
	        } catch (Exception e) {
	 
	        }
	    }
		  
			return rtnAry;

		}
		catch(Exception e)
		{
			
			return new HashMap<String,String>();

		}
        
	}

	/**
	 * Reads the plate setting and returns the text after "Plate=". It returns "" when the call
	 * fails or the reply lacks "OK".
	 */
	public static String getLPN(String device,int port)
	{
		String status="";
		
		try
		{
			  String URL="http://"+Util.WiFi_ACC+":"+Util.WiFi_PWD+"@"+device+":"+port+"/vb.htm";
		      
		      String ResData=Util.vacronCamHttpAction(URL, GetAdminBase64DecodedStr(), GET_SETTING_PLATE);
		        
				Log.i("TAG","ResData:"+ResData);

				if(ResData.indexOf("OK")>=0)
				{
     				// The offset is the key length plus one for "=", so 5 + 1 = 6 characters past
     				// the position where "Plate=" starts.
     				status=ResData.substring(ResData.indexOf(GET_SETTING_PLATE+"=")+GET_SETTING_PLATE.length()+1);
		
        			try
     				{
     				 		// A plate made only of the padding spaces in this literal is treated
     				 		// as no plate and returned as "".
     				 		if(status.equals("          "))
     				 		{
     				 			status="";
     				 		}

     				} 
        			catch (Exception e) {
		 
     				}
     				 		
				}
				
		}
		catch(Exception e)
		{
			
		}
		
		
		return status;
	}
	
	
	/**
	 * Writes a new plate. lpn is appended to "Plate=" unencoded, and the result is true only on an
	 * "OK" reply.
	 */
	public static boolean setLPN(String device,String lpn,int port)
	{
		
 		 boolean status=false;
			
		 try
		 {
			      String URL="http://"+Util.WiFi_ACC+":"+Util.WiFi_PWD+"@"+device+":"+port+"/vb.htm";
		        
		       String ResData=Util.vacronCamHttpAction(URL, GetAdminBase64DecodedStr(), GET_SETTING_PLATE+"="+lpn);
		        Log.i("TAG","ResData:"+ResData+","+lpn);

		        if(ResData.indexOf("OK")>=0)
 				{
 					status=true;
 				}

		 } catch (Exception e) {
			   
		 }
	   
		 return status;
	}
	

	/**
	 * Sends the fixed body "FormatDisk=1" and returns true when the reply contains "OK".
	 */
	public static boolean SD_Format(String device,int port)
	{
		boolean status=false;
		
		try
		{
			  String URL="http://"+Util.WiFi_ACC+":"+Util.WiFi_PWD+"@"+device+":"+port+"/vb.htm";
		      
		      String ResData=Util.vacronCamHttpAction(URL, GetAdminBase64DecodedStr(), GET_SD_FORMAT);
		        
				Log.i("TAG","ResData:"+ResData);
					
				if(ResData.indexOf("OK")>=0)
				{
					status=true;
				}
		}
		catch(Exception e)
		{
			
		}
		
		return status;
	}
	
	
	/**
	 * Sends audioenable=switchmode with the int written in decimal, so 1 becomes "audioenable=1".
	 */
	public static boolean setAudio(String device,int switchmode,int port)
	{
		
 		 boolean status=false;
			
		 try
		 {
			      String URL="http://"+Util.WiFi_ACC+":"+Util.WiFi_PWD+"@"+device+":"+port+"/vb.htm";
		        
		       String ResData=Util.vacronCamHttpAction(URL, GetAdminBase64DecodedStr(), GET_AUDIO+"="+switchmode);
		        Log.i("TAG","ResData:"+ResData);

		        if(ResData.indexOf("OK")>=0)
 				{
 					status=true;
 				}

		 } catch (Exception e) {
			   
		 }
	   
		 return status;
	}
	
	
	/**
	 * On an "OK" reply, returns the text after "audioenable=" (12 characters). "-1" marks both a
	 * failed call and a reply without "OK", which lets callers tell it apart from a real value.
	 */
	public static String getAudio(String device,int port)
	{
		String status="-1";
		 
		 try
		 {
			 
		        String URL="http://"+Util.WiFi_ACC+":"+Util.WiFi_PWD+"@"+device+":"+port+"/vb.htm";
		        String ResData=Util.vacronCamHttpAction(URL, GetAdminBase64DecodedStr(), GET_AUDIO);
		        Log.i("TAG","ResData:"+ResData);

				if(ResData.indexOf("OK")>=0)
				{
					status=ResData.substring(ResData.indexOf("audioenable=")+12);
				}
			 
		 }
		 catch(Exception e)
		 {
			 status="-1";
		 }
		 
		return status;
		 
	 }
	
 	
 	    /**
 	     * Sends the fixed body "reset2default=1" and reports only whether the reply contained
 	     * "OK". Unlike most calls, it logs nothing.
 	     */
 	    public static boolean setReSet(String device,int port)
	  {
		  boolean status=false;
		
		  try
		  {
			      String URL="http://"+Util.WiFi_ACC+":"+Util.WiFi_PWD+"@"+device+":"+port+"/vb.htm";
		      
		            String ResData=Util.vacronCamHttpAction(URL, GetAdminBase64DecodedStr(), GET_RESET2DEFAULT);
		            if(ResData.indexOf("OK")>=0)
 		            {
		            	status=true;
		     	    }
		  }
		  catch(Exception e)
		  {
			
		  }
		
		  return status;
	   }
	
	
	    /**
	     * Returns the value after "SdLife=". The device's "N/A" is mapped to "", so callers see no
	     * value rather than that text.
	     */
	    public static String getSdLife(String device,int port)
        {
	
	    	String status="";
	
	    	try
	    	{
	    		String URL="http://"+Util.WiFi_ACC+":"+Util.WiFi_PWD+"@"+device+":"+port+"/vb.htm";
			    String ResData=Util.vacronCamHttpAction(URL, GetAdminBase64DecodedStr(), GET_SD_FILE);
			    Log.i("TAG02","getSdLife 001:"+ResData);
				
				if(ResData.indexOf("OK")>=0)
				{
					status=ResData.substring(ResData.indexOf(GET_SD_FILE+"=")+GET_SD_FILE.length()+1);
					
					if(status.equals("N/A"))
	    			{
	    				status="";
	    			}

 				}

	    	}
	    	catch(Exception e)
	    	{
	   
	    	}
      
	    	return status;
     }


	 /**
	  * Unlike the other getters, this takes no port and reads its text from
	  * Util.getDeviceInfo(device). It scans the space-separated tokens for the first one starting
	  * with "Battery" and returns its value with a percent sign, so "Battery=85" gives "85%". "--"
	  * is returned when the text is null, no token matches, or the token has nothing after "="; in
	  * that last case split has no index 1 and the catch keeps the default.
	  */
	 public static String getBattery(String device)
	 {
		
		  String status="--";
		  String res=Util.getDeviceInfo(device);
			
		  try
		  {
			    if(res!=null)
			    {
			    	String[] data=res.split(" ");
			    	
			    	for(int i=0;i<data.length;i++)
			    	{
			    		if(data[i].indexOf(GET_DEVICE_BATTERY)==0)
			    		{
			    			status=data[i].split("=")[1]+"%";
			    			break;
			    		}
			    	}
				}
			   
		   } catch (Exception e)
		   {
			   
		   }
			
		   return status;
	   }
	
	 /**
	  * Reads the bitrate number and turns it into a label. 512 gives "512K", and 1024, 2048, 3072,
	  * 4096 and 5120 give "1M" to "5M" (the value divided by 1024). Any other number, a
	  * non-numeric value (Integer.valueOf throws) or a failed call returns "".
	  */
	 public static String getBitrate(String device,int port)
	 {
		 String status="";
		 
		 try
		 {
			  String URL="http://"+Util.WiFi_ACC+":"+Util.WiFi_PWD+"@"+device+":"+port+"/vb.htm";
		      
		      String ResData=Util.vacronCamHttpAction(URL, GetAdminBase64DecodedStr(), GET_DEVICE_BITRATE);
		        
				Log.i("TAG","ResData:"+ResData);
					
				if(ResData.indexOf("OK")>=0)
				{
					String res=ResData.substring(ResData.indexOf(GET_DEVICE_BITRATE+"=")+GET_DEVICE_BITRATE.length()+1);
						
					int bitrate=Integer.valueOf(res);
					
					switch(bitrate)
					{
						case 512:
						{
							status="512K";
						}
						break;
						
						case 1024:
						{
							status="1M";
						}
						break;
					
						case 2048:
						{
							status="2M";
						}
						break;
						case 3072:
						{
							status="3M";
						}
						break;
						case 4096:
						{
							status="4M";
						}
						break;
						case 5120:
						{
							status="5M";
						}
						break;
					}
				}
		 }
			catch(Exception e)
			{
				
			}
			
			return status;
	     }
	
	 /**
	  * Sends bitrate1=<bitate> as a raw number, the inverse of getBitrate's labels: pass 2048, not
	  * "2M".
	  */
	 public static boolean setBitrate(String device,int port,int bitate)
	 {
		
 		 boolean status=false;
			
		 try
		 {
			      String URL="http://"+Util.WiFi_ACC+":"+Util.WiFi_PWD+"@"+device+":"+port+"/vb.htm";
		        
		       String ResData=Util.vacronCamHttpAction(URL, GetAdminBase64DecodedStr(), GET_DEVICE_BITRATE+"="+bitate);
		        Log.i("TAG","ResData:"+ResData);

		        if(ResData.indexOf("OK")>=0)
 				{
 					status=true;
 				}

		 } catch (Exception e) {
			   
		 }
	   
		 return status;
	}
	 
	 /**
	  * Returns the raw VideoResolution1 value text with no mapping, or "" on failure.
	  */
	 public static String getResolution(String device,int port)
	 {
		 String status="";
		 
		 try
		 {
			
			  String URL="http://"+Util.WiFi_ACC+":"+Util.WiFi_PWD+"@"+device+":"+port+"/vb.htm";
		      
		      String ResData=Util.vacronCamHttpAction(URL, GetAdminBase64DecodedStr(), GET_DEVICE_RESOLUTION);
		        
				Log.i("TAG","ResData:"+ResData);
					
				if(ResData.indexOf("OK")>=0)
				{
					status=ResData.substring(ResData.indexOf(GET_DEVICE_RESOLUTION+"=")+GET_DEVICE_RESOLUTION.length()+1);
				}
			 
		 }
		 catch(Exception e)
		 {
			 
		 }
		 
		 return status;
	}
	 
	 /**
	  * value is appended after "VideoResolution1=" exactly as given.
	  */
	 public static boolean setResolution(String device,int port,String value)
	 {
		
 		 boolean status=false;
			
		 try
		 {
			      String URL="http://"+Util.WiFi_ACC+":"+Util.WiFi_PWD+"@"+device+":"+port+"/vb.htm";
		        
			      String ResData=Util.vacronCamHttpAction(URL, GetAdminBase64DecodedStr(), GET_DEVICE_RESOLUTION+"="+value);
		        Log.i("TAG","ResData:"+ResData);

		        if(ResData.indexOf("OK")>=0)
 				{
 					status=true;
 				}

		 } catch (Exception e) {
			   
		 }
	   
		 return status;
	}
	 
	 /**
	  * Returns the raw framerate1 value text. It returns "" on failure or when the reply lacks
	  * "OK".
	  */
	 public static String getFPS(String device,int port)
	 {
		 String status="";
		 
		 try
		 {
			
			  String URL="http://"+Util.WiFi_ACC+":"+Util.WiFi_PWD+"@"+device+":"+port+"/vb.htm";
		      
		      String ResData=Util.vacronCamHttpAction(URL, GetAdminBase64DecodedStr(), GET_DEVICE_FPS);
		        
				Log.i("TAG","ResData:"+ResData);
					
				if(ResData.indexOf("OK")>=0)
				{
					status=ResData.substring(ResData.indexOf(GET_DEVICE_FPS+"=")+GET_DEVICE_FPS.length()+1);
				}
			 
		 }
		 catch(Exception e)
		 {
			 
		 }
		 
		 return status;
	}
	 
	 /**
	  * Sends framerate1=<value> and reports whether the reply contained "OK".
	  */
	 public static boolean setFPS(String device,int port,int value)
	 {
		
 		 boolean status=false;
			
		 try
		 {
			      String URL="http://"+Util.WiFi_ACC+":"+Util.WiFi_PWD+"@"+device+":"+port+"/vb.htm";
		        
			      String ResData=Util.vacronCamHttpAction(URL, GetAdminBase64DecodedStr(), GET_DEVICE_FPS+"="+value);
		        Log.i("TAG","ResData:"+ResData);

		        if(ResData.indexOf("OK")>=0)
 				{
 					status=true;
 				}

		 } catch (Exception e) {
			   
		 }
	   
		 return status;
	}
	 
	 /**
	  * Maps the VideoNorm code to a name: "0" gives "NTSC" and "1" gives "PAL". Any other code, a
	  * failure or a reply without "OK" gives "".
	  */
	 public static String getVideoNorm(String device,int port)
	 {
		
		 String status="";
		 
		 try
		 {
			 
			  String URL="http://"+Util.WiFi_ACC+":"+Util.WiFi_PWD+"@"+device+":"+port+"/vb.htm";
		      
			  String ResData=Util.vacronCamHttpAction(URL, GetAdminBase64DecodedStr(), GET_DEVICE_VIDEO_NORM);
		        
			  Log.i("TAG","ResData:"+ResData);
			  
			  if(ResData.indexOf("OK")>=0)
			  {
				  String res=ResData.substring(ResData.indexOf(GET_DEVICE_VIDEO_NORM+"=")+GET_DEVICE_VIDEO_NORM.length()+1);
				  
				  if(res.equals("0"))
					  status="NTSC";
				  else if(res.equals("1"))
					  status="PAL";
			  }
			
		 }
		 catch(Exception e)
		 {
		
		 }
			
			return status;
	 
	 }
	 
	 /**
	  * value is sent unmapped, so it must be the code form that getVideoNorm translates, not
	  * "NTSC" or "PAL".
	  */
	 public static boolean setVideoNorm(String device,int port,String value)
	 {
		
 		 boolean status=false;
			
		 try
		 {
			      String URL="http://"+Util.WiFi_ACC+":"+Util.WiFi_PWD+"@"+device+":"+port+"/vb.htm";
		        
			      String ResData=Util.vacronCamHttpAction(URL, GetAdminBase64DecodedStr(), GET_DEVICE_VIDEO_NORM+"="+value);
		        Log.i("TAG","ResData:"+ResData);

		        if(ResData.indexOf("OK")>=0)
 				{
 					status=true;
 				}

		 } catch (Exception e) {
			   
		 }
	   
		 return status;
	}
	 
	 /**
	  * Returns the raw PreOsdRegion2 value. It returns "-1" when the call fails or the reply lacks
	  * "OK", the same default that getAudio and getOSD use.
	  */
	 public static String getGPS_OSD(String device,int port)
	 {
		
		 String status="-1";
		 
		 try
		 {
			 
			  String URL="http://"+Util.WiFi_ACC+":"+Util.WiFi_PWD+"@"+device+":"+port+"/vb.htm";
		      
			  String ResData=Util.vacronCamHttpAction(URL, GetAdminBase64DecodedStr(), GET_DEVICE_GPS_OSD);
		        
			  Log.i("TAG","ResData:"+ResData);
			  
			  if(ResData.indexOf("OK")>=0)
			  {
				  status=ResData.substring(ResData.indexOf(GET_DEVICE_GPS_OSD+"=")+GET_DEVICE_GPS_OSD.length()+1);
			  }
			
		 }
		 catch(Exception e)
		 {
		
		 }
			
			return status;
	 
	 }
	 
	 /**
	  * The parameter order here is (device, switchmode, port), unlike the getter's (device, port);
	  * swapping them sends the port as the value.
	  */
	 public static boolean setGPS_OSD(String device,int switchmode,int port)
	 {
 		 boolean status=false;
			
		 try
		 {
			      String URL="http://"+Util.WiFi_ACC+":"+Util.WiFi_PWD+"@"+device+":"+port+"/vb.htm";
		        
			      String ResData=Util.vacronCamHttpAction(URL, GetAdminBase64DecodedStr(), GET_DEVICE_GPS_OSD+"="+switchmode);
		        Log.i("TAG","ResData:"+ResData);

		        if(ResData.indexOf("OK")>=0)
 				{
 					status=true;
 				}

		 } catch (Exception e) {
			   
		 }
	   
		 return status;
	}
	 
	 /**
	  * Reads PreOsdEnable, a different key from getGPS_OSD's PreOsdRegion2, with the same "-1"
	  * default.
	  */
	 public static String getOSD(String device,int port)
	 {
		 String status="-1";
		 
		 try
		 {
			
			  String URL="http://"+Util.WiFi_ACC+":"+Util.WiFi_PWD+"@"+device+":"+port+"/vb.htm";
		      
		      String ResData=Util.vacronCamHttpAction(URL, GetAdminBase64DecodedStr(), GET_DEVICE_OSD);
		        
				Log.i("TAG","ResData:"+ResData);
					
				if(ResData.indexOf("OK")>=0)
				{
					status=ResData.substring(ResData.indexOf(GET_DEVICE_OSD+"=")+GET_DEVICE_OSD.length()+1);
				}
			 
		 }
		 catch(Exception e)
		 {
			 
		 }
		 
		 return status;
	}
	 
	 /**
	  * Uses the same argument order as setGPS_OSD: the value comes before the port.
	  */
	 public static boolean setOSD(String device,int switchmode,int port)
	 {
		
 		 boolean status=false;
			
		 try
		 {
			      String URL="http://"+Util.WiFi_ACC+":"+Util.WiFi_PWD+"@"+device+":"+port+"/vb.htm";
		        
			      String ResData=Util.vacronCamHttpAction(URL, GetAdminBase64DecodedStr(), GET_DEVICE_OSD+"="+switchmode);
		        Log.i("TAG","ResData:"+ResData);

		        if(ResData.indexOf("OK")>=0)
 				{
 					status=true;
 				}

		 } catch (Exception e) {
			   
		 }
	   
		 return status;
	}
	
	 /**
	  * Fetches "/sdlist.cgi" with a plain GET and filters the JSON "filelist" array by file name.
	  * Type 1 keeps names containing "jpeg", type 2 keeps names containing "audio", and any other
	  * type returns an empty list. Each kept entry is a map holding "fname" and "fsize".
	  */
	 public static ArrayList<HashMap<String,String>> getSDList(String camera_ip,String camera_port,int type)
	 {
		
		 ArrayList<HashMap<String,String>> item=new ArrayList<HashMap<String,String>>();
		 
		 // No credentials are added to this URL or request, unlike the vb.htm calls.
		 String ResData="http://"+camera_ip+":"+camera_port+"/sdlist.cgi";
		 
		 String sResponseContent = sendGet(ResData);

		 // sendGet returns "" on any failure, so an empty reply skips parsing and yields an empty
		 // list.
		 if(sResponseContent!=null&&!sResponseContent.equals(""))
		 {
			  try 
			  {
				 
					JSONObject response = new JSONObject(sResponseContent);
					
					JSONArray jsonArray = response.getJSONArray("filelist");
					
					for (int j=0;  j < jsonArray.length();  j++) 
					{
					 		
						JSONObject jsonObject = jsonArray.getJSONObject(j);
												
					    // Both fields are cast to String, so a numeric fsize in the JSON throws
					    // ClassCastException. The catch then ends the loop, keeping only the
					    // entries added before it.
					    String fname=(String)jsonObject.get("fname");
					   
					    String fsize= (String)jsonObject.get("fsize");
					  
				        HashMap<String, String> map = new HashMap<String, String>();
				        if(type==1)
				        {
				        	// The test is indexOf > 0 rather than >= 0, so a name that begins with
				        	// "jpeg" does not match. For "20_01.jpeg" the index is 6, and the file
				        	// is kept.
				        	if(fname.indexOf("jpeg")>0)
				        	{
				        		map.put("fname",fname);
				        		map.put("fsize", fsize);
				        		item.add(map);
				        	}
				        	
				        }
				        else if(type==2)
				        {
				        	if(fname.indexOf("audio")>0)
				        	{
				        		map.put("fname",fname);
				        		map.put("fsize", fsize);
				        		item.add(map);
				        	}
				        }
					}
					
							  
			     } catch (Exception e) {
			     }
		}
		 return item;
	 }
	 
	 /**
	  * Performs a GET with a 5000 ms connection timeout and returns the whole response body as
	  * text, or "" when anything fails. The status code is not checked, so the body of an error
	  * reply is returned too.
	  */
	 private static String sendGet(String ResData) {
		 
		 String data="";
		 HttpClient httpClient     = null;
		 HttpClient client = null;
		 
		 try
		 {
			 httpClient     = new DefaultHttpClient();
		     HttpGet    getRequest = new HttpGet(ResData);
		     
		     BasicHttpParams httpParameters = new BasicHttpParams();
		     int timeoutConnection = 5000;
		     HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		     
		     client = new DefaultHttpClient(httpParameters);
		     HttpResponse httpResponse = client.execute(getRequest);
			 
			 HttpEntity httpEntity = httpResponse.getEntity();
			 data = EntityUtils.toString(httpEntity);
		     
		 }
		 catch(Exception e)
		 {
		
			  e.printStackTrace();
		 }
		 finally
		 {
			 // Both clients' connection managers are shut down on every exit, so no connections
			 // stay open.
			 if(httpClient!=null) httpClient.getConnectionManager().shutdown();
			 if(client!=null) client.getConnectionManager().shutdown();
		 }
		 
		 return data;

	     
	  }
	 
	 /**
	  * Sends SSID and password together in one body, "WlanSsid=<ssid>&WlanWpaPsk=<password>", with
	  * both values unencoded.
	  */
	 public static boolean setDefaultWiFi(String device,int port,String ssid,String password)
	 {
		
 		 boolean status=false;
		 
 		 try
 		 {
 			
 			String URL="http://"+Util.WiFi_ACC+":"+Util.WiFi_PWD+"@"+device+":"+port+"/vb.htm";
 			
 			String ResData=Util.vacronCamHttpAction(URL, GetAdminBase64DecodedStr(), GET_SETTING_WIFI_NAME+"="+ssid+"&"+GET_SETTING_WIFI_PWD+"="+password);

 			Log.i("TAG02","setDDefaultWiFi 001:"+ResData+","+ssid);
 			
 			if(ResData.indexOf("OK")>=0)
 			{
 				status=true;
 			}

 		 }
 		 catch(Exception e)
 		 {	
 		 			
 		 	}

 		 return status;
	}
	 
	 /**
	  * Works like setDefaultWiFi but also sends WlanMode=1 and an apply flag ahead of the SSID and
	  * password. The flag is built from status: "1" for true, "0" for false.
	  */
	 public static boolean setWiFi(String device,int port,String ssid,String password,boolean status)
	 {
		
 		 boolean isOK=false;
		 
 		 try
 		 {
 			 
 			 String apply=status?"1":"0";
 			
 			String URL="http://"+Util.WiFi_ACC+":"+Util.WiFi_PWD+"@"+device+":"+port+"/vb.htm";
 			
 			String ResData=Util.vacronCamHttpAction(URL, GetAdminBase64DecodedStr(), "apply="+apply+"&WlanMode=1&"+GET_SETTING_WIFI_NAME+"="+ssid+"&"+GET_SETTING_WIFI_PWD+"="+password);

 			Log.i("TAG02","setWiFi 001:"+ResData+","+ssid);
 			
 			if(ResData.indexOf("OK")>=0)
 			{
 				isOK=true;
 			}

 		 }
 		 catch(Exception e)
 		 {
 		 			
 		 	}

 		 return isOK;
	}
	 
	 /**
	  * Sends "CmsAddr=<cgi_ip>&CmsPort=<cgi_port>". The port is a string here and is sent exactly
	  * as given.
	  */
	 public static boolean setConnectServer(String device,int port,String cgi_ip,String cgi_port)
	 {
		
 		 boolean isOK=false;
		 
 		 try
 		 {
 			
 			String URL="http://"+Util.WiFi_ACC+":"+Util.WiFi_PWD+"@"+device+":"+port+"/vb.htm";
 			
 			String ResData=Util.vacronCamHttpAction(URL, GetAdminBase64DecodedStr(), "CmsAddr="+cgi_ip+"&"+"CmsPort="+cgi_port);

 			Log.i("TAG02","setConnectServer 001:"+ResData+","+cgi_ip+","+cgi_port);
 			
 			if(ResData.indexOf("OK")>=0)
 			{
 				isOK=true;
 			}

 		 }
 		 catch(Exception e)
 		 {
 		 			
 		 	}

 		 return isOK;
	}
	 
	 /**
	  * Derives a version string from getDeviceInfo's text by trying three layouts in order. It
	  * returns "" when nothing matches or the info is empty.
	  */
	 public static String getDeviceVersion(String device,int port)
		 {
			
			 String status="";
			 String res=getDeviceInfo(device,port);
		
			 try
			 {
				    // Android-type info separates fields with ";". The value is taken from the
				    // first field containing "ver=", so "type=Android;ver=2.1;x" gives "2.1".
				    if(res.indexOf("type=Android")>=0)
 				    {
 				    		String[] tmp=res.split(";");
 				    		for(int i=0;i<tmp.length;i++)
				    		{
				    			if(tmp[i].indexOf("ver=")>=0)
				    			{
				    				status=tmp[i].substring(tmp[i].indexOf("ver=")+4);
				    				break;
				    			}
				    		}
 				    		
 				    }
 				    else
				    {
				    	String[] tmp=res.split(" ");
		    			
		    			// Text containing "E63" uses space-separated fields, and the token holding
		    			// "ver=" supplies the value.
		    			if(res.indexOf("E63")>=0)
		    			{
				    		for(int i=0;i<tmp.length;i++)
				    		{
				    			if(tmp[i].indexOf("ver=")>=0)
				    			{
				    				status=tmp[i].substring(tmp[i].indexOf("ver=")+4);
				    				break;
				    			}
				    		}
		    					
				    					
		    			}
		    			else
		    			{
			    			// Otherwise the version is taken by position. With five or more
			    			// space-separated tokens the fourth is returned whole, so "a b c 1.0.3
			    			// e" gives "1.0.3"; with four or fewer, nothing is returned.
			    			if(tmp.length>4)
			    			{
			    				status=tmp[3];
			    			}
		    			}
				    }
				
			 }
			 catch(Exception e)
			 {
			 }
				
				return status;
		 
	 }
	
	 /**
	  * Convenience overload that uses POST.
	  */
	 public static boolean setACC_and_PWD2(String device,String adminid,String adminpwd,String device_acc,String device_pwd)
	{
		
		return setACC_and_PWD2(device,adminid,adminpwd,device_acc,device_pwd,"POST");
	}
	
	 /**
	  * Sends adminid and adminpwd as URL query parameters, with an empty body and the given HTTP
	  * method. It authenticates with device_acc and device_pwd instead of the Util credentials. No
	  * port is added, so device must carry one when the default port is not wanted; the result is
	  * true only on an "OK" reply.
	  */
	 public static boolean setACC_and_PWD2(String device,String adminid,String adminpwd,String device_acc,String device_pwd,String method)
	{
		
		boolean status=false;
		 try
		 {
			 
			 String URL="http://"+device_acc+":"+device_pwd+"@"+device+"/vb.htm?adminid="+adminid+"&adminpwd="+adminpwd;
		     String tmp=device_acc+":"+device_pwd;
			 String base64EncodedStr = new String(Base64.encode(tmp.getBytes(), Base64.NO_WRAP));
				
			 String ResData=Util.vacronCamHttpAction(URL, base64EncodedStr, "",method);
					
             Log.i("TAG02","setACC_and_PWD2 001:"+ResData);
			
              if(ResData.indexOf("OK")>=0)
		        {
		        	status=true;
		        }

		 }
		 catch(Exception e)
		 {
		 }

		 return status;
	}
	
	 /**
	  * Convenience overload that uses POST.
	  */
	 public static boolean getACC_and_PWD2(String device,String device_acc,String device_pwd)
	{
		
		return getACC_and_PWD2(device,device_acc,device_pwd,"POST");
	}
	
	 /**
	  * Sends the query keys adminid and adminpwd without values, authenticated with the given
	  * account. It returns only whether the reply contains "OK", not the reply's contents.
	  */
	 public static boolean getACC_and_PWD2(String device,String device_acc,String device_pwd,String method)
		{
			
			boolean status=false;
			 try
			 {
				 
				 String URL="http://"+device_acc+":"+device_pwd+"@"+device+"/vb.htm?adminid&adminpwd";
			     String tmp=device_acc+":"+device_pwd;
				 String base64EncodedStr = new String(Base64.encode(tmp.getBytes(), Base64.NO_WRAP));
					
				 String ResData=Util.vacronCamHttpAction(URL, base64EncodedStr, "",method); 
	             Log.i("TAG02","getACC_and_PWD2 001:"+ResData);
	                 			
	              if(ResData.indexOf("OK")>=0)
			        {
			        	status=true;
			        }

			 }
			 catch(Exception e)
			 {
			 }

			 return status;
		}
	
    /**
     * Sends the restart command, authenticated with the given user and password, and returns
     * nothing. The reply is logged but not checked, and any exception is swallowed, so the caller
     * cannot tell whether the command was accepted.
     */
    public static void Device_Restart(String device,int port,String user,String pwd)
    {
    	try
    	{
    		 String tmp=user+":"+pwd;
			 String base64EncodedStr = new String(Base64.encode(tmp.getBytes(), Base64.NO_WRAP));
    		
			 String URL="http://"+user+":"+pwd+"@"+device+"/vb.htm";

   			 String ResData=Util.vacronCamHttpAction(URL, base64EncodedStr, DEVICE_RESTART);
	             Log.i("TAG02","Device_Restart 001:"+ResData);
	             
    	}
    	catch(Exception e)
    	{
    	}
    }
    
 	/**
 	 * Uploads the file at fname to host as multipart/form-data. Two fixed text fields, PAGE and
 	 * FROM, come first, followed by the file under the field name FirmwareImageFile. Returns the
 	 * HTTP status code, or 0 when the call fails before a response arrives (bad URL, missing file,
 	 * or a connect or write error).
 	 */
 	public static int HttpUploadFile(String fname,String host)
 	{

 		   int serverResponseCode=0;
 		 
	       // Each part starts with "--" plus this string, and the body ends with it followed by
	       // "--". Multipart framing requires that the string not occur inside the file bytes.
	       String middleBoundary="----WebKitFormBoundarywISyNiqNEUq7ild8";
		   String lineEnd = "\r\n";
		   String twoHyphens = "--";
		
           HttpURLConnection connection = null;
           DataOutputStream dStream = null;
           FileInputStream fStream=null;
           
           File fileToUpload=new File(fname);
           
          try 
          {
              URL postUrl = new URL(host);

              fStream = new FileInputStream(fileToUpload);
              connection = (HttpURLConnection) postUrl.openConnection();              
              
              // 15 s bounds both connecting and reading, which includes waiting for the response
              // after the upload.
              connection.setConnectTimeout(15*1000);
              connection.setReadTimeout(15*1000);
              
               // Allow Inputs & Outputs
              connection.setDoInput(true);
              connection.setDoOutput(true);
              connection.setUseCaches(false);
            
              // Uses the shared token Util.AdminBase64DecodedStr, which must already hold the
              // encoded credentials before this is called; this method does not build it.
              connection.setRequestProperty("Authorization", "Basic "+Util.AdminBase64DecodedStr);
 
              // Enable POST method
              connection.setRequestMethod("POST");
              connection.setRequestProperty("Connection", "Keep-Alive");
              connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + middleBoundary);
              
              dStream = new DataOutputStream(connection.getOutputStream());
              
              // Each text part is a boundary line, a Content-Disposition header, a blank line, the
              // value, then CRLF. The part order PAGE, FROM, file is fixed.
              dStream.writeBytes(twoHyphens + middleBoundary + lineEnd);
		      dStream.writeBytes("Content-Disposition: form-data; name=\"PAGE\"" + lineEnd);
		      dStream.writeBytes(lineEnd);
		      dStream.writeBytes("UploadPost");
		      dStream.writeBytes(lineEnd);
		      dStream.writeBytes(twoHyphens + middleBoundary + lineEnd);
		      dStream.writeBytes("Content-Disposition: form-data; name=\"FROM\"" + lineEnd);
		      dStream.writeBytes(lineEnd);
		      dStream.writeBytes("UploadForm");
		      dStream.writeBytes(lineEnd);
		      dStream.writeBytes(twoHyphens + middleBoundary + lineEnd);
		      dStream.writeBytes("Content-Disposition: form-data; name=\"FirmwareImageFile\"; filename=\""+fileToUpload.getName()+"\"" + lineEnd);
		      dStream.writeBytes("Content-Type: application/octet-stream" + lineEnd);
		      dStream.writeBytes(lineEnd);
              
              int bytesRead, bytesAvailable, bufferSize;
              // Chunks are sized by available() and capped at 1 MiB (1024*1024 = 1,048,576 bytes).
              // A 2.5 MiB file is sent as 1 MiB, 1 MiB and 0.5 MiB; available() is then 0, a
              // zero-length read returns 0, and the loop ends.
              int maxBufferSize=1024*1024;
              
              // create a buffer of maximum size
              bytesAvailable = fStream.available();
              bufferSize = Math.min(bytesAvailable, maxBufferSize);
              
              Log.i("TAG","read size:"+bufferSize);
          
              byte[] buffer = new byte[bufferSize];
              
    
              // read file and write it into form...
              bytesRead = fStream.read(buffer, 0, bufferSize);
    
              while (bytesRead > 0) 
              {
                     dStream.write(buffer, 0, bufferSize);
                     bytesAvailable = fStream.available();
                     bufferSize = Math.min(bytesAvailable, maxBufferSize);
                     Log.i("TAG","read size:"+bufferSize);
                     buffer = new byte[bufferSize];
                     bytesRead = fStream.read(buffer, 0, bufferSize);
              }
                   
    
              // send multipart form data necesssary after file data...
              dStream.writeBytes(lineEnd);
		        
		      // A CRLF ends the file part first. This closing boundary then carries the trailing
		      // "--" that marks the end of the body.
		      dStream.writeBytes(twoHyphens + middleBoundary + twoHyphens + lineEnd);
              dStream.flush();
    
              // Responses from the server (code and message)
              serverResponseCode = connection.getResponseCode();
              String serverResponseMessage = connection.getResponseMessage();
              
              // The status code read above is the method's result; the message is only logged.
              Log.i("TAG","HTTP Response is : "+ serverResponseMessage+ ": " + serverResponseCode);
              
              fStream.close();
              dStream.close();
              
               
          }
          catch (MalformedURLException ex) 
          {
              
              ex.printStackTrace();
              Log.e("TAG", "MalformedURLException: " + ex.getMessage());
          }
          catch (Exception e) 
          {
              e.printStackTrace();
              Log.e("TAG", "pload file to server Exception : " + e.getMessage());
          }
          finally
          {
           try {
            if(fStream!=null)
            {
             fStream.close();
            }
            if(dStream!=null)
            {
             dStream.close();
            }
           } catch (Exception e2) {
           }
          }
          
		  return serverResponseCode;
 	}
 	
	 /**
	  * Returns a writable "UpdateFile" folder under sdpath + "/Android/media/", creating it when
	  * absent. Returns "" when sdpath is empty, the media folder is not an existing readable and
	  * writable directory, or UpdateFile cannot be created. If that step throws, the media folder
	  * path itself is returned.
	  */
	 public static String getExternalStorageTmpPath2(Context context,String sdpath) {
		 
		    File[] externalMediaDirs = context.getExternalMediaDirs();
		    for (File f: externalMediaDirs) 
		    {
		        if (null == f) 
		        {
		            continue;
		        }
		        String externalStorageState = f.getAbsolutePath();
		        if (externalStorageState.indexOf("/Android/media/")>=0) 
		        {
		        	break;
		        }
		    }
		 
		 String status="";
		 	
		 	// An empty sdpath skips all the checks and returns "".
		 	if(!sdpath.equals(""))
		 	{
		 		String mediaPath;
		 		
		 		try
		 		{
		 			File file=new File(sdpath+"/Android/media/");
		 			// All four conditions are required, so a folder that exists but is read-only
		 			// yields "".
		 			if(!(file.exists()&&file.isDirectory()&&file.canRead()&&file.canWrite()))
		 			{
		 				return status;
		 			}
		 			
		 			mediaPath=file.getAbsolutePath();
		 		}
		 		catch(Exception e)
		 		{
		 			return status;
		 		}
		 		
		 		try
		 		{
		 			File file=new File(mediaPath);
		 			// The directory was checked to exist above, so this branch is normally taken
		 			// and mkdir is not reached.
		 			if(file.exists()||file.mkdir())
		 			{
		 				String updatePath=mediaPath+"/UpdateFile";
		 				
		 				if(!mediaPath.equals(""))
		 				{
		 					file=new File(updatePath);
		 					if(!file.exists())
		 					{
		 						file.mkdir();
		 						
		 						// mkdir's boolean result is ignored, so existence is checked
		 						// again. A folder that still does not exist makes the method
		 						// return "".
		 						if(!new File(updatePath).exists())
		 						{
		 							return status;
		 						}
		 					}
		 					
		 					return updatePath;
		 				}
		 			}
		 		}
		 		catch(Exception e)
		 		{
		 		}
		 		
		 		// Reached when the UpdateFile step did not return, for example after an exception.
		 		// The media folder is then returned without an UpdateFile child.
		 		status=mediaPath;
		 	}
   
	    return status;
		}
		
	 
	 /**
	  * Works like getExternalStorageTmpPath2, but the base differs by API level: sdpath +
	  * "/Android/media/<package name>" on API 16 and above, and sdpath itself below that. Returns
	  * the base's "UpdateFile" child, creating it when absent. Returns "" when sdpath is empty,
	  * the base is not a readable and writable directory, or the child cannot be created; an
	  * exception during the child step falls back to the base folder.
	  */
	 public static String getExternalStorageTmpPath(Context context,String sdpath) {
		      
		    String externalMediaString="/Android/media/"+context.getPackageName();
	        
	        String status="";
	        
	        
		    File[] externalMediaDirs = context.getExternalMediaDirs();
		    for (File f: externalMediaDirs) 
		    {
		        if (null == f) 
		        {
		            continue;
		        }
		        
		        String externalStorageState = f.getAbsolutePath();

		        if (externalStorageState.indexOf("/Android/media/")>=0) 
		        {
		            continue;
		        }
		   }

		 	if(!sdpath.equals(""))
	    	{
	    		try
		    	{
	    			File file;
	    			
		    		if(Build.VERSION.SDK_INT>=16)
		    		{
		    			file=new File(sdpath+externalMediaString);
		    		}
		    		else
		    		{
		    			file=new File(sdpath);
		    		}
		    			
		    		if(file.exists()&&file.isDirectory()&&file.canRead()&&file.canWrite())
		    		{
		    			
		    			status=file.getAbsolutePath();
		    			String absolutePath=status;
		    		
		    			try
		    	    	{
		    	    		status=status+"/UpdateFile";
				    						
				    		if(!status.equals(""))
		    	    		{
				    			file=new File(status);
				    		    if(!file.exists())
				    		    {
				    		    	file.mkdir();
				    		    }
					    							
				    		    // mkdir's result is ignored, so existence is checked afterwards.
				    		    // If the folder is missing, the result is cleared to "".
				    		    if(!new File(status).exists())
				    		    {
				    		    	status="";
				    		    }
				    		}
		    	    	}
		    				
		    	    	catch(Exception e)
		    	    	{
		    	    		// If building the child path threw, the base folder is returned
		    	    		// instead.
		    	    		status=absolutePath;
		    	    	}
		    			
		    		}
		    		else
		    		{
		    			status="";
		    		}
		    	}
		    	    	catch(Exception e)
		    	    	{
		    	    		status="";
		    	    	}
	    	}
	        
	        return status;
	 }
	 
  
	    /**
	     * Encodes "user:pwd" with Base64 NO_WRAP to build the Basic authorization token for the
	     * methods that take explicit credentials.
	     */
	    public static String toBase64(String user,String pwd)
	    {
	    	String tmp=user+":"+pwd;
			
			String base64EncodedStr = new String(Base64.encode(tmp.getBytes(), Base64.NO_WRAP));
			return base64EncodedStr;
	    }
	
	   /**
	    * Reads many settings in one request and returns a map keyed by the request keys plus
	    * "Battery". Every key is pre-filled, so callers can read any of them even when the reply
	    * omits it. The defaults are "" except for SdLife, timezone and Battery, which start as
	    * "--". An exception outside the per-line handling returns an empty map instead.
	    */
	   public static Map<String,String> getDeviceAllStatus(String device,String user,String pwd)
	   {

		   Map<String,String> data =new HashMap<String,String>();
		   
		   // No port is added, so device must include one when the default port is not wanted. The
		   // credentials go only in the Authorization header.
		   String URL="http://"+device+"/vb.htm";
				
		   String sAuthorization=toBase64(user,pwd);
		
		   try
		    {
			  
			   // Joins the 17 keys with "&" in this order into a single body, such as
			   // "audioenable&DeviceInfo&SdLife&...", so they are all requested at once.
			   String optionStr=String.format("%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s",
	        		  
					   GET_AUDIO,
					   GET_DEVICE_INFO,
					   GET_SD_FILE,
					   GET_SETTING_PLATE,
					   GET_DEVICE_BITRATE,
					   RECORD_ITEM_LENGTH,
					   GET_DEVICE_VIDEO_NORM,
					   GET_DEVICE_GPS_OSD,
					   GET_DEVICE_OSD,
					   GET_DEVICE_SPEED_UNIT,
					   DEVICE_RECORD_ENABLE,
					   DEVICE_GSENSOR_ENABLE,
					   DEVICE_GSENSOR_LEVEL,
					   DEVICE_OFFTIME,
					   DEVICE_TIMEZONE,
					   GET_DEVICE_FPS,
					   GET_DEVICE_RESOLUTION
					   
					);
			   
			   data.put(GET_AUDIO,"");
			   data.put(GET_DEVICE_INFO,"");
			   data.put(GET_SD_FILE,"--");
			   data.put(GET_SETTING_PLATE,"");
			   data.put(GET_DEVICE_BITRATE,"");
			   data.put(RECORD_ITEM_LENGTH,"");
			   data.put(GET_DEVICE_VIDEO_NORM,"");
			   data.put(GET_DEVICE_GPS_OSD,"");
			   data.put(GET_DEVICE_OSD,"");
			   data.put(GET_DEVICE_SPEED_UNIT,"");
			   data.put(DEVICE_RECORD_ENABLE,"");
			   data.put(DEVICE_GSENSOR_ENABLE,"");
			   data.put(DEVICE_GSENSOR_LEVEL,"");
			   data.put(DEVICE_OFFTIME,"");
			   data.put(DEVICE_TIMEZONE,"--");
			   data.put(GET_DEVICE_FPS,"");
			   data.put(GET_DEVICE_RESOLUTION,"");
			   data.put(GET_DEVICE_BATTERY,"--");
			  
			   
			   // Each element is one line of the reply. Lines are matched to keys independently,
			   // so their order in the reply does not matter.
			   ArrayList<String> resData=vacronCamHttpActionAll(URL, sAuthorization, optionStr);
			   
		 	  for(String data11:resData)
			   {

					   // A failure on one line, such as a non-numeric bitrate, is caught here.
					   // That key keeps its earlier value, and the remaining lines are still
					   // processed.
					   try
					   {
					 
						  // A line goes to the first branch whose key occurs anywhere in it, so
						  // the order of this chain matters. For example, a DeviceInfo line that
						  // also contained "audioenable" would be taken by the audio branch. A
						  // key's branch must therefore come before any key whose line could
						  // contain it.
						  if(data11.indexOf(GET_AUDIO)>=0)
							  {
								String cur_data="";
								  
							    if(data11.indexOf(GET_AUDIO+"=")>=0)
							    {
							      cur_data=data11.substring(data11.indexOf(GET_AUDIO+"=")+GET_AUDIO.length()+1);
							    }
								 
							    data.put(GET_AUDIO,cur_data);
							  }
							  else if(data11.indexOf(GET_DEVICE_INFO)>=0)
							  {
								String cur_data="";
								  
								if(data11.indexOf(GET_DEVICE_INFO+"=")>=0)
								  {
								       cur_data=data11.substring(data11.indexOf(GET_DEVICE_INFO+"=")+GET_DEVICE_INFO.length()+1);
								  }
								  
								  data.put(GET_DEVICE_INFO,cur_data);
		
		    						// Battery is read from the same DeviceInfo line: the first
		    						// space-separated token that starts with "Battery" supplies
		    						// the value. "Battery=70" gives "70%"; with no such token the
		    						// value is "--".
		    						String[] tmp=data11.split(" ");
		    						cur_data="--";
		        			    	
		        			    	for(int i=0;i<tmp.length;i++)
		        			    	{
		        			    		if(tmp[i].indexOf(GET_DEVICE_BATTERY)==0)
		        			    		{
		        			    			cur_data=tmp[i].split("=")[1]+"%";
		        			    			break;
		        			    		}
		        			    	}
		        			    	
		        			    	    data.put(GET_DEVICE_BATTERY,cur_data);

							  }
		        			    else if(data11.indexOf(GET_SD_FILE)>=0)
		        			    {
		        						String cur_data="";
		        			    		
	        			        	if(data11.indexOf(GET_SD_FILE+"=")>=0)
	        			        	{
	        			        		cur_data=data11.substring(data11.indexOf(GET_SD_FILE+"=")+GET_SD_FILE.length()+1);
				    			    	
		        			 			// The device's "N/A" becomes "--", matching this key's
		        			 			// default rather than getSdLife's "".
		        			 			if(cur_data.equals("N/A"))
		        			    		{
		        			    			cur_data="--";
		        			 			}
	        			 			
	        			        	}
	        			        	
					        		data.put(GET_SD_FILE,cur_data);
							  }
							  else if(data11.indexOf(GET_SETTING_PLATE)>=0)
							  {
									String cur_data="";
									
									if(data11.indexOf(GET_SETTING_PLATE+"=")>=0)
								    {
									      cur_data=data11.substring(data11.indexOf(GET_SETTING_PLATE+"=")+GET_SETTING_PLATE.length()+1);
								    }

									data.put(GET_SETTING_PLATE,cur_data);
							  }
							  else if(data11.indexOf(GET_DEVICE_BITRATE)>=0)
							  {
								  String cur_data="";
								  
								  if(data11.indexOf(GET_DEVICE_BITRATE+"=")>=0)
								{
									  	cur_data=data11.substring(data11.indexOf(GET_DEVICE_BITRATE+"=")+GET_DEVICE_BITRATE.length()+1);

					    				// Uses the same mapping as getBitrate, but an unknown
					    				// number gives "" through the default case. A non-numeric
					    				// value throws, skips the put and leaves the "" default in
					    				// place.
					    				int bitrate=Integer.valueOf(cur_data);
					    				
					    				switch(bitrate)
					    				{
					    					case 512:
					    					{
					    						cur_data="512K";
					    					}
					    					break;
					    					
					    					case 1024:
					    					{
					    						cur_data="1M";
					    					}
					    					break;
					    				
					    					case 2048:
					    					{
					    						cur_data="2M";
					    					}
					    					break;
					    					case 3072:
					    					{
					    						cur_data="3M";
					    					}
					    					break;
					    					case 4096:
					    					{
					    						cur_data="4M";
					    					}
					    					break;
					    					case 5120:
					    					{
					    						cur_data="5M";
					    					}
					    					break;
					    					default:
					    					{
					    						cur_data="";
					    					}
					    					break;
					    				}
								}
								  
								  
								data.put(GET_DEVICE_BITRATE,cur_data);


							  }
							  else if(data11.indexOf(RECORD_ITEM_LENGTH)>=0)
							  {
									String cur_data="";
									
									if(data11.indexOf(RECORD_ITEM_LENGTH+"=")>=0)
								    {
									      cur_data=data11.substring(data11.indexOf(RECORD_ITEM_LENGTH+"=")+RECORD_ITEM_LENGTH.length()+1);
								    }

									data.put(RECORD_ITEM_LENGTH,cur_data);
							  }
							  else if(data11.indexOf(GET_DEVICE_VIDEO_NORM)>=0)
							  {
								  String cur_data="";
								  
								  if(data11.indexOf(GET_DEVICE_VIDEO_NORM+"=")>=0)
								{
									  	String res=data11.substring(data11.indexOf(GET_DEVICE_VIDEO_NORM+"=")+GET_DEVICE_VIDEO_NORM.length()+1);       						

				    					  // 0 gives NTSC and 1 gives PAL; any other code stores
				    					  // "".
				    					  if(res.equals("0"))
				    						  cur_data="NTSC";
				    					  else if(res.equals("1"))
				    						  cur_data="PAL";
								}
								  
								  
								  data.put(GET_DEVICE_VIDEO_NORM,cur_data);
							  }
							  else if(data11.indexOf(GET_DEVICE_GPS_OSD)>=0)
							  {
									String cur_data="";
									
									if(data11.indexOf(GET_DEVICE_GPS_OSD+"=")>=0)
								    {
									      cur_data=data11.substring(data11.indexOf(GET_DEVICE_GPS_OSD+"=")+GET_DEVICE_GPS_OSD.length()+1);
								    }

									data.put(GET_DEVICE_GPS_OSD,cur_data);
							  }
							  else if(data11.indexOf(GET_DEVICE_OSD)>=0)
							  {
								  String cur_data="";
									
									if(data11.indexOf(GET_DEVICE_OSD+"=")>=0)
								    {
										cur_data=data11.substring(data11.indexOf(GET_DEVICE_OSD+"=")+GET_DEVICE_OSD.length()+1);
								    }

									data.put(GET_DEVICE_OSD,cur_data);
							  }
							  else if(data11.indexOf(GET_DEVICE_SPEED_UNIT)>=0)
							  {
								  String cur_data="";
									
									if(data11.indexOf(GET_DEVICE_SPEED_UNIT+"=")>=0)
								    {
										cur_data=data11.substring(data11.indexOf(GET_DEVICE_SPEED_UNIT+"=")+GET_DEVICE_SPEED_UNIT.length()+1);
								    }

									data.put(GET_DEVICE_SPEED_UNIT,cur_data);
									
							  }
							  else if(data11.indexOf(DEVICE_RECORD_ENABLE)>=0)
							  {
								  String cur_data="";
									
									if(data11.indexOf(DEVICE_RECORD_ENABLE+"=")>=0)
								    {
										cur_data=data11.substring(data11.indexOf(DEVICE_RECORD_ENABLE+"=")+DEVICE_RECORD_ENABLE.length()+1);
								    }
									
									data.put(DEVICE_RECORD_ENABLE,cur_data);
									
							  }
							  else if(data11.indexOf(DEVICE_GSENSOR_ENABLE)>=0)
							  {
								  String cur_data="";
									
									if(data11.indexOf(DEVICE_GSENSOR_ENABLE+"=")>=0)
								    {
										cur_data=data11.substring(data11.indexOf(DEVICE_GSENSOR_ENABLE+"=")+DEVICE_GSENSOR_ENABLE.length()+1);
								    }

									data.put(DEVICE_GSENSOR_ENABLE,cur_data);
									
							  }
							  else if(data11.indexOf(DEVICE_GSENSOR_LEVEL)>=0)
							  {
								  String cur_data="";
									
									if(data11.indexOf(DEVICE_GSENSOR_LEVEL+"=")>=0)
								    {
										cur_data=data11.substring(data11.indexOf(DEVICE_GSENSOR_LEVEL+"=")+DEVICE_GSENSOR_LEVEL.length()+1);
								    }

									data.put(DEVICE_GSENSOR_LEVEL,cur_data);
									
							  }
							  else if(data11.indexOf(DEVICE_OFFTIME)>=0)
							  {
								  String cur_data="";
									
									if(data11.indexOf(DEVICE_OFFTIME+"=")>=0)
								    {
										cur_data=data11.substring(data11.indexOf(DEVICE_OFFTIME+"=")+DEVICE_OFFTIME.length()+1);
								    }
									
									data.put(DEVICE_OFFTIME,cur_data);
									
							  }
							  else if(data11.indexOf(DEVICE_TIMEZONE)>=0)
							  {
								  String cur_data="";
									
									if(data11.indexOf(DEVICE_TIMEZONE+"=")>=0)
								    {
									      cur_data=data11.substring(data11.indexOf(DEVICE_TIMEZONE+"=")+DEVICE_TIMEZONE.length()+1);
								    }
									else
									{
										cur_data="";
									}
									
									// An empty or missing timezone value is stored as "--", the
									// same placeholder as the default.
									if(cur_data.equals(""))
									{
										cur_data="--";
									}
									
									data.put(DEVICE_TIMEZONE,cur_data);
									
							  }
							  else if(data11.indexOf(GET_DEVICE_FPS)>=0)
							  {
								  String cur_data="";
									
									if(data11.indexOf(GET_DEVICE_FPS+"=")>=0)
								    {
										cur_data=data11.substring(data11.indexOf(GET_DEVICE_FPS+"=")+GET_DEVICE_FPS.length()+1);
								    }

									data.put(GET_DEVICE_FPS,cur_data);
									
							  }
							  else if(data11.indexOf(GET_DEVICE_RESOLUTION)>=0)
							  {
								  String cur_data="";
									
									if(data11.indexOf(GET_DEVICE_RESOLUTION+"=")>=0)
								    {
										cur_data=data11.substring(data11.indexOf(GET_DEVICE_RESOLUTION+"=")+GET_DEVICE_RESOLUTION.length()+1);
								    }

									data.put(GET_DEVICE_RESOLUTION,cur_data);
									
							  }
					   
				   }
				   catch(Exception e)
				   {					   
				   }

			 }
		   
		    } 
		    catch(Exception e)
		    {   
		    	// Replaces the pre-filled map, so after an unexpected failure callers get no keys
		    	// at all rather than placeholders.
		    	data =new HashMap<String,String>();
		    }
		   
		  
		   return data;
		    
		    
	   }
	   
	   
	   /**
	    * Posts optionsLst as the body with a Basic authorization header and returns each line of
	    * the reply as a separate list element, in order. A non-200 status, a connection failure or
	    * any exception gives an empty list, never null. Only connecting is bounded, at 5000 ms.
	    */
	   public static ArrayList<String> vacronCamHttpActionAll(String host,String AdminBase64DecodedStr,String optionsLst)
	   {
			  ArrayList<String> resData=new ArrayList<String>();
			  
			  URL url;
			  HttpURLConnection connection;
			  DataOutputStream dStream=null;
		      BufferedReader in=null;
	
		  try
		  {
			
			    url = new URL(host);
			    connection = (HttpURLConnection) url.openConnection();
			    connection.setRequestMethod("POST");
			   	connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				connection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
				connection.setRequestProperty("Authorization", "Basic "+AdminBase64DecodedStr);
				connection.setConnectTimeout(5000);
				connection.setDoOutput(true);
			   
			    dStream = new DataOutputStream(connection.getOutputStream());
			    dStream.writeBytes(optionsLst);
			    dStream.flush();
			    dStream.close();
			    
			    int responseCode = connection.getResponseCode();
			    
			    // A non-200 status returns before any line is read; the finally block still closes
			    // the output stream.
			    if(responseCode!=HttpStatus.SC_OK)
			    {
			    	return resData;
			    }
			    
			    in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			    
			    String line;
		
			    while ((line = in.readLine()) != null) 
			    {
			    	resData.add(line);
			    }
			    
			    in.close();
			    
		 } catch (Exception e)
		 {
			 // Lines read before the failure are discarded, so callers never see a partial reply.
			 resData=new ArrayList<String>();
			 e.printStackTrace();
			    
		} finally {
	        try {
	            if (dStream != null) {               
	            	dStream.close();
	            }
	            if (in != null) {               
	                in.close();
	            }
	        } catch (Exception e) {
	 
	        }
	    }
		  
			return resData;
	   }
	   

		/**
		 * Sends PowerOffTime=<offTime> to sAddr, which holds the host and an optional port,
		 * authenticated with the given credentials.
		 */
		public static boolean setOffTime(String sAddr,String offTime,String user,String pwd)
		{
			  boolean status=false;
			
		       try
		       {
		        		String URL="http://"+sAddr+"/vb.htm";
				        
					    String ResData=Util.vacronCamHttpAction(URL,toBase64(user,pwd), DEVICE_OFFTIME+"="+offTime);
					    					   
		        		 if(ResData.indexOf("OK")>=0)
			 	            {
			 	            	status=true;
			 	     	    }
		       }
		       catch(Exception e)
		       {
		       }
		  
		       return status;
		  }

		/**
		 * Sends RecordEnableCh3 with the integer flag, so 1 becomes "RecordEnableCh3=1".
		 */
		public static boolean setRecord_enable(String sAddr,int enable,String user,String pwd)
		  {
			  boolean status=false;
			
		       try
		       {
		        		String URL="http://"+sAddr+"/vb.htm";
				        
					    String ResData=Util.vacronCamHttpAction(URL, toBase64(user,pwd), DEVICE_RECORD_ENABLE+"="+enable);
					    					   
		        		 if(ResData.indexOf("OK")>=0)
			 	            {
			 	            	status=true;
			 	     	    }
		       }
		       catch(Exception e)
		       {
		       }
		  
		       return status;
		  }
		
		/**
		 * level is sent as the GSensorEnable value; setGSensorLevel sends GSensorLevel instead.
		 */
		public static boolean setG_SensorS(String device,int port,int level,String user,String pwd)
		{
			
	 		 boolean status=false;
				
			 try
			 {
				      String URL="http://"+device+":"+port+"/vb.htm";
			        
				       String ResData=Util.vacronCamHttpAction(URL, toBase64(user,pwd), DEVICE_GSENSOR_ENABLE+"="+level);
				        Log.i("TAG","ResData:"+ResData);

				        if(ResData.indexOf("OK")>=0)
	 				{
	 					status=true;
	 				}

			 } catch (Exception e) {
				   
			 }
		   
			 return status;
		}
		
		public static boolean setGSensorLevel(String device,int port,int level,String user,String pwd)
		{
			
	 		 boolean status=false;
				
			 try
			 {
				      String URL="http://"+device+":"+port+"/vb.htm";
			        
				       String ResData=Util.vacronCamHttpAction(URL, toBase64(user,pwd), DEVICE_GSENSOR_LEVEL+"="+level);
				        Log.i("TAG","ResData:"+ResData);

				        if(ResData.indexOf("OK")>=0)
 				{
 					status=true;
 				}

			 } catch (Exception e) {
				   
			 }
		   
			 return status;
		}
		
		 /**
		  * Sends the ChangeLiveView key alone, with no value, and reports whether the reply
		  * contained "OK".
		  */
		 public static boolean setDeviceChangeLive(String device,int port,String user,String pwd)
		 {
		 
	 		 boolean isOK=false;
			 
	 		 try
	 		 {
					      String URL="http://"+device+":"+port+"/vb.htm";
				        
					       String ResData=Util.vacronCamHttpAction(URL, toBase64(user,pwd), DEVICE_CHANGE_LIVE);
					        Log.i("TAG","ResData:"+ResData);

					        if(ResData.indexOf("OK")>=0)
	 				{
	 					isOK=true;
	 				}

	 		 } catch (Exception e) {
				   
	 		 }
		   
	 		return isOK;
		}
		 
		/**
		 * Sends "no=<nvrCh>&brightness". The reply is not checked for "OK": any reply containing
		 * "brightness=" is parsed, and the text 11 characters after the key's start is returned,
		 * so "brightness=50" gives "50".
		 */
		public static  String getDeviceBrightness(String device,int nvrCh,String user,String pwd) 
		{
			String status="";
			
			try
			{
				  String URL="http://"+device+"/vb.htm";
			        
			      String ResData=Util.vacronCamHttpAction(URL, toBase64(user,pwd), "no="+nvrCh+"&"+GET_DEVICE_BRIGHTNESS);
				  
			      if (ResData.indexOf("brightness=") >= 0) 
			    	  {
				  		status=ResData.substring(ResData.indexOf("brightness=")+11);
				  	  }
				}
				catch(Exception e)
				{
					
				}
				
				
				return status;
		}
		
		/**
		 * Sends SpeedUnit=<value> as given and reports whether the reply contained "OK".
		 */
		public static boolean setSpeed_unit(String device,String value,String user,String pwd)
		  {
			  boolean status=false;
			
		       try
		       {
		        		String URL="http://"+device+"/vb.htm";
				        
					    String ResData=Util.vacronCamHttpAction(URL, toBase64(user,pwd), GET_DEVICE_SPEED_UNIT+"="+value);
					    					   
					    Log.i("TAG","ResData:"+ResData);

					    
		        		 if(ResData.indexOf("OK")>=0)
			 	            {
			 	            	status=true;
			 	     	    }
		       }
		       catch(Exception e)
		       {
		       }
		  
		       return status;
		  }

		/**
		 * Parses a version from text the caller already has, such as the DeviceInfo value stored
		 * by getDeviceAllStatus. It uses the same three layouts as getDeviceVersion(device, port)
		 * but returns "--" instead of "" when nothing matches or the input is null.
		 */
		public static String getDeviceVersion(String cur_data)
		 {
			
			 String status="--";
			
			 try
			 {
				    if(cur_data.indexOf("type=Android")>=0)
 				    {
 				    		String[] tmp=cur_data.split(";");
 				    		for(int i=0;i<tmp.length;i++)
				    		{
				    			if(tmp[i].indexOf("ver=")>=0)
				    			{
				    				status=tmp[i].substring(tmp[i].indexOf("ver=")+4);
				    				break;
				    			}
				    		}
 				    		
 				    }
 				    else
				    {
				    	String[] tmp=cur_data.split(" ");
		    			
		    			if(cur_data.indexOf("E63")>=0)
		    			{
				    		for(int i=0;i<tmp.length;i++)
				    		{
				    			if(tmp[i].indexOf("ver=")>=0)
				    			{
				    				status=tmp[i].substring(tmp[i].indexOf("ver=")+4);
				    				break;
				    			}
				    		}
		    					
				    					
		    			}
		    			else
		    			{
			    			// With five or more space-separated tokens the fourth is taken whole;
			    			// with fewer, the result stays "--".
			    			if(tmp.length>4)
			    			{
			    				status=tmp[3];
			    			}
		    			}
				    }
				
			 }
			 catch(Exception e)
			 {
				
			 }
				
				return status;
		 
	   }
		
		 /**
		  * Parses a MAC from text the caller already has: it splits once on "mac=" and returns the
		  * value up to the next space. Exactly one "mac=" and more text after the value are
		  * required, otherwise the result is "", including for null input.
		  */
		 public static String GetInfo_Mac(String cur_data)
		 {
			
			 String status="";
			
			 try
			 {
				    String[] tmp2=cur_data.split("mac=");
					if(tmp2.length==2)
					{
						String[] tmp3=tmp2[1].split(" ");
						if(tmp3.length>=2)
						status=tmp3[0];
					}
					
			 }
			 catch(Exception e)
			 {
			
			 }
			 
			return status;
			 
		 }
		 
		 /**
		  * Generic setter that sends title=value, so the caller supplies the key name, for example
		  * GET_SETTING_WIFI_NAME.
		  */
		 public static boolean setWiFiSetting(String device,int port,String value,String user,String pwd,String title)
		 {
			
		 		 boolean status=false;
				
				 try
				 {
					      String URL="http://"+device+":"+port+"/vb.htm";
				        
					       String ResData=Util.vacronCamHttpAction(URL, toBase64(user,pwd), title+"="+value);
					        Log.i("TAG","ResData:"+ResData);

					        if(ResData.indexOf("OK")>=0)
		 				{
		 					status=true;
		 				}

				 } catch (Exception e) {
					   
				 }
			   
				 return status;
		}

		/**
		 * Posts an empty body to the path named by DEVICE_GET_ADAS at the device root and returns
		 * the reply line by line. An empty list means the request failed or the reply had no
		 * lines.
		 */
		public static ArrayList<String>	getADAS_Datas(String device,String user, String pwd)
		{
			
			ArrayList<String> res2=new ArrayList<String>();

		   try
		     {
			   
			   res2=vacronCamHttpActionAll("http://"+device+"/"+DEVICE_GET_ADAS, toBase64(user,pwd), "");
			      
	    	      // vacronCamHttpActionAll never returns null, so this check is only a guard.
	    	      if(res2==null)
	    	      {
	    	    		res2=new ArrayList<String>();
	    	      }

		      }
		      catch(Exception e)
		      {
		    	  res2=new ArrayList<String>();
		      }
      
      
		 return res2;
		}    
	    

}
