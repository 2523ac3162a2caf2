/*
 * Background thread that gathers the user's camera devices and uploads them to the push server as
 * one ACTION 005 JSON request. The guest device list comes from local storage and the account
 * device list from AccountManagementUtil. If the account list cannot be fetched, the run ends
 * without sending. Each device map is converted to the server's field names and type codes.
 * sendDeviceDatatoServer then posts the JSON up to three times, stopping at the first non-empty
 * reply.
 */
package com.jalviria.vacroncam3.tool.FCM;

import android.app.Activity;
import android.util.Log;

import com.jalviria.vacroncam3.tool.AccountManagementUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class uploadDeviceListDataThread extends Thread {
	
	Activity activity;
	String MAC = "";
	/**
	 * Merged list built by run(): guest devices first, then account devices.
	 */
	ArrayList<Map<String, Object>> deviceList = null;
	String URL = "";
	String Acc = "";
	String Pwd = "";
	
	public uploadDeviceListDataThread(String mac,String url,String Acc,String Pwd ,Activity activity){
		
		this.activity = activity;
		this.MAC = mac;
		this.URL = url;
		this.Acc = Acc;
		this.Pwd = Pwd;		
	}

	@Override
	public void run() {
		
		ArrayList<Map<String, Object>> guestDeviceList = getGuestDeviceList();
		// This local variable hides the field of the same name; the field is only assigned the
		// merged result below.
		ArrayList<Map<String, Object>> deviceList = getAccountDeviceList();
		// A null account list (server answered "N" or the request threw) stops the upload, while
		// an empty guest list does not.
		if (deviceList == null)
			return;
		
		if (guestDeviceList != null)
			this.deviceList = new ArrayList<Map<String, Object>>(guestDeviceList);
		
		if (deviceList != null){
			if (this.deviceList == null){
				this.deviceList = new ArrayList<Map<String, Object>>(deviceList);
			}else{
				if (deviceList.size() > 0) 
					this.deviceList.addAll(deviceList);
			}
			

		}
		
		if(this.deviceList != null){		
			
			JSONObject jsonData = new JSONObject();
			JSONArray devicesData = new JSONArray();

			try{
						   
			jsonData.put("ACTION", "005");
			jsonData.put("MAC", MAC);
			jsonData.put("APP_TYPE", "K");
			
			for (int i = 0; i < this.deviceList.size(); i++) {
		
				HashMap<String, Object> map = (HashMap<String, Object>) this.deviceList.get(i);
				JSONObject item = new JSONObject();		
		
				String deviceType = (String) map.get("TYPE");
				String deviceName = (String) map.get("NAME");
				String is_p2p = (String) map.get("IS_P2P");
				
				// device type code expected by the server
				String serverDeviceType = deviceType;
				// A TYPE that is not an integer throws NumberFormatException, which the outer
				// catch logs, aborting the whole upload.
				int  nDeviceType = Integer.valueOf(deviceType);
				// Types 1, 2, 6, 8 and 10 are sent as 3, 4, 13, 16 and 2; any other type is sent
				// unchanged, e.g. 5 stays "5".
				switch (nDeviceType) {
				case 1:
					serverDeviceType = String.valueOf(3);
					break;
				case 2:
					serverDeviceType = String.valueOf(4);
					break;
				case 6:
					serverDeviceType = String.valueOf(13);
					break;
				case 8:
					serverDeviceType = String.valueOf(16);
					break;
				case 10:
					serverDeviceType = String.valueOf(2);
					break;
				}
				
				// DEVICE_ADDRESS below is the P2P_UID when IS_P2P is "Y" and the ADDRESS entry
				// otherwise.
				item.put("DEVICE_NAME", deviceName);
				item.put("DEVICE_TYPE",serverDeviceType);
				//IP_address or UUID
				if (is_p2p.equals("Y")){
					item.put("DEVICE_ADDRESS", (String) map.get("P2P_UID"));
				}else{
					item.put("DEVICE_ADDRESS", (String) map.get("ADDRESS"));
				}
								
				//Port
				if (deviceType.equals(String.valueOf(8))){
					item.put("STREAM_PORT", (String) map.get("HPORT"));
				}else
					item.put("STREAM_PORT", (String) map.get("SPORT"));
				
				// ENABLE is "N" when IS_PUSH is missing, empty or "N", and "Y" for any other
				// value.
				String mPush = (String) map.get("IS_PUSH");

				//is_push
				if(mPush == null || mPush.equals("") || mPush.equals("N")){
					mPush = "N";										
				}
				else
					mPush = "Y";
				
				// DXENABLE is always "N"; NVRCONNECTTYPE below is "0" only for type 2 reached over
				// P2P, and "1" otherwise.
				String mDxPush = "N";
				item.put("DXENABLE",mDxPush);

				//ComPort
				item.put("COM_PORT", (String) map.get("SPORT"));

				//Account
				item.put("ACCOUNT", (String) map.get("D_ACC"));

				//Password
				item.put("PASSWORD", (String) map.get("D_PWD"));
				//Channel
				item.put("CHANNEL", (String) map.get("TOT_CH"));
				//Enable
				item.put("ENABLE", mPush);
				//macAddress
				item.put("MAC_ADDRESS", (String) map.get("MAC"));
				
				// NVR connect type
				if(deviceType.equals(String.valueOf(2)) && is_p2p.equals("Y"))
					item.put("NVRCONNECTTYPE","0");
				else
					item.put("NVRCONNECTTYPE","1");
					
				devicesData.put(item);
					
				}
						
			jsonData.put("DEVICES", devicesData);
			

			// Up to three attempts; the loop stops at the first non-empty reply.
			for (int i = 0; i < 3; i++) {
			//send to server
			String url = URL+ "?method=pushData";
			String ResData= sendDeviceDatatoServer(url,jsonData.toString());
				
			if (ResData != null && !ResData.equals("")){
				// A reply that is not a JSON object throws, and the outer catch then ends the
				// remaining attempts.
				JSONObject jsonObj = new JSONObject(ResData);
				Log.d("TAG","Server response:"+jsonObj.toString());
				break;
			}else{				
				Log.d("TAG","Server response null!");				
			}
				
				// Waits 300 ms after every empty reply, including the last one.
				Thread.sleep(300);								
			}	
		 	
			}catch(Exception e){
				Log.e("TAG",e.getMessage());
			}
				
		}
	}

		/**
		 * 取得Guest Local Device List
		 * @return guest device list
		 */
		private ArrayList<Map<String, Object>> getGuestDeviceList(){
			// Returns an empty list when there is no stored guest data; if parsing fails partway,
			// the items parsed so far are kept.
			String data = "";
			ArrayList<Map<String, Object>> GetDataList = new ArrayList<Map<String, Object>>();
			try{
				data = AccountManagementUtil.getGuestDeviceList(activity);
				
				if(data == null || data.equals("")){
					;
				}else{
					try {       	    				
						JSONArray dataArray = new JSONArray(data);		
						JSONObject jData;
						Map<String, Object> listItem = new HashMap<String, Object>();
						
						for (int i = 0; i < dataArray.length(); i++) {				
							// Each array element is read as a string and parsed again as its own
							// JSON object.
							jData = new JSONObject(dataArray.getString(i));				
							if(jData != JSONObject.NULL){
								listItem = AccountManagementUtil.toMap(jData);
								GetDataList.add(listItem);
							}	
							
						}             	
					} catch (Exception e) {
						e.printStackTrace();        	
					}					
				}
			}catch(Exception ex){}
			
			return GetDataList;
		}				
	
		private ArrayList<Map<String, Object>> getAccountDeviceList(){				
			ArrayList<Map<String, Object>> result = new ArrayList<Map<String, Object>>();			
			try{
				Map<String, Object> allResult = AccountManagementUtil.GetList(Acc,Pwd);
				// Returns null when the account query reports "N" or throws; otherwise it returns
				// the DeviceList entry.
				if ("N".equals(allResult.get("Http_Response")))
					return null;
				result = (ArrayList<Map<String, Object>>) allResult.get("DeviceList");
			}catch(Exception ex){
				Log.e("TAG",ex.toString());
				return null;
			}
			return result;
		}
		
		private String sendDeviceDatatoServer(String url,String jsonArry){			
			
			String resultContent = "";

			// The method name goes in the URL query and the JSON goes in a "devices" form field,
			// encoded as UTF-8.
			HttpPost httpPost = new HttpPost(url);			
			List<NameValuePair> dataParams = new ArrayList<NameValuePair>();
			
			dataParams.add(new BasicNameValuePair("devices", jsonArry));	
			
			DefaultHttpClient httpClient = new DefaultHttpClient();
			try {
			    httpPost.setEntity(new UrlEncodedFormEntity(dataParams,"UTF-8"));
			    HttpResponse response = httpClient.execute(httpPost);
			  		    
			    // Returns "" on a non-200 status or any exception; a non-empty 200 body is
			    // URL-decoded before it is returned.
			    if (response.getStatusLine().getStatusCode() == 200) {
		    		resultContent = EntityUtils.toString(response.getEntity());
			    	
			    	if (!resultContent.equals(""))
			    		resultContent = URLDecoder.decode(resultContent, "UTF-8");
			    }//End if

				
			} catch (Exception e) {				
				Log.e("TAG",e.toString());																						
			} finally {
				// A new client is created and shut down on each call, so no connections are shared
				// between retries.
				httpClient.getConnectionManager().shutdown();
			}			
			return resultContent;
		}
	
	
}
