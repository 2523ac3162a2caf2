/*
 * Finds which address on the current Wi-Fi network answers as a camera device, reads that device's
 * settings over HTTP on port 80, and posts the result to the caller's Handler from a background
 * thread. run() first calls getIP to probe candidate addresses. It then resets the shared static
 * Util fields to defaults, so values from an earlier device don't carry over, and refills them
 * from the settings map and from the credential checks. The message has what set to MsgID and obj
 * set to a two-element String array holding the IP and the model, and an empty IP means no device.
 * Receivers should read the Util fields only after this message arrives.
 */
package com.jalviria.vacroncam3.tool;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class CheckWiFiConnectThread extends Thread
{
	private static final String TAG = "Log_CheckWiFiConnect";
	
	Handler Hand = null;
	Context cnt;
	
	String deviceInfoNew = "";
	String deviceInfo = "";
	
	/**
	 * The three-argument constructor leaves this default of 14 as the message code.
	 */
	int MsgID = 14;
	Activity act = null;
	
	
	public CheckWiFiConnectThread(Handler _Hand,Context _cnt,int _MsgID,Activity _act)
	{
		Hand = _Hand;
		cnt  = _cnt;
		MsgID = _MsgID;
		act = _act;
	}
	
	public CheckWiFiConnectThread(Handler _Hand,Context _cnt,Activity _act)
	{
		Hand = _Hand;
		cnt  = _cnt;
		act = _act;
	}
	
	public void run()
	{
		String IP = getIP();
		try
		{
			String deviceModel = "";
			
			deviceInfoNew = Util.GetInfo_DeviceType2(IP);
			deviceInfo = Util.getDeviceInfo(IP);
			
			// The model is the fourth space-separated word, taken only when there are at least
			// five words; for example, "a b c M d" gives "M".
			String[] _ary = deviceInfo.split(" ");
			if(_ary.length > 4)
			{
				deviceModel = _ary[3];
			}
			
			// The IP is kept if either info query returned text; otherwise it is blanked for the
			// receiver, but the settings steps below still run with the empty IP.
			if(deviceInfoNew != null && !deviceInfoNew.equals("") || deviceInfo != null && !deviceInfo.equals(""))
			{
				
			}
			else
			{
				IP = "";
			}
			
			
			String[] aryIP_Model = {IP,deviceModel};
			
			Util.WiFi_UID = "";
			Util.WiFi_MAC = "";
			Util.WiFi_ACC = "admin";
			Util.WiFi_PWD = "admin";
			Util.isWiFi_P2P = false;
			Util.WIFI_DEVICE_TYPE = 0;
			Util.WiFi_MDVR_ID = "--";
			Util.WiFi_TOTAL_CH = "4";
			
			
			// If this returns null, each setting.get below throws, and the matching catch keeps
			// the default value or an empty string.
			HashMap<String, String> setting = WiFiDeviceSetting.GetInfo_Ary(IP,80);
			
			
			String model = "";
			try
			{
				model = setting.get("model");
				if(model != null && !model.equals(""))
				{
					// Every non-empty model gets a firmware name, but only the four listed models,
					// matched case-insensitively, change the device type from 0.
					Util.WiFi_FW_NAME = Util.FW_NAME_1 + model + Util.FW_NAME_2;
					if(model.equalsIgnoreCase("bs030"))
					{
						Util.WIFI_DEVICE_TYPE = 1;
					}
					else if(model.equalsIgnoreCase("e65"))
					{
						Util.WIFI_DEVICE_TYPE = 2; 
					}
					else if(model.equalsIgnoreCase("e65a"))
					{
						Util.WIFI_DEVICE_TYPE = 3;
					}
					else if (model.equalsIgnoreCase("e58a"))
					{
						Util.WIFI_DEVICE_TYPE = 4;
					}
				}
				else
				{
					Util.WIFI_DEVICE_TYPE = 0;
					Util.WiFi_FW_NAME = "";
				}
			}
			catch(Exception ex)
			{
			}
			
			
			try
			{
				String mdvr_id = setting.get("mdvr_id");
				if(mdvr_id != null && !mdvr_id.equals(""))
				{
					Util.WiFi_MDVR_ID = mdvr_id;
				}
			}
			catch(Exception ex)
			{
			}
			
			
			String WiFi_Mac;
			try
			{
				WiFi_Mac = setting.get("mac");
				if(WiFi_Mac == null || WiFi_Mac.equals(""))
				{
					WiFi_Mac = "";
				}
			}
			catch(Exception ex)
			{
				WiFi_Mac = "";
			}
			
			
			String WiFi_UID;
			try
			{
				WiFi_UID = setting.get("uid");
				if(WiFi_UID == null || WiFi_UID.equals(""))
				{
					WiFi_UID = "";
				}
			}
			catch(Exception ex)
			{
				WiFi_UID = "";
			}
			
			try
			{
				String cam = setting.get("cam");
				if(cam != null && !cam.equals(""))
				{
					Util.WiFi_TOTAL_CH = cam;
				}
			}
			catch(Exception ex)
			{
			}
			
			
			// These queries are a fallback, used only when the settings map has no uid or mac.
			if(WiFi_UID.trim().equals(""))
			{
				WiFi_UID = WiFiDeviceSetting.GetInfo_UID(IP,80);
			}
			
			if(WiFi_Mac.trim().equals(""))
			{
				WiFi_Mac = WiFiDeviceSetting.GetInfo_Mac(IP,80);
			}
			Log.i("TAG02", "CheckWiFiConnectThread 001:" + WiFi_UID + "," +WiFi_Mac);
			///////////////////////////////////////////////////////////////////////////
			if(!WiFi_UID.equals("") && !WiFi_Mac.equals(""))//P2P裝置
			{
				// A device counts as P2P only when both UID and MAC are known. Credentials saved
				// for this UID are tried first, by POST and then by GET.
				Util.isWiFi_P2P = true;
				String _acc = AccountManagementUtil.getWiFi_ACC(act, WiFi_UID);
				String _pwd = AccountManagementUtil.getWiFi_PWD(act, WiFi_UID);
				// With no saved account, the default credentials are sent, and Util takes them
				// whatever the two requests return.
				if(_acc == null || _acc.equals(""))
				{
					// The password is the last six characters of the MAC. A MAC shorter than six
					// characters makes substring throw, and the outer catch then sends an empty
					// IP.
					boolean settingFlag_POST = WiFiDeviceSetting.getACC_and_PWD2(IP, Util.WiFi_ACC, WiFi_Mac.substring(WiFi_Mac.length()-6,WiFi_Mac.length()));
					if(!settingFlag_POST)
					{
						boolean settingFlag_GET = WiFiDeviceSetting.getACC_and_PWD2(IP, Util.WiFi_ACC, WiFi_Mac.substring(WiFi_Mac.length()-6,WiFi_Mac.length()),"GET");
						
					}
					
					Util.WiFi_ACC = "admin";
					Util.WiFi_PWD = WiFi_Mac.substring(WiFi_Mac.length()-6,WiFi_Mac.length());
				}
				else//再用NEW的帳密去連接一次
				{
					boolean settingFlag_POST = WiFiDeviceSetting.getACC_and_PWD2(IP, _acc, _pwd);
					if(!settingFlag_POST)
					{
						boolean settingFlag_GET = WiFiDeviceSetting.getACC_and_PWD2(IP, _acc, _pwd,"GET");
						if(!settingFlag_GET)
						{
							// Both requests rejected the saved pair, so Util falls back to "admin"
							// with the last six MAC characters.
							Util.WiFi_ACC = "admin";
							Util.WiFi_PWD = WiFi_Mac.substring(WiFi_Mac.length()-6,WiFi_Mac.length());
						}
						else
						{
							Util.WiFi_ACC = _acc;
							Util.WiFi_PWD = _pwd;
						}
					}
					else
					{
						Util.WiFi_ACC = _acc;
						Util.WiFi_PWD = _pwd;
					}
				}
				
				
			}
			////////////////////////////////////////////////////////////////////////////
			Log.i("TAG02", "CheckWiFiConnectThread 002:" + Util.WiFi_ACC);
			// UID and MAC are published only after the credentials are settled.
			Util.WiFi_UID = WiFi_UID;
			Util.WiFi_MAC = WiFi_Mac;
			
			// Any exception earlier in run() skips this message; the catch below sends an empty
			// IP instead.
			Message msg = new Message();
			msg.what = MsgID;
			msg.obj = aryIP_Model;
			Hand.sendMessage(msg);
		}
		catch(Exception ex)
		{
			// Any exception in run() ends up here. The receiver gets the same message code with an
			// empty IP and model.
			Log.e(TAG, "run failed", ex);
			Message msg = new Message();
			msg.what = MsgID;
			msg.obj = new String[]{"", ""};
			Hand.sendMessage(msg);
		}
	}
	
	
	//WiFi連接裝置後,我們會詢問handshake是否回應
	//如果有回應,怎知道WiFi連接的IP
	private String getIP()
	{
		String rtn = "0.0.0.0";
		try
		{
			ArrayList<String> list = Util.ConnectedToWiFiHotSpotList();
			String gateway = Util.getGatewayIP(cnt);
			
			if(gateway != null && !gateway.equals(""))
			{
				if(!gateway.equals("0.0.0.0"))
				{
					list.add(gateway);
				}
			}
			
			
			for(int i=0;i<list.size();i++)
			{
				String ip = list.get(i);
				String rnt_info = Util.GetInfo_DeviceType(ip);
				if(rnt_info != null && rnt_info.indexOf("OK") >= 0)
				{
					rtn =  ip;
					break;
				}
				else
				{
					String deviceInfo = Util.GetInfo_DeviceType2(ip);
					if(deviceInfo != null && !deviceInfo.equals(""))
					{
						rtn =  ip;
						break;
					}
				}
			}
		}
		catch(Exception ex)
		{
			Log.e(TAG, ex.getMessage() );
		}
		 
		return rtn;
	}
	
}
