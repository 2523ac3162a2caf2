/*
 * Background thread that uploads alarm events not yet sent to the server, updates their local send
 * state from the reply, and raises notifications the server returns. It runs at most once per 10
 * seconds, using a timestamp in milliseconds stored through SettingsInfo. The run reads pending
 * alarms through Util and sends one ACTION 006 request through webConnect. The reply is a
 * two-element JSON array: the first element drives updates to the alarm_data table through
 * DBService, and the second drives Util.generateNotification calls. The timestamp is written after
 * every attempt that passes the time check, even a failed one.
 */
package com.jalviria.vacroncam3.tool.FCM;

import android.content.Context;
import android.util.Log;

import com.jalviria.vacroncam3.connect.SettingsInfo;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.tool.webConnect;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class uploadAlarmDataThread extends Thread{
	
	String MAC = "";
	String URL = "";
	Context context = null;
	
	public uploadAlarmDataThread(String mac,String url ,Context context){
		this.MAC = mac;
		this.URL = url;
		this.context = context;
	}
	
	@Override
	public void run() {
				
		// A missing or empty stored time becomes "0", so the first run always passes the time
		// check.
		String lastConnTime = "0";
		JSONObject jsonData = new JSONObject();
		JSONArray devicesData = new JSONArray();
		SettingsInfo settingsInfo = new SettingsInfo("");
		
		try{
			 lastConnTime = settingsInfo.getFCMConnServerTime();
			 if(lastConnTime == null || lastConnTime.equals(""))
				 lastConnTime = "0";
		}catch(Exception e){}
		Log.i("TAG","uploadAlarmDataThread lastConnTime:"+lastConnTime);
		
		// Example: stored 1000000 and now 1012000 gives 12000 > 10000, so the upload runs; a gap
		// of exactly 10000 ms or less skips it.
		if((new Date().getTime() - Long.valueOf(lastConnTime)) > 10000){
			Log.d("TAG","<<uploadAlarmDataThread Start>>");
			DBService db = null;
			try {				
				
				ArrayList<HashMap<String, String>> tempList = Util.queryAlarmDataNotUpload(context);
				
				jsonData.put("ACTION", "006");
				jsonData.put("MAC", MAC);
						
				for (int i = 0; i < tempList.size(); i++) {
				
				HashMap<String, String> map = (HashMap<String, String>) tempList.get(i);
				JSONObject item = new JSONObject();
				
				item.put("DEVICE_ADDRESS", map.get("DEVICE_ADDRESS"));
				item.put("STREAM_PORT", map.get("STREAM_PORT"));
				item.put("CHANNEL", map.get("CHANNEL"));
				item.put("EVENT_TIME", map.get("EVENT_TIME"));				
				
				devicesData.put(item);
				}
				
				jsonData.put("DEVICES", devicesData);
					
					//send to server
					webConnect conn = new webConnect();
					// The JSON is put into the form body as it is and posted to the URL given to
					// the constructor.
					String req = "method=pushData" + "&devices=" + jsonData.toString() ;
					String ResData = conn.doPost(URL, req,null,null,"UTF-8");
					Log.i("TAG","uploadAlarmDataThread ResData:"+ResData);
					
					if(ResData != null && !ResData.equals("")){
						// Reply shape: element 0 lists alarms with their SERVER_UPDATE_FLAG,
						// element 1 lists notifications to show.
						JSONArray jsData = new JSONArray(ResData);	
						
						JSONArray Alarm_Array = jsData.getJSONArray(0);
						JSONArray Push_array = jsData.getJSONArray(1);
																		
						db = new DBService(context);	
						for (int i = 0; i < Alarm_Array.length(); i++) {
							
							JSONObject jobj = Alarm_Array.getJSONObject(i);
							
							 String EventTime = jobj.getString("EVENT_TIME"); 
							 String Channel = jobj.getString("CHANNEL");
							 String DeviceAddress = jobj.getString("DEVICE_ADDRESS");
							 String StreamPort = jobj.getString("STREAM_PORT");
							
						// Each row is matched on address, event time, channel and stream port, and
						// its is_send_to_server column takes the flag the server returned.
						db.executeUpdate(""+
									" update alarm_data  "+
									"                  set is_send_to_server = ? "+
									"     where ip_address = ? "+
									"              and event_time = ? "+
									"              and channel = ? "+
									"                  and stream_port = ? "+
									"         ",new Object[] {
										jobj.getString("SERVER_UPDATE_FLAG"),
										DeviceAddress,
										EventTime,
										Channel,
										StreamPort
							});
								
						}//End for
							// The database is closed before notifications are raised; the finally
							// block closes it instead if an exception occurs first.
							db.close();
							db = null;																				
																												
						for (int i = 0; i < Push_array.length(); i++) {
							
							JSONObject pdata = Push_array.getJSONObject(i);
							String EVENT = pdata.getString("EVENT");
							String REASON = pdata.getString("REASON");
							String CHANNEL  = pdata.getString("CHANNEL");
							String DEVICE_TYPE = pdata.getString("DEVICE_TYPE");
							String EVENT_TIME = pdata.getString("EVENT_TIME");
							String ADDRESS = pdata.getString("ADDRESS");	
							String STREAMPORT = pdata.getString("STREAMPORT");
							String ACCOUNT = pdata.getString("ACCOUNT");
							String PASSWORD = pdata.getString("PASSWORD");
							String DEVICE_ID = pdata.getString("DEVICE_ID");
							
							String Name = "";

							// A non-empty NAME is used as the notification name; an empty one
							// leaves Name as "".
							if(!pdata.getString("NAME").equals("")){
								Name = pdata.getString("NAME");						
							}
							
							String UUID = "";
							String SessionToken = "";
							
							// UUID and SessionToken are always passed as empty strings from this
							// path.
							Util.generateNotification(context, EVENT, REASON, CHANNEL,
									EVENT_TIME, ADDRESS, DEVICE_TYPE, STREAMPORT,
									ACCOUNT, PASSWORD, DEVICE_ID,UUID,SessionToken,Name);
							
						}
						
					}else{
						Log.d("TAG","uploadAlarmDataThread Server 回傳的資料為空值!!" );
					}
												
			}catch (Exception ex) {
				Log.e("TAG","uploadAlarmDataThread:"+ex.getMessage());
			}finally{
				if (db != null){					
					db.close();
					db = null;
				}
		 }
			// Written even when the query, post or parse failed, so a retry within the next 10
			// seconds is skipped.
			settingsInfo.setFCMConnServerTime(String.valueOf(new Date().getTime()));
			Log.d("TAG","<<uploadAlarmDataThread End>>");			
		}
	}
	
	
	
}
